/*
 * Lock product response: Gson fills data from the key "data", and getData returns it as Object.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class ProductsLocksRes extends V2Res{
    @SerializedName("data")
    public ProductsLocksData data;


    @Override
    public Object getData() {
        return data;
    }
}
