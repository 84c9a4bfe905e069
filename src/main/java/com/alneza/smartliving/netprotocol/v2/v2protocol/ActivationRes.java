/*
 * Response type that reads its data key into an ActivationData.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class ActivationRes extends V2Res {
    @SerializedName("data")
    public ActivationData data;

    /**
     * Returns the typed field as Object, so callers must cast back to ActivationData.
     */
    public Object getData() { return this.data; }
}
