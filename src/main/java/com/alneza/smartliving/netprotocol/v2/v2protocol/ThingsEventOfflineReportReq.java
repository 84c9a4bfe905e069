package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

/**
 * Offline event report sent to the server. msg carries the command body as an ScMsg.
 */
public class ThingsEventOfflineReportReq extends V2Req{

    /**
     * tid	string	Transaction id
     * ts	Number	Transaction Timestamp. The number of milliseconds passed since January 1, 1970. (Unix timestamp to miliseconds)
     * mver	message version
     * brdg_id	string	브릿지 아이디(브릿지 mac주소)
     * module_id	string	모듈 아이디
     * cmd_type	string	명령 유형(UXPush: 푸시, Uxcontrol: 자물쇠 조작)
     * cmd_target	string	브릿지, 모듈, 어플
     * msg	object	명령 내용
     */

    @SerializedName("tid")
    public String tid;

    /**
     * Epoch milliseconds. A value such as 1591524984874 needs a Long because it exceeds the int
     * maximum.
     */
    @SerializedName("ts")
    public Long ts;

    @SerializedName("mver")
    public Integer mver;

    @SerializedName("brdg_id")
    public String brdg_id;

    @SerializedName("module_id")
    public String module_id;

    @SerializedName("cmd_type")
    public String cmd_type;

    @SerializedName("cmd_target")
    public String cmd_target;

    @SerializedName("msg")
    public ScMsg msg;

}
