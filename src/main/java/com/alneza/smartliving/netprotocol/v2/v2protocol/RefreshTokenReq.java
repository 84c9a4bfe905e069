/*
 * Token refresh request naming the app, its type and version, the FCM token and the terminal id.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class RefreshTokenReq extends V2Req{
    @SerializedName("app_type")
    public String app_type;
    @SerializedName("app_id")
    public String app_id;
    @SerializedName("fcm_token")
    public String fcm_token;
    @SerializedName("app_version")
    public String app_version;
    @SerializedName("terminal_id")
    public String terminal_id;

    /**
     * Returns the toJson text, so logging the request prints these fields as JSON.
     */
    @Override
    public String toString() {
        return toJson(this);
    }
}
