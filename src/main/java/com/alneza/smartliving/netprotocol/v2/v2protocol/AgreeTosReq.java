/*
 * Request that sends the accepted terms as an Integer array under agreed_tos; toString delegates
 * to the static toJson.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class AgreeTosReq extends V2Req {
    @SerializedName("agreed_tos")
    public Integer[] agreed_tos;

    public String toString() {
        return AgreeTosReq.toJson(this);
    }
}
