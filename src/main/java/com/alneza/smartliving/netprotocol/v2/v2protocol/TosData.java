/*
 * Wraps the array of terms entries read from the JSON key tosList.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class TosData {
    @SerializedName("tosList")
    public ScTos[] tosList;
}
