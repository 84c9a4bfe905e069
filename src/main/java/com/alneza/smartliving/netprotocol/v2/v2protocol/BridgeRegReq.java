/*
 * Registration request with the same three nested objects as BridgeLinkRegReq; toString delegates
 * to the static toJson.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class BridgeRegReq extends V2Req {
    @SerializedName("bridge")
    public ScBridge bridge;

    @SerializedName("lock_key")
    public ScLockKey lock_key;

    @SerializedName("lock_module")
    public ScLockModule lock_module;

    public String toString() {
        return BridgeRegReq.toJson(this);
    }
}
