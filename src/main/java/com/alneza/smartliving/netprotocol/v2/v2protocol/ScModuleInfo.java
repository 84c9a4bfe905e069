package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class ScModuleInfo {
    /*
     * module_id	string	모듈 아이디
     * module_ver	Object	자물쇠 모듈의 버전
     * lock_ver	Object	자물쇠의 버전(수동 업데이트할 경우)
     */
    @SerializedName("module_id")
    public String module_id;
    /**
     * The Java names differ from the JSON keys module_ver and lock_ver. SerializedName keeps the
     * wire keys.
     */
    @SerializedName("module_ver")
    public ScModuleVer module_version;
    @SerializedName("lock_ver")
    public ScLockVer lock_version;
}
