/*
 * Request that sends an array of module info entries under data; toString delegates to the static
 * toJson.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class FirmwareCheckReq extends V2Req {
    @SerializedName("data")
    public ScReqModuleInfo[] data;

    public String toString() {
        return FirmwareCheckReq.toJson(this);
    }
}
