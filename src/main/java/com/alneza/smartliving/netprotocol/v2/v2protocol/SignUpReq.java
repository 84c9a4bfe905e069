package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class SignUpReq extends V2Req {
    /**
     * user_id	string	아이디
     * user_name	string	닉네임
     * password	string	비밀번호
     * profile_img	string	프로필 이미지
     * agreed_tos	array	동의 받은 약관 목록
     * createdAt	datetime	가입일자
     * country_code	string	국가번호
     * mobile_number	string	휴대폰
     */

    @SerializedName("user_id")
    public String user_id;

    @SerializedName("user_name")
    public String user_name;

    @SerializedName("password")
    public String password;

    @SerializedName("profile_img")
    public String profile_img;

    /**
     * Agreed terms as Integers, the same type as ScTos.tos_no.
     */
    @SerializedName("agreed_tos")
    public Integer[] agreed_tos;

    /**
     * createdAt is camelCase on the wire, unlike the snake_case created_at in UpdateProfileReq.
     */
    @SerializedName("createdAt")
    public String createdAt ;

    @SerializedName("country_code")
    public String country_code;

    @SerializedName("mobile_number")
    public String mobile_number;

    @Override
    public String toString() {
        return toJson(this);
    }
}
