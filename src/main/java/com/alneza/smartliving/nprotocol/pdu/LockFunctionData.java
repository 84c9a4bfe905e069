/*
 * Parses the 13-byte lock capability reply. The high nibble of byte 0 selects a division, and only
 * division 0, the value of DIVISION_APAC, fills the lists and mode. For any other division the
 * lists stay null and mode stays 0.
 */
package com.alneza.smartliving.nprotocol.pdu;

import com.alneza.smartliving.nprotocol.NCrypto;

import java.util.Arrays;
import java.util.List;

public class LockFunctionData extends BaseData {
    public List<Integer> lstButton;
    public List<Integer> lstSensor;
    public int mode;
    public List<Integer> lstCredential;
    public List<Integer> lstConfiguration;

    public int division;

    private static final byte DIVISION_APAC = 0x00;
    private static final byte DIVISION_EMEA = 0x01;
    private static final byte DIVISION_US = 0x02;

    /**
     * Private, so parse is the only way to get an instance.
     */
    private LockFunctionData() {}

    public static LockFunctionData parse(byte[] data) {
        LockFunctionData res = null;
        if (data != null && data.length == 13) {
            try {
                res = new LockFunctionData();
                // 0x25 in byte 0 gives division 2.
                res.division = (data[0] >> 4) & 0x0F;

                if (res.division == 0x00) {
                    // Byte ranges are buttons 1 to 2, sensors 3 to 5, mode 6, credentials 7 to 8
                    // and configuration 9 to 12; each list comes from
                    // NCrypto.byteArraryToIntegerList.
                    res.lstButton = NCrypto.byteArraryToIntegerList((Arrays.copyOfRange(data, 1, 3)));
                    res.lstSensor = NCrypto.byteArraryToIntegerList((Arrays.copyOfRange(data, 3, 6)));
                    res.mode = data[6] & 0xFF;
                    res.lstCredential = NCrypto.byteArraryToIntegerList((Arrays.copyOfRange(data, 7, 9)));
                    res.lstConfiguration = NCrypto.byteArraryToIntegerList((Arrays.copyOfRange(data, 9, 13)));
                }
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
