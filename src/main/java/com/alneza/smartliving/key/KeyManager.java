/*
 * Keeps the registered locks in memory as an insertion-ordered map from upper-cased module address
 * to KeyData, and persists it as one encrypted JSON string in SharedPreferences. A process-wide
 * instance is created by initialize or getInstance and filled by load on creation; addKey,
 * deleteKey, clearBridgeInfo, sync and deleteAllKey write the whole map back through save. Loading
 * goes through a static string cache, and the first load moves an older unencrypted entry into the
 * encrypted one. Deleting keys also clears per-device images, credential maps, stored events and
 * secret entries held elsewhere.
 */
package com.alneza.smartliving.key;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.common.DatabaseManager;
import com.alneza.smartliving.common.Utils;
import com.alneza.smartliving.group.GroupData;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.secureutil.AESUserData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KeyManager {

    private final static String TAG = "KeyManager";

    // SharedPreferences keys
    private static final String SP_NAME = "KM";
    private static final String KEY_KEY_INFO = "KEY_INFO";

    /**
     * Static so getInstance can build the instance later; set by the constructor and used for
     * every preferences, image-path and credential call.
     */
    public static Context mContext;

    public static KeyManager mInstance = null;

    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;

    /**
     * Creates and loads the instance only on the first call; later calls ignore the context
     * argument and return the existing instance.
     */
    public static KeyManager initialize(Context context) {
        if(mInstance == null) {
            mInstance = new KeyManager(context);
            mInstance.load();
        }
        return mInstance;
    }

    /**
     * Uses the static mContext, so initialize must have set it first; the constructor stores
     * whatever context it is given.
     */
    public static KeyManager getInstance() {
        if(mInstance == null){
            mInstance = new KeyManager(mContext);
            mInstance.load();
        }
        return mInstance;
    }

    /**
     * Insertion-ordered, so getKeys and the saved JSON follow the order keys were added; keys are
     * addresses upper-cased by KeyData.getDeviceId.
     */
    private Map<String, KeyData> mMapKeys;

    private KeyManager(Context context) {
        mContext = context;
        mMapKeys = new LinkedHashMap<String, KeyData>();
    }

    /**
     * Returns the map's live values view, not a copy, and null rather than an empty collection
     * when there are no keys.
     */
    public Collection<KeyData> getKeys() {
        if(mMapKeys != null && mMapKeys.size() > 0) {
            return mMapKeys.values();
        }
        return null;
    }

    /**
     * Linear scan that returns the first entry whose key_index equals index, or null when none
     * does.
     */
    public KeyData getKeyWithIndex(int index) {
        if(mMapKeys != null && mMapKeys.size() > 0) {
            for(Map.Entry<String, KeyData> entity : mMapKeys.entrySet()) {
                if(index == entity.getValue().key_index) {
                    return entity.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Upper-cases the argument so the lookup matches entries stored under KeyData.getDeviceId
     * whatever letter case the caller used.
     */
    public KeyData getKeyWithAddress(String macAddress) {
        if(macAddress != null && mMapKeys != null && mMapKeys.size() > 0) {
            String address = macAddress.toUpperCase();
            return mMapKeys.get(address);
        }
        return null;
    }

    /**
     * An entry with a null lock_name does not match and the search continues.
     */
    public KeyData getKeyWithName(String name) {
        // Any exception thrown during the scan is swallowed and reported as no match.
        try {
            if(name != null && mMapKeys != null && mMapKeys.size() > 0) {
                for (Map.Entry<String, KeyData> entity : mMapKeys.entrySet()) {
                    if(entity != null) {
                        if(name.equals(entity.getValue().lock_name)) {
                            return entity.getValue();
                        }
                    }
                }
            }
        } catch(Exception e) {
        }

        return null;
    }

    /**
     * A null or empty name counts as duplicated, so callers treat it as unusable; an entry that
     * throws while being compared is skipped and the scan goes on.
     */
    public boolean isDuplicated(String name) {
        if(name == null || name.length() == 0) {
            return true;
        }
        if(mMapKeys != null && mMapKeys.size() > 0) {
            for (Map.Entry<String, KeyData> entity : mMapKeys.entrySet()) {
                try {
                    if(name.equals(entity.getValue().lock_name)) {
                        return true;
                    }
                } catch(Exception e) {
                }
            }
        }

        return false;
    }

    // Appends an increasing number to the prefix until the name is not in use
    public String getDefaultName(String preFix) {
        // Tries preFix, then preFix1, preFix2 and so on: with Lock and Lock1 taken,
        // getDefaultName("Lock") returns Lock2. The loop ends because the map holds finitely many
        // names.
        if (mMapKeys != null && mMapKeys.size() > 0) {
            for (int i = 0; ; i++) {
                String lockName = preFix + (i > 0 ? i : "");
                if (getKeyWithName(lockName) == null) {
                    return lockName;
                }
            }
        }
        return preFix;
    }

    public void addKey(KeyData key) {
        // getDeviceId upper-cases module_bdaddr, so it must be set; if the address is already
        // present the new key is dropped and the stored one is kept.
        if(key != null && key.getDeviceId() != null && mMapKeys != null) {
            String address = key.getDeviceId();
            if(mMapKeys.get(address) == null) {
                // Assigned before insertion, so getNewKeyIndex works only from the keys already
                // stored.
                key.key_index = getNewKeyIndex();
                mMapKeys.put(address, key);
                save();
            }
        }
    }

    /**
     * The map entry and the event rows use the upper-cased address, while the image folder,
     * credential map, device settings, auto-unlock entry and secret entry use macAddress as
     * passed.
     */
    public void deleteKey(String macAddress) {
        if(macAddress != null && mMapKeys != null) {
            String address = macAddress.toUpperCase();
            mMapKeys.remove(address);

            GroupManager.getInstance().sync();

            // clear image
            Utils.deleteDirectory(CommonInfo.getImagePath(mContext.getApplicationContext()) + "/" + macAddress);

            // delete credential map info
            CommonInfo.deleteCredentialMapInfo(mContext, macAddress);

            // delete device setting
            SmartLivingApplication.getSettings().deleteDeviceSettings(macAddress);

            //delete auto unlock
            SmartLivingApplication.getApp().getService().removeAutoUnlock(macAddress);

            // delete local DB Events
            DatabaseManager.getInstance().deleteAllEvent(address);

            // Saved before the secret entry is cleared and before updateKeyInfo, so the service
            // refresh is the last step and comes after the list is persisted.
            save();

            // remove SK
            String skKey = macAddress + "SKr";
            // The secret entry's name is the address plus a fixed suffix; it is set to null here.
            CommonInfo.setSecSK(mContext, skKey,null);

            SmartLivingApplication.getApp().getService().updateKeyInfo();
        }
    }

    /**
     * True as soon as any key has both coordinates set (see KeyData.autoUnlock).
     */
    public boolean hasSmartUnlock() {
        if(mMapKeys != null && mMapKeys.size() > 0) {
            for (Map.Entry<String, KeyData> i : mMapKeys.entrySet()) {
                KeyData key = i.getValue();
                if (key != null && key.autoUnlock()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Cleans up images, credential maps, events and secret entries for each stored address; unlike
     * deleteKey it does not touch device settings, auto unlock, group sync or the service.
     */
    public void deleteAllKey() {
        for(String address : mMapKeys.keySet()) {
            // clear image
            Utils.deleteDirectory(CommonInfo.getImagePath(mContext.getApplicationContext()) + "/" + address);

            // delete credential map info
            CommonInfo.deleteCredentialMapInfo(mContext, address);

            // delete local DB Events
            DatabaseManager.getInstance().deleteAllEvent(address);


            // remove SK
            String skKey = address + "SKr";
            CommonInfo.setSecSK(mContext, skKey,null);
        }
        // Cleared only after the loop, because removing while iterating keySet would throw
        // ConcurrentModificationException; saving an empty map stores an empty string.
        mMapKeys.clear();
        save();
    }

    public int getKeyCount() {
        if(mMapKeys != null) {
            return mMapKeys.size();
        }
        return 0;
    }

    /**
     * Returns one more than the largest key_index, with 1 as the floor: indices 1 and 3 give 4,
     * indices all 0 give 2, and an empty map gives 1 with no increment.
     */
    public int getNewKeyIndex() {
        int newKeyindex = 1;
        if(mMapKeys != null && mMapKeys.size() > 0) {
            for(Map.Entry<String, KeyData> entity : mMapKeys.entrySet()) {
                newKeyindex = Math.max(newKeyindex, entity.getValue().key_index);
            }
            ++newKeyindex;
        }
        return newKeyindex;
    }

    public void clearBridgeInfo(String bridgeAddress) {
        // Only keys whose bridge_bdaddr matches exactly, case included, are reset to the
        // unregistered bridge state; the map is saved even when none matched.
        if(bridgeAddress != null && bridgeAddress.length() != 0) {
            Collection<KeyData> keylist = getKeys();
            if (keylist != null) {
                for (KeyData i : keylist) {
                    if(i.bridge_bdaddr != null) {
                        if (i.bridge_bdaddr.equals(bridgeAddress)) {
                            i.bridge_bdaddr = null;
                            i.bridge_reg_status = 0;
                            i.bridge_owner = false;
                            i.bridge_version = 0;
                        }
                    }
                }
            }
            save();
        }
    }

    /**
     * Skips the write and returns false only when the stored string equals a non-null new value; a
     * null value is always written, which removes the entry, and commit writes synchronously.
     */
    private static boolean setData(Context ctx, String key, String value) {
        SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, 0);
        SharedPreferences.Editor spe = sp.edit();

        String oldValue = sp.getString(key, null);
        if(oldValue != null && value != null && value.equals(oldValue)) {
            return false;
        } else {
            spe.putString(key, value);
            spe.commit();
            return true;
        }
    }

    private static String getData(Context ctx, String key) {
        SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, 0);
        return sp.getString(key, null);
    }

    /**
     * The passphrase is derived from the Bluetooth MAC address through AESUserData.getKey, the
     * same derivation getSecData uses to read the value back; a null value clears the entry
     * without encrypting.
     */
    private static boolean setSecData(Context ctx, String key, String value) {
        String ssid = CommonInfo.getBluetoothMacAddress(ctx);
        String passphrase = AESUserData.getKey(ssid, null);
        SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, 0);
        SharedPreferences.Editor spe = sp.edit();
        if (value == null) {
            spe.putString(key, null);
            spe.commit();
            return true;
        } else {
            String oldData = sp.getString(key, null);
            String newData = AESUserData.encrypt(value, passphrase);
            // The comparison is on ciphertext, so the write is skipped only when encrypting the
            // new value reproduces the stored string.
            if (oldData != null && newData.equals(oldData)) {
                return false;
            } else {
                spe.putString(key, newData);
                spe.commit();
                return true;
            }
        }
    }

    /**
     * Returns null when nothing is stored under key; otherwise returns the text decrypted with the
     * same passphrase derivation as setSecData.
     */
    private static String getSecData(Context ctx, String key) {
        String ssid = CommonInfo.getBluetoothMacAddress(ctx);
        String passphrase = AESUserData.getKey(ssid, null);
        SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, 0);
        if(sp != null){
            String data = sp.getString(key, null);
            if(data != null) {
                return AESUserData.decrypt(data, passphrase);
            }
        }
        return null;
    }

    /**
     * Reads storage only while the map is empty, so a reload never overwrites entries already in
     * memory.
     */
    public void load() {
        if(mMapKeys == null)
            mMapKeys = new LinkedHashMap<String, KeyData>();
        if(mMapKeys.isEmpty())
            loadKeyInfo(mMapKeys);
    }

    /**
     * Writes the whole map each time; there is no per-key update.
     */
    public void save() {
        if(mMapKeys == null)
            mMapKeys = new LinkedHashMap<String, KeyData>();
        saveKeyInfo(mMapKeys);
    }

    /**
     * Drops each key whose group is unknown to GroupManager or does not list its address. Removals
     * are collected first because the map cannot be changed while its entries are iterated, and
     * the map is saved only if something was removed.
     */
    public void sync() {
        if(mMapKeys == null)
            mMapKeys = new LinkedHashMap<String, KeyData>();
        if(mMapKeys.isEmpty())
            loadKeyInfo(mMapKeys);
        if(mMapKeys != null && mMapKeys.size() > 0) {
            List<String> removes = new ArrayList<String>();
            for (Map.Entry<String, KeyData> entity : mMapKeys.entrySet()) {
                String keyId = entity.getKey();
                String groupId = entity.getValue().group_id;
                GroupData group = GroupManager.getInstance().getGroup(groupId);
                if(group == null || !group.hasDevice(keyId)) {
                    // unregistered device
                    removes.add(keyId);
                }
            }
            if(removes.size() > 0) {
                for (String i : removes) {
                    mMapKeys.remove(i);
                }
                save();
            }
        }
    }

    /**
     * Shared by all instances: once it is set by a load or a save, later loads parse this string
     * instead of reading and decrypting preferences.
     */
    private static String KEY_INFO_CACHE = null;

    private final static String KEY_KEY_INFO_SEC = "KEY_INFO_SEC";
    private void loadKeyInfo(Map<String, KeyData> keys) {
        try {
            // First load only: read the encrypted entry, or if it is absent, parse the older plain
            // KEY_INFO JSON and re-save it encrypted.
            if(KEY_INFO_CACHE == null) {
                String data = getSecData(mContext, KEY_KEY_INFO_SEC);
                if(data == null) {
                    data = getData(mContext, KEY_KEY_INFO);
                    if (data != null) {
                        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                        Type type = new TypeToken<Map<String, KeyData>>() {}.getType();
                        Map<String, KeyData> entity = gson.fromJson(data, type);
                        saveKeyInfo(entity);
                    }
                }
                // The plain entry is removed on every first load, whether or not a migration
                // happened, so only the encrypted copy remains.
                setData(mContext, KEY_KEY_INFO, null);
                // set cache
                KEY_INFO_CACHE = data;
            }
            // Cleared so the result is exactly what was stored, not merged with the map's earlier
            // contents.
            keys.clear();
            if(KEY_INFO_CACHE != null) {
                Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                Type type = new TypeToken<Map<String, KeyData>>() {
                }.getType();
                Map<String, KeyData> entity = gson.fromJson(KEY_INFO_CACHE, type);
                // An empty saved string or an empty JSON object leaves keys empty.
                if (entity != null && entity.size() > 0) {
                    keys.putAll(entity);
                }
            }
        } catch (Exception e) {
            // Failures are only printed; if the exception comes before the clear, the map keeps
            // its earlier contents.
            e.printStackTrace();
        }
    }

    /**
     * A null map is ignored, and an empty map is stored as an empty string. The cache is set
     * before encryption, so later loads see the new data even if the encrypted write fails.
     */
    private void saveKeyInfo(Map<String, KeyData> keys) {
        if(keys == null) {
            return;
        }
        try {
            String data = "";
            if(keys.size() > 0) {
                Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                Type type = new TypeToken<Map<String, KeyData>>() {}.getType();
                data = gson.toJson(keys, type);
            }
            KEY_INFO_CACHE = data;
            setSecData(mContext, KEY_KEY_INFO_SEC, data);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private static void printLog(String log){
    }
}
