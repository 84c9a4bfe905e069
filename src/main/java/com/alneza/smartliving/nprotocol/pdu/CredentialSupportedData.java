/*
 * Holds a credential type along with how many credentials of that type are supported and how many
 * are occupied. parse takes exactly three bytes in that order, each read unsigned, and returns
 * null for any other length; the three-argument constructor stores its values without masking.
 */
package com.alneza.smartliving.nprotocol.pdu;

public class CredentialSupportedData extends BaseData {
    public int type;
    public int numSupported;
    public int numOccupied;

    public CredentialSupportedData() {

    }

    public CredentialSupportedData(int type, int numSupported, int numOccupied) {
        this.type = type;
        this.numSupported = numSupported;
        this.numOccupied = numOccupied;
    }


    public static CredentialSupportedData parse(byte[] data) {
        if (data == null || data.length != 3)
            return null;

        try {
            CredentialSupportedData csd = new CredentialSupportedData();

            csd.type = data[0] & 0xFF;         // Credential type
            csd.numSupported = data[1] & 0xFF; // num of credential supported
            csd.numOccupied = data[2] & 0xFF;  // num of credential occupied

            return csd;

        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public String toString() {
        return "";
    }
}
