/*
 * Builds and parses a short pre-message made of two zero type bytes, an information code and
 * optional addresses. decode accepts several lengths and fills only the fields each length allows.
 * encode emits just the header and, when set, the device address, so phoneAddr, version and option
 * are read but never written.
 */
package com.alneza.smartliving.nprotocol;

import com.alneza.smartliving.SmartLivingApplication;

public class NPreMessage {

    private static final String TAG = "NPreMessage";
    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;
    private static void printLog(final String log) {
        SmartLivingApplication.printLog(TAG, log);
    }

    // type(1)=0x00 + version(1)=0x00 + information(1) + bdAddress(6)
    public byte information;
    public byte[] bdAddr;
    public byte[] phoneAddr;

    public byte version;
    public byte option;

    public static NPreMessage generateNMessage(byte information, byte[] bdAddr) {
        NPreMessage preMessage = new NPreMessage();
        preMessage.information = information;
        preMessage.bdAddr = bdAddr;
        return preMessage;
    }

    @Override
    public String toString() {
        return "";
    }

    /**
     * Under 3 bytes or a non-zero type byte gives null. 9 or more bytes adds bdAddr from bytes
     * 3..8. 17 or more also adds phoneAddr from 9..14, version from 15 and option from 16. 15 or
     * 16 bytes add phoneAddr only, while 11 to 14 bytes read version and option from bytes 9 and
     * 10 instead.
     */
    public static NPreMessage decode(byte[] data) {
        if (data == null || data.length < 3) {
            return null;
        }

        if (data[0] == 0x00 && data[1] == 0x00) {   // type check
            NPreMessage preMessage = new NPreMessage();
            preMessage.information = data[2];
            if (data.length >= 9) {
                preMessage.bdAddr = new byte[6];
                System.arraycopy(data, 3, preMessage.bdAddr, 0, 6);

                if (data.length >= 17) {
                    preMessage.phoneAddr = new byte[6];
                    System.arraycopy(data, 9, preMessage.phoneAddr, 0, 6);

                    preMessage.version = data[15];
                    preMessage.option = data[16];
                } else if (data.length >= 15) {
                    preMessage.phoneAddr = new byte[6];
                    System.arraycopy(data, 9, preMessage.phoneAddr, 0, 6);
                } else if (data.length >= 11) {
                    preMessage.version = data[9];
                    preMessage.option = data[10];
                }
            }
            return preMessage;
        }

        return null;
    }

    public byte[] encode() {
        byte[] data = null;

        // Output is 3 bytes, or 9 when bdAddr is set, in which case bdAddr must hold at least 6
        // bytes.
        data = new byte[bdAddr != null ? 9 : 3];
        int idx = 0;
        data[idx++] = 0x00; // type
        data[idx++] = 0x00;
        data[idx++] = information;
        if (bdAddr != null) {
            System.arraycopy(bdAddr, 0, data, idx, 6);
        }

        return data;
    }
}
