package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

/**
 * Lock firmware version info. Versions are kept as Strings, not numbers, as received.
 */
public class ScLockVer {
    /*
     * repository	string	FOTA 펌웨어가 저장된 주소
     * current_ver	string	현재 자물쇠의 버전
     * latest_ver	string	업데이트 된 버전
     */
    @SerializedName("repository")
    public String repository;
    @SerializedName("current_ver")
    public String current_ver;
    @SerializedName("latest_ver")
    public String latest_ver;
}
