/*
 * Response type that reads data into an InitData.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class InitRes extends V2Res {
    @SerializedName("data")
    public InitData data;

    /**
     * Returns data as Object; callers cast it to InitData.
     */
    public Object getData() { return this.data; }
}
