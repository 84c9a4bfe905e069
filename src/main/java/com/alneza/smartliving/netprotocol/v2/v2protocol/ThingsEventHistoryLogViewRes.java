/*
 * Event history response; its logs array is read from the JSON key user_id.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class ThingsEventHistoryLogViewRes extends V2Res {
    @SerializedName("user_id")
    public ScLog[] logs;
}
