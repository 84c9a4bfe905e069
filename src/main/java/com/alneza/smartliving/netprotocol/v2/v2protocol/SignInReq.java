package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class SignInReq extends V2Req {
    /**
     * user_id	string	유저 아이디
     * password	string	비밀번호
     * app_id	string	어플리케이션 아이디
     * fcm_token	string	푸시를 받기 위한 고유한 단말 아이디(fcm토큰)
     * app_type	string	어플리케이션 종류
     * app_version	string	어플리케이션 버전
     */

        /*
    app_id      어플리케이션 아이디
    terminal_id 푸시를 받기 위한 고유한 단말아이디
    app_type    어플리케이션 종류   (ANDROID, IOS)
    app_version 어플리케이션 버전
    fcm_token   푸시를 받기 위한 FCM토큰
    */

    @SerializedName("user_id")
    public String user_id;

    @SerializedName("password")
    public String password;

    @SerializedName("app_id")
    public String app_id;

    @SerializedName("app_type")
    public String app_type;

    @SerializedName("fcm_token")
    public String fcm_token;

    @SerializedName("app_version")
    public String app_version;

    @SerializedName("terminal_id")
    public String terminal_id;

    /**
     * is_push_alert is a String here, while ScLockKey uses Boolean for the same key.
     */
    @SerializedName("is_push_alert")
    public String is_push_alert;

    /**
     * Delegates to toJson, so string conversion yields the JSON form of this request.
     */
    @Override
    public String toString() {
        return toJson(this);
    }
}
