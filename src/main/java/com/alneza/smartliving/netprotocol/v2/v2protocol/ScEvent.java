package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

/**
 * Event entry. format names the data format of value.
 */
public class ScEvent {
    /**
     * format	string	발생된 이벤트의 데이터 형식
     * value	object	발생된 이벤트 값
     *
     */
    @SerializedName("format")
    public String format;
    @SerializedName("value")
    public ScValue value;

}
