/*
 * Defines the integer codes for protocol messages: message type codes, and command ids that place
 * a one-byte opcode into separate numeric ranges so one int can name any command. Lock command ids
 * put the opcode in the second byte, the 0x74xx ids add 0x7400 to the opcode, the _MORE ids add
 * 0x10000, and the security ids add 0x20000. The opcodes in these ids match the byte constants
 * declared in NConst. The class holds only constants and has no behaviour or state.
 */
package com.alneza.smartliving.nprotocol;

public class NCommand {

    /**
     * Type codes are package-private, so only classes in the nprotocol package can read them. They
     * are decimal, unlike the hex ids below: requests and responses use the 1x range (11, 14, 15),
     * events and their acknowledgements use 21 to 25, and the timeout is 31.
     */
    static final int CMD_TYPE_REQ = 11;
    static final int CMD_TYPE_EVT = 21;
    static final int CMD_TYPE_EVT_ERR = 22;
    static final int CMD_TYPE_ACK0 = 23;
    static final int CMD_TYPE_ACK1 = 24;
    static final int CMD_TYPE_ACK2 = 25;
    static final int CMD_TYPE_RES = 14;
    static final int CMD_TYPE_RES_ERR = 15;
    static final int CMD_TYPE_TIMEOUT = 31;

    public static final int CMD_ID_00_DELETE_KEY = 0x10;
    /**
     * From here to 0x6400, each id is the matching NConst EVT_ opcode shifted left by 8 bits. For
     * example, EVT_1A_GET_BATTERY_LEVEL 0x1a times 256 gives 0x1a00. The low byte of these ids is
     * zero, and shifting right by 8 recovers the opcode.
     */
    public static final int CMD_ID_0A_SET_ALARM = 0xa00;
    public static final int CMD_ID_0B_UNSET_ALARM = 0xb00;
    public static final int CMD_ID_10_LOCK_OPERATION = 0x1000;
    public static final int CMD_ID_11_GET_LOCK_STATUS = 0x1100;
    public static final int CMD_ID_12_ADD_1_USER_CODE = 0x1200;
    public static final int CMD_ID_13_DELETE_USER_CODES = 0x1300;
    public static final int CMD_ID_15_GET_1_USER_CODE = 0x1500;
    public static final int CMD_ID_16_SET_1_USER_CODE_STATUS = 0x1600;
    public static final int CMD_ID_17_GET_1_USER_CODE_STATUS = 0x1700;
    public static final int CMD_ID_18_SET_CONFIG_PARAMS = 0x1800;
    public static final int CMD_ID_19_GET_CONFIG_PARAMS = 0x1900;
    public static final int CMD_ID_1A_GET_BATTERY_LEVEL = 0x1a00;
    public static final int CMD_ID_1B_GET_PRODUCT_DATA = 0x1b00;
    public static final int CMD_ID_1C_GET_NUMBER_OF_USERS_SUPPORTED = 0x1c00;
    public static final int CMD_ID_1E_GET_LOCK_FUNCTIONS = 0x1e00;
    public static final int CMD_ID_22_GET_LOCK_SERIAL_NUMBER = 0x2200;
    public static final int CMD_ID_24_SET_CONFIG_PARAMS_TO_DEFAULT = 0x2400;
    public static final int CMD_ID_28_SET_DAILY_REPEATING_SCHEDULE = 0x2800;
    public static final int CMD_ID_29_GET_DAILY_REPEATING_SCHEDULE = 0x2900;
    public static final int CMD_ID_2A_GET_MODEL_IDENTIFIER = 0x2a00;
    public static final int CMD_ID_2B_GET_DOOR_STATUS = 0x2b00;
    public static final int CMD_ID_30_ALARM_REPORT = 0x3000;
    public static final int CMD_ID_31_EVT_USER_ADDED = 0x3100;
    public static final int CMD_ID_32_EVT_USER_DELETED = 0x3200;
    public static final int CMD_ID_33_EVT_CONFIG_REPORT = 0x3300;
    public static final int CMD_ID_34_GET_TIME = 0x3400;
    public static final int CMD_ID_38_GET_DATETIME = 0x3800;
    public static final int CMD_ID_50_ADD_1_USER_CREDENTIAL = 0x5000;
    public static final int CMD_ID_51_DELETE_USER_CREDENTIALS = 0x5100;
    public static final int CMD_ID_52_EVT_USER_CREDENTIAL_ADDED = 0x5200;
    public static final int CMD_ID_53_EVT_USER_CREDENTIAL_DELETED = 0x5300;
    public static final int CMD_ID_54_GET_1_USER_CREDENTIAL = 0x5400;
    public static final int CMD_ID_55_GET_NUMBER_OF_USER_CREDENTIALS_SUPPORTED = 0x5500;
    public static final int CMD_ID_57_USER_CREDENTIAL_UNLOCK = 0x5700;
    public static final int CMD_ID_59_USER_CREDENTIAL_LOCK = 0x5900;
    public static final int CMD_ID_5F_GET_USER_SCHEDULE_STATUS = 0x5F00;
    public static final int CMD_ID_60_ENABLE_DAILY_REPEATING_SCHEDULE = 0x6000;
    public static final int CMD_ID_61_SET_USER_YEAR_DAY_SCHEDULE = 0x6100;
    public static final int CMD_ID_62_GET_USER_YEAR_DAY_SCHEDULE = 0x6200;
    public static final int CMD_ID_63_ENABLE_YEAR_DAY_SCHEDULE = 0x6300;
    public static final int CMD_ID_64_GET_USER_SCHEDULES = 0x6400;

