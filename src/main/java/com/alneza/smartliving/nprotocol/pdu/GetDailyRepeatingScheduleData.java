/*
 * Builds the 3-byte query for one daily repeating schedule slot and parses the 9-byte reply. The
 * reply layout matches what SetDailyRepeatingScheduleData.encode writes: enable, userId, slot,
 * weekday mask, then start hour, start minute and the window's length in hours and minutes. parse
 * turns these into startTime and duration, both packed as hour shifted left by 8 plus minute, so
 * duration holds the end of the window, not its length.
 */
package com.alneza.smartliving.nprotocol.pdu;

import com.alneza.smartliving.nprotocol.NCrypto;

import java.util.Arrays;

public class GetDailyRepeatingScheduleData extends BaseData {
    public int enable;
    public String userId;
    public int slot;
    public int weekdayBitmask;
    public int startTime;
    public int duration;

    /**
     * Request layout is the two userId bytes, then the slot; the other fields are not sent.
     */
    public byte[] encode() {
        byte[] res = new byte[3];

        byte[] temp = NCrypto.hexStringToByteArray(userId);
        res[0] = temp[0];
        res[1] = temp[1];

        res[2] = (byte) (slot & 0xFF);

        return res;
    }

    public static GetDailyRepeatingScheduleData parse(byte[] data) {
        GetDailyRepeatingScheduleData res = null;
        try {
            if (data != null && data.length == 9) {
                res = new GetDailyRepeatingScheduleData();
                res.enable = data[0] & 0xFF;
                res.userId = NCrypto.byteArrayToHexString((Arrays.copyOfRange(data, 1, 3)));
                res.slot = data[3] & 0xFF;
                res.weekdayBitmask = data[4] & 0xFF;
                // Each time byte's hex text is parsed as a decimal number, so 0x17 gives 17; a
                // byte with a digit above 9 makes parseInt throw, and the catch returns null.
                int startHour = Integer.parseInt(NCrypto.byteToHexString(data[5]));
                int startMin = Integer.parseInt(NCrypto.byteToHexString(data[6]));
                int stopHour = Integer.parseInt(NCrypto.byteToHexString(data[7]));
                int stopMin = Integer.parseInt(NCrypto.byteToHexString(data[8]));
                // 17:30 packs to 17 * 256 + 30 = 4382.
                res.startTime = (startHour << 8) + startMin;
                // The window's end, packed the same way: 17:30 plus 1:45 gives 19:15.
                int end = (startHour + stopHour) * 60 + startMin + stopMin;
                res.duration = ((end / 60) << 8) + end % 60;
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
