package com.alneza.smartliving.nprotocol.pdu;

import com.alneza.smartliving.nprotocol.NCrypto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reply to 74/B2. Nothing in the tree fixes the byte layout, so the fields are taken in the
 * order the settings screen reads them:
 * @Byte[B1] max pin code length
 * @Byte[B2] min pin code length
 * @Byte[B3] credential support type: 0x01 pin, 0x02 card, 0x04 fingerprint, 0x08 iButton,
 *           0x10 face, 0x20 iris
 * @Byte[B4-] one registered count per set support bit, lowest bit first
 * then, one byte each: settings (0x01 operation mode, 0x04 auto-lock on, 0x20 auto-lock
 * supported, 0x40 auto-lock changeable from the app), current language code, a 2-byte bit map
 * of supported languages (the last byte holds bits 0-7; bit n is language index n) and volume
 * level.
 */
public class SettingsData extends BaseData {

    public enum LockOperationMode {
        NORMAL(0),
        ADVANCE(1);

        private final int code;

        LockOperationMode(int code) {
            this.code = code;
        }

        /**
         * An unknown code maps to NORMAL.
         */
        public static LockOperationMode getCode(int code) {
            for (LockOperationMode e : values()) {
                if (e.code == code) {
                    return e;
                }
            }
            return NORMAL;
        }
    }

    public int maxPincodeLen;
    public int minPincodeLen;
    public int credentialSupportType;
    public List<Integer> lstTypeCount;
    public int settings;
    public int language;
    public List<Integer> lstLanguage;
    public int volumeLevel;

    private SettingsData() {}

    /**
     * 0 is NORMAL and 1 is ADVANCE, as LockOperationMode.getCode reads it.
     */
    public int getOperationMode() {
        return settings & 0x01;
    }

    /**
     * Returns null when the reply is shorter than the counts its support bits call for plus the
     * five bytes after them. Trailing bytes are ignored.
     */
    public static SettingsData parse(byte[] data) {
        if (data == null || data.length < 3)
            return null;

        try {
            SettingsData sd = new SettingsData();
            sd.maxPincodeLen = data[0] & 0xFF;
            sd.minPincodeLen = data[1] & 0xFF;
            sd.credentialSupportType = data[2] & 0xFF;

            int numTypes = Integer.bitCount(sd.credentialSupportType);
            if (data.length < 3 + numTypes + 5)
                return null;

            int offset = 3;
            sd.lstTypeCount = new ArrayList<>();
            for (int i = 0; i < numTypes; i++) {
                sd.lstTypeCount.add(data[offset++] & 0xFF);
            }

            sd.settings = data[offset++] & 0xFF;
            sd.language = data[offset++] & 0xFF;

            List<Integer> langBits = NCrypto.byteArraryToIntegerList(Arrays.copyOfRange(data, offset, offset + 2));
            sd.lstLanguage = new ArrayList<>();
            for (int i = 0; i < langBits.size(); i++) {
                if (langBits.get(i) == 1) {
                    sd.lstLanguage.add(i);
                }
            }
            offset += 2;

            sd.volumeLevel = data[offset] & 0xFF;

            return sd;

        } catch (Exception e) {
        }
        return null;
    }
}
