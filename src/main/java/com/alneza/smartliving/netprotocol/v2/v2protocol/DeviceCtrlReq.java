/*
 * Device control command body: bridge and module ids, target, type, message, version, tid and
 * timestamp; toString delegates to the static toJson.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class DeviceCtrlReq extends V2Req {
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
     * DeviceCtrlData has no tid field, so a tid arriving in a response's data is not kept.
     */
    @SerializedName("tid")
    public String tid;

    @SerializedName("ts")
    public Long ts;

    public String toString() {
        return DeviceCtrlReq.toJson(this);
    }
}
