/*
 * Module registration command with bridge and module ids, target, type, message, version, tid and
 * timestamp; toString delegates to the static toJson.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class ModuleRegReq extends V2Req {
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

    /**
     * Boxed Integer, so the version stays null when it is not set.
     */
    @SerializedName("mver")
    public Integer mver;

    @SerializedName("tid")
    public String tid;

    @SerializedName("ts")
    public Long ts;

    public String toString() {
        return ModuleRegReq.toJson(this);
    }
}
