/*
 * One log entry: event value, message text, profile image URL and user name; it extends no base
 * type, unlike the V2Data payloads.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class ModuleLogData {
    @SerializedName("event_value")
    public String event_value;

    @SerializedName("msg_text")
    public String msg_text;

    @SerializedName("profile_img_url")
    public String profile_img_url;

    @SerializedName("user_name")
    public String user_name;
}
