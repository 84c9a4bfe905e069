/*
 * Device control payload read from a response's data key; it mirrors the fields of DeviceCtrlReq
 * except tid.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class DeviceCtrlData extends V2Data {
    @SerializedName("brdg_id")
    public String brdg_id;

    @SerializedName("cmd_target")
    public String cmd_target;

    @SerializedName("cmd_type")
    public String cmd_type;

    @SerializedName("module_id")
    public String module_id;

    @SerializedName("msg")
    public ScMsg msg;

    @SerializedName("mver")
    public Integer mver;

    /**
     * Boxed like mver, so either stays null when its key is absent.
     */
    @SerializedName("ts")
    public Long ts;
}
