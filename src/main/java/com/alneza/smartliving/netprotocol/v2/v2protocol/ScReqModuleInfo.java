package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

/**
 * Module info sent in requests. Unlike ScModuleInfo, module_ver and lock_ver are plain version
 * Strings rather than objects.
 */
public class ScReqModuleInfo {
    /*
     * lock_model_id	string	자물쇠 모델
     * module_id	string	모듈 아이디
     * module_model_id	string	모듈 모델
     * module_ver	string	모듈 버전
     * lock_ver	string	자물쇠 버전
     */
    @SerializedName("lock_model_id")
    public String lock_model_id;
    @SerializedName("module_id")
    public String module_id;
    @SerializedName("module_model_id")
    public String module_model_id;
    @SerializedName("module_ver")
    public String module_ver;
    @SerializedName("lock_ver")
    public String lock_ver;
}
