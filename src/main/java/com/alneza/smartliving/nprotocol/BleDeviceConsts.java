/*
 * Shared BLE identifiers for these peripherals: manufacturer ids, the GATT service and
 * characteristic UUIDs, advertised name prefixes, and the descriptor UUID used to configure
 * characteristics.
 */
package com.alneza.smartliving.nprotocol;

public class BleDeviceConsts {

    //Peripheral Device 가 Advertising Data Manufacture Data 에 포함하는 Manufacture Id
    public static final int MANUFACTURER_ID_PACK = 0x004C;
    public static final int MANUFACTURER_ID_PACK_BRIDGE = 0xE0FF;

    public static final String BLE_SERVICE_UUID        = "687AFFE0-EC41-482E-87D9-D05230C28F42";
    public static final String BLE_CHARACTERISTIC_UUID = "687AFFE1-EC41-482E-87D9-D05230C28F42";

    // common features
    public static final String BLE_PERIPHERAL_PREFIX = "iRe_";

    // special feature's
    public static final String BLE_PERIPHERAL_BRIDGE_NAME  = BLE_PERIPHERAL_PREFIX + "BR";

    // Package
    public static final String BLE_PERIPHERAL_PACKAGE_NAME  = BLE_PERIPHERAL_PREFIX + "PK";
    /**
     * Starts with the package name "iRe_PK", so a prefix test on that name also matches DFU
     * devices.
     */
    public static final String BLE_PERIPHERAL_DFU_NAME      = BLE_PERIPHERAL_PREFIX + "PK_DFU";

    /**
     * All three hold the standard Client Characteristic Configuration descriptor UUID (0x2902), so
     * the chosen mode does not change the descriptor.
     */
    public static final String NORMAL_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String REG_BRIDGE_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String REG_PACK_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Same four digits that follow the first four of BLE_SERVICE_UUID, and the prefix
     * createAdvertisingUUID writes.
     */
    public static final String BLE_ADVERTISING_DATA_SERVICE_UUID = "FFE0";
}
