/*
 * Lock key details read from a response: alias, alert flag, index, language, location name, module
 * id and terminal id.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class LockKeyGetData extends V2Data {
    @SerializedName("alias")
    public String alias;

    /**
     * Read as an Integer here, while LockKeysPutReq writes the same key as a Boolean.
     */
    @SerializedName("is_push_alert")
    public Integer is_push_alert;

    @SerializedName("key_idx")
    public Integer key_idx;

    @SerializedName("language")
    public String language;

    @SerializedName("location_name")
    public String location_name;

    @SerializedName("module_id")
    public String module_id;

    @SerializedName("terminal_id")
    public String terminal_id;
}
