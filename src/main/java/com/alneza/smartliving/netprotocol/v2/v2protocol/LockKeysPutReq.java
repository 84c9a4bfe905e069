/*
 * Request that stores a lock key's alias, alert flag, index, language, location, icon, model
 * product id, lock and module firmware versions, and module and terminal ids under snake_case
 * keys; toString delegates to the static toJson.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class LockKeysPutReq extends V2Req {
    @SerializedName("alias")
    public String alias;

    /**
     * Boxed Boolean so it can be left null; LockKeyGetData reads the same key as an Integer.
     */
    @SerializedName("is_push_alert")
    public Boolean is_push_alert;

    /**
     * Boxed Integer, so an unset index stays null instead of 0.
     */
    @SerializedName("key_idx")
    public Integer key_idx;

    @SerializedName("language")
    public String language;

    @SerializedName("location_name")
    public String location_name;

    @SerializedName("lock_fw_ver")
    public String lock_fw_ver;

    @SerializedName("lock_key_ico")
    public String lock_key_ico;

    @SerializedName("lock_model_product_id")
    public String lock_model_product_id;

    @SerializedName("module_fw_ver")
    public String module_fw_ver;

    @SerializedName("module_id")
    public String module_id;

    @SerializedName("terminal_id")
    public String terminal_id;

    public String toString() {
        return LockKeysPutReq.toJson(this);
    }
}
