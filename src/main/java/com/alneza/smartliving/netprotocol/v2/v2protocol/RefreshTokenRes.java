/*
 * Token refresh response; callers read RefreshTokenData straight from the public data field.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class RefreshTokenRes extends V2Res {
    @SerializedName("data")
    public RefreshTokenData data;
}
