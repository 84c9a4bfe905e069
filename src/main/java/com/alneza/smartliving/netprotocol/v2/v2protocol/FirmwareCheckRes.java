/*
 * Response type that reads data into a FirmwareCheckData.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class FirmwareCheckRes extends V2Res {
    @SerializedName("data")
    public FirmwareCheckData data;

    /**
     * Returns data as Object; callers cast it.
     */
    public Object getData() { return this.data; }
}
