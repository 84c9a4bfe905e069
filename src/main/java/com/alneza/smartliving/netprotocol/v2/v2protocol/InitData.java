/*
 * Startup payload with a version string, three flags kept as strings rather than booleans, and a
 * nested notice object.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class InitData extends V2Data {
    /**
     * The key is spelled lastestAppVersion; the annotation value must stay as written for Gson to
     * fill this field.
     */
    @SerializedName("lastestAppVersion")
    public String lastestAppVersion;

    @SerializedName("needAppUpdate")
    public String needAppUpdate;

    @SerializedName("needFwUpdate")
    public String needFwUpdate;

    @SerializedName("needTosAgreement")
    public String needTosAgreement;

    @SerializedName("notice")
    public ScNotice notice;
}
