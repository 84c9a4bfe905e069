/*
 * One entry of an event log, as parsed by Gson: a bridge id and a device timestamp paired with a
 * text value.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

public class ScLog {

    /**
     * brdg_id : 000000000000
     * device_timestamp : 1591524984874
     * value : 문을 열었습니다
     */

    @SerializedName("brdg_id")
    public String brdg_id;
    @SerializedName("device_timestamp")
    public Long device_timestamp;
    @SerializedName("value")
    public String value;
}
