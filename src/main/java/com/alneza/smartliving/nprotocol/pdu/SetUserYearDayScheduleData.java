/*
 * Builds the 12-byte request for a year-day schedule slot: action, two userId bytes and slot, then
 * start and end, each copied as four bytes from NCrypto.intToByteArray.
 */
package com.alneza.smartliving.nprotocol.pdu;

import com.alneza.smartliving.nprotocol.NCrypto;

public class SetUserYearDayScheduleData extends BaseData {
    public int action;
    public String userId;
    public int slot;
    public int startDate; // 4 bytes (unix timestamp)
    public int endDate; // 4 bytes (unix timestamp)

    public byte[] encode() {
        byte[] res = new byte[12];
        res[0] = (byte) (action & 0xFF);

        // userId must convert to at least two bytes or the index below throws, and encode has no
        // catch.
        byte[] temp = NCrypto.hexStringToByteArray(userId);
        res[1] = temp[0];
        res[2] = temp[1];

        res[3] = (byte) (slot & 0xFF);

        System.arraycopy(NCrypto.intToByteArray(startDate), 0, res, 4, 4);

        System.arraycopy(NCrypto.intToByteArray(endDate), 0, res, 8, 4);

        return res;
    }

    @Override
    public String toString() {
        return "";
    }
}
