/*
 * Describes one access credential on a lock by its type and slot number, together with its
 * schedule bits, identity and display data.
 */
package com.alneza.smartliving.classes;

import com.alneza.smartliving3.R;

public class CredentialInfo {

    public enum CredentialType {
        PIN_CODE(0),
        CARD(1),
        FINGERPRINT(2),
        I_BUTTON(3),
        FACE(4),
        IRIS(5),
        BLE(16);

        public int v;

        CredentialType(int value) {
            this.v = value;
        }

        /**
         * Returns the constant whose v equals code and falls back to BLE for any unknown code, so
         * 7 maps to BLE.
         */
        public static CredentialType getCode(int code) {
            for (CredentialType t : CredentialType.values()) {
                if (t.v == code) {
                    return t;
                }
            }

            return BLE;
        }
    }

    public CredentialType type;
    public int slot;

    public int scheduleState;

    public String credentialId;
    public String name;
    public String imageUrl;

    public int userStatus;

    public CredentialInfo(CredentialType _type, int _slot) {
        type = _type;
        slot = _slot;
    }

    /**
     * Two uppercase hex digits each for the type code and the slot, so CARD in slot 10 gives
     * "010A"; slots above 255 produce more digits.
     */
    public String getKey() {
        return String.format("%02X%02X", type.v, slot);
    }

    /**
     * Tests the high bits in priority order 0x80, 0x40, 0x20, so 0x60 gives repeat_use; with none
     * set it falls back to always_use.
     */
    public int getStateResId() {
        if ((scheduleState & 0x80) == 0x80)
            return R.string.always_use;
        else if ((scheduleState & 0x40) == 0x40)
            return R.string.repeat_use;
        else if ((scheduleState & 0x20) == 0x20)
            return R.string.period_use;
        else
            return R.string.always_use;
    }
}
