/*
 * Base payload type; every V2Data subclass inherits the tid key.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class V2Data {
        /*
    tid         Transaction id
 */
    @SerializedName("tid")
    public String tid;
}
