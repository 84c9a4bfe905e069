/*
 * Converts a four-byte schedule enable record: a status byte, a two-byte user id kept as a string
 * through NCrypto, and a slot byte.
 */
package com.alneza.smartliving.nprotocol.pdu;

import com.alneza.smartliving.nprotocol.NCrypto;

import java.util.Arrays;

public class EnableDailyRepeatingScheduleData extends BaseData {
    public int status;
    public String userId;    // 2 byte, 4 digit hex string
    public int slot;    // 1 byte

    /**
     * NCrypto must turn userId into at least two bytes, and only the first two are used; otherwise
     * indexing throws, and unlike parse, nothing catches it here.
     */
    public byte[] encode() {
        byte[] data = new byte[4];

        data[0] = (byte) (status & 0xFF);

        byte[] byteUserId = NCrypto.hexStringToByteArray(userId);
        data[1] = byteUserId[0];
        data[2] = byteUserId[1];

        data[3] = (byte) (slot & 0xFF);

        return data;
    }

    /**
     * Returns null unless exactly 4 bytes arrive; bytes 1 and 2 become userId.
     */
    public static EnableDailyRepeatingScheduleData parse(byte[] data) {
        if (data == null || data.length != 4)
            return null;

        try {
            EnableDailyRepeatingScheduleData edrsd = new EnableDailyRepeatingScheduleData();

            edrsd.status = data[0] & 0xFF;      // mode

            edrsd.userId = NCrypto.byteArrayToHexString(Arrays.copyOfRange(data, 1,3));

            edrsd.slot = data[3] & 0xFF;        // slot number

            return edrsd;

        } catch (Exception e) {
        }

        return null;
    }

    @Override
    public String toString() {
        return "";
    }
}
