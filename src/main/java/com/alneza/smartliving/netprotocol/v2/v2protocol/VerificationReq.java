/*
 * Gson-mapped body for a verification request, sent under snake_case keys. Every field is a
 * String, including the is_push_alert flag, and covers the phone number, verification code, push
 * token, user and app details.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class VerificationReq extends V2Req {
    @SerializedName("app_id")
    public String app_id;

    @SerializedName("app_type")
    public String app_type;

    @SerializedName("app_version")
    public String app_version;

    @SerializedName("country_code")
    public String country_code;

    @SerializedName("fcm_token")
    public String fcm_token;

    @SerializedName("inquiry_type")
    public String inquiry_type;

    @SerializedName("is_push_alert")
    public String is_push_alert;

    @SerializedName("mobile_number")
    public String mobile_number;

    @SerializedName("terminal_id")
    public String terminal_id;

    @SerializedName("user_id")
    public String user_id;

    @SerializedName("user_name")
    public String user_name;

    @SerializedName("verification_code")
    public String verification_code;

    /**
     * Returns whatever the inherited toJson produces for this object, so logging the request shows
     * its fields instead of the default identity string.
     */
    @Override
    public String toString() {
        return toJson(this);
    }
}
