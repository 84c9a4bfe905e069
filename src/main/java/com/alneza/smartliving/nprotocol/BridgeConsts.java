/*
 * Holds the bridge product ID strings for each language. getProductId always returns the default,
 * which is also the Korean ID.
 */
package com.alneza.smartliving.nprotocol;

public class BridgeConsts {
    public static final String DEFAULT_PRODUCT_ID = "FFFFFFFF0001_BD";
    public static final String PRODUCT_ID_KOREAN = DEFAULT_PRODUCT_ID;
    public static final String PRODUCT_ID_ENGLISH = "FFFFFFFF0002_BD";
    public static final String PRODUCT_ID_CHINESE_SIMPLIFIED = "FFFFFFFF0003_BD";
    public static final String PRODUCT_ID_JAPANESE = "FFFFFFFF000A_BD";
    public static final String PRODUCT_ID_CHINESE_TRADITIONAL = "FFFFFFFF0006_BD";

    public static String getProductId() {
        return DEFAULT_PRODUCT_ID;
    }
}
