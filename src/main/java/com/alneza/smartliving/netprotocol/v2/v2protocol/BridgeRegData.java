/*
 * Bridge registration result holding a certificate URL string and an mqtt_key string.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class BridgeRegData extends V2Data {
    @SerializedName("certificate_url")
    public String certificate_url;

    @SerializedName("mqtt_key")
    public String mqtt_key;
}
