/*
 * Decodes a BLE advertisement's 128-bit service UUID and local name into fields: a 4-hex id, a
 * 12-hex address, a mode, a source, an 8-hex alarm field and a module version. Parsing runs in the
 * constructor, and any exception stops it with the fields set so far kept. createAdvertisingUUID
 * goes the other way, building a UUID string from a 12-hex address and a mode code and tagging it
 * with the phone source. The Source and Mode enums map two-hex-digit codes to constants.
 */
package com.alneza.smartliving.nprotocol;

import com.alneza.smartliving.SmartLivingApplication;

import java.util.UUID;

public class BleAdvertisingData {
    private static final String TAG = BleAdvertisingData.class.getSimpleName();
    private static final boolean mShowLog = false;
    private static final boolean mDebug = false;

    private static void printLog(String s) {
        SmartLivingApplication.printLog(TAG, s);
    }

    public String address;
    public String alarm;
    public Mode mode;
    public String uuid;
    public String name;
    public Source source;
    public int moduleVer;

    public BleAdvertisingData() {
    }

    /**
     * Exceptions from parse are dropped, for example an unknown source code or a null uuid. The
     * object then keeps only the fields assigned before the failure.
     */
    public BleAdvertisingData(UUID serviceUuid, String name) {
        try {
            parse(serviceUuid, name);
        } catch (Exception e) {
        }
    }

    public static BleAdvertisingData createAdvertisingData(UUID serviceUuid, String localName) {
        return new BleAdvertisingData(serviceUuid, localName);
    }

