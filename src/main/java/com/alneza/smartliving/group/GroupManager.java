package com.alneza.smartliving.group;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.secureutil.AESUserData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 그룹설정 관리.
 */
public class GroupManager {

    private static final String TAG = "GroupManager";
    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;


    // 그룹 SP 저장 키.
    private static final String KEY_GROUP_INFO = "GROUP_INFO";
    private static final String KEY_GROUP_INFO_SEC = "GROUP_INFO_SEC";
    private static final String KEY_FAVORITE_INFO = "FAVORITE_INFO";
    private static final String KEY_FAVORITE_INFO_SEC = "FAVORITE_INFO_SEC";

    // 그룹설정 SP
    private static final String SP_NAME = "GM";


    // 전역 컨텍스트.
    public static Context mContext;


    // 그룹 저장 데이터.
    private Map<String, GroupData> mMapGroups;
    // 즐겨찾기 GroupData 재사용
    private GroupData mFavorite;

    // 스태틱 인스턴스
    public static GroupManager mInstance;

    /**
     * Only the first call's context is kept. Later calls return the existing instance unchanged.
     */
    public static GroupManager initialize(Context context) {
        if (mInstance == null) {
            mInstance = new GroupManager(context);
        }
        return mInstance;
    }

    /**
     * Before initialize runs, this builds the instance from the static mContext. Any new instance
     * holds no groups until load() is called.
     */
    public static GroupManager getInstance() {
        if (mInstance == null) {
            mInstance = new GroupManager(mContext);
        }
        return mInstance;
    }

    private GroupManager(Context context) {
        mContext = context;
        // LinkedHashMap keeps insertion order, so getGroups, getFirstBridgeRegGroup and the saved
        // JSON all follow the order groups were added.
        mMapGroups = new LinkedHashMap<>();
    }


    /**
     * 그룹 정보 반환.
     *
     * @return
     */
    public Collection<GroupData> getGroups() {
        // Returns null rather than an empty collection when there are no groups. The result is a
        // live view of the map, so it changes when groups are added or removed.
        Collection<GroupData> cGroups = null;
        if (mMapGroups != null && mMapGroups.size() > 0) {
            cGroups = mMapGroups.values();
        }
        return cGroups;
    }

    /**
     * 이름이 동일한 그룹이 존재하는지 확인.
     *
     * @param name
     * @return
     */
    public boolean exists(String name) {
        boolean has = false;
        if (name != null && name.length() > 0) {
            if (mMapGroups != null && mMapGroups.size() > 0) {
                for (GroupData g : mMapGroups.values()) {
                    if (name.equals(g.name)) {
                        has = true;
                        break;
                    }
                }
            }
        }
        return has;
    }

    /**
     * 기본 그룹 이름 반환.
     *
     * @param defName
     * @return
     */
    public String getDefaultName(String defName) {
        // Appends 1, 2, ... until the name is free. For example, "Home" with "Home" and "Home1"
        // taken gives "Home2". The match is case-sensitive.
        String name;
        if (mMapGroups != null && mMapGroups.size() > 0) {
            name = defName;
            for (int i = 0; ; i++) {
                name = defName + (i > 0 ? i : "");
                GroupData g = getGroupByName(name);
                if (g == null) {
                    break;
                }
            }
        } else {
            name = defName;
        }
        return name;
    }

    /**
     * 이름으로 그룹 정보 반환.
     *
     * @param name
     * @return
     */
    public GroupData getGroupByName(String name) {
        GroupData g = null;
        if (name != null && name.length() > 0) {
            if (mMapGroups != null && mMapGroups.size() > 0) {
                for (GroupData data : mMapGroups.values()) {
                    if (name.equals(data.name)) {
                        g = data;
                        break;
                    }
                }
            }
        }
        return g;
    }

    /**
     * 주어진 id 에 해당하는 그룹을 반환한다.
     *
     * @param id    그룹 id
     * @return 그룹
     */
    public GroupData getGroup(String id) {
        GroupData g = null;
        if (id != null) {
            if (mMapGroups != null && mMapGroups.size() > 0) {
                // addGroup stores keys upper-cased, so lookup by id ignores case.
                String key = id.toUpperCase();
                g = mMapGroups.get(key);
            }
        }
        return g;
    }


    /**
     * 브릿지 디바이스를 추가로 등록하려면 등록이 안된 그룹이 있어야 한다.
     *
     * @return
     */
    public GroupData getFirstBridgeRegGroup() {
        // Returns the first group, in insertion order, that has devices and no registered bridge.
        // Returns null if there is none.
        GroupData g = null;
        if (mMapGroups != null && mMapGroups.size() > 0) {
            for (GroupData data : mMapGroups.values()) {
                if (!data.hasBridge() && data.getDeviceCount() > 0) {
                    g = data;
                    break;
                }
            }
        }
        return g;
    }


