/*
 * Parses paged trace-log replies and the records inside them. GetTraceData.parse splits a packet
 * into a type byte, a two-byte total count, the current packet number and the remaining bytes as
 * logData. LogData.parse then decodes a single record, from either bytes or hex text. A record's
 * first byte is its tag, and only tag 0x30 is read as an alarm; every other accepted tag is read
 * as an event.
 */
package com.alneza.smartliving.nprotocol.pdu;

import com.alneza.smartliving.nprotocol.NCrypto;

import java.util.Arrays;

public class GetTraceData extends BaseData {
    public int type;
    public int totalCount;
    public int currentPacket;
    public byte[] logData;

    public GetTraceData() {}

    public static GetTraceData parse(byte[] data) {
        GetTraceData res = null;
        try {
            // Four bytes is the header alone, which leaves logData empty; shorter or null input
            // returns null.
            if (data != null && data.length >= 4) {
                res = new GetTraceData();
                res.type = data[0] & 0xFF;
                res.totalCount = NCrypto.byteArrayToInteger(Arrays.copyOfRange(data, 1, 3));
                res.currentPacket = data[3] & 0xFF;
                res.logData = Arrays.copyOfRange(data, 4, data.length);
            }
        } catch (Exception ex) {
            return null;
        }
        return res;
    }

    public static class LogData {
        public int eventTag;
        public int alarmType;
        public int alarmLevel;
        public int credentialType;
        public int slotNumber;
        public int lockMode;
        public int offlineUTC;
        public String onlineBdAddress;

        public LogData() {}

        public static LogData parse(byte[] data) {
            LogData res = null;
            try {
                // Null input skips this block, so res stays null and is returned.
                if (data != null) {
                    res = new LogData();

                    if (data.length < 4) {
                        return null;
                    }

                    res.eventTag = data[0] & 0xFF;
                    // Tags outside the accepted set return null, so an unknown record is dropped
                    // instead of half-filled.
                    if (!res.isValidType(res.eventTag)) {
                        return null;
                    }

                    if (res.eventTag == 0x30) { // alarm
                        res.alarmType = data[1] & 0xFF;
                        res.alarmLevel = data[2] & 0xFF;
                    } else { // event
                        res.credentialType = data[1] & 0xFF;
                        res.slotNumber = data[2] & 0xFF;
                    }
                    // Byte 3 is read the same way for alarms and events.
                    res.lockMode = data[3] & 0xFF;

                    // Only 8- and 10-byte records get a time, taken from bytes 4 to 7. Other
                    // lengths of 4 or more leave offlineUTC at 0, and bytes 8 and 9 of a 10-byte
                    // record are not read here.
                    if (data.length == 8) {
                        res.offlineUTC = NCrypto.intFromByteArray(Arrays.copyOfRange(data, 4, 8));
                    } else if (data.length == 10) {
                        res.offlineUTC = NCrypto.intFromByteArray(Arrays.copyOfRange(data, 4, 8));
                    }
                }
            } catch (Exception ex) {
                return null;
            }

            return res;
        }

        /**
         * Unlike the byte overload, this one has no try block, so anything hexStringToByteArray
         * throws reaches the caller.
         */
        public static LogData parse(String hexData) {
            LogData res = null;
            byte[] data = NCrypto.hexStringToByteArray(hexData);
            res = LogData.parse(data);

            return res;
        }

        /**
         * Accepts exactly eight tags; 0x31 to 0x33 go to parse's event branch, not the alarm one.
         */
        public boolean isValidType(int type) {
            boolean res = false;
            switch (type) {
                case 0x52: // 'R'
                case 0x74: // 't'
                case 0x53: // 'S'
                case 0x57: // 'W'
                case 0x30: // '0'
                case 0x31: // '1'
                case 0x32: // '2'
                case 0x33: // '3'
                    res = true;
                    break;
                default:
                    res = false;
                    break;
            }

            return res;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    @Override
    public String toString() {
        return "";
    }
}
