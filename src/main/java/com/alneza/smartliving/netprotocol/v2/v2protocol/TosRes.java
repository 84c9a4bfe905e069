/*
 * Terms response: Gson fills data from the key "data", and getData returns it.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class TosRes extends V2Res {
    @SerializedName("data")
    public TosData data;

    @Override
    public Object getData() {
        return data;
    }
}
