/*
 * Builds the 9-byte request that adds or changes a daily repeating schedule slot, and parses the
 * 3-byte reply naming the userId and slot affected. startDate and endDate are times packed as hour
 * shifted left by 8 plus minute. encode sends the start and the length of the window, and
 * GetDailyRepeatingScheduleData.parse turns these back into an end time.
 */
package com.alneza.smartliving.nprotocol.pdu;

import com.alneza.smartliving.nprotocol.NCrypto;

import java.util.Arrays;

public class SetDailyRepeatingScheduleData extends BaseData {
    public int action;
    public String userId;
    public int slot;
    public int weekdayMask;
    public int startDate;
    public int endDate;

    public byte[] encode() {
        byte[] res = new byte[9];
        res[0] = (byte) (action & 0xFF);

        byte[] temp = NCrypto.hexStringToByteArray(userId);
        res[1] = temp[0];
        res[2] = temp[1];

        res[3] = (byte) (slot & 0xFF);

        res[4] = (byte) (weekdayMask & 0xFF);

        // 0x111E unpacks to hour 17 and minute 30.
        int startHour = ((startDate >> 8) & 0xFF);
        int startMinute = (startDate & 0xFF);
        // The length is end minus start in minutes (0 when the end comes first), as hours and minutes.
        int duration = Math.max(((endDate >> 8) & 0xFF) * 60 + (endDate & 0xFF) - startHour * 60 - startMinute, 0);
        int durationHour = duration / 60;
        int durationMinute = duration % 60;

        // Each two-digit decimal field becomes one byte with matching hex digits, so a window from
        // 17:30 to 19:15 lasts 105 minutes and is sent as 0x17 0x30 0x01 0x45.
        System.arraycopy(NCrypto.hexStringToByteArray(
                String.format("%02d%02d%02d%02d", startHour, startMinute, durationHour, durationMinute)), 0, res, 5, 4);

        return res;
    }

    public static SetDailyRepeatingScheduleData parse(byte[] data) {
        SetDailyRepeatingScheduleData res = null;
        try {
            if (data != null && data.length == 3) {
                res = new SetDailyRepeatingScheduleData();
                res.userId = NCrypto.byteArrayToHexString(Arrays.copyOfRange(data, 0, 2));
                res.slot = data[2] & 0xFF;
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
