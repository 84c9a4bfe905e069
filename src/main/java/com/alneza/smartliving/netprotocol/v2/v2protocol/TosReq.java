package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class TosReq extends V2Req {

    /*
    * lang string 언어 ky한국어, ke영어
    * */

    @SerializedName("lang")
    public String lang;
}
