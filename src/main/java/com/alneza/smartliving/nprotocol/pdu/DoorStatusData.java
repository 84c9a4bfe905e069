/*
 * Reads a door status payload: byte 0 is the lock state, and a longer payload adds four sensor
 * bytes and a trailing remaining-time value.
 */
package com.alneza.smartliving.nprotocol.pdu;

import com.alneza.smartliving.nprotocol.NCrypto;

import java.util.Arrays;

public class DoorStatusData extends BaseData {
    public int lockState;
    /**
     * These four fields keep 0xFE when the payload is a single byte.
     */
    public int dps = 0xFE;     // Door Position Sensor
    public int deadBolt = 0xFE;      // 0xFE N/A
    public int latch = 0xFE;
    public int rx = 0xFE;
    public int timeRemaining;       // The time remaining in seconds
    // before slave completes the ordered operation

    private DoorStatusData() {
    }

    public static DoorStatusData parse(byte[] data) {
        if (data == null || data.length < 1)
            return null;

        try {
            DoorStatusData dsd = new DoorStatusData();
            dsd.lockState =  data[0] & 0xFF;

            // Any length above 1 reads bytes 1–4, so a payload of 2 to 4 bytes throws inside the
            // try and parse returns null. Bytes from index 5 on, possibly none, go to
            // NCrypto.byteArrayToInteger for timeRemaining.
            if (data.length > 1) {
                dsd.dps = data[1] & 0xFF;
                dsd.deadBolt = data[2] & 0xFF;
                dsd.latch = data[3] & 0xFF;
                dsd.rx = data[4] & 0xFF;

                dsd.timeRemaining = NCrypto.byteArrayToInteger(Arrays.copyOfRange(data, 5, data.length));
            }

            return dsd;

        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public String toString() {
        return "";
    }
}
