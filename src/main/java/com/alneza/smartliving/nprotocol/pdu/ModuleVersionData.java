/*
 * Parses a module version reply in one of two forms. A 2-byte reply holds only the firmware
 * number. A reply of at least 9 bytes adds the protocol number and a minute, hour, day, month and
 * year stamp.
 */
package com.alneza.smartliving.nprotocol.pdu;

import com.alneza.smartliving.nprotocol.NCrypto;

import java.util.Arrays;

public class ModuleVersionData extends BaseData {
    public int firmware;
    public int protocol;

    public int minute;
    public int hour;
    public int day;
    public int month;
    public int year;

    public ModuleVersionData() {
    }

    public static ModuleVersionData parse(byte[] data) {
        ModuleVersionData res = null;
        try {
            if (data != null && data.length >= 2) {
                res = new ModuleVersionData();
                // Firmware and protocol each take two bytes through NCrypto.byteArrayToInteger.
                res.firmware = NCrypto.byteArrayToInteger(Arrays.copyOfRange(data, 0, 2));
                // A longer reply must reach index 8. Lengths 3 to 8 throw on an index and the
                // catch returns null, so 2 bytes is the only short form that parses.
                if (data.length > 2) {
                    res.protocol = NCrypto.byteArrayToInteger(Arrays.copyOfRange(data, 2, 4));
                    res.minute = NCrypto.byteToDecInteger((byte) (data[4] & 0xFF));
                    res.hour = NCrypto.byteToDecInteger((byte) (data[5] & 0xFF));
                    res.day = NCrypto.byteToDecInteger((byte) (data[6] & 0xFF));
                    res.month = NCrypto.byteToDecInteger((byte) (data[7] & 0xFF));
                    res.year = NCrypto.byteToDecInteger((byte) (data[8] & 0xFF));
                }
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
