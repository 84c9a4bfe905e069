/*
 * Request body for an activation inquiry, carrying country, phone, user and time values as
 * strings; toString hands this instance to the static toJson reached through the class.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class ActivationReq extends V2Req {
    @SerializedName("country_code")
    public String country_code;

    /**
     * createdAt is camel-case in JSON, unlike the snake_case keys around it, so the annotation
     * value must stay exactly as written.
     */
    @SerializedName("createdAt")
    public String createdAt;

    @SerializedName("inquiry_type")
    public String inquiry_type;

    @SerializedName("mobile_number")
    public String mobile_number;

    @SerializedName("user_id")
    public String user_id;

    @SerializedName("user_name")
    public String user_name;

    /**
     * Delegates to toJson with this instance instead of listing fields.
     */
    public String toString() {
        return ActivationReq.toJson(this);
    }
}
