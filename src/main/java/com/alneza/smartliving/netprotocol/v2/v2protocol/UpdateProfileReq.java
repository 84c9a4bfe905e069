/*
 * Profile update request carrying user_no, name, image, created_at, and both password and
 * password_new.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class UpdateProfileReq extends V2Req {

    @SerializedName("user_no")
    public Integer user_no;

    @SerializedName("user_name")
    public String user_name;

    @SerializedName("password")
    public String password;

    @SerializedName("profile_img")
    public String profile_img;

    @SerializedName("created_at")
    public String created_at ;

    @SerializedName("password_new")
    public String password_new;

    /**
     * Returns the toJson text of these fields, so logging the request shows every one of them as
     * JSON.
     */
    @Override
    public String toString() {
        return toJson(this);
    }
}
