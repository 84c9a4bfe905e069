/*
 * Response type that reads data into a DeviceCtrlData.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class DeviceCtrlRes extends V2Res {
    @SerializedName("data")
    public DeviceCtrlData data;

    /**
     * Exposes data as Object; cast to DeviceCtrlData to use it.
     */
    public Object getData() { return this.data; }
}
