package com.alneza.smartliving.nprotocol.pdu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CredentialListData extends BaseData {
    /* get credential list
    Single packet:
    @Byte[B1] Credential type
    @Byte[B2] max number of credentials supported for the type
    @Byte[B3-] bit map of occupied slots; the last byte holds slots 1-8 (LSB = slot 1)
        ex. 00000001 means slot 1 is occupied.

    Chunked packet (upper 4bit of B1 is 0xA):
    @Byte[B1] lower 4bit is the total number of packets
    @Byte[B2] packet index
    @Byte[B3] Credential type
    @Byte[B4] max number of credentials supported
    @Byte[B5] number of credentials in this packet
    @Byte[B6-] bit map of occupied slots
    */

    /* generic type */
    public static final int CTYPE_00_PINCODE = 0x00;
    public static final int CTYPE_01_CARD = 0x01;
    public static final int CTYPE_02_FINGERPRINT = 0x02;
    public static final int CTYPE_03_FACE = 0x04;
    public static final int CTYPE_04_IBUTTON = 0x03;
    public static final int CTYPE_05_IRIS = 0x05;


    /* LOCK type */
    public static final int CTYPE_10_RF_BLE = 0x10;


    public int credentialType;

    public int numOfSupported;

    public List<Integer> numOfOccupied;

    public int total = 0;

    public int index = 0;

    public int numOfCurrCredential = 0;

    /**
     * Reads either a single packet or one chunk of a chunked list. Pass the same cld back for each
     * chunk so its slots add up in numOfOccupied; passing null starts a new object. Returns null
     * for input of 2 bytes or less, or when any read throws.
     */
    public static CredentialListData parse(byte[] data, CredentialListData cld) {
        if (data == null || data.length <= 2)
            return null;

        try {

            if (cld == null)
                cld = new CredentialListData();

            int offset =0;
            int chunkSize = 0;

            // A chunk is recognised only by 0xA in the high nibble of byte 0.
            if(((data[0] & (0xF0)) == 0xA0)){
                // chunkSize uses the previous chunk's count before it is overwritten below. It is
                // 0 for a fresh object.
                if(cld != null)
                    chunkSize = (int) Math.ceil(cld.numOfCurrCredential / 8.);

                cld.total = data[0] & 0x0F;
                cld.index = data[1] & 0xFF;
                cld.credentialType = data[2] & 0xFF;
                cld.numOfSupported = data[3] & 0xFF;
                cld.numOfCurrCredential = data[4] & 0xFF;

                if(cld.numOfOccupied == null){
                    cld.numOfOccupied = new ArrayList<>();
                    offset = 5;
                }else
                    offset = 5;
            }else {
                // A single packet replaces numOfOccupied, dropping slots kept from earlier calls.
                offset = 2;
                cld.credentialType = data[0] & 0xFF;
                cld.numOfSupported = data[1] & 0xFF;
                cld.numOfOccupied = new ArrayList<>();
            }

            /* check bit mapping */
            int binaryBLen = data.length - offset;

            if(offset ==5){
                // Bitmap length comes from this chunk's count, not from the data length: 12
                // credentials give ceil(12/8) = 2 bytes. Any trailing bytes are ignored.
                binaryBLen = (int) Math.ceil(cld.numOfCurrCredential / 8.);

                // Each chunk's slots are shifted by min(9, previous byte count) * 8 * (index - 1).
                // For example, 2 bytes at index 3 gives 32.
                int minValue = 9;
                if(minValue >chunkSize)
                    minValue = chunkSize;

                for(int j=0;j< binaryBLen;j++){
                    String binStr = String.format("%8s", Integer.toBinaryString(data[j + offset] & (0xFF)));

                    //Add Base Value
                    int baseValue = (binaryBLen - j - 1) * 8;

                    for (int i = 0; i < binStr.length(); i++) {
                        if (binStr.charAt(i) == '1') {
                            // %8s pads with spaces, and character i stands for bit 7 - i. A last
                            // byte of 0x05 adds slot 3, then slot 1.
                            int data1 = (8 - i) + baseValue + (minValue * (8) * (cld.index - 1));
                            cld.numOfOccupied.add(data1);
                        }
                    }
                }
            }else{
                for(int j=0;j< binaryBLen;j++){
                    String binStr = String.format("%8s", Integer.toBinaryString(data[j + offset] & (0xFF)));

                    //Add Base Value
                    int baseValue = (binaryBLen - j - 1) * 8;

                    for (int i = 0; i < binStr.length(); i++) {
                        if (binStr.charAt(i) == '1') {
                            int data1 = (8 - i) + baseValue;
                            cld.numOfOccupied.add(data1);
                        }
                    }
                }
            }

            return cld;

        } catch (Exception e) {
        }
        return null;
    }

    // Return slot number
    public int getNewSlot() {
        if (numOfOccupied == null || numOfOccupied.size() <= 0)
            return numOfSupported > 0 ? 1 : 0;

        boolean isInArray;
        for (int i=1; i<=numOfSupported; i++) {
            isInArray = false;
            for (int j : numOfOccupied) {
                if (j == i) {
                    isInArray = true;
                    break;
                }
            }
            if (isInArray == false)
                return i;
        }

        return 0;
    }

    @Override
    public String toString() {
        return "";
    }
}
