/*
 * Reads a two-byte failure report into an error code from byte 0 and a mode from byte 1, both
 * unsigned; any other length gives null.
 */
package com.alneza.smartliving.nprotocol.pdu;

public class BridgeOperationFailData extends BaseData {
    public int errorCode;
    public int mode;

    /**
     * Stores both values as given, without masking.
     */
    public BridgeOperationFailData(int errorCode, int mode) {
        this.errorCode = errorCode;
        this.mode = mode;
    }

    public static BridgeOperationFailData parse(byte[] data) {
        if (data == null || data.length != 2)
            return null;

        try {
            int errorCode =  data[0] & 0xFF;
            int mode = data[1] & 0xFF;

            return new BridgeOperationFailData(errorCode, mode);

        } catch (Exception e) {
        }
        return null;
    }
}
