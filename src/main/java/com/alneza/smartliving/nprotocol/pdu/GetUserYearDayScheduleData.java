/*
 * Builds the 3-byte query for one year-day schedule slot and parses the 12-byte reply. The reply
 * layout matches what SetUserYearDayScheduleData.encode writes, with enable in place of action.
 */
package com.alneza.smartliving.nprotocol.pdu;

import com.alneza.smartliving.nprotocol.NCrypto;

import java.util.Arrays;

public class  GetUserYearDayScheduleData extends BaseData {
    private static final boolean mDebug = false;
    public int enable;
    public String userId;   // 4 hex digits
    public int slot;
    public int startDate; // 4 bytes (unix timestamp)
    public int endDate; // 4 bytes (unix timestamp)

    /**
     * Request layout is the two userId bytes, then the slot; userId must convert to at least two
     * bytes or the index below throws.
     */
    public byte[] encode() {
        byte[] res = new byte[3];

        byte[] temp = NCrypto.hexStringToByteArray(userId);
        res[0] = temp[0];
        res[1] = temp[1];

        res[2] = (byte)(slot & 0xFF);

        return  res;
    }

    public static GetUserYearDayScheduleData parse(byte[] data) {
        GetUserYearDayScheduleData res = null;
        try {
            // Bytes 4 to 7 and 8 to 11 hold start and end as 4-byte integers read through
            // NCrypto.intFromByteArray; any length but 12 returns null.
            if (data != null && data.length == 12) {
                res = new GetUserYearDayScheduleData();
                res.enable = data[0] & 0xFF;
                res.userId = NCrypto.byteArrayToHexString(Arrays.copyOfRange(data, 1, 3));
                res.slot = data[3] & 0xFF;
                res.startDate = NCrypto.intFromByteArray(Arrays.copyOfRange(data, 4, 8));
                res.endDate = NCrypto.intFromByteArray(Arrays.copyOfRange(data, 8, 12));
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
