/*
 * Sign-up payload: an access token and the user's stored fields, like ProfileData's set but
 * without user_name, and with tid from V2Data.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class SignUpData extends V2Data {

    @SerializedName("access_token")
    public String access_token;

    @SerializedName("user_id")
    public String user_id;

    @SerializedName("profile_img_url")
    public String profile_img_url;

    @SerializedName("country_code")
    public String country_code;

    @SerializedName("mobile_number")
    public String mobile_number;

    @SerializedName("user_status")
    public String user_status;
}
