/*
 * Token refresh payload: an access_token string plus the tid inherited from V2Data.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class RefreshTokenData extends V2Data{
    @SerializedName("access_token")
    public String access_token;
}
