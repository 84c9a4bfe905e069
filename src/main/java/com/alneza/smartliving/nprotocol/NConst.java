/*
 * Declares the one-byte codes of the protocol: source and direction markers, security event codes,
 * lock event opcodes, module event opcodes and pre-message info codes. Every value is a signed
 * Java byte, so codes of 0x80 and above need a (byte) cast and are stored as negative numbers. The
 * opcode groups match the int ids in NCommand, which add a range offset to these bytes. Groups
 * reuse the same byte values, so a byte on its own does not show which group it belongs to.
 */
package com.alneza.smartliving.nprotocol;

public class NConst {
    /**
     * This value is written in decimal, 30 (0x1e), unlike the hex codes that follow.
     */
    public static final byte SRC_RESERVED = 30;
    /**
     * Source bytes put the sender in the high nibble, 0xA for the smartphone and 0xB for the
     * module, and the message kind in the low nibble: 0 event, 1 ack, 2 nack, 3 x_res. So 0xB1 is
     * a module ack. Because (byte)0xA3 is stored as -93, comparing it with an unsigned int such as
     * b & 0xff (163) fails; compare byte with byte, or mask both sides.
     */
    public static final byte SRC_SMARTPHONE_X_RES   = (byte) 0xA3;
    public static final byte SRC_SMARTPHONE_EVENT   = (byte) 0xA0;
    public static final byte SRC_SMARTPHONE_ACK     = (byte) 0xA1;
    public static final byte SRC_SMARTPHONE_NACK    = (byte) 0xA2;
    public static final byte SRC_MODULE_X_RES       = (byte) 0xB3;
    public static final byte SRC_MODULE_EVENT       = (byte) 0xB0;
    public static final byte SRC_MODULE_ACK         = (byte) 0xB1;
    public static final byte SRC_MODULE_NACK        = (byte) 0xB2;

    /**
     * These are the low bytes of NCommand's CMD_ID_SEC_PT_ ids, so CMD_ID_SEC_BASE 0x20000 plus
     * 0x06 gives 0x20006 for REG_PUBLIC_KEY. SEC_EVT_10 has the value 0x10, the same as
     * EVT_10_LOCK_OPERATION below.
     */
    public static final byte SEC_EVT_01_VER_PUBLIC_KEY     = 0x01;
    public static final byte SEC_EVT_02_VER_PUBLIC_KEY_ACK = 0x02;
    public static final byte SEC_EVT_03_AUTHENTICATION_EVENT_ACK= 0x03;
    public static final byte SEC_EVT_05_APPLICATION_DATA_EVENT = 0x05;
    public static final byte SEC_EVT_06_REG_PUBLIC_KEY     = 0x06;
    public static final byte SEC_EVT_07_REG_PUBLIC_KEY_ACK = 0x07;
    public static final byte SEC_EVT_10_NAK_EVENT          = 0x10;

