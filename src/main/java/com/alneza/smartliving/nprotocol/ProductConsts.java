/*
 * Holds the known lock product ids as hex strings, the module product ids, and the LockType codes,
 * and maps a product id string to its LockType.
 */
package com.alneza.smartliving.nprotocol;

public class ProductConsts {
    public static final String PRODUCT_ID_GRAB100_FH     = "FFFF1804";

    public static final String PRODUCT_ID_FRONT_DOOR_SUITE  = "FFFF1806";

    public static final String PRODUCT_ID_VULCAN_F      = "FFFF1809";

    public static final String PRODUCT_ID_SMART_LEVER_LOCK  = "FFFF180A";

    public static final String PRODUCT_ID_A990_FH     = "FFFF180C";

    public static final String PRODUCT_ID_SMART_MINI_LOCK  = "D0110111";

    public static final String MODULE_PRODUCT_ID_0010 = "0010";
    public static final String MODULE_PRODUCT_ID_0020 = "0020";
    public static final String MODULE_PRODUCT_ID_0030 = "0030";

    /**
     * Lock categories and their numeric codes. getCode falls back to NORMAL_LOCK for any code not
     * listed, for example 5.
     */
    public enum LockType {
        /**
         * 단독형 도어락
         */
        NORMAL_LOCK(1),

        /**
         * Lever Lock
         */
        SMART_LEVER_LOCK(10),

        /**
         * Miniature Lock
         */
        SMART_MINI_LOCK(20);

        public int v;
        private LockType(int code) {
            this.v = code;
        }

        public static LockType getCode(int code) {
            for (LockType type : values()) {
                if (type.v == code) {
                    return type;
                }
            }
            return NORMAL_LOCK;
        }
    }

    public static boolean isLeverLock(String productid) {
        if (productid != null) {
            return ProductConsts.PRODUCT_ID_SMART_LEVER_LOCK.equals(productid);
        }
        return false;
    }

    public static boolean isMiniLock(String productid) {
        if (productid != null) {
            return ProductConsts.PRODUCT_ID_SMART_MINI_LOCK.equals(productid);
        }
        return false;
    }

    /**
     * Matching uses exact, case-sensitive string equality. Only the lever and mini ids get their
     * own type, so "ffff180a" in lowercase, the other listed ids, and null all yield NORMAL_LOCK.
     */
    public static LockType getLockType(String productid) {
        if (productid != null) {
            if (ProductConsts.PRODUCT_ID_SMART_LEVER_LOCK.equals(productid)) {
                return LockType.SMART_LEVER_LOCK;
            } else if (ProductConsts.PRODUCT_ID_SMART_MINI_LOCK.equals(productid)) {
                return LockType.SMART_MINI_LOCK;
            }
        }
        return LockType.NORMAL_LOCK;
    }
}
