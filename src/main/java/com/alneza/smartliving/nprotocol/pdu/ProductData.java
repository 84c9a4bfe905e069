/*
 * Parses the 6-byte product reply into two identifiers of two bytes each, converted by
 * NCrypto.byteArrayToHexString, then a reserved byte and the firmware version byte.
 */
package com.alneza.smartliving.nprotocol.pdu;

import com.alneza.smartliving.nprotocol.NCrypto;

import java.util.Arrays;

public class ProductData extends BaseData {
    private static final boolean mDebug = false;
    public String productTypeId; // 2 bytes
    public String productId; // 2 bytes
    public int reserved; // 1 byte
    public int firmwareVersion; // 1 byte

    private ProductData() {}

    public static ProductData parse(byte[] data) {
        ProductData res = null;
        // Null or any length but 6 returns null, and the private constructor leaves parse as the
        // only factory.
        if (data != null && data.length == 6) {
            try {
                res = new ProductData();
                res.productTypeId = NCrypto.byteArrayToHexString(Arrays.copyOfRange(data, 0, 2));
                res.productId = NCrypto.byteArrayToHexString(Arrays.copyOfRange(data, 2, 4));

                res.reserved = data[4] & 0xFF;

                res.firmwareVersion = data[5] & 0xFF;
            } catch (Exception ex) {
                return null;
            }
        }

        return res;
    }

    @Override
    public String toString() {
        return "";
    }
}
