/*
 * Request grouping a bridge, a lock key and a lock module object under three keys, the same shape
 * as BridgeRegReq and ModulePreRegReq.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class BridgeLinkRegReq extends V2Req {
    @SerializedName("bridge")
    public ScBridge bridge;

    @SerializedName("lock_key")
    public ScLockKey lock_key;

    @SerializedName("lock_module")
    public ScLockModule lock_module;

    /**
     * Passes this instance to the static toJson to build its string form.
     */
    public String toString() {
        return BridgeLinkRegReq.toJson(this);
    }
}
