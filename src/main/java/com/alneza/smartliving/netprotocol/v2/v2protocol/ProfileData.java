/*
 * User profile fields from the profile call, each a String mapped from a snake_case JSON key.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

/**
 * Extends V2Res rather than V2Data, so it inherits code, message and desc instead of tid.
 */
public class ProfileData extends V2Res{
    /**
     * user_id	string
     * user_name	string
     * profile_img_url	string
     * country_code	string
     * mobile_number	string
     * user_status	string
     */
    @SerializedName("user_id")
    public String user_id;

    @SerializedName("user_name")
    public String user_name;

    @SerializedName("profile_img_url")
    public String profile_img_url;

    @SerializedName("country_code")
    public String country_code;

    @SerializedName("mobile_number")
    public String mobile_number;

    @SerializedName("user_status")
    public String user_status;
}
