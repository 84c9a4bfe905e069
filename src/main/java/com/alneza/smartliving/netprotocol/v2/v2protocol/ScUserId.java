package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class ScUserId {
    /**
     * user_id	string	유저의 아이디
     * reg_datetime	datetime	로그인 시간
     */
    @SerializedName("user_id")
    public String user_id;
    /**
     * Kept as raw text. No date parsing happens during deserialization.
     */
    @SerializedName("reg_datetime")
    public String reg_datetime;
}
