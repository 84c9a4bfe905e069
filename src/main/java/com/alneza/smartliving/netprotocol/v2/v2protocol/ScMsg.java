package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.google.gson.annotations.SerializedName;

/**
 * Used as msg in ThingsEventOfflineReportReq. This one flat class covers bridge, module, firmware
 * update and event fields, so most fields stay null in any one message.
 */
public class ScMsg {
    /**
     * brdg_local_time	string	브릿지 로컬 시간
     * brdg_fw_ver	string	브릿지 펌웨어 버전
     * brdg_mac_addr	string	브릿지 맥 주소
     * latitude	string	위도 좌표
     * longitude	string	경도 좌표
     */
    @SerializedName("brdg_local_time")
    public String brdg_local_time;

    @SerializedName("brdg_fw_ver")
    public String brdg_fw_ver;

    @SerializedName("brdg_mac_addr")
    public String brdg_mac_addr;

    /**
     * Coordinates are Strings, so they are kept as received text without numeric parsing.
     */
    @SerializedName("latitude")
    public String latitude;

    @SerializedName("longitude")
    public String longitude;

    /**
     * module_model_id	string	모듈 모델 아이디
     * lock_model_id	string	자물쇠모델 아이디
     * module_type	string	모듈 종류
     * lock_fw_ver	string	자물쇠 펌웨어 버전
     * module_fw_ver	string	모듈 펌웨어 버전
     *
     * ble_conn_status	number	블루투스 연결여부
     * ble_conn_time	number	블루투스 연결유지 시간
     */

    @SerializedName("module_model_id")
    public String module_model_id;

    @SerializedName("lock_model_id")
    public String lock_model_id;

    @SerializedName("module_type")
    public String module_type;

    @SerializedName("lock_fw_ver")
    public String lock_fw_ver;

    @SerializedName("module_fw_ver")
    public String module_fw_ver;

    /**
     * These boxed Integers stay null when absent, and unboxing them without a check throws.
     */
    @SerializedName("ble_conn_status")
    public Integer ble_conn_status;

    @SerializedName("ble_conn_time")
    public Integer ble_conn_time;

    /**
     * brdg_pkg_uri	string	펌웨어 파일 주소
     * brdg_upd_result	string	펌웨어 업데이트 성공여부
     * module_upd_result	string	펌웨어 업데이트 성공여부
     */
    @SerializedName("brdg_pkg_uri")
    public String brdg_pkg_uri;

    @SerializedName("brdg_upd_result")
    public String brdg_upd_result;

    @SerializedName("module_upd_result")
    public String module_upd_result;

    /**
     * module_report_interval	정보제공 주기
     * module_extra_info	사물인터넷 장치의 제조사의 추가 요청 모듈 고유 정보
     * brdg_model_id	브릿지 모델아이디
     * brdg_upd_status	브릿지 패키지 업데이트 상태
     * module_upd_status	자물쇠 업데이트 상태
     * terminal_id	푸시를 받기 위한 고유한 단말 아이디(fcm토큰)
     */
    @SerializedName("module_report_interval")
    public Integer module_report_interval;
    @SerializedName("module_extra_info")
    public String module_extra_info;
    @SerializedName("brdg_model_id")
    public String brdg_model_id;

    /**
     * Update status is numeric here, while brdg_upd_result is a String.
     */
    @SerializedName("brdg_upd_status")
    public Integer brdg_upd_status;
    @SerializedName("module_upd_status")
    public Integer module_upd_status;
    @SerializedName("terminal_id")
    public String terminal_id;

    /**
     * events	Object[]	어플리케이션에서 조작하는 자물쇠 자원에 대한 이벤트
     */
    @SerializedName("events")
    public ScEvent[] events;
    @SerializedName("control")
    public ScControl[] control;
}
