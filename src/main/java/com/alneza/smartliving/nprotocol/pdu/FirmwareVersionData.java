/*
 * Parses a 7-byte firmware version reply. Byte 0 is the firmware number and byte 1 the protocol
 * number, and bytes 2 to 6 give minute, hour, day, month and year, each passed through
 * NCrypto.byteToDecInteger.
 */
package com.alneza.smartliving.nprotocol.pdu;

import com.alneza.smartliving.nprotocol.NCrypto;

public class FirmwareVersionData extends BaseData {
    public int firmware;
    public int protocol;

    public int minute;
    public int hour;
    public int day;
    public int month;
    public int year;

    public FirmwareVersionData() {
    }

    public static FirmwareVersionData parse(byte[] data) {
        FirmwareVersionData res = null;
        try {
            // Only an exact 7-byte array is read; null, any other length, or an exception from the
            // NCrypto calls returns null.
            if (data != null && data.length == 7) {
                res = new FirmwareVersionData();
                // Masking with 0xFF keeps values in 0 to 255, so 0xC8 reads as 200 instead of -56.
                res.firmware = data[0] & 0xFF;
                res.protocol = data[1] & 0xFF;
                res.minute = NCrypto.byteToDecInteger((byte) (data[2] & 0xFF));
                res.hour = NCrypto.byteToDecInteger((byte) (data[3] & 0xFF));
                res.day = NCrypto.byteToDecInteger((byte) (data[4] & 0xFF));
                res.month = NCrypto.byteToDecInteger((byte) (data[5] & 0xFF));
                res.year = NCrypto.byteToDecInteger((byte) (data[6] & 0xFF));
            }
        } catch (Exception ex) {
            return null;
        }

        return res;
    }

    @Override
    public String toString() {
        return "";
    }
}
