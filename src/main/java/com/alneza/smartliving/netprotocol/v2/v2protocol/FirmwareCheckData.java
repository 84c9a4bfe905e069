/*
 * Plain holder for a module info array; unlike the other payload types it extends nothing.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class FirmwareCheckData {
    @SerializedName("moduleInfoList")
    public ScModuleInfo[] moduleInfoList;
}