    private void parse(UUID uuid, String localName) throws Exception {
        // UUID.toString always gives 36 lowercase characters with four dashes, so stripping the
        // dashes leaves 32 hex digits and every length check below passes for a real UUID.
        String data = uuid.toString().trim().replaceAll(" ", "").replaceAll("-", "");

        this.name = localName;
        if (data.length() >= 4)
            this.uuid = data.substring(0, 4);
        if (data.length() >= 16)
            this.address = data.substring(4, 16);
        if (data.length() >= 18) {
            try {
                // An unrecognised mode code is only printed, leaving mode null, and parsing goes
                // on to the source.
                this.mode = Mode.getCode(data.substring(16, 18));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (data.length() >= 20) {
            // Unlike mode, an unknown source code throws out of parse, so alarm and moduleVer stay
            // unset.
            this.source = Source.getCode(data.substring(18, 20));
        }
        if (data.length() >= 28) {
            this.alarm = data.substring(20, 28);
        }
        if (data.length() >= 30) {
            // The two digits become a single byte, read unsigned through the 0xff mask, so "c8"
            // gives 200 rather than -56.
            byte[] ver_1byte = NCrypto.hexStringToByteArray(data.substring(28, 30));
            if (ver_1byte != null && ver_1byte.length == 1)
                this.moduleVer = ver_1byte[0] & 0xff;
        }
    }

    /**
     * Expects a 12-hex address without separators; fewer than 8 characters makes substring throw.
     * Example: "112233445566" with format "00" gives "FFE01122-3344-5566-0001-000000000000", which
     * parse reads back as uuid "ffe0", that address, mode NORMAL, source PHONE.
     */
    public static String createAdvertisingUUID(String macAddress, String format) {
        String idA = macAddress.substring(0, 4);
        String idB = macAddress.substring(4, macAddress.length());
        String id = idA + "-" + idB;
        String classB = "FFE0";
        String idAA = id.substring(0, 9);
        String idBB = id.substring(9, id.length());
        String idBase = idAA + "-" + idBB;
        String sourceB = Source.ADV_SRC_PHONE.hexCode;
        String accessC = "000000000000";

        return String.format("%s%s-%s%s-%s", classB, idBase, format, sourceB, accessC);
    }

    /**
     * Returns Object's default class-and-hash string; none of the parsed fields appear in it.
     */
    @Override
    public String toString() {
        return super.toString();
    }

    public enum Source {
        ADV_SRC_PACK("00"),
        ADV_SRC_PHONE("01"),
        ADV_SRC_FRONT_BLE("02"),
        ADV_SRC_BRIDGE("03"),
        ;

        String hexCode;

        Source(String hex) {
            this.hexCode = hex;
        }

        /**
         * Uses an exact, case-sensitive match, which is enough because every code is digits only.
         * An unmatched code, including null, raises a plain Exception.
         */
        public static Source getCode(String hex) throws Exception {
            Source[] sources = Source.values();
            for (Source source : sources) {
                if (source.hexCode.equals(hex))
                    return source;
            }
            throw new Exception();
        }

    }

    public enum Mode {
        ADV_MODE_NORMAL("00"),
        ADV_MODE_REG_BRIDGE("01"),
        ADV_MODE_REG_PACK("02"),
        ADV_MODE_MASTER("03"),
        ADV_MODE_CREDENTIAL_REGISTRATION("04"),
        ADV_MODE_MASTER_CONFIG("05"),
        ADV_MODE_BRIDGE_REG_BY_MODULE("06"),
        ADV_MODE_ALARM_OCCURS("07"),
        ADV_MODE_PHONE_REG_BY_BRIDGE("08"),
        ADV_MODE_SEC_NORMAL("10"),
        ADV_MODE_SEC_REG_BRIDGE("11"),
        ADV_MODE_SEC_REG_PACK("12"),
        ADV_MODE_SEC_MASTER("13"),
        ADV_MODE_SEC_CREDENTIAL_REGISTRATION("14"),
        ADV_MODE_SEC_MASTER_CONFIG("15"),
        ADV_MODE_SEC_BRIDGE_REG_BY_MODULE("16"),
        ADV_MODE_SEC_ALARM_OCCURS("17"),
        ADV_MODE_SEC_PHONE_REG_BY_BRIDGE("18"),
        ADV_MODE_SEC_3MIN_LOCKOUT("1A"),
        ADV_MODE_DOORBELL("21"),
        ADV_MODE_80_DFU("80"),
        ;

        String hexCode;

        Mode(String hex) {
            this.hexCode = hex;
        }

        /**
         * Matching ignores case, so the lowercase "1a" produced by UUID.toString still resolves to
         * ADV_MODE_SEC_3MIN_LOCKOUT.
         */
        public static Mode getCode(String hex) throws Exception {
            Mode[] modes = Mode.values();
            for (Mode mode : modes) {
                if (mode.hexCode.equalsIgnoreCase(hex))
                    return mode;
            }
            throw new Exception();
        }

        /**
         * True for the plain or SEC pack-registration mode; a null mode gives false.
         */
        public static boolean isRegPackMode(Mode mode) {
            if (mode == ADV_MODE_REG_PACK)
                return true;
            return mode == ADV_MODE_SEC_REG_PACK;
        }

        public static boolean isNormalMode(Mode mode) {
            if (mode == ADV_MODE_NORMAL)
                return true;
            return mode == ADV_MODE_SEC_NORMAL;
        }

        public static boolean isDoorBellMode(Mode mode) {
            return mode == ADV_MODE_DOORBELL;
        }

        /**
         * True for ADV_MODE_PHONE_REG_BY_BRIDGE or ADV_MODE_SEC_PHONE_REG_BY_BRIDGE, the same pair
         * isPhoneRegByBridge checks.
         */
        public static boolean isRegBridgeMode(Mode mode) {
            if (mode == ADV_MODE_PHONE_REG_BY_BRIDGE) {
                return true;
            }

            return mode == ADV_MODE_SEC_PHONE_REG_BY_BRIDGE;
        }

        public static boolean isPhoneRegByBridge(Mode mode) {
            if (mode == ADV_MODE_PHONE_REG_BY_BRIDGE) {
                return true;
            }

            return mode == ADV_MODE_SEC_PHONE_REG_BY_BRIDGE;
        }
    }
}
