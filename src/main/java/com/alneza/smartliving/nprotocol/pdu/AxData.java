/*
 * Builds byte payloads for the A0–A7 commands and reads the first byte of an AA response; the
 * constants name AA result and stop codes and Wi-Fi encryption values. encodeA0 through encodeA3
 * share one shape: a single leading byte taken from the int argument, then len bytes of iv
 * starting at start. encodeA4 and encodeA5 give one-byte payloads, and encodeA6 and encodeA7 put a
 * byte of value 1 in front of the SSID's US-ASCII bytes. The stream-based encoders print the stack
 * trace and return null if a write fails.
 */
package com.alneza.smartliving.nprotocol.pdu;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class AxData {
    public static final byte AA_RES_SUCCESS = 0;
    public static final byte AA_RES_WIFI_CONN_FAIL = 1;
    public static final byte AA_RES_SERVER_CONN_FAIL = 2;
    public static final byte AA_RES_DISCONNECTING_TO_GET_IP = 3;
    public static final byte AA_RES_FAIL_TO_GET_IP = 4;
    public static final byte AA_ST_CONTINUE = 0;
    public static final byte AA_ST_STOP = 17;
    public static final byte AA_RES_BB_COMM_PERCENTAGE_MASK = 16;
    public static final byte WIFI_ENCT_WEP_ENABLED = 0;
    public static final byte WIFI_ENCT_ENCRYPT1_ENABLED = 1;
    public static final byte WIFI_ENCT_WEP_DISABLED = 2;
    public static final byte WIFI_ENCT_ENCRYPT_DISABLED = 3;
    public static final byte WIFI_ENCT_WEP_KEY_ABSENT = 4;
    public static final byte WIFI_ENCT_ENCRYPT_KEY_ABSENT = 5;
    public static final byte WIFI_ENCT_WEP_NOT_SUPPORTED = 6;
    public static final byte WIFI_ENCT_ENCRYPT_NOT_SUPPORTED = 7;
    public static final byte WIFI_ENCT_TKIP_ENABLED = 8;
    public static final byte WIFI_ENCT_ENCRYPT2_ENABLED = 9;
    public static final byte WIFI_ENCT_AES_ENABLED = 10;
    public static final byte WIFI_ENCT_ENCRYPT3_ENABLED = 11;
    public static final byte WIFI_ENCT_AES_KEY_ABSENT = 12;
    public static final byte WIFI_ENCT_TKIP_AES_MIX = 13;
    public static final byte WIFI_ENCT_ENCRYPT4_ENABLED = 14;
    public static final byte WIFI_ENCT_TKIP_AES_KEY_ABSENT = 15;
    public static final byte WIFI_ENCT_GROUP_WEP40_ENABLED = 16;
    public static final byte WIFI_ENCT_GROUP_WEP104_ENABLED = 17;

    /**
     * Example: interval 300 keeps only its low byte, 0x2C, and with start 2 and len 3 the result
     * is that byte followed by iv[2], iv[3] and iv[4], four bytes in all. If start and len run
     * past iv, or iv is null, the write throws and null is returned.
     */
    public static byte[] encodeA0(int interval, byte[] iv, int start, int len) {

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] subdata = new byte[]{(byte) (interval & 0xFF)};
            bos.write(subdata);
            bos.write(iv, start, len);
            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Same layout as encodeA0, with the low byte of cfNum in front; a len of 0 gives a one-byte
     * payload.
     */
    public static byte[] encodeA1(int cfNum, byte[] iv, int start, int len) {

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] subdata = new byte[]{(byte) (cfNum & 0xFF)};
            bos.write(subdata);
            bos.write(iv, start,len);
            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Same one-byte-plus-slice layout, led by the low byte of notiType.
     */
    public static byte[] encodeA2(int notiType, byte[] iv, int start, int len) {

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] subdata = new byte[]{(byte) (notiType & 0xFF)};
            bos.write(subdata);
            bos.write(iv, start,len);
            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }


    /**
     * Produces the same bytes as encodeA1 for the same arguments.
     */
    public static byte[] encodeA3(int cfNum, byte[] iv, int start, int len) {

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] subdata = new byte[]{(byte) (cfNum & 0xFF)};
            bos.write(subdata);
            bos.write(iv, start,len);
            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Only the low 8 bits of location are sent, so 256 encodes as 0.
     */
    public static byte[] encodeA4(int location) {
        return new byte[]{(byte) (location & 0xFF)};
    }

    /**
     * The byte is passed through unchanged.
     */
    public static byte[] encodeA5(byte reset) {
        return new byte[]{reset};
    }


    /**
     * The leading byte is always 1. A null ssid throws inside the try and gives null, and
     * characters outside ASCII become '?' under the US-ASCII charset.
     */
    public static byte[] encodeA6(String ssid) {

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            byte[] data = new byte[]{(byte) 1};
            bos.write(data);
            bos.write(ssid.getBytes(StandardCharsets.US_ASCII));
            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Produces exactly the same bytes as encodeA6 for the same ssid.
     */
    public static byte[] encodeA7(String ssid) {

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            byte[] data = new byte[]{(byte) 1};
            bos.write(data);
            bos.write(ssid.getBytes(StandardCharsets.US_ASCII));
            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Returns the first byte as is, still signed, for comparison with the AA_RES_ constants; a
     * null or empty array throws because nothing guards it.
     */
    public static byte parseAA(byte[] data) {

        return data[0];
    }
}
