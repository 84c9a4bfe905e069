/*
 * Gson-mapped payload of a verification response: an access token, a message, a list of user ids
 * and a numeric user number.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class VerificationData extends V2Data {
    @SerializedName("access_token")
    public String access_token;

    @SerializedName("message")
    public String message;

    @SerializedName("userIdList")
    public ScUserId[] userIdList;

    @SerializedName("user_no")
    public Integer user_no;
}
