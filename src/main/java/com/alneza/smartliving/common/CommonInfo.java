/*
 * Collects static helpers the app shares. It stores settings, flags, timestamps, tokens and
 * JSON-encoded objects in the private preferences file named by SP_NAME, and keeps per-device
 * credential maps in separate preference files keyed by device address. The account record is kept
 * encrypted, with a key input taken from the Bluetooth MAC address. It also answers Wi-Fi,
 * location and fingerprint queries, creates a keystore key and cipher, and builds camera, image
 * and firmware paths on external storage. Stored values go through the typed setData/getData
 * overloads, and the red-dot badges form a tab, settings and app-settings hierarchy. generateKey
 * must run before getCipher, which reads the keystore it loads.
 */
package com.alneza.smartliving.common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.core.content.FileProvider;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.sec.SKData;
import com.alneza.smartliving.secureutil.AESUserData;

import java.io.File;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * use common information
 */
public class CommonInfo {
    private static final String TAG				= "";
    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;
    public static final String DEFAULT_AUTH	= "YOUR_DEFAULT_AUTH_KEY";
    public static final int NORMAL_SCAN_DURATION = 7000;
    public static final int DISCONNECT_OP_TIMEOUT = 2000;
    public static final int LOCK_OP_TIMEOUT = 2000;
    public static final int BLE_REQUEST_INTERVAL = 500;
    /**
     * 86400000 equals 24 × 60 × 60 × 1000, so this is one day counted in milliseconds; the next
     * constant has the same value.
     */
    public static final long NOTICE_INVISIBLE_DURATION = 86400000;
    public static final long APP_UPDATE_INVISIBLE_DURATION = 86400000;
    /**
     * Read only through getMaxRSSI.
     */
    private static final int MAX_RSSI_VALUE = 170;

    /**
     * Each folder constant starts and ends with "/", so it can be appended straight to the
     * external storage root, and a file name can be appended straight to it.
     */
    public static final String SAVE_SMARTLIVING_FOLDER_PATH = "/SmartLiving/";
    public static final String SAVE_CAMERA_FOLDER_PATH = SAVE_SMARTLIVING_FOLDER_PATH + "camera/";
    public static final String SAVE_IMAGES_FOLDER_PATH = SAVE_SMARTLIVING_FOLDER_PATH + "images/";
    public static final String SAVE_FIRMWARE_FOLDER_PATH = SAVE_SMARTLIVING_FOLDER_PATH + "firmware/";

    private static final String KEY_BD_ADDRESS					= "KEY_BD_ADDRESS";

    /**
     * Used as a prefix: the device address is appended, so each device has its own SKData entry,
     * for example "KEY_SEC_SK" + "AABBCCDDEEFF".
     */
    private static final String KEY_SEC_SK					    = "KEY_SEC_SK";

    /**
     * Plain-text account key. getAccountData reads it only to migrate its value to
     * KEY_ACCOUNT_DATA_SEC and then removes it.
     */
    private static final String KEY_ACCOUNT_DATA = "KEY_ACCOUNT_DATA";
    private static final String KEY_ACCOUNT_DATA_SEC = "KEY_ACCOUNT_DATA_SEC";
    private static final String KEY_APP_UPDATE_TIMESTAMP = "KEY_APP_UPDATE_TIMESTAMP";
    private static final String KEY_NOTICE_TIMESTAMP = "KEY_NOTICE_TIMESTAMP";
    private static final String KEY_PERMISSION_GUIDE = "KEY_PERMISSION_GUIDE";
    private static final String KEY_AUTO_LOGIN = "KEY_AUTO_LOGIN";
    private static final String KEY_MESSAGING_TOKEN = "KEY_MESSAGING_TOKEN";
    private static final String KEY_INSTANCE_ID_TOKEN = "KEY_INSTANCE_ID_TOKEN";
    /**
     * This and the next key are prefixes: an index is appended, so index 2 is stored as
     * "KEY_SETTINGS_DOT_VISIBLE2".
     */
    private static final String KEY_APP_SETTINGS_DOT_VISIBLE = "KEY_APP_SETTINGS_DOT_VISIBLE";
    private static final String KEY_SETTINGS_DOT_VISIBLE = "KEY_SETTINGS_DOT_VISIBLE";
    private static final String KEY_TAB_DOT_VISIBLE = "KEY_TAB_DOT_VISIBLE";
    private static final String KEY_FAVORITE_DOT_DATA = "KEY_FAVORITE_DOT_DATA";
    private static final String KEY_COATCHMARK_VISIBLE = "KEY_COATCHMARK_VISIBLE";
    private static final String KEY_SHOWN_BLE_257_ERROR = "KEY_SHOWN_BLE_257_ERROR";
    private static final String KEY_BLUETOOTH_ON_TIMESTAMP = "KEY_BLUETOOTH_ON_TIMESTAMP";
    private static final String KEY_BOOT_COMPLETED_TIMESTAMP = "KEY_BOOT_COMPLETED_TIMESTAMP";

    private static final String KEY_TOS_AGREE_URL = "KEY_TOS_AGREE_URL";
    private static final String KEY_TOS_PRIVACY_URL = "KEY_TOS_PRIVACY_URL";
    private static final String KEY_TOS_TERMS_URL = "KEY_TOS_TERMS_URL";
    /**
     * Alias of the keystore key that generateKey creates and getCipher loads.
     */
    private static final String KEY_NAME = "FPKEY";

