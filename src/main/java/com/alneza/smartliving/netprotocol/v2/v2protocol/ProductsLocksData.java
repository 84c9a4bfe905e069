/*
 * Holds the lock model array, which Gson reads from the JSON key lockModelList.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

public class ProductsLocksData extends V2Res{
    public ScModel[] lockModelList;
}
