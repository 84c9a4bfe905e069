/*
 * Response that reads product id, repository and version string from top-level keys, not from a
 * nested data object.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class FirmwareLatestBrdgRes extends V2Res {
    @SerializedName("product_id")
    public String product_id;

    @SerializedName("repository")
    public String repository;

    @SerializedName("version_string")
    public String version_string;
}