    /**
     * Each lock opcode times 256 gives the matching NCommand CMD_ID_ value, so 0x2b becomes 0x2b00
     * for GET_DOOR_STATUS. EVT_30_ARM_REPORT pairs by value with CMD_ID_30_ALARM_REPORT, even
     * though the two names differ.
     */
    public static final byte EVT_0A_SET_ALARM = 0x0a;
    public static final byte EVT_0B_UNSET_ALARM = 0x0b;
    public static final byte EVT_10_LOCK_OPERATION = 0x10;
    public static final byte EVT_11_GET_LOCK_STATUS = 0x11;
    public static final byte EVT_12_ADD_1_USER_CODE = 0x12;
    public static final byte EVT_13_DELETE_USER_CODES = 0x13;
    public static final byte EVT_15_GET_1_USER_CODE = 0x15;
    public static final byte EVT_16_SET_1_USER_CODE_STATUS = 0x16;
    public static final byte EVT_17_GET_1_USER_CODE_STATUS = 0x17;
    public static final byte EVT_18_SET_CONFIG_PARAMS = 0x18;
    public static final byte EVT_19_GET_CONFIG_PARAMS = 0x19;
    public static final byte EVT_1A_GET_BATTERY_LEVEL = 0x1a;
    public static final byte EVT_1B_GET_PRODUCT_DATA = 0x1b;
    public static final byte EVT_1C_GET_NUMBER_OF_USERS_SUPPORTED = 0x1c;
    public static final byte EVT_1E_GET_LOCK_FUNCTIONS = 0x1e;
    public static final byte EVT_22_GET_LOCK_SERIAL_NUMBER = 0x22;
    public static final byte EVT_24_SET_CONFIG_PARAMS_TO_DEFAULT = 0x24;
    public static final byte EVT_28_SET_DAILY_REPEATING_SCHEDULE = 0x28;
    public static final byte EVT_29_GET_DAILY_REPEATING_SCHEDULE = 0x29;
    public static final byte EVT_2A_GET_MODEL_IDENTIFIER = 0x2a;
    public static final byte EVT_2B_GET_DOOR_STATUS = 0x2b;
    public static final byte EVT_30_ARM_REPORT = 0x30;
    public static final byte EVT_31_USER_ADDED = 0x31;
    public static final byte EVT_32_USER_DELETED = 0x32;
    public static final byte EVT_33_CONFIG_REPORT = 0x33;
    public static final byte EVT_34_GET_TIME = 0x34;
    public static final byte EVT_38_GET_DATETIME = 0x38;
    public static final byte EVT_50_ADD_1_USER_CREDENTIAL = 0x50;
    public static final byte EVT_51_DELETE_USER_CREDENTIALS = 0x51;
    public static final byte EVT_52_USER_CREDENTIAL_ADDED = 0x52;
    public static final byte EVT_53_USER_CREDENTIAL_DELETED = 0x53;
    public static final byte EVT_54_GET_1_USER_CREDENTIAL = 0x54;
    public static final byte EVT_55_GET_NUMBER_OF_USER_CREDENTIALS_SUPPORTED = 0x55;
    // 56 empty
    public static final byte EVT_57_USER_CREDENTIAL_UNLOCK = 0x57;
    // 58 empty
    public static final byte EVT_59_USER_CREDENTIAL_LOCK = 0x59;
    public static final byte EVT_5F_GET_USER_SCHEDULE_STATUS = 0x5f;
    public static final byte EVT_60_ENABLE_DAILY_REPEATING_SCHEDULE = 0x60;
    public static final byte EVT_61_SET_USER_YEAR_DAY_SCHEDULE = 0x61;
    public static final byte EVT_62_GET_USER_YEAR_DAY_SCHEDULE = 0x62;
    public static final byte EVT_63_ENABLE_YEAR_DAY_SCHEDULE = 0x63;
    public static final byte EVT_64_GET_USER_SCHEDULES = 0x64;

