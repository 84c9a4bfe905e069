/*
 * Converts credential records between fields and bytes: type, slot and user status take one byte
 * each, followed by the identifier bytes, which NCrypto converts to and from the credentialId
 * string. encode builds this layout and parse reads it back, so credentialId must be a string that
 * NCrypto can convert.
 */
package com.alneza.smartliving.nprotocol.pdu;

import com.alneza.smartliving.nprotocol.NCrypto;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class CredentialData extends BaseData {
    public int type;
    public int slot;
    public int userStatus;
    public String credentialId;

    public CredentialData() {}

    public CredentialData(int type, int slot, int userStatus, String credentialId) {
        this.type = type;
        this.slot = slot;
        this.userStatus = userStatus;
        this.credentialId = credentialId;
    }

    /**
     * Only the low byte of each int is written, so slot 258 is sent as 2. If the NCrypto
     * conversion throws, the stack trace is printed and null is returned.
     */
    public byte[] encode() {

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] subdata = new byte[]{(byte) (type & 0xFF)};
            bos.write(subdata);

            subdata = new byte[]{(byte) (slot & 0xFF)};
            bos.write(subdata);

            subdata = new byte[]{(byte) (userStatus & 0xFF)};
            bos.write(subdata);

            subdata = NCrypto.hexStringToByteArray(credentialId);
            bos.write(subdata);

            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * At least 7 bytes are required, which leaves four or more for the identifier; everything from
     * index 3 to the end becomes credentialId.
     */
    public static CredentialData parse(byte[] data) {
        if (data == null || data.length < 7)
            return null;

        try {
            CredentialData cd = new CredentialData();
            cd.type = data[0] & 0xFF;
            cd.slot =  data[1] & 0xFF;
            cd.userStatus = data[2] & 0xFF;

            cd.credentialId = NCrypto.byteArrayToHexString(Arrays.copyOfRange(data, 3, (data.length)));

            return cd;

        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public String toString() {
        return "";
    }
}
