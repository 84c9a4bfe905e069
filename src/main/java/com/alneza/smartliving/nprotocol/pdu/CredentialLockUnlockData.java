/*
 * Reads a credential lock or unlock event: type at byte 0, slot at byte 1, and every remaining
 * byte as the identifier, which NCrypto converts into credentialId. A payload shorter than 6
 * bytes, which would carry fewer than four identifier bytes, gives null.
 */
package com.alneza.smartliving.nprotocol.pdu;

import com.alneza.smartliving.nprotocol.NCrypto;

import java.util.Arrays;

public class CredentialLockUnlockData extends BaseData {
    /*
    @Byte[B1] Credential type

    @Byte[B2] Slot Number

    @Byte[B3-] Credential Identifier
    */
    public int type;         // Wallet, card, fp, ....
    public int slot;
    public String credentialId;

    public static CredentialLockUnlockData parse(byte[] data) {
        if (data == null || data.length < 6)
            return null;

        try {
            CredentialLockUnlockData cld = new CredentialLockUnlockData();

            cld.type = data[0] & 0xFF;
            cld.slot = data[1] & 0xFF;
            cld.credentialId = NCrypto.byteArrayToHexString(Arrays.copyOfRange(data, 2, (data.length)));

            return cld;
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public String toString() {
        return "";
    }
}
