/*
 * Base response for the protocol. Gson fills code, message and desc, and the helpers sort out
 * errors and expired tokens.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;
import com.altarel.core.network.NetworkPdu;

import java.net.HttpURLConnection;

public class V2Res extends NetworkPdu {
    @SerializedName("code")
    public Integer code;

    @SerializedName("message")
    public String message;

    @SerializedName("desc")
    public String desc;

    /**
     * Accepts every response; failures are found through isError and isExpiredToken instead.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * A null code counts as success; any other code but 200 is an error, so 401 gives true.
     */
    public boolean isError() {
        if (code != null && code != HttpURLConnection.HTTP_OK) return true;
        return false;
    }

    /**
     * Matches case-insensitively, so "token_expired" also counts; a null message gives false.
     */
    public boolean isExpiredToken() {
        if (message != null && message.equalsIgnoreCase("TOKEN_EXPIRED")) return true;
        return false;
    }
}
