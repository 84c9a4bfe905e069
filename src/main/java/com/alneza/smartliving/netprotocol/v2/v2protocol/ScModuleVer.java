package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

/**
 * Module firmware info. Bootloader and firmware images come from two separate repository
 * addresses.
 */
public class ScModuleVer {
    /*
     * bl_repository	string	BL 펌웨어가 저장된 주소
     * repository	string	FW 펌웨어가 저장된 주소
     * current_ver	string	현재 자물쇠 모듈의 버전
     * latest_ver	string	업데이트 된 버전
     */
    @SerializedName("bl_repository")
    public String bl_repository;
    @SerializedName("repository")
    public String repository;
    @SerializedName("current_ver")
    public String current_ver;
    @SerializedName("latest_ver")
    public String latest_ver;
}
