/*
 * Response type whose data key holds the nested ack and request pair.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class DeviceCtrlGetResponseRes extends V2Res {
    @SerializedName("data")
    public DeviceCtrlGetResponseData data;

    /**
     * Returns data as Object for callers to cast.
     */
    public Object getData() { return this.data; }
}