    /**
     * 그룹 추가.
     *
     * @param data
     */
    public void addGroup(GroupData data) {
        if (data != null && data.id != null) {
            if (mMapGroups != null) {
                // A group whose id differs only in case is replaced. Both groups and favorites are
                // saved right away.
                String key = data.id.toUpperCase();
                mMapGroups.put(key, data);
                save();
            }
        }
    }

    /**
     * 그룹 삭제.
     *
     * @param id    그룹 id
     */
    public void deleteGroup(String id) {
        if (id != null && mMapGroups != null) {
            String key = id.toUpperCase();
            // 삭제할 그룹 id 의 KeyData group_id 삭제.
            try {
                // Any exception while cleaning up keys is swallowed, so the group is still removed
                // from the map and saved.
                GroupData g = getGroup(key);
                if (g != null) {
                    if (g.devices != null && g.devices.size() > 0) {
                        for (String address : g.devices) {
                            KeyData data = KeyManager.getInstance().getKeyWithAddress(address);
                            if (data != null) {
                                data.group_id = null;
                                // Deleting a group also deletes each member's key from KeyManager,
                                // not just its group link.
                                KeyManager.getInstance().deleteKey(address);
                            }
                        }
                        KeyManager.getInstance().save();
                    }
                }
            } catch (Exception e) {
            }
            mMapGroups.remove(key);
            save();
        }
    }

    /**
     * 그룹에서 기기 제거. 기기가 없으면 그룹도 삭제.
     *
     * @param id    그룹 id
     * @param mac   기기 주소
     */
    public void removeDeviceFromGroup(String id, String mac) {
        if (id != null && mMapGroups != null) {
            String key = id.toUpperCase();
            try {
                GroupData g = getGroup(key);
                // A group that does not exist makes this throw. The catch swallows it and save
                // still runs.
                g.removeDevice(mac);
                if (g.getDeviceCount() == 0) {
                    // An emptied group is dropped without touching KeyManager, unlike deleteGroup.
                    mMapGroups.remove(key);
                }
            } catch (Exception e) {
            }
            save();
        }
    }


