package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class ScTos {
        /*
        * tos_no number 약관번호
        * is_mandatory string 필수여부
        * tos_title string 약관이름
        * tos_type string 타입
        * tos_url string 주소
        * */

     static public String TOS_TERMS = "TOS_CATEGORY_TERMS";
     static public String TOS_PRIVACY = "TOS_CATEGORY_PRIVACY";
     static public String TOS_AGREE = "TOS_CATEGORY_AGREE";

    @SerializedName("tos_no")
    public Integer tos_no;
    /**
     * is_mandatory arrives as a String, not a boolean, so compare its text.
     */
    @SerializedName("is_mandatory")
    public String is_mandatory;
    @SerializedName("tos_title")
    public String tos_title;
    @SerializedName("tos_type")
    public String tos_type;
    @SerializedName("tos_url")
    public String tos_url;
}
