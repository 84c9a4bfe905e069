package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

/**
 * Event value fields. The JSON keys here use camelCase, unlike the snake_case keys elsewhere in
 * this protocol.
 */
public class ScValue {

    /**
     * mode	string	어플리케이션에서 추가 및 열림
     * blenModuleAddr	string	모듈에 흩뿌려진 맥 주소
     * blenUserNickName	string	등록된 별칭
     * blenPhoneAddr	string	스마트폰 맥 주소 단 보안초기화 실행시 공회전
     */

    @SerializedName("mode")
    public String mode;
    @SerializedName("blenModuleAddr")
    public String blenModuleAddr;
    @SerializedName("blenUserNickName")
    public String blenUserNickName;
    @SerializedName("blenPhoneAddr")
    public String blenPhoneAddr;
}
