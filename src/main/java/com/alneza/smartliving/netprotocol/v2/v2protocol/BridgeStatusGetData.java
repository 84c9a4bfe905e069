/*
 * Bridge status payload: firmware version, id, status text, an owner flag and an update time held
 * as a Long.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class BridgeStatusGetData extends V2Data {
    @SerializedName("brdg_fw_ver")
    public String brdg_fw_ver;

    @SerializedName("brdg_id")
    public String brdg_id;

    @SerializedName("brdg_status")
    public String brdg_status;

    /**
     * Boxed Boolean, so a missing key leaves it null rather than false.
     */
    @SerializedName("is_owner")
    public Boolean is_owner;

    @SerializedName("update_datetime")
    public Long update_datetime;
}
