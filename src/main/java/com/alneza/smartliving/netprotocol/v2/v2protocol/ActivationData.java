/*
 * Activation result read from a response's data object: a validity flag and a message, both kept
 * as plain strings.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class ActivationData extends V2Data {
    @SerializedName("activation_valid")
    public String activation_valid;

    @SerializedName("message")
    public String message;
}