    /**
     * Ids from 0x7470 to 0x74c7 are 0x7400 plus the matching NConst SEVT_ byte, so 0x7400 + 0x72 =
     * 0x7472 for SEVT_72_AUTHENTICATION. All of them lie above the largest shifted lock id,
     * 0x6400, and below 0x10000, so they cannot collide with the ids above or with the _MORE ids.
     */
    public static final int CMD_ID_7470_CONNECTION      = 0x7470;
    public static final int CMD_ID_7471_BRIDGE_PROVISION = 0x7471;
    public static final int CMD_ID_7472_AUTHENTICATION  = 0x7472;
    public static final int CMD_ID_7473_PROVISION       = 0x7473;
    public static final int CMD_ID_7477_MODULE_UNIQUE   = 0x7477;
    public static final int CMD_ID_7478_PRODUCT_ID      = 0x7478;
    public static final int CMD_ID_7479_GET_LOCK_PROTOCOL_VERSION    = 0x7479;
    public static final int CMD_ID_747A_GET_MODULE_FIRMWARE_VERSION  = 0x747a;

    // *_MORE ids are the base id plus 0x10000
    public static final int CMD_ID_74A0_CERTFICATE_DWNN_URL     = 0x74a0;
    /**
     * Worked value: 0x74a0 + 0x10000 = 0x174a0. The added bit lies above every 0x74xx id, so
     * masking with 0xffff gives the base id back. The largest _MORE id, 0x174a3, still stays below
     * CMD_ID_SEC_BASE.
     */
    public static final int CMD_ID_74A0_CERTFICATE_DWNN_URL_MORE= 0x74a0+0x10000;
    public static final int CMD_ID_74A1_AP_NAME                 = 0x74a1;
    public static final int CMD_ID_74A1_AP_NAME_MORE            = 0x74a1+0x10000;
    public static final int CMD_ID_74A2_AP_KEY                  = 0x74a2;
    public static final int CMD_ID_74A2_AP_KEY_MORE             = 0x74a2+0x10000;
    public static final int CMD_ID_74A3_SERVER_MQTT_KEY         = 0x74a3;
    public static final int CMD_ID_74A3_SERVER_MQTT_KEY_MORE    = 0x74a3+0x10000;
    /**
     * Only A0 to A3 above have a _MORE variant; the ids from A4 onward have none.
     */
    public static final int CMD_ID_74A4_MAX_RSSI_VALUE  = 0x74a4;
    public static final int CMD_ID_74A5_WIFI_ENCRYPTION = 0x74a5;
    public static final int CMD_ID_74A6_KEY_HOME_LONGITUDE = 0x74a6;
    public static final int CMD_ID_74A7_KEY_HOME_LATITUDE = 0x74a7;
    public static final int CMD_ID_74A8_MODULE_UNIQUE = 0x74a8;
    public static final int CMD_ID_74A9_LOCK_PRODUCT_ID = 0x74a9;
    public static final int CMD_ID_74AA_BRIDGE_PROVISION = 0x74aa;
    public static final int CMD_ID_74AE_DELETE_BRIDGE = 0x74ae;
    public static final int CMD_ID_74AF_BRIDGE_OPERATION_FAIL = 0x74af;