    /**
     * Prefix of the per-device credential file names. setCredential, getCredential and
     * deleteCredential append the device address.
     */
    private static final String SP_CREDENTIAL_ = "BLE_CREDNTIAL_";
    /**
     * Name of the single preferences file used by the setData, getData, setSecData and getSecData
     * overloads.
     */
    private static final String SP_NAME = "BLEC";
    //////////////////////////////////////////////////////////////////////////////
    // CommonInfo
    //////////////////////////////////////////////////////////////////////////////
    private static String SHADOW = null;
    /**
     * In-memory set of active setting names; each name maps to itself, so only presence matters.
     * It is created on the first setSettingMode call and is not persisted, so it is empty again
     * after the process restarts.
     */
    private static Map<String, String> mMapSettingState = null;

    public static void setSettingMode(String settingsName, boolean mode){
        if(mMapSettingState == null)
            mMapSettingState = new HashMap<String, String>();

        if(mode)
            mMapSettingState.put(settingsName,settingsName);
        else
            mMapSettingState.remove(settingsName);
    }

    /**
     * Returns false until setSettingMode has turned the name on, including when the map was never
     * created.
     */
    public static boolean getSettingMode(String settingsName){
        if(mMapSettingState != null && mMapSettingState.get(settingsName) != null)
            return true;
        else
            return false;
    }

    ///////////////////////////////////////////////////////////////////
    // Common Map data
    ///////////////////////////////////////////////////////////////////
    public static class CredentialMapInfo {
        /**
         * The one-letter JSON names keep the stored maps short. Renaming them would make maps
         * saved earlier load with null fields.
         */
        @SerializedName("n")
        public String name;
        @SerializedName("i")
        public String imageName;
        @SerializedName("s")
        public String slot;

        /**
         * Only the slot is set here; name and imageName stay null until assigned.
         */
        public CredentialMapInfo(String slot) {
            this.slot = slot;
        }
    }

