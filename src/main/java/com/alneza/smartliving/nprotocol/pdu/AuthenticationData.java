/*
 * Holds a 12-byte counter, an index byte and a lockout byte, and converts them to and from a
 * 14-byte layout: counter at 0–11, index at 12, lockout at 13. parse reads the full layout,
 * parseAck reads a 12-byte acknowledgement that carries only the counter, and encode writes the
 * full layout back.
 */
package com.alneza.smartliving.nprotocol.pdu;

import java.util.Arrays;

public class AuthenticationData extends BaseData {
    public static final byte SEV_LOCKOUT_DISABLE = 0x00;
    public static final byte SEV_LOCKOUT_ENABLE = 0x01;

    public byte[] counter;      // 12 byte
    public int index;           
    public int lockout;         

    private AuthenticationData() { }
    /**
     * The counter is copied into a new 12-byte array, so the argument needs at least 12 bytes or
     * arraycopy throws; any extra bytes are ignored.
     */
    public AuthenticationData(byte[] counter, byte index, byte lockout) {
        this.counter = new byte[12];
        System.arraycopy(counter, 0, this.counter, 0, this.counter.length);
        this.index = index & 0xFF;
        this.lockout = lockout & 0xFF;
    }

    public static AuthenticationData parse(byte[] data) {
        if (data == null || data.length != 14)
            return null;

        try {
            AuthenticationData ad = new AuthenticationData();
            ad.counter = Arrays.copyOfRange(data, 0, 12);

            ad.index = data[12] & 0xFF;
            ad.lockout = data[13] & 0xFF;

            return ad;

        } catch (Exception e) {
        }

        return null;
    }

    /**
     * An acknowledgement leaves index and lockout at 0.
     */
    public static AuthenticationData parseAck(byte[] data) {
        if (data == null || data.length != 12)
            return null;

        try {
            AuthenticationData ad = new AuthenticationData();
            ad.counter = Arrays.copyOfRange(data, 0, 12);
            return ad;

        } catch (Exception e) {
        }

        return null;
    }

    public byte[] encode() {
        byte[] data = new byte[14];

        // counter must be set and hold at least 12 bytes; an object built by parseAck meets this.
        System.arraycopy(counter, 0, data, 0, 12);

        data[12] = (byte) (index & 0xFF);
        data[13] = (byte) (lockout & 0xFF);

        return data;
    }

    @Override
    public String toString() {
        return "";
    }
}
