/*
 * Carries provisioning data in two messages. The 11-byte form holds 8 key bytes and three
 * registration bytes; parse reads it and encode writes it, with the same layout. The 2-byte
 * acknowledgement holds an index and a phone-app byte, and parseAck and encodeAck handle it the
 * same way.
 */
package com.alneza.smartliving.nprotocol.pdu;

public class ProvisionData extends BaseData {
    /**
     * SEV_LEFT_ values use only the high nibble and SEV_RIGHT_ values only the low nibble, so one
     * of each can share a byte without overlap.
     */
    public static final byte SEV_LEFT_IPHONE = (byte)0x00; // 0000 0000
    public static final byte SEV_LEFT_ANDROID = (byte)0x10; // 0001 0000
    public static final byte SEV_NO_A_EVENT = (byte)0x20; // 0010 0000

    public static final byte SEV_RIGHT_GATEMAN = (byte)0x00; // 0000 0000
    public static final byte SEV_RIGHT_YALE = (byte)0x01; // 0000 0001
    public static final byte SEV_RIGHT_PANPAN = (byte)0x02; // 0000 0010
    public static final byte SEV_RIGHT_YALE_J = (byte)0x03; // 0000 0011

    public byte[] keys;
    public byte regInfo1;
    public byte regInfo2;
    public byte regInfo3;

    public int ackIndex;
    public int ackPhoneApp;

    public ProvisionData() {
    }

    /**
     * The keys array is stored as given, and all three registration bytes start at 0.
     */
    public ProvisionData(byte[] keys) {
        this.keys = keys;
        this.regInfo1 = (byte)0x00;
        this.regInfo2 = (byte)0x00;
        this.regInfo3 = (byte)0x00;
    }

    public static ProvisionData parse(byte[] data) {
        ProvisionData res = null;
        // Null or any other length returns null.
        if (data != null && data.length == 11) {
            try {
                res = new ProvisionData();
                res.keys = new byte[8];
                System.arraycopy(data, 0, res.keys, 0, 8);
                res.regInfo1 = data[8];
                res.regInfo2 = data[9];
                res.regInfo3 = data[10];
            } catch (Exception ex) {
                return null;
            }
        }

        return res;
    }

    public static ProvisionData parseAck(byte[] data) {
        ProvisionData res = null;
        if (data != null && data.length == 2) {
            try {
                res = new ProvisionData();
                res.ackIndex = data[0] & 0xFF;
                res.ackPhoneApp = data[1] & 0xFF;
            } catch (Exception ex) {
                return null;
            }
        }

        return res;
    }

    public byte[] encode() {
        byte[] res = new byte[11];
        // keys needs at least 8 bytes. A shorter array makes arraycopy throw
        // IndexOutOfBoundsException, null keys throw NullPointerException, and neither is caught
        // here.
        System.arraycopy(keys, 0, res, 0, 8);
        res[8] = regInfo1;
        res[9] = regInfo2;
        res[10] = regInfo3;

        return res;
    }

    public byte[] encodeAck() {
        byte[] res = new byte[2];
        // Only the low 8 bits of each int are sent, so an ackIndex of 256 goes out as 0.
        res[0] = (byte)(this.ackIndex & 0xFF);
        res[1] = (byte)(this.ackPhoneApp & 0xFF);

        return res;
    }

    @Override
    public String toString() {
        return "";
    }
}
