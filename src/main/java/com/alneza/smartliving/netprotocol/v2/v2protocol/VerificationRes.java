/*
 * Response wrapper whose data key is parsed into VerificationData and handed back by getData.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class VerificationRes extends V2Res {
    @SerializedName("data")
    public VerificationData data;

    @Override
    public Object getData() {
        return data;
    }
}
