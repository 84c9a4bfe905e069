/*
 * Response to the module status query; getData returns the parsed ModuleStatusGetData as a plain
 * Object.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class ModuleStatusGetRes extends V2Res{
    /**
     * Values to compare with data.module_status; being static, Gson leaves them out of
     * serialization.
     */
    public static final transient String ST_REGISTERED = "REGISTERED";
    public static final transient String ST_REGISTERING = "REGISTERING";

    @SerializedName("data")
    public ModuleStatusGetData data;

    @Override
    public Object getData() {
        return data;
    }
}
