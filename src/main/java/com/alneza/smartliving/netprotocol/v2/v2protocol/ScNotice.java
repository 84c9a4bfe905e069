/*
 * Notice link data parsed by Gson: a numeric link type plus link and url strings.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class ScNotice {

    /**
     * link_type : 3
     */

    @SerializedName("link_type")
    public Integer link_type;
    @SerializedName("link")
    public String link;
    @SerializedName("url")
    public String url;
}
