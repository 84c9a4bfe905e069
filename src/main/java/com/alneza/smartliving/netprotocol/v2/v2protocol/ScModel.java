/*
 * One lock model parsed from JSON; ProductsLocksData holds an array of these.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class ScModel {
    /**
     * lock_model_code	string	상품 코드
     */

    @SerializedName("lock_model_code")
    public String lock_model_code;
    /**
     * lock_model_credential and lock_model_voice are boxed Integers, so each is null when its key
     * is absent.
     */
    @SerializedName("lock_model_credential")
    public Integer lock_model_credential;
    @SerializedName("lock_model_desc")
    public String lock_model_desc;
    @SerializedName("lock_model_id")
    public String lock_model_id;
    @SerializedName("lock_model_type")
    public String lock_model_type;
    @SerializedName("lock_model_voice")
    public Integer lock_model_voice;
}
