/*
 * Response type that reads its data key into a BridgeRegData.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class BridgeRegRes extends V2Res {
    @SerializedName("data")
    public BridgeRegData data;

    /**
     * Returns data as Object; callers must cast it.
     */
    public Object getData() { return this.data; }
}
