/*
 * Response that reads a bridge id, an endpoint string, certificate text and a private key string
 * straight from top-level keys rather than from a nested data object.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class BridgeCertificateGetRes extends V2Res {
    @SerializedName("bridgeId")
    public String bridgeId;

    @SerializedName("certificate_pem")
    public String certificate_pem;

    @SerializedName("mqttEndPoint")
    public String mqttEndPoint;

    @SerializedName("private_key")
    public String private_key;

    /**
     * An array, so one response can hold several root certificate strings.
     */
    @SerializedName("root_cert_pem")
    public String[] root_cert_pem;
}