    public static final int CMD_ID_74B1_CREDENTIAL_LIST = 0x74b1;
    public static final int CMD_ID_74B2_GET_SETTINGS = 0x74b2;
    public static final int CMD_ID_74B3_VERIFY_MASTER_PINCODE = 0x74b3;
    public static final int CMD_ID_74B4_CHANGE_TO_REG_MODE = 0x74b4;
    public static final int CMD_ID_74B5_STAY_CONNECTION = 0x74b5;
    public static final int CMD_ID_74B6_GET_TRACE_RECORDS = 0x74b6;
    public static final int CMD_ID_74B7_LOOKOUT_ALL = 0x74b7;
    public static final int CMD_ID_74B8_DISCONNECT = 0x74b8;
    public static final int CMD_ID_74B9_HOLD_UI = 0x74b9;
    public static final int CMD_ID_74BA_MODULE_VERSION = 0x74ba;
    public static final int CMD_ID_74BC_PHONE_BDADDR = 0x74bc;
    public static final int CMD_ID_74BD_MODULE_IDENTITY = 0x74bd;
    public static final int CMD_ID_74BE_MODULE_OTA = 0x74be;
    public static final int CMD_ID_74C1_HOLD_UI_CONFIG = 0x74c1;
    public static final int CMD_ID_74C2_ENTERING_REG_MODE = 0x74c2;
    public static final int CMD_ID_74C3_LONG_CONNECTION = 0x74c3;
    public static final int CMD_ID_74C4_CHANGE_TO_BRIDGE_REG_MODE = 0x74c4;
    public static final int CMD_ID_74C5_CLEAR_ALL = 0x74c5;
    public static final int CMD_ID_74C6_MODULE_CONFIGURATION = 0x74c6;
    public static final int CMD_ID_74C7_MODULE_BUSY_FOTA = 0x74c7;

    /**
     * Each id below is CMD_ID_SEC_BASE plus the NConst SEC_EVT_ byte of the same number, so
     * 0x20000 + 0x10 = 0x20010 for the NAK event. The base exceeds every _MORE id, so the security
     * ids occupy a range of their own.
     */
    public static final int CMD_ID_SEC_BASE = 0x20000;
    public static final int CMD_ID_SEC_PT_01_VER_PUBLIC_KEY     = 0x20001;
    public static final int CMD_ID_SEC_PT_02_VER_PUBLIC_KEY_ACK = 0x20002;
    public static final int CMD_ID_SEC_PT_03_AUTHENTICATION_EVENT_ACK= 0x20003;
    public static final int CMD_ID_SEC_PT_05_APPLICATION_DATA_EVENT = 0x20005;
    public static final int CMD_ID_SEC_PT_06_REG_PUBLIC_KEY     = 0x20006;
    public static final int CMD_ID_SEC_PT_07_REG_PUBLIC_KEY_ACK = 0x20007;
    public static final int CMD_ID_SEC_PT_10_NAK_EVENT          = 0x20010;

    /**
     * Zero matches no other id declared in this class.
     */
    public static final int CMD_ID_NONE = 0;
}
