package com.alneza.smartliving.nprotocol.pdu;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Layout is slot and user status, one byte each, followed by the code as ASCII digits. The same
 * layout is sent with 12, reported by event 31 and returned for 15.
 */
public class UserCodeData extends BaseData {
    public int slot;
    public int userStatus;
    public byte[] userCode;

    private UserCodeData() {}

    public UserCodeData(int slot, int status, String code) {
        this.slot = slot;
        this.userStatus = status;
        this.userCode = code.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Slot and status are cut to their low 8 bits.
     */
    public byte[] encode() {
        byte[] res = new byte[2 + userCode.length];
        res[0] = (byte) (slot & 0xFF);
        res[1] = (byte) (userStatus & 0xFF);
        System.arraycopy(userCode, 0, res, 2, userCode.length);
        return res;
    }

    /**
     * Event 31 (user added). Needs at least slot and status; the code may be empty.
     */
    public static UserCodeData parse(byte[] data) {
        if (data == null || data.length < 2)
            return null;

        try {
            UserCodeData ucd = new UserCodeData();
            ucd.slot = data[0] & 0xFF;
            ucd.userStatus = data[1] & 0xFF;
            ucd.userCode = Arrays.copyOfRange(data, 2, data.length);

            return ucd;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Reply to 15. An empty slot (status 0, or no code bytes) gives null, since callers take any
     * result as a code that is set.
     */
    public static UserCodeData parse15(byte[] data) {
        UserCodeData ucd = parse(data);
        if (ucd == null || ucd.userStatus == 0 || ucd.userCode.length == 0)
            return null;

        return ucd;
    }
}
