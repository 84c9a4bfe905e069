/*
 * Profile update payload: an access token plus the user's stored fields, the same set as
 * SignUpData with user_name added.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class UpdateProfileData extends V2Data {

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

    @SerializedName("user_name")
    public String user_name;
}
