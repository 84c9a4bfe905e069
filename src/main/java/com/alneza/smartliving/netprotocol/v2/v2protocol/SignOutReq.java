package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class SignOutReq extends V2Req {
    /**
     * type	string	셀프 또는 보안초기화 셀프 - SELF, 자물쇠 보안 초기화 - MODULE
     */

    @SerializedName("type")
    public String type;

    /**
     * The string form is the JSON of this request, produced by toJson.
     */
    @Override
    public String toString() {
        return toJson(this);
    }
}
