package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

/**
 * Registered lock key settings. The boxed Boolean and Integer stay null when absent, so check
 * is_push_alert and key_idx before unboxing.
 */
public class ScLockKey {
    /**
     * alias	string	자물쇠 별칭
     * lock_fw_ver	string	자물쇠 펌웨어 버전
     * lock_key_ico	string	자물쇠 아이콘 경로
     * location_name	string	설치장소 명
     * is_push_alert	boolean	푸시 알림 여부
     * key_idx	number	등록된 키 인덱스
     * language	string	설치장소의 위치 언어
     */
    @SerializedName("alias")
    public String alias;
    @SerializedName("lock_fw_ver")
    public String lock_fw_ver;
    @SerializedName("lock_key_ico")
    public String lock_key_ico;
    @SerializedName("location_name")
    public String location_name;
    @SerializedName("is_push_alert")
    public Boolean is_push_alert;
    @SerializedName("key_idx")
    public Integer key_idx;
    @SerializedName("language")
    public String language;

}
