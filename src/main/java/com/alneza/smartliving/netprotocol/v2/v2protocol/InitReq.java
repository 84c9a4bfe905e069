/*
 * Startup request carrying app type, app version, language and terminal model strings; toString
 * delegates to the static toJson.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class InitReq extends V2Req {
    @SerializedName("app_type")
    public String app_type;

    @SerializedName("app_version")
    public String app_version;

    @SerializedName("lang")
    public String lang;

    @SerializedName("terminal_model")
    public String terminal_model;

    public String toString() {
        return InitReq.toJson(this);
    }
}
