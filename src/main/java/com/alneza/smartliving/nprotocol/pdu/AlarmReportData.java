/*
 * Turns a two-byte alarm payload into an object holding an event code and a level, each read as
 * unsigned 0–255. The EV_ constants name event codes that callers compare against alarmType; parse
 * does not check the value against them. The constructor is private, so parse is the only way to
 * build one.
 */
package com.alneza.smartliving.nprotocol.pdu;

public class AlarmReportData extends BaseData {
    public static final byte EV_DEADBOLT_JAMMED = 0x09;
    public static final byte EV_KEYPAD_LOCK = 0x12;
    public static final byte EV_KEYPAD_UNLOCK = 0x13;
    public static final byte EV_MANUAL_LOCK = 0x15;
    public static final byte EV_MANUAL_UNLICK = 0x16;
    public static final byte EV_RF_OPERATE_LOCK = 0x18;
    public static final byte EV_RF_OPERATE_UNLOCK = 0x19;
    public static final byte EV_AUTO_LOCK_OPERATE_LOCKED = 0x1b;
    public static final byte EV_NON_ACCESS_USER = 0x26;
    public static final byte EV_LOCK_FACTORY_RESET = 0x30;
    public static final byte EV_MASTER_CODE_CHANGED = 0x70;
    public static final byte EV_DUPLICATE_PIN_CODE_ERROR = 0x71;

    /**
     * Values above 0x7F are negative as Java bytes, so mask before comparing with alarmType: 0xA1
     * is -95 as a byte but 161 in alarmType.
     */
    public static final byte EV_TAMPER_ALARM = (byte) 0xA1;
    public static final byte EV_LOW_BATTERY_ALARMS = (byte) 0xA7;
    public static final byte EV_HANDING_CYCLE_COMPLETED = (byte) 0x81;
    public static final byte EV_RF_MODULE_POWER_CYCLED = (byte) 0x82;

    public static final byte EV_FORCE_LOCK = (byte) 0x9B;
    public static final byte EV_LOCK_UNLOCK_FAIL = (byte) 0x9C;
    public static final byte EV_REPORT_DOOR_LOCK_STATUS = (byte) 0x9A;

    public int alarmType;           // Byte. event
    public int alarmLevle;          // Byte. alarm level

    public static AlarmReportData parse(byte[] data) {
        // Any length other than exactly 2 gives null, never a partial object.
        if (data == null || data.length != 2)
            return null;

        try {
            AlarmReportData alarm = new AlarmReportData();
            // Masking with 0xFF keeps the byte unsigned, so 0x9A becomes 154 rather than -102.
            alarm.alarmType = data[0] & 0xFF;
            alarm.alarmLevle = data[1] & 0xFF;

            return alarm;

        } catch (Exception e) {
        }

        return null;
    }

    private AlarmReportData() {}

    @Override
    public String toString() {
        return "";
    }
}
