/*
 * Parses a state reply into three flag bytes, a 32-entry bit array and four optional settings.
 * Bytes 3 to 6 are expanded bit by bit into moduleParams. Bytes 7 to 10 fill the settings only
 * when present; otherwise the settings keep -1.
 */
package com.alneza.smartliving.nprotocol.pdu;

import java.util.Arrays;

public class HoldUiData extends BaseData {
    public int visitorInUsed;
    public int onetimeInUsed;
    public int doubleCheck;
    public int[] moduleParams;

    public int volume = -1; // -1 is invalid
    public int autoRelock = -1;   // -1 is invalid
    public int autoRelockTime = -1; // -1 is invalid
    public int emergencyUnlock = -1;    // -1 is invalid

    public HoldUiData() {
    }

    public static HoldUiData parse(byte[] data) {
        HoldUiData res = null;
        if (data != null && data.length >= 7) {
            try {
                res = new HoldUiData();
                res.visitorInUsed = data[0] & 0xFF;
                res.onetimeInUsed = data[1] & 0xFF;
                res.doubleCheck = data[2] & 0xFF;
                // Entry n is 1 when bit n of the 32-bit field in bytes 3 to 6 is set, and 0
                // otherwise.
                res.moduleParams = new int[32];

                try {
                    byte[] byte4bytes = Arrays.copyOfRange(data, 3, 7);
                    for (int i = 0, len = byte4bytes.length; i < len; i++) {
                        int by = byte4bytes[i] & 0xFF;
                        // %8s pads with spaces, not zeros, so only '1' characters count; for 0x05
                        // the text is "     101", which sets entries 0 and 2 of that byte's group.
                        String str = String.format("%8s", Integer.toBinaryString(by));
                        // Byte 6 maps to entries 0 to 7 and byte 3 to entries 24 to 31, so 0x80 in
                        // byte 3 sets entry 31.
                        int offset = (len - i - 1)*8; // last byte holds the lowest bits
                        for (int j = 0; j < 8; j++) {
                            if (str.charAt(j) == '1') {
                                res.moduleParams[8 - j + offset - 1] = 1;
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }

                // Replies of 7 to 10 bytes leave all four settings at -1.
                if (data.length >= 11) {
                    res.volume = data[7] & 0xFF;
                    res.autoRelock = data[8] & 0xFF;
                    res.autoRelockTime = data[9] & 0xFF;
                    res.emergencyUnlock = data[10] & 0xFF;
                }
            } catch (Exception ex) {
                return null;
            }
        }

        return res;
    }
}