    /**
     * Serializes the whole map and stores it in the credential file for bdAddress, using the
     * channel number as text for the key, for example ch 2 gives key "2". A serialization failure
     * is logged and nothing is written.
     */
    public static void setCredentialMapInfo(Context context, String bdAddress, int ch, Map<String, CredentialMapInfo> map) {
        String key = "" + ch;
        try {
            String json = new GsonBuilder().disableHtmlEscaping().create().toJson(map);
            if (json != null)
                CommonInfo.setCredential(context, bdAddress, key, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On the first read for a device and channel, stores an empty map and returns it, so later
     * reads find JSON. It returns null only when reading or parsing throws.
     */
    public static Map<String, CredentialMapInfo> getCredentialMapInfo(Context context, String bdAddress, int ch) {
        String key = "" + ch;

        try {
            String json = CommonInfo.getCredential(context, bdAddress, key);
            if (json != null) {
                // The anonymous TypeToken subclass keeps the generic type, so Gson builds
                // CredentialMapInfo values instead of generic maps.
                return new GsonBuilder().disableHtmlEscaping().create().fromJson(json, new TypeToken<Map<String, CredentialMapInfo>>() {
                }.getType());
            } else {
                Map<String, CredentialMapInfo> map = new HashMap<String, CredentialMapInfo>();
                setCredentialMapInfo(context, bdAddress, ch, map);
                return map;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes the device's whole credential file, so the maps for every channel of that address go
     * at once.
     */
    public static void deleteCredentialMapInfo(Context context, String bdAddress) {
        deleteCredential(context, bdAddress);
    }

//////////////////////////////////////////////////////////////////////////////////
//	Common Security Function
//////////////////////////////////////////////////////////////////////////////////
    private static KeyGenerator mKeyGenerator;
    /**
     * Assigned by generateKey. getCipher uses it, so it stays null until generateKey has run.
     */
    private static KeyStore  mKeyStore ;
    static String KG_PROVIDER = "AndroidKeyStore";
    static String KS_TYPE = "AndroidKeyStore";
    static String MD_ALGORITHM = "SHA-256";

    /**
     * Returns true only when both versions split into exactly three dot-separated parts and the
     * latest version, compared part by part as numbers, is not greater than the current one. A missing
     * latest version, or an empty current version after a lookup failure, returns false.
     */
    public static boolean checkVersion(Context context) {
        String appNewVersion = SmartLivingApplication.getSettings().getAppLatestVersion();
        String[] itemsNewVersion = null;
        String[] itemsCurVersion = null;

        if (appNewVersion != null) {
            itemsNewVersion = appNewVersion.split("\\."); //new version
        }


        String appVersion = CommonInfo.getAppVersion(context);
        if (appVersion != null) {
            itemsCurVersion = appVersion.split("\\.");   //current version
        }

        // Example: latest "2.3.1" and current "2.3.4" compare equal on 2 and 3, then 1 < 4 gives
        // cmp -1, so the result is true. A two-part string such as "2.3" fails the length check.
        if (itemsNewVersion != null && itemsCurVersion != null && itemsNewVersion.length == 3 && itemsCurVersion.length == 3) {
            // The minor and patch parts are compared only while the higher parts tie.
            int cmp = compareVersionPart(itemsNewVersion[0], itemsCurVersion[0]);
            if (cmp == 0) cmp = compareVersionPart(itemsNewVersion[1], itemsCurVersion[1]);
            if (cmp == 0) cmp = compareVersionPart(itemsNewVersion[2], itemsCurVersion[2]);
            if (cmp <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares numerically, so "10" ranks above "9". If either side is not an integer, it falls
     * back to string order on the untrimmed text, where "10" sorts before "9".
     */
    private static int compareVersionPart(String a, String b) {
        try {
            return Integer.compare(Integer.parseInt(a.trim()), Integer.parseInt(b.trim()));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    /**
     * Returns true only when the Wi-Fi network reports connected. A missing connectivity service
     * or missing Wi-Fi info gives false.
     */
    public static boolean isConnnectedWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {
                return networkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * Returns null when Wi-Fi is disabled or no connection info is available.
     */
    public static String getConnectedSSID(Context context) {
        WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiMan.isWifiEnabled()) {
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            if (wifiInf != null) {
                String ssid = wifiInf.getSSID();
                // strip surrounding quotes
                if (ssid.startsWith("\"")) {
                    // The platform reports named SSIDs in double quotes, for example "\"Home\""
                    // becomes "Home". An unquoted value is returned unchanged.
                    ssid = ssid.substring(1);
                }
                return ssid.endsWith("\"") ? ssid.substring(0, ssid.length() - 1) : ssid;
            }
        }
        return null;
    }

    /**
     * Classifies the link by frequency in MHz: 2412 gives false and 5180 gives true. Disabled
     * Wi-Fi gives false.
     */
    public static boolean is5gWifi(Context context) {
        WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiMan.isWifiEnabled()) {
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            if (wifiInf != null) {
                wifiInf.getSSID();
                if (wifiInf.getFrequency() > 5000) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Strips the colons and lowercases the address, so "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff".
     * Returns null when Wi-Fi is disabled.
     */
    public static String getWifiMacAddress(Context context) {
        WifiManager wifiMan = null;
        WifiInfo wifiInf;
        wifiMan = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifiMan.isWifiEnabled()) { //wifi is enabled
            wifiInf = wifiMan.getConnectionInfo();
            if (wifiInf != null)
                return wifiInf.getMacAddress().replace(":","").toLowerCase(); //wireless lan MAC value
        }
        return null;
    }

    /**
     * Only the GPS provider counts; a location service that is enabled only through other
     * providers still gives false. Any exception also gives false.
     */
    public static boolean isEnabledGpsProvider(Context context) {
        try {
            LocationManager locationManager = (LocationManager)context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 블루투스 mac 주소를 얻지 못했을 때 사용할 임의의 mac 주소 생성
     */
    private static String generateRandomMacAddress() {
        SecureRandom rand = new SecureRandom();
        byte[] macAddr = new byte[6];
        rand.nextBytes(macAddr);

        // 254 is 0xFE, so only bit 0 of the first byte is cleared and the other 47 bits stay
        // random.
        macAddr[0] = (byte) (macAddr[0] & (byte) 254); // clear the multicast bit to make it unicast

        StringBuilder sb = new StringBuilder(18);
        for (byte b : macAddr) {

            // Puts a colon before each byte except the first, which gives six pairs and 17
            // characters, within the builder's capacity of 18.
            if (sb.length() > 0)
                sb.append(":");

            // Formatter adds 256 to a negative byte for %x, so each byte becomes exactly two
            // lowercase hex digits; for example -16 gives "f0".
            sb.append(String.format("%02x", b));
        }

        return sb.toString();
    }

    /**
     * Computes the value once and caches it. A saved value is returned as is. Otherwise it reads
     * the adapter's private mService field by reflection, calls getDeviceId on it, uses a random
     * address if that yields nothing, normalizes the result and saves it. setSecData and
     * getSecData pass this value to AESUserData.getKey, so the saved copy keeps that input the
     * same across calls and restarts.
     */
    public static String getBluetoothMacAddress(Context context) {
        String bluetoothMacAddress = CommonInfo.getSavedBluetoothMacAddress(context);

        if (bluetoothMacAddress == null || bluetoothMacAddress.length() == 0) {
            // On a device without Bluetooth, getDefaultAdapter returns null. The reflective lookup
            // then throws inside the try, and the random fallback is used.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            try {
                Field mServiceField = mBluetoothAdapter.getClass().getDeclaredField("mService");
                mServiceField.setAccessible(true);

                Object btManagerService = mServiceField.get(mBluetoothAdapter);

                if (btManagerService != null) {
                    bluetoothMacAddress = (String) btManagerService.getClass().getMethod("getDeviceId").invoke(btManagerService);
                }
            } catch (Exception e) {
                // falls back to a random address below
            }

            if (bluetoothMacAddress == null || bluetoothMacAddress.length() == 0)
                bluetoothMacAddress = generateRandomMacAddress();

            // Normalized form: "3a:f0:12:9c:44:01" becomes "3AF0129C4401". Random and reflected
            // values end up in the same format before they are saved.
            bluetoothMacAddress = bluetoothMacAddress.replace(":", "").toUpperCase();
            CommonInfo.setSavedBluetoothMacAddress(context, bluetoothMacAddress);
        }

        return bluetoothMacAddress;
    }


    /**
     * Requires both fingerprint hardware and at least one enrolled fingerprint.
     */
    public static boolean isAvailableFingerprintAuth(Context context) {
        FingerprintManagerCompat fpMgrCompat = FingerprintManagerCompat.from(context);
        if(fpMgrCompat != null) {
            if (fpMgrCompat.isHardwareDetected()) {
                if (fpMgrCompat.hasEnrolledFingerprints()) {
                    return true;
                }
           }
        }
        return false;
    }

    public static String getAppType() {
        return "android";
    }

    /**
     * Returns "" when the lookup fails. checkVersion then splits it into a single empty part and
     * returns false.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String getPackageName(Context context) {
        String packaeName = "";
        try {
            packaeName = context.getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packaeName;
    }

    /**
     * True when at least one activity can handle a bare intent with this action under
     * MATCH_DEFAULT_ONLY, which is the filter that implicit startActivity uses. A failure gives
     * false.
     */
    public static boolean isIntentAvailableAction(Context context, String action) {
        try {
            return context.getPackageManager().queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static int getMaxRSSI() {
        return MAX_RSSI_VALUE;
    }

    private static void printLog(String log)
    {
    }

    public static long LAST_TOUCH_TIMESTAMP = 0;

    public static final int DEVICE_SETTINGS_CONTROL_TOUCH_DELAY = 500;
    public static final int DEVICE_SETTINGS_NO_TOUCH_TIMEOUT = 30000;

    public static boolean DEVICE_SETTINGS_STAY_CONNECTED = false;


    public static void setShownBle257Error(Context context, boolean shownBle257Error) {
        setData(context, KEY_SHOWN_BLE_257_ERROR, shownBle257Error);
    }

    public static boolean getShownBle257Error(Context context) {
        return getData(context, KEY_SHOWN_BLE_257_ERROR, false);
    }

    public static void setCoatchMark(Context context, boolean showCoatchMark) {
        setData(context, KEY_COATCHMARK_VISIBLE, showCoatchMark);
    }

    public static boolean getCoatchMark(Context context) {
        // The coach mark defaults to visible until it is stored as false.
        return getData(context, KEY_COATCHMARK_VISIBLE, true);
    }

    public static void setTabDotVisible(Context context, int idx, boolean visible) {
        // The index is appended to the key, so tab 3 uses "KEY_TAB_DOT_VISIBLE3". The default is
        // hidden.
        setData(context, KEY_TAB_DOT_VISIBLE + idx, visible);
    }

    public static boolean getTabDotVisible(Context context, int idx) {
        return getData(context, KEY_TAB_DOT_VISIBLE + idx, false);
    }

    /**
     * Reads the stored map, adds the address and writes the whole map back. Each address is both
     * key and value, so adding it twice leaves a single entry.
     */
    public static void addFavoriteDotData(Context context, String bdAddress) {
        try {
            Map<String, String> map = CommonInfo.getFavoritreDotData(context);
            if (map == null) {
                map = new HashMap<String, String>();
            }

            map.put(bdAddress, bdAddress);
            CommonInfo.setFavoriteDotData(context, map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When no map is stored, nothing is written.
     */
    public static void removeFavoriteDotData(Context context, String bdAddress) {
        try {
            Map<String, String> map = CommonInfo.getFavoritreDotData(context);
            if (map != null) {
                map.remove(bdAddress);
                CommonInfo.setFavoriteDotData(context, map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when nothing is stored or parsing fails.
     */
    public static int getFavoriteDotDataCount(Context context) {
        try {
            Map<String, String> map = CommonInfo.getFavoritreDotData(context);
            if (map != null) {
                return map.size();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static void clearFavoriteDotData(Context context) {
        try {
            // A null literal fits only the String overload of setData, and putString with null
            // removes the entry, so getFavoritreDotData then returns null.
            CommonInfo.setData(context, KEY_FAVORITE_DOT_DATA, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setFavoriteDotData(Context context, Map<String, String> map) {
        try {
            String json = new GsonBuilder().disableHtmlEscaping().create().toJson(map);
            CommonInfo.setData(context, KEY_FAVORITE_DOT_DATA, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing is stored or the JSON cannot be parsed.
     */
    public static Map<String, String> getFavoritreDotData(Context context) {
        try {
            String json = CommonInfo.getData(context, KEY_FAVORITE_DOT_DATA);
            if (json != null) {
                return new GsonBuilder().disableHtmlEscaping().create().fromJson(json, new TypeToken<Map<String, String>>() {
                }.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static void setSettingsDotVisible(Context context, int idx, boolean visible) {
        setData(context, KEY_SETTINGS_DOT_VISIBLE + idx, visible);
    }

    public static boolean getSettingsDotVisible(Context context, int idx) {
        return getData(context, KEY_SETTINGS_DOT_VISIBLE + idx, false);
    }

    /**
     * ORs settings indexes 0 to 3; a dot stored at index 4 or above is not counted.
     */
    public static boolean hasSettingsDotVisible(Context context) {
        boolean r = false;
        for  (int i = 0; i < 4; i++) {
            r |= getSettingsDotVisible(context, i);
        }
        return r;
    }

    public static void setAppSettingsDotVisible(Context context, int idx, boolean visible) {
        setData(context, KEY_APP_SETTINGS_DOT_VISIBLE + idx, visible);
    }

    public static boolean getAppSettingsDotVisible(Context context, int idx) {
        return getData(context, KEY_APP_SETTINGS_DOT_VISIBLE + idx, false);
    }

    /**
     * The loop bound update_idx + 1 is 2, so only app-settings indexes 0 and 1 are checked.
     */
    public static boolean hasAppSettingsDotVisible(Context context) {
        boolean r = false;
        int update_idx = 1;
        for  (int i = 0; i < update_idx + 1; i++) {
            r |= getAppSettingsDotVisible(context, i);
        }
        return r;
    }

    /**
     * 앱 업데이트 혹은 펌웨어 업데이트 현황
     * @param context
     * @param visible
     */
    public static void setFirmwareDotVisible(Context context, boolean visible) {
        // Turning on sets all three levels: tab 3, settings index 2 and app-settings index 1.
        // Turning off clears index 1 and moves up a level only while the level below is empty. For
        // example, if app-settings index 0 is still on, settings index 2 and tab 3 stay on.
        int update_idx = 1;
        int setting_index = 2;

        if(visible) {
            setTabDotVisible(context, 3, visible);
            setSettingsDotVisible(context, setting_index, visible);
            setAppSettingsDotVisible(context, update_idx, visible);
        } else {
            setAppSettingsDotVisible(context, update_idx, visible);
            if (!hasAppSettingsDotVisible(context)) {
                setSettingsDotVisible(context, setting_index, visible);
                // The tab dot also depends on settings indexes 0, 1 and 3, which other callers may
                // have set.
                if (!hasSettingsDotVisible(context)) {
                    setTabDotVisible(context, 3, visible);
                }
            }
        }
    }

    /**
     * 앱 최신버전 업데이트
     * @param context
     * @param visible
     */
    public static void setNewVersionDotVisible(Context context, boolean visible) {
        // Works like setFirmwareDotVisible but uses app-settings index 0. Both share settings
        // index 2 and tab 3, so clearing one leaves those dots on while the other's index is still
        // set.
        int update_idx = 0;
        int setting_index = 2;

        if(visible) {
            setTabDotVisible(context, 3, visible);
            setSettingsDotVisible(context, setting_index, visible);
            setAppSettingsDotVisible(context, update_idx, visible);
        } else {
            setAppSettingsDotVisible(context, update_idx, visible);
            if (!hasAppSettingsDotVisible(context)) {
                setSettingsDotVisible(context, setting_index, visible);
                if (!hasSettingsDotVisible(context)) {
                    setTabDotVisible(context, 3, visible);
                }
            }
        }
    }

    public static void setInstanceIdToken(Context context, String instanceIdToken) {
        setData(context, KEY_INSTANCE_ID_TOKEN, instanceIdToken);
    }

    public static String getInstanceIdToken(Context context) {
        return getData(context, KEY_INSTANCE_ID_TOKEN);
    }

    public static void setMessagingToken(Context context, String token) {
        setData(context, KEY_MESSAGING_TOKEN, token);
    }

    public static String getMessagingToken(Context context) {
        return getData(context, KEY_MESSAGING_TOKEN);
    }

    public static void setPermissionGuide(Context c, boolean guide) {setData(c, KEY_PERMISSION_GUIDE, guide);}

    public static boolean getPermissionGuide(Context c) {return getData(c, KEY_PERMISSION_GUIDE, false);}

    public static void setAutoLogin(Context c, boolean autologin) {setData(c, KEY_AUTO_LOGIN, autologin);}

    /**
     * Auto login defaults to true until it is stored as false; the permission guide above defaults
     * to false.
     */
    public static boolean getAutoLogin(Context c) {return getData(c, KEY_AUTO_LOGIN, true);}

    /**
     * The JSON is stored encrypted through setSecData, never as plain text. For a null account,
     * Gson produces the text "null", which is encrypted and stored rather than removed;
     * cleanAccountInfo uses this path.
     */
    public static void setAccountData(Context context, AccountData account) {
        try {
            String json = new GsonBuilder().disableHtmlEscaping().create().toJson(account);
            setSecData(context, KEY_ACCOUNT_DATA_SEC, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the encrypted entry first. If it is absent, copies the legacy plain-text entry into
     * the encrypted key, then clears the legacy key before parsing. Returns null when neither
     * entry exists or any step throws.
     */
    public static AccountData getAccountData(Context context) {
        try {
            String json = getSecData(context, KEY_ACCOUNT_DATA_SEC);
            if (json == null) {
                /**
                 * 1. 기존버전 account data 존재 시
                 * 2. migration
                 */
                json = CommonInfo.getData(context, KEY_ACCOUNT_DATA);
                // When the legacy entry is also missing, json is null and setSecData removes the
                // encrypted key instead of storing text.
                setSecData(context, KEY_ACCOUNT_DATA_SEC, json);
            }
            /**
             * 기존 account data 삭제.
             */
            setData(context, KEY_ACCOUNT_DATA, null);


            if (json != null) {
                return new GsonBuilder().disableHtmlEscaping().create().fromJson(json, AccountData.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static void setAppUpdateTimestamp(Context context, long timestamp) {
        CommonInfo.setData(context, KEY_APP_UPDATE_TIMESTAMP, timestamp);
    }

    public static long getAppUpdateTimestamp(Context context) {
        // The int literal 0 widens to long, so the long overload is chosen; a timestamp never set
        // reads as 0.
        return CommonInfo.getData(context, KEY_APP_UPDATE_TIMESTAMP, 0);
    }

    public static void setNoticeTimestamp(Context context, long timestamp, String title) {
        // Timestamp and title are stored together as one string, for example 1234 and "Notice"
        // give "1234_Notice". The title may itself contain underscores, so only the first
        // underscore separates the two parts.
        CommonInfo.setData(context, KEY_NOTICE_TIMESTAMP, Long.toString(timestamp)+"_"+title);
    }

    public static String getNoticeTimestamp(Context context) {
        return CommonInfo.getData(context, KEY_NOTICE_TIMESTAMP);
    }

    public static void setBluetoothOnTimestamp(Context context, long timestamp) {
        CommonInfo.setData(context, KEY_BLUETOOTH_ON_TIMESTAMP, timestamp);
    }

    public static long getBluetoothOnTimestamp(Context context) {
        return CommonInfo.getData(context, KEY_BLUETOOTH_ON_TIMESTAMP, 0);
    }

    public static void setBootCompletedTimestamp(Context context, long timestamp) {
        CommonInfo.setData(context, KEY_BOOT_COMPLETED_TIMESTAMP, timestamp);
    }

    public static long getBootCompletedTimestamp(Context context) {
        return CommonInfo.getData(context, KEY_BOOT_COMPLETED_TIMESTAMP, 0);
    }

    public static void setTosAgreeUrl(Context context, String url) {
        CommonInfo.setData(context, KEY_TOS_AGREE_URL, url);
    }

    public static String getTosAgreeUrl(Context context) {
        return CommonInfo.getData(context, KEY_TOS_AGREE_URL);
    }

    public static void setTosPrivacyUrl(Context context, String url) {
        CommonInfo.setData(context, KEY_TOS_PRIVACY_URL, url);
    }

    public static String getTosPrivacyUrl(Context context) {
        return CommonInfo.getData(context, KEY_TOS_PRIVACY_URL);
    }

    public static void setTosTermsUrl(Context context, String url) {
        CommonInfo.setData(context, KEY_TOS_TERMS_URL, url);
    }

    public static String getTosTermsUrl(Context context) {
        return CommonInfo.getData(context, KEY_TOS_TERMS_URL);
    }

    public static void cleanAccountInfo(Context c) {
        setAccountData(c, null);
    }

    /**
     * This is the cache that getBluetoothMacAddress reads and fills.
     */
    public static void setSavedBluetoothMacAddress(Context context, String bluetoothAddress) {
        setData(context, KEY_BD_ADDRESS, bluetoothAddress);
    }

    public static String getSavedBluetoothMacAddress(Context context) {
        return getData(context, KEY_BD_ADDRESS);
    }

    /**
     * Summary :
     *  - sharedPreference에 JSON 데이터로 저장
     * @param bdAddress
     * @param sk
     */
    public static void setSecSK(Context context, String bdAddress, SKData sk) {
        try {
            // A null sk removes the device's entry. The JSON is stored as plain text through
            // setData, not through setSecData.
            if (sk != null) {
                String json = new GsonBuilder().disableHtmlEscaping().create().toJson(sk);
                setData(context, KEY_SEC_SK + bdAddress, json);
            } else {
                setData(context, KEY_SEC_SK + bdAddress, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Summary
     *  - sharedPreference에서 JSON 데이터를 읽어옴
     * @param bdAddress
     * @return SKData
     */
    public static SKData getSecSK(Context context, String bdAddress) {
        try {
            String json = getData(context, KEY_SEC_SK + bdAddress);
            // Returns null when no key is saved for this address or the JSON cannot be parsed.
            if (json != null) {
                return new GsonBuilder().disableHtmlEscaping().create().fromJson(json, SKData.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates an AES key under KEY_NAME in the Android keystore, limited to CBC with PKCS7 padding
     * and usable only after user authentication. Failures are logged, and the fields can be left
     * null, which getCipher later turns into a null result.
     */
    public static void generateKey() {

        try {
            mKeyStore = KeyStore.getInstance(KS_TYPE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KG_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A keystore must be loaded before use; for the Android keystore, null is the usual
            // argument.
            mKeyStore.load(null);
            mKeyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            mKeyGenerator.generateKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an AES/CBC/PKCS7Padding cipher set up to encrypt with the key from generateKey.
     * Returns null if any step throws, including when generateKey never ran and mKeyStore is null.
     */
    public static Cipher getCipher() {
        Cipher cipher = null;

        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            mKeyStore.load(null);
            SecretKey secretKey = (SecretKey) mKeyStore.getKey(KEY_NAME, null);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return cipher;
    }

    /**
     * Returns the SHA-256 digest of the string's bytes in the platform default charset, as hex
     * from NCrypto. A null source or a failure gives null.
     */
    public static String getMd(String source) {
        MessageDigest md;
        byte[] md5 = null;
        try {
            md = MessageDigest.getInstance(MD_ALGORITHM);
            md.update(source.getBytes());
            md5 = md.digest();
            if(md5 != null) {
                return NCrypto.byteArrayToHexString(md5);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Kept only in memory, so it is lost on process restart; reset clears it.
     */
    public static void setShadow(String ssl) {SHADOW = ssl;}
    public static String getShadow() {return SHADOW;}

    /**
     * Skips the write when the stored value already equals the new one. A null value is always
     * written, which removes the key. commit writes synchronously on the calling thread.
     */
    public static void setData(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Activity.MODE_PRIVATE);
        String bValue = sp.getString(key, null);
        if(bValue != null && value != null && bValue.equals(value)){
            return;
        }

        SharedPreferences.Editor ed = sp.edit();
        ed.putString(key, value);
        ed.commit();
    }

    /**
     * Returns null when the key is absent. A key last written by the boolean or long overload
     * makes getString throw ClassCastException.
     */
    public static String getData(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Activity.MODE_PRIVATE);
        String value = sp.getString(key,null);
        return value;
    }

    /**
     * Encrypts the value with a key from AESUserData.getKey, built from the Bluetooth MAC address,
     * so the first call may resolve and save that address. A null value removes the entry without
     * encrypting.
     */
    public static void setSecData(Context context, String key, String value) {
        String encryptKey = AESUserData.getKey(getBluetoothMacAddress(context), null);

        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();

        if (value == null) {
            ed.putString(key, null);
            ed.commit();
        } else {
            String bValue = sp.getString(key, null);
            value = AESUserData.encrypt(value, encryptKey);
            // The comparison uses the newly encrypted text, so the write is skipped only when
            // encryption reproduces the stored ciphertext exactly.
            if(bValue != null && value != null && bValue.equals(value)){
                return;
            }

            ed.putString(key, value);
            ed.commit();
        }
    }

    /**
     * Decrypts with a key built from the same MAC-based input as setSecData. Returns null when the
     * key is absent.
     */
    public static String getSecData(Context context, String key) {
        String encryptkey = AESUserData.getKey(getBluetoothMacAddress(context), null);

        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Activity.MODE_PRIVATE);
        if (sp != null) {
            String value = sp.getString(key, null);
            if (value != null) {
                value = AESUserData.decrypt(value, encryptkey);
            }
            return value;
        }
        return null;
    }

    /**
     * Unlike the String overload, this one always commits, even when the stored value is
     * unchanged; the long overload below behaves the same.
     */
    public static void setData(Context context, String key, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean(key, value);
        ed.commit();
    }

    public static boolean getData(Context context, String key, boolean defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Activity.MODE_PRIVATE);
        boolean value = sp.getBoolean(key,defaultValue);
        return value;
    }

    public static void setData(Context context, String key, long value) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putLong(key, value);
        ed.commit();
    }

    public static long getData(Context context, String key, long defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Activity.MODE_PRIVATE);
        long value = sp.getLong(key,defaultValue);
        return value;
    }

    // 크리덴셜 기능
    private static void setCredential(Context context, String fileName, String key, String value) {
        // Each device address gets its own preferences file, for example "BLE_CREDNTIAL_" +
        // "AABBCCDDEEFF", so deleteCredential can drop all of a device's keys at once. An
        // unchanged non-null value is not rewritten.
        String spName = SP_CREDENTIAL_ + fileName;

        try {
            SharedPreferences sp = context.getSharedPreferences(spName, Activity.MODE_PRIVATE);
            String bValue = sp.getString(key, null);
            if(bValue != null && value != null && bValue.equals(value)){
                return;
            }

            SharedPreferences.Editor ed = sp.edit();
            ed.putString(key, value);
            ed.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Credential Key Get
     * @param context
     * @param fileName
     * @param key
     * @return
     */
    private static String getCredential(Context context, String fileName, String key) {
        // Returns null when the key is absent or the file cannot be read.
        String spName = SP_CREDENTIAL_ + fileName;

        try {
            SharedPreferences sp = context.getSharedPreferences(spName, Activity.MODE_PRIVATE);
            String value = sp.getString(key, null);
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Credential 삭제
     * @param context
     * @param fileName
     */
    private static void deleteCredential(Context context, String fileName) {
        // A null context is ignored and nothing is deleted.
        if (context == null) return;

        String spName = SP_CREDENTIAL_ + fileName;

        try {
            // From Android 7.0 (API 24) the file itself is deleted. Older versions only clear its
            // entries, which leaves an empty file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.deleteSharedPreferences(spName);
            } else {
                SharedPreferences sp = context.getSharedPreferences(spName, Activity.MODE_PRIVATE);
                sp.edit().clear().commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setBackgroundLocationCanceled(Context context, boolean bBackgroundLocationCanceled) {
        // This key is a plain literal rather than one of the KEY_ constants; the getter below must
        // use the same text.
        CommonInfo.setData(context, "BackgroundLocationCanceled", bBackgroundLocationCanceled);
    }

    public static boolean isBackgroundLocationCanceled(Context context) {
        return CommonInfo.getData(context, "BackgroundLocationCanceled", false);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Gallery share
    public static Uri getCaptureImageOutputUri(Context context) {
        // Creates the camera folder if needed and an empty file named tmp_<millis>capture.jpg; for
        // example, millis 1234 gives "tmp_1234capture.jpg". It returns a content URI for that
        // file. Each call leaves a new empty file. A null context or any failure gives null.
        Uri outputFileUri = null;
        if (context != null) {
            try {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + CommonInfo.SAVE_CAMERA_FOLDER_PATH;
                File root = new File(path);
                if (!root.exists()) {
                    root.mkdirs();
                }

                String fileName = "tmp_" + String.valueOf(System.currentTimeMillis()) + "capture.jpg";;
                File file = new File(path + fileName);
                if (!file.exists()) {
                    file.createNewFile();
                }

                // The authority string must match the FileProvider declared in the app manifest,
                // or getUriForFile throws and the method returns null.
                outputFileUri = FileProvider.getUriForFile(context, "com.alneza.smartliving.fileprovider", file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return outputFileUri;
    }

    /**
     * Creates the images folder if missing and returns its absolute path without a trailing slash.
     * A null context or an exception gives null.
     */
    public static String getImagePath(Context context) {
        File mediaStorageDir = null;
        if (context != null) {
            try {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + CommonInfo.SAVE_IMAGES_FOLDER_PATH;
                File root = new File(path);
                if (!root.exists()) {
                    root.mkdirs();
                }

                mediaStorageDir = root;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mediaStorageDir != null) {
            return mediaStorageDir.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * SmartLiving/firmware/ 경로로 지정한다
     * @param context
     * @return String
     */
    public static String getFirmwarePath(Context context) {
        // Same steps as getImagePath for the firmware folder. The returned path has no trailing
        // slash, which is why getFirmwareOutputPath's file name starts with "/".
        File mediaStorageDir = null;
        if (context != null) {
            try {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + CommonInfo.SAVE_FIRMWARE_FOLDER_PATH;
                File root = new File(path);
                if (!root.exists()) {
                    root.mkdirs();
                }

                mediaStorageDir = root;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mediaStorageDir != null) {
            return mediaStorageDir.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * OS가 Android 10 이상일 떄에는 content://media/external/file 로 시작하는 uri 형태
     * OS가 Android 10 미만일 때에는 File Absolute Path(절대 경로)
     * 폰에 해당 FileName이 있을 경우 그 path 를 반환, 없을 경우 신규 path
     *
     * @param context
     * @param sdkVer
     * @param name
     * @param fwPath
     * @return filePathOrFileUri path
     */
    public static String getFirmwareOutputPath(Context context, int sdkVer, String name, String fwPath) {

        // A null firmware path gives null before any storage access.
        if (fwPath == null)
            return null;

        try {

            File tempFile = new File(fwPath);
            String fileNameTail = tempFile.getName();

            String path = null;
            String firmwarePath = CommonInfo.getFirmwarePath(context);

            String newPath = "";
            path = fwPath;
            // Builds the file name from the SDK number, name, path hash and original file name.
            // For example, sdkVer 7, name "lock", hash 12345 and file "fw.bin" give
            // "/07_lock_12345_fw.bin".
            int pathHash = Math.abs(path.hashCode());
            newPath = String.format("/%02d_%s_%d_%s", sdkVer, name, pathHash, fileNameTail);

            String existPath = "";

            // From Android 10 the name is looked up in MediaStore. Older versions build a plain
            // path in the firmware folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android Q 이상에서는 MediaStore에서 _display_name 으로 파일을 검색한다
                Uri collection = MediaStore.Files.getContentUri("external");

                // Queries every external file with no selection, so the match is done by scanning
                // rows on the app side.
                Cursor cursor = context.getContentResolver().query(
                        collection,
                        new String[] { MediaStore.Files.FileColumns.RELATIVE_PATH, MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns._ID },
                        null, // Selection criteria
                        null, // Selection args (none).
                        null  // Sort order.
                );

                try {
                if (cursor != null && cursor.getCount() != 0) {
                    // Cache column indices.
                    int idColumn =
                            cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
                    int nameColumn =
                            cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
                    int pathColumn =
                            cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.RELATIVE_PATH);


                    // MediaStore display names contain no slash, so the leading "/" becomes "_":
                    // "/07_lock_12345_fw.bin" becomes "_07_lock_12345_fw.bin".
                    newPath = newPath.replaceFirst("/", "_");

                    while (cursor.moveToNext()) {
                        // Get values of columns for a given file.
                        long id = cursor.getLong(idColumn);
                        String name1 = cursor.getString(nameColumn);
                        String path1 = cursor.getString(pathColumn);

                        // Matches the display name ignoring case and returns the collection URI
                        // text + "/" + name, not an ID-based URI.
                        if (newPath.equalsIgnoreCase(name1)) {
                            existPath = collection.toString() + "/" + newPath;
                            return existPath;
                        }
                    }
                    // With no match, only the bare name is returned, not a full path.
                    return newPath;
                } else {
                    printLog("File Not found with name : " + newPath);
                    // On this path the leading "/" has not been replaced, so the returned name
                    // still starts with "/".
                    return newPath;
                }
                } finally {
                    // The cursor is closed on every return path from the try, including both early
                    // returns.
                    if (cursor != null) cursor.close();
                }
            } else {

                // Below Android 10 the result is firmware folder + name, for example
                // ".../SmartLiving/firmware/07_lock_12345_fw.bin", whether or not the file exists.
                existPath = firmwarePath + newPath;
            }

            return existPath;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Uri getUri(Context context, String fileName) {
        // Scans all external MediaStore files for a display name equal, ignoring case, to fileName
        // with its first "/" changed to "_". Returns an ID-based content URI for the first match,
        // or null if nothing matches.
        Uri outputFileUri = null;

        Uri collection = MediaStore.Files.getContentUri("external");

        Cursor cursor = context.getContentResolver().query(
                collection,
                new String[] { MediaStore.Files.FileColumns.RELATIVE_PATH, MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns._ID },
                null, // Selection criteria
                null, // Selection args (none).
                null  // Sort order.
        );

        try {
        if (cursor != null && cursor.getCount() != 0) {
            // Cache column indices.
            int idColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
            int nameColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
            int pathColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.RELATIVE_PATH);

            // "/07_lock_12345_fw.bin" becomes "_07_lock_12345_fw.bin"; a name without "/" is
            // unchanged.
            String newPath = fileName.replaceFirst("/", "_");

            while (cursor.moveToNext()) {


                long id = cursor.getLong(idColumn);
                String name = cursor.getString(nameColumn);
                String path = cursor.getString(pathColumn);

                if (newPath.equalsIgnoreCase(name)) {
                    // Appends the row ID to the collection URI, for example row 42 gives the
                    // collection URI + "/42".
                    outputFileUri = ContentUris.withAppendedId(collection, id);
                    return outputFileUri;
                }
            }
        } else {
            printLog("File Not found with name : " + fileName);
        }
        } finally {
            if (cursor != null) cursor.close();
        }

        return outputFileUri;
    }



    /**
     * System data reset
     */
    public static void reset() {
        // Clears the app's default shared preferences and the in-memory shadow value. The SP_NAME
        // file and the credential files are different files, and this call does not change them.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SmartLivingApplication.getApp().getApplicationContext());
        SharedPreferences.Editor ed = sp.edit();
        ed.clear().commit();

        setShadow(null);
    }

}
