/*
 * Persists app settings in Android SharedPreferences, mostly in the private "SETTINGS_PROPS" file,
 * through a shared instance that init() creates on first call. Every typed getter and setter
 * appends VERSION_SUFFIX to the caller's key, so "KEY_APP_LOCK_TYPE" is stored as
 * "KEY_APP_LOCK_TYPE_v3". Writes use commit(), which blocks until the file is written. Named
 * feature accessors wrap these primitives with fixed keys and defaults. Per-device settings are
 * kept as one JSON map under a single key and cached in a static map, which getDeviceSettings
 * loads on first use and setDeviceSettings rewrites as a whole.
 */
package com.alneza.smartliving.settings;

import android.content.SharedPreferences;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.classes.DeviceSettings;
import com.alneza.smartliving.common.CommonInfo;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class Settings {
    private static final boolean mShowLog = false;
    private static final boolean mDebug = false;

    /**
     * Public so other code can build the same stored names; changing it leaves every previously
     * stored value unreachable under the new names.
     */
    public static final String VERSION_SUFFIX = "_v3";
    private static final String SHARED_PREFERENCES = "SETTINGS_PROPS";
    private static final String KEY_APP_LOCK_TYPE = "KEY_APP_LOCK_TYPE";
    private static final String KEY_APP_LOCK_TS = "KEY_APP_LOCK_TS";
    private static final String KEY_APP_LATEST_VERSION = "KEY_APP_LATEST_VERSION";
    private static final String KEY_DEVICE_SETTINGS = "KEY_DEVICE_SETTINGS";
    private static final String KEY_CREDENTIAL_MAP = "KEY_CREDENTIAL_MAP";
    private static final String KEY_DEFAULT_HOME_FAVORITE = "KEY_DEFAULT_HOME_FAVORITE";
    private static final String KEY_SMART_UNLOCK_NOTI = "KEY_SMART_UNLOCK_NOTI";
    private static final String KEY_NEW_BLE_PERMISSION = "KEY_NEW_BLE_PERMISSION";
    private static final String KEY_NEW_NOTIFICATION_PERMISSION = "KEY_NEW_NOTIFICATION_PERMISSION";

    /**
     * The tag is an empty string unless mShowLog or mDebug is true.
     */
    private static final String TAG = (mShowLog || mDebug) ? SmartLivingApplication.TAG + ":Settings" : "";

    private static void printLog(String s) {
        SmartLivingApplication.printLog(TAG, s);
    }

    //---------------------------------------- Settings ---------------------------------------------------------
    static Settings mInst = null;

    /**
     * Returns the same instance on every call after the first.
     */
    public static Settings init() {
        if (mInst == null) mInst = new Settings();
        return mInst;
    }

    /**
     * Reads key plus VERSION_SUFFIX from SETTINGS_PROPS opened in private mode (0); the default
     * comes back when the entry is absent.
     */
    public int getStoredIntValue(String _key, int _defValue) {
        String name = _key + VERSION_SUFFIX;
        SharedPreferences prefs = SmartLivingApplication.getApp().getSharedPreferences(SHARED_PREFERENCES, 0);
        int result = prefs.getInt(name, _defValue);
        return result;
    }

    public void setStoredIntValue(String _key, int _value) {
        String name = _key + VERSION_SUFFIX;
        SharedPreferences prefs = SmartLivingApplication.getApp().getSharedPreferences(SHARED_PREFERENCES, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(name, _value);
        editor.commit();
    }

    public boolean getStoredBooleanValue(String _key, boolean _defValue) {
        String name = _key + VERSION_SUFFIX;
        SharedPreferences prefs = SmartLivingApplication.getApp().getSharedPreferences(SHARED_PREFERENCES, 0);
        return prefs.getBoolean(name, _defValue);
    }

    public void setStoredBooleanValue(String _key, boolean _value) {
        String name = _key + VERSION_SUFFIX;
        SharedPreferences prefs = SmartLivingApplication.getApp().getSharedPreferences(SHARED_PREFERENCES, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(name, _value);
        editor.commit();
    }

    public String getStoredStringValue(String _key) {
        return getStoredStringValueFromKeystore(SHARED_PREFERENCES, _key);
    }

    /**
     * Reads from any named preferences file, not only SETTINGS_PROPS; the suffix is still added to
     * the key, and a missing entry yields null.
     */
    public String getStoredStringValueFromKeystore(String _keyStore, String _key) {
        String name = _key + VERSION_SUFFIX;
        SharedPreferences prefs = SmartLivingApplication.getApp().getSharedPreferences(_keyStore, 0);
        String result = prefs.getString(name, null);
        return result;
    }

    public void setStoredStringValue(String _key, String _value) {
        setStoredStringValueFromKeystore(SHARED_PREFERENCES, _key, _value);
    }

    /**
     * Returns commit()'s result, which is true only when the value reached storage.
     */
    public boolean setStoredStringValueFromKeystore(String _keyStore, String _key, String _value) {
        String name = _key + VERSION_SUFFIX;
        SharedPreferences prefs = SmartLivingApplication.getApp().getSharedPreferences(_keyStore, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, _value);
        boolean res = editor.commit();
        return res;
    }

    /**
     * Removes every entry of the named file, including entries not written through the suffixed
     * setters.
     */
    public void clearKeystore(String _keyStore) {
        SharedPreferences prefs = SmartLivingApplication.getApp().getSharedPreferences(_keyStore, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    public void setAppLatestVersion(String _version) {
        setStoredStringValue(KEY_APP_LATEST_VERSION, _version);
    }

    public String getAppLatestVersion() {
        return getStoredStringValue(KEY_APP_LATEST_VERSION);
    }

    /**
     * The type is always saved, but the PIN is recorded only when it is exactly four characters
     * and CommonInfo.getMd returns non-null. The PIN itself is not kept: the current time in
     * milliseconds is stored both under the getMd value, used as a key, and under KEY_APP_LOCK_TS.
     */
    public void setAppLockType(int _type, String _pw) {
        setStoredIntValue(KEY_APP_LOCK_TYPE, _type);
        if (_pw != null && _pw.length() == 4) {
            String md = CommonInfo.getMd(_pw);
            if (md != null) {
                String sts = "" + System.currentTimeMillis();
                setStoredStringValue(md, sts);
                setStoredStringValue(KEY_APP_LOCK_TS, sts);
            }
        }
    }

    public int getAppLockType() {
        return getStoredIntValue(KEY_APP_LOCK_TYPE, 0);
    }

    /**
     * Returns true only when the entry stored under the PIN's getMd value equals the latest
     * KEY_APP_LOCK_TS. Example: a PIN set at time 5000 stores "5000" under its getMd key and in
     * KEY_APP_LOCK_TS. Setting another PIN at 9000 moves KEY_APP_LOCK_TS to "9000". The first
     * PIN's entry still reads "5000", no longer matches, and is rejected.
     */
    public boolean checkAappLockPincode(String _pw) {
        boolean bRet = false;
        String md = CommonInfo.getMd(_pw);
        if (md != null) {
            String sts = getStoredStringValue(md);
            String ts = getStoredStringValue(KEY_APP_LOCK_TS);
            if (sts != null && ts != null) {
                if (sts.equals(ts)) {
                    bRet = true;
                }
            }
        }
        return bRet;
    }

    public void setDefaultHomeFavorite(boolean _value) {
        setStoredBooleanValue(KEY_DEFAULT_HOME_FAVORITE, _value);
    }

    public boolean getDefaultHomeFavorite() {
        return getStoredBooleanValue(KEY_DEFAULT_HOME_FAVORITE, false);
    }

    public void setSmartUnlockNotification(int _value) {
        setStoredIntValue(KEY_SMART_UNLOCK_NOTI, _value);
    }

    public int getSmartUnlockNotification() {
        // Defaults to 3 when nothing has been stored.
        return getStoredIntValue(KEY_SMART_UNLOCK_NOTI, 3);
    }

    /**
     * Cache of per-device settings keyed by deviceId, shared by all Settings instances; null means
     * it has not been loaded yet.
     */
    private static Map<String, DeviceSettings> mMapDeviceSettings = null;

    /**
     * Null input is ignored. The object replaces any cached entry with the same deviceId, then the
     * whole map is serialized to JSON under KEY_DEVICE_SETTINGS. Errors in serialization or
     * storage are swallowed, so the cache is updated while the stored copy stays unchanged.
     */
    public void setDeviceSettings(DeviceSettings _obj) {
        if (_obj == null) return;
        if (mMapDeviceSettings == null) {
            mMapDeviceSettings = new HashMap<String, DeviceSettings>();
        }
        mMapDeviceSettings.put(_obj.deviceId, _obj);
        try {
            String strData = new GsonBuilder().disableHtmlEscaping().create().toJson(mMapDeviceSettings);
            setStoredStringValue(KEY_DEVICE_SETTINGS, strData);
        } catch (Exception e) {
        }
    }

    /**
     * On first use loads the cache from the stored JSON, starting from an empty map when nothing
     * is stored or parsing throws. An unknown id never yields null: a new DeviceSettings for it is
     * added to the cache, and it is only written to storage by a later setDeviceSettings call.
     */
    public DeviceSettings getDeviceSettings(String _deviceId) {
        DeviceSettings ret = null;
        if (mMapDeviceSettings == null) {
            try {
                String savedStr = getStoredStringValue(KEY_DEVICE_SETTINGS);
                if (savedStr == null) mMapDeviceSettings = new HashMap<String, DeviceSettings>();
                else {
                    Type type = new TypeToken<Map<String, DeviceSettings>>() {
                    }.getType();
                    mMapDeviceSettings = new GsonBuilder().disableHtmlEscaping().create().fromJson(savedStr, type);
                }
            } catch (Exception e) {
                mMapDeviceSettings = new HashMap<String, DeviceSettings>();
            }
        }
        ret = mMapDeviceSettings.get(_deviceId);
        if (ret == null) {
            ret = new DeviceSettings(_deviceId);
            mMapDeviceSettings.put(_deviceId, ret);
        }
        return ret;
    }

    /**
     * Changes only the in-memory cache; the stored JSON keeps the entry until setDeviceSettings
     * rewrites the map.
     */
    public void deleteDeviceSettings(String _deviceId) {
        if (mMapDeviceSettings != null) mMapDeviceSettings.remove(_deviceId);
    }

    /**
     * Clears the whole SETTINGS_PROPS file; the in-memory device settings cache is not touched.
     */
    public void reset() {
        SmartLivingApplication.getApp().getSharedPreferences(SHARED_PREFERENCES, 0).edit().clear().commit();
    }

    public void setNotificationPermissionDone(boolean done) {
        setStoredBooleanValue(KEY_NEW_NOTIFICATION_PERMISSION, done);
    }

    public boolean isNotificationPermissionDone() {
        return getStoredBooleanValue(KEY_NEW_NOTIFICATION_PERMISSION, false);
    }

    public void setNewBLEPermissionDone(boolean bDone) {
        setStoredBooleanValue(KEY_NEW_BLE_PERMISSION, bDone);
    }

    public boolean isNewBLEPermissionDone() {
        return getStoredBooleanValue(KEY_NEW_BLE_PERMISSION, false);
    }

    public String getLanguage() {
        return "ko";
    }

    public boolean isPushAlertsEnabled() {
        return true;
    }

    public void debugResetModule(String _moduleId) {
    }
}
