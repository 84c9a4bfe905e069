/*
 * Pairs a control ack with the original control request, read from the ack and reqeust keys.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class DeviceCtrlGetResponseData extends V2Res {
    @SerializedName("ack")
    public DeviceCtrlRes ack;

    /**
     * The key is spelled reqeust; changing the annotation value changes which key Gson reads.
     */
    @SerializedName("reqeust")
    public DeviceCtrlReq reqeust;
}
