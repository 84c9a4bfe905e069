/*
 * Bridge delete command body holding bridge id, target, type, message, version, tid and timestamp
 * under snake_case keys; toString delegates to the static toJson.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class BridgeDeleteReq extends V2Req {
    @SerializedName("brdg_id")
    public String brdg_id;

    @SerializedName("cmd_target")
    public String cmd_target;

    @SerializedName("cmd_type")
    public String cmd_type;

    @SerializedName("msg")
    public ScMsg msg;

    @SerializedName("mver")
    public Integer mver;

    @SerializedName("tid")
    public String tid;

    /**
     * Boxed Long, so an unset timestamp stays null rather than 0.
     */
    @SerializedName("ts")
    public Long ts;

    public String toString() {
        return BridgeDeleteReq.toJson(this);
    }
}
