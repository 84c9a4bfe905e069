/*
 * Decodes a bridge's advertising bytes into a status flag and a status value. parseBridgeData
 * turns the bytes into a hex string, reads the first four characters as a BridgeFlag code and the
 * next four as a BridgeValue code, and returns null unless both codes are known.
 */
package com.alneza.smartliving.nprotocol;

import com.alneza.smartliving.SmartLivingApplication;

public class BridgeAdvertisingData {
    private final static boolean mDebug = false;
    private final static boolean mShowLog = false;

    private static final String TAG = BridgeAdvertisingData.class.getSimpleName();

    private static void printLog(String msg) {
        SmartLivingApplication.printLog(TAG, msg);
    }

    private static void printLogV(String msg) {
        if (mShowLog && mDebug) {
            printLog(msg);
        }
    }

	/*------------------------------------------------------------------------------
	 * Advertising data as hex string
	 *   00~04 : flag
	 *   04~08 : value
	 ------------------------------------------------------------------------------*/
    public enum BridgeFlag {
        ADV_BRIDGE_FLAG_NORMAL("0000"),
        ADV_BRIDGE_FLAG_REG_ERROR("0001"),
        ADV_BRIDGE_FLAG_OP_ERROR("0002");

        String v;

        private BridgeFlag(String v) {
            this.v = v;
        }

        /**
         * Matches strings exactly; an unknown code throws, and parseBridgeData turns that into a
         * null result.
         */
        public static BridgeFlag getCode(String v) throws Exception {
            for (BridgeFlag item : BridgeFlag.values()) {
                if (item.v.equals(v)) {
                    return item;
                }
            }

            throw new Exception();
        }

        public String getV() {
            return v;
        }
    }

    public enum BridgeValue {
        ADV_BRIDGE_VALUE_OUT_OF_AREA("0001"),
        ADV_BRIDGE_VALUE_SERVER_CONN_ERROR("0002"),
        ADV_BRIDGE_VALUE_LOCK_FOUND_ERROR("0003"),
        ADV_BRIDGE_VALUE_WEAK_RSSI("0004"),
        ADV_BRIDGE_VALUE_GOOD_RSSI("0005"),
        ADV_BRIDGE_VALUE_AUTH_SERVER_CONN_FAIL("0006"),
        ADV_BRIDGE_VALUE_DOWNLOAD_CERT_FAIL("0007"),
        ADV_BRIDGE_VALUE_CONN_IOT_SERVER_FAIL("0008"),
        ADV_BRIDGE_VALUE_TIMESYNC_FAIL("0009"),
        ADV_BRIDGE_VALUE_CONN_SUCCESS("0010"),
        ADV_BRIDGE_VALUE_WIFI_CONN_FAIL("0011"),
        ADV_BRIDGE_VALUE_SERVER_CONN_FAIL("0012"),
        ADV_BRIDGE_VALUE_FAIL_GET_IP_FROM_AP("0014");

        String v;

        private BridgeValue(String v) {
            this.v = v;
        }

        /**
         * Works like BridgeFlag.getCode. The list has no 0013, so that value is rejected like any
         * other unknown code.
         */
        public static BridgeValue getCode(String v) throws Exception {
            for (BridgeValue item : BridgeValue.values()) {
                if (item.v.equals(v)) {
                    return item;
                }
            }

            throw new Exception();
        }

        public String getV() {
            return v;
        }
    }

    public BridgeFlag bridgeFlag = null;
    public BridgeValue bridgeValue = null;

    /**
     * For example, hex 00010005 gives ADV_BRIDGE_FLAG_REG_ERROR with ADV_BRIDGE_VALUE_GOOD_RSSI,
     * while 00000013 returns null because 0013 has no value constant. Characters after the eighth
     * are ignored.
     */
    public static BridgeAdvertisingData parseBridgeData(byte[] data) {
        String hex = NCrypto.byteArrayToHexString(data);

        // Fewer than eight hex characters cannot hold both four-character fields.
        if (hex == null || hex.length() < 8) {
            return null;
        }

        try {
            String strFlag = hex.substring(0, 4);
            String strValue = hex.substring(4, 8);

            BridgeAdvertisingData res = new BridgeAdvertisingData();
            res.bridgeFlag = BridgeFlag.getCode(strFlag);
            res.bridgeValue = BridgeValue.getCode(strValue);

            return res;
        } catch (Exception e) { }
        return null;
    }

    /**
     * Adds nothing to Object's default text, so the decoded fields do not appear in it.
     */
    @Override
    public String toString() {
        return super.toString();
    }

}