    /**
     * Module event bytes are the low byte of NCommand's 0x74xx ids, so 0x7400 + 0xb5 = 0x74b5 for
     * STAY_CONNECTION. Codes of 0x80 and above need the (byte) cast. SEVT_A0 to SEVT_A3 are equal
     * in value to the SRC_SMARTPHONE_ bytes.
     */
    public static final byte SEVT_70_CONNECTION     = 0x70;
    public static final byte SEVT_71_BRIDGE_PROVISION = 0x71;
    public static final byte SEVT_72_AUTHENTICATION = 0x72;
    public static final byte SEVT_73_PROVISION      = 0x73;
    public static final byte SEVT_77_MODULE_UNIQUE  = 0x77;
    public static final byte SEVT_78_LOCK_PRODUCT_ID = 0x78;
    public static final byte SEVT_79_GET_LOCK_PROTOCOL_VERSION   = 0x79;
    public static final byte SEVT_7A_GET_MODULE_FIRMWARE_VERSION  = 0x7A;
    /**
     * These four codes, A0 to A3, are the only ones with _MORE ids in NCommand, each being the
     * base id plus 0x10000.
     */
    public static final byte SEVT_A0_CERTFICATE_DWNN_URL = (byte) 0xA0;
    public static final byte SEVT_A1_AP_NAME = (byte) 0xA1;
    public static final byte SEVT_A2_AP_KEY         = (byte) 0xA2;
    public static final byte SEVT_A3_SERVER_MQTT_KEY= (byte) 0xA3;
    public static final byte SEVT_A4_MAX_RSSI_VALUE = (byte) 0xA4;
    public static final byte SEVT_A5_WIFI_ENCRYPTION= (byte) 0xA5;
    public static final byte SEVT_A6_KEY_HOME_LONGITUDE = (byte) 0xA6;
    public static final byte SEVT_A7_KEY_HOME_LATITUDE = (byte) 0xA7;
    public static final byte SEVT_A8_MODULE_UNIQUE  = (byte) 0xA8;
    public static final byte SEVT_A9_LOCK_PRODUCT_ID  = (byte) 0xA9;
    public static final byte SEVT_AA_BIRDGE_PROVISION_COMPLETE = (byte) 0xAA;
    public static final byte SEVT_AE_DELETE_BIRDGE  = (byte) 0xAE;
    public static final byte SEVT_AF_BIRDGE_OPERATION_FAIL  = (byte) 0xAF;
    public static final byte SEVT_B1_CREDENTIAL_LIST= (byte)0xB1;
    public static final byte SEVT_B2_GET_SETTINGS    = (byte)0xB2;
    public static final byte SEVT_B3_VERIFY_MASTER_PINCODE = (byte)0xB3;
    public static final byte SEVT_B4_CHANGE_TO_REG_MODE    = (byte)0xB4;
    public static final byte SEVT_B5_STAY_CONNECTION       = (byte)0xB5;
    public static final byte SEVT_B6_GET_TRACE_RECORDS     = (byte)0xB6;
    public static final byte SEVT_B7_LOOKOUT_ALL           = (byte)0xB7;
    public static final byte SEVT_B8_DISCONNECT            = (byte)0xB8;
    public static final byte SEVT_B9_HOLD_UI               = (byte)0xB9;
    public static final byte SEVT_BA_MODULE_VERSION        = (byte)0xBA;
    /**
     * BB and BC share a name suffix but differ in value; NCommand declares an id only for 0xBC, as
     * 0x74bc.
     */
    public static final byte SEVT_BB_PHONE_BDADDR          = (byte)0xBB;
    public static final byte SEVT_BC_PHONE_BDADDR          = (byte)0xBC;
    public static final byte SEVT_BD_MODULE_IDENTITY       = (byte)0xBD;
    public static final byte SEVT_BE_MODULE_OTA            = (byte)0xBE;
    public static final byte SEVT_C1_HOLD_UI_CONFIG        = (byte)0xC1;
    public static final byte SEVT_C2_ENTERING_REG_MODE     = (byte)0xC2;
    public static final byte SEVT_C3_LONG_CONNECTION       = (byte)0xC3;
    public static final byte SEVT_C4_CHANGE_TO_BRIDGE_REG_MODE = (byte)0xC4;
    public static final byte SEVT_C5_CLEAR_ALL             = (byte)0xC5;
    public static final byte SEVT_C6_MODULE_CONFIGURATION  = (byte)0xC6;
    public static final byte SEVT_C7_MODULE_BUSY_FOTA      = (byte)0xC7;

    /**
     * Zero, like CMD_ID_NONE, is taken by no other SEVT_ code in this class.
     */
    public static final byte SEVT_NONE = 0x00;

    /**
     * Pre-message info codes come in pairs whose names match and whose values differ by 0x10, from
     * 0x01 and 0x11 BD_ADDR through 0x06 and 0x16 MODULE_IS_FULL. They reuse values from other
     * groups; for example, 0x01 equals SEC_EVT_01_VER_PUBLIC_KEY.
     */
    public static final byte PRE_MSG_INFO_01_BD_ADDR          = 0x01;
    public static final byte PRE_MSG_INFO_02_REGISTRATION_MODE = 0x02;
    public static final byte PRE_MSG_INFO_03_ALREADY_OPEN     = 0x03;
    public static final byte PRE_MSG_INFO_04_DELETED           = 0x04;
    public static final byte PRE_MSG_INFO_05_MASTER_CONFIG_MODE= 0x05;
    public static final byte PRE_MSG_INFO_06_MODULE_IS_FULL    = 0x06;
    public static final byte PRE_MSG_INFO_11_BD_ADDR           = 0x11;
    public static final byte PRE_MSG_INFO_12_REGISTRATION_MODE = 0x12;
    public static final byte PRE_MSG_INFO_13_ALREADY_OPEN      = 0x13;
    public static final byte PRE_MSG_INFO_14_DELETED           = 0x14;
    public static final byte PRE_MSG_INFO_15_MASTER_CONFIG_MODE= 0x15;
    public static final byte PRE_MSG_INFO_16_MODULE_IS_FULL    = 0x16;

    /**
     * 0x1A belongs to neither series of pairs above.
     */
    public static final byte PRE_MSG_INFO_1A_3MIN_LOCKOUT_MODE      = 0x1A;

    /**
     * (byte)0xFF is stored as -1, so it equals a byte holding -1 but not the int 255 produced by
     * masking with 0xff.
     */
    public static final byte PRE_MSG_INFO_FF_RESET_MODULE      = (byte)0xFF;

}