    /**
     * 빈 그룹 삭제.
     */
    public void deleteEmptyGroup() {
        try {
            // 그룹이 존재할 경우.
            Collection<GroupData> groups = getGroups();
            if (groups != null && groups.size() > 0) {
                // 빈 그룹 임시 목록.
                List<GroupData> temp = new ArrayList<>();
                // 그룹 리스트를 순환하면서 기기가 없는 그룹을 찾는다.
                for (GroupData d : groups) {
                    // 기기가 없으면 빈그룹. 임시목록에 추가함.
                    if (d.getDeviceCount() == 0) {
                        temp.add(d);
                    }
                }
                // 빈그룹이 있으면 삭제한다.
                if (temp.size() > 0) {
                    // 모든 빈 그룹 삭제함.
                    for (GroupData g : temp) {
                        // deleteGroup removes entries from mMapGroups, whose live values() view
                        // was iterated above. Collecting into temp first avoids a
                        // ConcurrentModificationException. Each deletion saves on its own.
                        deleteGroup(g.id);
                    }
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * 모든 그룹 삭제.
     */
    public void deleteAllGroup() {
        // 저장 정보 삭제.
        mMapGroups.clear();
        // Clears groups only. Favorites and the KeyData group links are left as they are.
        save();
    }


    /**
     * 그룹 갯수 반환.
     *
     * @return
     */
    public int getGroupCount() {
        return (mMapGroups != null) ? mMapGroups.size() : 0;
    }


    // =============================================================================================
    // Favorite
    // =============================================================================================

    public GroupData getFavoriteGroup() {
        // Null until a favorite is added or favorites are loaded.
        return mFavorite;
    }


    /**
     * 즐겨찾기 목록 반환.
     *
     * @return
     */
    public List<String> getFavorites() {
        // Returns the live device list, so callers' changes are not saved until saveFavoriteInfo
        // runs.
        return mFavorite != null ? mFavorite.devices : null;
    }

    /**
     * 즐겨찾기 등록 확인.
     *
     * @param key
     * @return
     */
    public boolean isFavorite(String key) {
        boolean favorite = false;
        if (mFavorite != null && mFavorite.devices != null && mFavorite.devices.size() > 0) {
            for (String k : mFavorite.devices) {
                if (k.equals(key)) {
                    favorite = true;
                    break;
                }
            }
        }
        return favorite;
    }

    /**
     * 즐겨찾기 등록
     *
     * @param key
     */
    public void addFavorite(String key) {
        if (mFavorite == null) {
            // The holder is created on the first add. Its id and name stay null.
            mFavorite = new GroupData();
        }
        mFavorite.addDevice(key);
        // The dot is shown and the key recorded even when the key was already a favorite.
        CommonInfo.setTabDotVisible(mContext, 1, true);
        CommonInfo.addFavoriteDotData(mContext, key);
        saveFavoriteInfo();
    }

    /**
     * 즐겨찾기 제거
     *
     * @param key
     */
    public void removeFavorite(String key) {
        // With no favorites loaded or added, this does nothing, including the dot data.
        if (mFavorite != null) {
            mFavorite.removeDevice(key);
            saveFavoriteInfo();
            CommonInfo.removeFavoriteDotData(mContext, key);
        }
    }


    // =============================================================================================
    // SP Setting
    // =============================================================================================

    /**
     * SP에 데이터 저장한다. 데이터가 동일하면 저장하지 않는다.
     * @param context       콘텍스트
     * @param key           키값
     * @param value         데이터값
     * @return              true/값저장, false/값변경없음.
     */
    private static boolean setData(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String sdata = settings.getString(key, null);
        // A null value is always written, which removes the entry from SharedPreferences. An
        // unchanged value is skipped. commit writes synchronously on the calling thread.
        if (sdata == null || value == null || !value.equals(sdata)) {
            editor.putString(key, value);
            editor.commit();
            return true;
        }
        return false;
    }

    /**
     * SP에 저장한 데이터 정보를 가져온다.
     * @param context       콘텍스트
     * @param key           키값
     * @return              키값에 해당하는 데이터값 반환
     */
    private static String getData(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if ( settings != null ) {
            String sdata = settings.getString(key, null);
            return sdata;
        }
        return null;
    }

    private static boolean setSecData(Context context, String key, String value) {
        // The secret is derived from the Bluetooth MAC address. getSecData must derive it the same
        // way to read back what is written here.
        final String secret = AESUserData.getKey(CommonInfo.getBluetoothMacAddress(context), null);

        SharedPreferences settings = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (value == null) {
            editor.putString(key, null);
            editor.commit();
            return true;
        } else {
            String savedData = settings.getString(key, null);
            String encData = AESUserData.encrypt(value, secret);
            // The write is skipped only if encrypt returns the same output for the same input.
            // Otherwise every call writes.
            if (savedData == null || value == null || !(encData).equals(savedData)) {
                editor.putString(key, encData);
                editor.commit();
                return true;
            }
        }
        return false;
    }

    private static String getSecData(Context context, String key) {
        final String secret = AESUserData.getKey(CommonInfo.getBluetoothMacAddress(context), null);

        SharedPreferences settings = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if ( settings != null ) {
            String sdata = settings.getString(key, null);
            if (sdata != null) {
                // Any exception from decrypt reaches the loaders, which catch it.
                String decData = AESUserData.decrypt(sdata, secret);
                return decData;
            }
        }
        return null;
    }

    // =============================================================================================
    // SP Data
    // =============================================================================================

    private static String GROUP_INFO;

    /**
     * 필요시점에 스토리지에 저장된 디바이스 리스트 로딩.
     *
     */
    public void load() {
        // 그룹 리스트
        loadGroupInfo(mMapGroups);
        // 즐겨찾기 목록
        loadFavoriteInfo();
    }

    /**
     * 스토리지에 저장.
     *
     */
    public void save() {
        // 그룹 저장.
        saveGroupInfo(mMapGroups);
        // 즐겨찾기 저장.
        saveFavoriteInfo();
    }

    /**
     * 그룹 데이터를 최신화 한다.
     */
    public void sync() {
        // 그룹리스트 체크 후에 적절하게 삭제한다.
        if (mMapGroups != null && mMapGroups.size() > 0) {
            for (GroupData g : mMapGroups.values()) {
                if (g.devices != null && g.devices.size() > 0) {
                    // 유효성 체크를 위한 키 아이디. 삭제 대상이 있으면 삭제한다.
                    List<String> temp = new ArrayList<>();
                    // This copy is edited instead of g.devices while g.devices is iterated. In the
                    // end it holds only the addresses KeyManager does not know.
                    temp.addAll(g.devices);
                    // 그룹에 등록된 디바이스 키리스트를 체크한다.
                    for (String mac : g.devices) {
                        // 모보기에 등록된 키값을 가져온다.
                        KeyData d = KeyManager.getInstance().getKeyWithAddress(mac);
                        // 모보기 키값이 있으면 삭제 대상에서 제외한다.
                        if (d != null) {
                            temp.remove(mac);
                        }
                    }
                    // 그룹에 저장된 디바이스키 중에 삭제 대상이 있으면 삭제한다.
                    if (temp.size() > 0) {
                        for (String s : temp) {
                            // 삭제 대상 키값을 그룹해당 그룹정보에서 삭제한다.
                            g.removeDevice(s);
                        }
                    }
                }
            }
            //그룹정보 저장
            save();
            // 빈 그룹 삭제.
            deleteEmptyGroup();
        }
        // 즐겨찾기 리스트 체크 후에 적절하게 삭제한다.
        if (mFavorite != null && mFavorite.devices != null && mFavorite.devices.size() > 0) {
            // Unknown addresses are collected first and removed after the loop, so
            // mFavorite.devices is not changed while it is iterated.
            List<String> temp = new ArrayList<>();
            // 즐겨찾기에 등록된 디바이스 키리스트를 체크한다.
            for (String mac : mFavorite.devices) {
                KeyData d = KeyManager.getInstance().getKeyWithAddress(mac);
                // 모보기에 등록된 데이터가 없으면 일단 삭제 대상.
                if ( d == null) {
                    temp.add(mac);
                }
            }
            // 목록에 저장된 즐겨찾기 디바이스키 중에 삭제 대상이 있으면 삭제한다.
            if (temp.size() > 0) {
                for (String s : temp) {
                    mFavorite.removeDevice(s);
                }
            }
            //즐겨찾기 저장
            save();
        }
    }


    /**
     * 저장된 그룹 정보를 주어진 맵으로 로딩하는 함수.
     *
     * @param map       그룹 정보
     */
    private void loadGroupInfo(Map<String, GroupData> map) {
        try {
            // GROUP_INFO is a static JSON cache. Once it is set, later load calls parse it and
            // skip SharedPreferences.
            if (GROUP_INFO == null) {
                // 암호화된 그룹 데이터를 가져온다.
                String data = getSecData(mContext, KEY_GROUP_INFO_SEC);
                // 혹시 암호화가 안된경우 원본을 가져온다.
                if (data == null) {
                    data = getData(mContext, KEY_GROUP_INFO);
                    if(data != null) {
                        // 원본 데이터를 이용해서 암호화된 데이터를 만든다.
                        Map<String, GroupData> temp = new GsonBuilder().disableHtmlEscaping().create().fromJson(data, new TypeToken<Map<String, GroupData>>() {}.getType());
                        // Migration: the plain JSON is written back encrypted. saveGroupInfo also
                        // sets GROUP_INFO, which the next lines overwrite with the same data.
                        saveGroupInfo(temp);
                    }
                }
                // 원본은 삭제한다.
                setData(mContext, KEY_GROUP_INFO, null);
                // 그룹 데이터(JSON)를 기억한다.
                GROUP_INFO = data;
            }
            // 기억된 그룹정보를 맵에 로딩한다.
            if (GROUP_INFO != null) {
                Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                Type type = new TypeToken<Map<String, GroupData>>() {}.getType();
                // The map is cleared only when something is cached, so with nothing stored the
                // in-memory groups are kept. An empty cached string parses to null with Gson and
                // leaves the map empty.
                map.clear();
                Map<String, GroupData> temp = gson.fromJson(GROUP_INFO, type);
                if (temp != null) {
                    map.putAll(temp);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 그룹 정보 저장.
     *
     * @param map
     */
    private void saveGroupInfo(Map<String, GroupData> map) {
        if (map == null) {
            return;
        }
        try {
            // An empty map is saved as "" rather than "{}".
            String info = "";
            if (map.size() > 0) {
                Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                Type type = new TypeToken<Map<String, GroupData>>() {}.getType();
                info = gson.toJson(map, type);
            }
            // 실시간 그룹정보를 기억시켜 놓는다.
            GROUP_INFO = info;
            // 그룹정보를 암호화해서 SP에 저장한다.
            setSecData(mContext, KEY_GROUP_INFO_SEC, info);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 즐겨찾기 로딩.
     */
    private void loadFavoriteInfo() {
        try {
            // 암호화된 즐겨찾기 데이터를 가져온다.
            String data = getSecData(mContext, KEY_FAVORITE_INFO_SEC);
            // 혹시 암호화가 안된경우 원본을 가져온다.
            if (data == null) {
                data = getData(mContext, KEY_FAVORITE_INFO);
                // 원본을 이용해서 암호화된 데이터를 생성한다.
                setSecData(mContext, KEY_FAVORITE_INFO_SEC, data);
            }
            // 원본은 삭제한다.
            setData(mContext, KEY_FAVORITE_INFO, null);
            // 즐겨찾기 정보를 로딩한다.
            if (data != null) {
                // mFavorite is replaced only when stored data exists. Otherwise the current value
                // stays.
                mFavorite = new GsonBuilder().disableHtmlEscaping().create().fromJson(data, GroupData.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 즐겨찾기 정보 저장.
     */
    private void saveFavoriteInfo() {
        // Nothing is saved before the first favorite. Removing every favorite still saves an empty
        // list.
        if (mFavorite == null) {
            return;
        }
        try {
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            String jsonData = gson.toJson(mFavorite);

            setSecData(mContext, KEY_FAVORITE_INFO_SEC, jsonData);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static void printLog(String s) {}
}
