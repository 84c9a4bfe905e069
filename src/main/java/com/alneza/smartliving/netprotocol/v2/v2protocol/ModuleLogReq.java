/*
 * Log query with language, type, page and size; page and size are Strings, so they are written as
 * JSON strings, not numbers.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class ModuleLogReq extends V2Req {
    @SerializedName("lang")
    public String lang;

    @SerializedName("page")
    public String page;

    @SerializedName("size")
    public String size;

    @SerializedName("type")
    public String type;
}
