/*
 * Per-device settings object whose Gson names match its field names; function has no annotation,
 * so Gson uses its field name as well.
 */
package com.alneza.smartliving.classes;

import com.google.gson.annotations.SerializedName;
import com.alneza.smartliving.nprotocol.pdu.LockFunctionData;

public class DeviceSettings {

    @SerializedName("deviceId")
    public String deviceId;
    @SerializedName("etiquetteMode")
    public Boolean etiquetteMode;
    @SerializedName("pushAlert")
    public Boolean pushAlert;
    public LockFunctionData function;

    public DeviceSettings(String deviceId) {
        this.deviceId = deviceId;
    }
}
