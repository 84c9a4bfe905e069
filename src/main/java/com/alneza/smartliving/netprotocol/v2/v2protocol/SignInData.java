/*
 * Sign-in payload: the access token, user name and profile image URL, plus V2Data's tid.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class SignInData extends V2Data {

    @SerializedName("access_token")
    public String access_token;

    @SerializedName("user_name")
    public String user_name;

    @SerializedName("profile_img_url")
    public String profile_img_url;
}
