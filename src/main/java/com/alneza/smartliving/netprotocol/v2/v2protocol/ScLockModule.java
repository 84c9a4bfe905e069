package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

/**
 * Lock module description from the server. module_idx is an Integer, so it stays null when absent
 * and unboxing it then throws NullPointerException.
 */
public class ScLockModule {
    /**
     * module_id	string	모듈 아이디
     * module_type	string	이벤트 종류
     * module_model_id	string	모듈모델 아이디
     * module_idx	integer	모듈인덱스
     * lock_model_product_id	string	자물쇠 상품번호, 자물쇠 종류와 는 약간 다를수 있음.
     * lock_model_id	string	자물쇠 모델아이디
     * module_mac_addr	string	모듈 mac 주소
     * module_fw_ver	string	모듈 펌웨어 버전
     */
    @SerializedName("module_id")
    public String module_id;
    @SerializedName("module_type")
    public String module_type;
    @SerializedName("module_model_id")
    public String module_model_id;
    @SerializedName("module_idx")
    public Integer module_idx;
    @SerializedName("lock_model_product_id")
    public String lock_model_product_id;
    @SerializedName("lock_model_id")
    public String lock_model_id;
    @SerializedName("module_mac_addr")
    public String module_mac_addr;
    @SerializedName("module_fw_ver")
    public String module_fw_ver;
}
