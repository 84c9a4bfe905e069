/*
 * Response type that reads data as an array of ModuleLogData entries.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class ModuleLogRes extends V2Res {
    @SerializedName("data")
    public ModuleLogData[] data;

    /**
     * Returns the array as Object; callers cast it to ModuleLogData[].
     */
    public Object getData() { return this.data; }
}
