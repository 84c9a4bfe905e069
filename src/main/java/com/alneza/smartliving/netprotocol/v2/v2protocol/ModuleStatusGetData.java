/*
 * Module status payload read by Gson: the module and bridge ids, a status string and an update
 * time.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class ModuleStatusGetData extends V2Data{
    @SerializedName("module_id")
    public String module_id;
    @SerializedName("brdg_id")
    public String brdg_id;
    @SerializedName("module_status")
    public String module_status;
    /**
     * Boxed Long, so it is null when the key is missing from the JSON.
     */
    @SerializedName("update_datetime")
    public Long update_datetime;
}
