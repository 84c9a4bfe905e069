/*
 * Response type carrying a BridgeStatusGetData plus two status string constants.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class BridgeStatusGetRes extends V2Res {
    /**
     * Static and transient, so Gson neither writes nor reads these constants as JSON keys.
     */
    transient public static final String ST_REGISTERED = "REGISTERED";
    transient public static final String ST_REGISTERING = "REGISTERING";

    @SerializedName("data")
    public BridgeStatusGetData data;

    public Object getData() { return this.data; }
}
