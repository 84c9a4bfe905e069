package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

/**
 * Bridge entry. brdg_id holds the bridge serial, which is a MAC address.
 */
public class ScBridge {
    /**
     * brdg_vendor_id	string	브릿지 종류
     * brdg_id	string	브릿지 시리얼(mac address)
     */
    @SerializedName("brdg_vendor_id")
    public String brdg_vendor_id;
    @SerializedName("brdg_id")
    public String brdg_id;
}
