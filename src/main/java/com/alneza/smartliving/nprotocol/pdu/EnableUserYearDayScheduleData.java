/*
 * Converts the 4-byte record that enables a user's year-day schedule slot. encode writes status,
 * the two userId bytes and slot in that order, and parse reads the same layout back, so a record
 * round-trips through both.
 */
package com.alneza.smartliving.nprotocol.pdu;

import com.alneza.smartliving.nprotocol.NCrypto;

import java.util.Arrays;

public class EnableUserYearDayScheduleData extends BaseData {
    public int status;
    public String userId;   // 4 hex digits
    public int slot;

    public byte[] encode() {
        byte[] data = new byte[4];
        data[0] = (byte)(status & 0xFF);

        // userId must convert to at least two bytes or the index below throws, and encode has no
        // catch, so the exception reaches the caller.
        byte[] temp = NCrypto.hexStringToByteArray(userId);
        data[1] = temp[0];
        data[2] = temp[1];

        data[3] = (byte)(slot & 0xFF);

        return  data;
    }

    public  static EnableUserYearDayScheduleData parse(byte[] data) {
        EnableUserYearDayScheduleData res = null;
        try {
            // Null or any length other than 4 yields null.
            if (data != null && data.length == 4) {
                res = new EnableUserYearDayScheduleData();
                res.status = data[0] & 0xFF;
                res.userId = NCrypto.byteArrayToHexString(Arrays.copyOfRange(data, 1, 3));
                res.slot = data[3] & 0xFF;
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
