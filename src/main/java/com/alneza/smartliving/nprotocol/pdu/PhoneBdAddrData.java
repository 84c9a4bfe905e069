/*
 * Parses one 9-byte entry of a paged list of phone Bluetooth addresses: total count, current
 * index, slot, then six address bytes converted by NCrypto.byteArrayToHexString.
 */
package com.alneza.smartliving.nprotocol.pdu;

import com.alneza.smartliving.nprotocol.NCrypto;

import java.util.Arrays;

public class PhoneBdAddrData extends BaseData {
    public int total;
    public int current;
    public int slot;
    public String bdAddr;

    private PhoneBdAddrData() {}

    public static PhoneBdAddrData parse(byte[] data) {
        PhoneBdAddrData res = null;
        // Null or any length but 9 returns null.
        if (data != null && data.length == 9) {
            try {
                res = new PhoneBdAddrData();
                res.total = data[0] & 0xFF;
                res.current = data[1] & 0xFF;
                res.slot = data[2] & 0xFF;

                res.bdAddr = NCrypto.byteArrayToHexString(Arrays.copyOfRange(data, 3, 9));
            } catch (Exception ex) {
                return null;
            }
        }

        return res;
    }

    @Override
    public String toString() {
        return "";
    }
}
