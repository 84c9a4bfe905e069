package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

/**
 * One control command: a resource URI and the value to set.
 */
public class ScControl {
    /**
     * resource	string	선택된 자물쇠에 대해 제어 명령을 내릴 자원 URI
     * value	string	설정할 변경값
     */

    @SerializedName("resource")
    public String resource;
    @SerializedName("value")
    public String value;


}
