/*
 * Holds one group's order, id, type, name and list of device address strings, with Gson reading
 * and writing each field under its SerializedName key. createGroup builds a group only for a
 * non-empty name that GroupManager does not already hold, and gives it a fresh id that no existing
 * group uses. The count and bridge methods look up each stored address through KeyManager and read
 * the returned KeyData's lock type or bridge fields; addresses with no KeyData are skipped.
 * deleteBridgeInfo clears those bridge fields and then saves KeyManager.
 */
package com.alneza.smartliving.group;

import com.google.gson.annotations.SerializedName;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.nprotocol.ProductConsts;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 그룹 정보.
 */
public class GroupData {

    private static final boolean mShowLog = false;
    private static final String TAG = "";
    private static final boolean mDebug = false;

    // 그룹 순서
    @SerializedName("order")
    public int order;
    // 그룹 아이디. (내부 관리)
    @SerializedName("id")
    public String id;
    // 그룹 구분.
    @SerializedName("type")
    public int type;
    // 그룹명.
    @SerializedName("name")
    public String name;

    // 그룹 디바이스 목록.
    @SerializedName("devices")
    public List<String> devices;

    /**
     * Gson uses this when deserializing; devices stays null until a value is read or addDevice
     * creates the list.
     */
    public GroupData() {
        // Default Constructor
    }

    /**
     * Keeps the given list reference as is; order is left at 0.
     */
    private GroupData(String id, int type, String name, List<String> devices) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.devices = devices;
    }


    /**
     * 그룹 생성.
     *
     * @param type
     * @param name
     * @return
     */
    public static GroupData createGroup(int type, String name, List<String> devices) {
        // Stays null when the name is null, empty or already used by a group, so callers must
        // check for null.
        GroupData group = null;
        if (name != null && name.length() > 0) {
            // Names are compared with exact, case-sensitive equals, so "Home" and "home" may both
            // exist.
            GroupData d = GroupManager.getInstance().getGroupByName(name);
            if (d == null) {
                String groupId = getGroupId();
                group = new GroupData(groupId, type, name, devices);
            }
        }
        return group;
    }

    /**
     * 그룹 아이디 턱득.
     *
     * @return
     */
    private static String getGroupId() {
        String groupId = null;
        // Draws again until GroupManager has no group under the candidate id.
        do {
            // Strips hyphens, keeps the first 8 hex characters and uppercases them, e.g.
            // "3f2a9b1c-…" becomes "3F2A9B1C", which matches the uppercased map keys GroupManager
            // uses.
            groupId = UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase();
            GroupData g = GroupManager.getInstance().getGroup(groupId);
            if (g == null) {
                break;
            }
        } while (true);
        return groupId;
    }


    // *********************************************************************************************
    // Getter and Setter
    // *********************************************************************************************

    /**
     * 도어락 수 반환
     *
     * @return
     */
    public int getDoorLockCount() {
        // Counts only addresses whose KeyData has lock_type NORMAL_LOCK; smart locks are counted
        // separately by getSmartLockCount.
        int count = 0;
        if (devices != null && devices.size() > 0) {
            KeyManager km = KeyManager.getInstance();
            for (String mac : devices) {
                KeyData kd = km.getKeyWithAddress(mac);
                // 디비에 존재하고, 일반 도어락인 경우만.
                if (kd != null && kd.lock_type == ProductConsts.LockType.NORMAL_LOCK.v) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * 스마트 도어락 수 반환
     *
     * @return
     */
    public int getSmartLockCount() {
        int count = 0;
        if (devices != null && devices.size() > 0) {
            KeyManager km = KeyManager.getInstance();
            for (String mac : devices) {
                KeyData kd = km.getKeyWithAddress(mac);
                // 디비에 존재하고, 스마트(레버 또는 미니)인 경우만.
                if (kd != null && (kd.lock_type == ProductConsts.LockType.SMART_LEVER_LOCK.v || kd.lock_type == ProductConsts.LockType.SMART_MINI_LOCK.v)) {
                    count++;
                }
            }
        }
        return count;
    }


    /**
     * 기기수 반환.
     *
     * @return
     */
    public int getDeviceCount() {
        // Counts every stored address, including ones KeyManager no longer knows, so it can exceed
        // the sum of the two lock counts.
        return devices != null ? devices.size() : 0;
    }

    /**
     * 그룹 등록
     *
     * @param key
     */
    public void addDevice(String key) {
        if (devices == null) {
            devices = new ArrayList<>();
        }
        // Adding an address that is already present leaves the list unchanged.
        if (!hasDevice(key)) {
            devices.add(key);
        }
    }

    /**
     * 그룹 등록 확인.
     *
     * @param key
     * @return
     */
    public boolean hasDevice(String key) {
        boolean favorite = false;
        // A null or empty key always yields false.
        if (devices != null && key != null && key.length() > 0) {
            for (String k : devices) {
                if (k.equals(key)) {
                    favorite = true;
                    break;
                }
            }
        }
        return favorite;
    }

    /**
     * 그룹 제거
     *
     * @param key
     */
    public void removeDevice(String key) {
        if (devices != null) {
            // List.remove(Object) drops only the first equal entry and does nothing when the key
            // is absent.
            devices.remove(key);
        }
    }


    /**
     * 브릿지 등록 디바이스 여부 반환.
     *
     * @return
     */
    public boolean hasBridge() {
        // A device qualifies only if its KeyData has a non-null bridge_bdaddr, bridge_owner is
        // true and bridge_reg_status is 2; the first match in list order ends the search.
        boolean has = false;
        if (devices != null && devices.size() > 0) {
            for (String address : devices) {
                KeyData data = KeyManager.getInstance().getKeyWithAddress(address);
                if (data != null && data.bridge_bdaddr != null && data.bridge_owner) {
                    if (data.bridge_reg_status == 2) {
                        has = true;
                        break;
                    }
                }
            }
        }
        return has;
    }

    /**
     * 등록된 브릿지 MAC 반환.
     *
     * @return
     */
    public String getBridgeAddress() {
        // Uses the same rule as hasBridge and returns the first match's bridge_bdaddr, or null
        // when nothing qualifies.
        String bridge = null;
        if (devices != null && devices.size() > 0) {
            for (String address : devices) {
                KeyData data = KeyManager.getInstance().getKeyWithAddress(address);
                if (data != null && data.bridge_bdaddr != null && data.bridge_owner) {
                    if (data.bridge_reg_status == 2) {
                        bridge = data.bridge_bdaddr;
                        break;
                    }
                }
            }
        }
        return bridge;
    }


    /**
     * 브릿지 버전.
     *
     * @return
     */
    public int getBridgeVersion() {
        // Returns 0 when no device qualifies, so 0 cannot be told apart from a bridge whose
        // version is 0.
        int ver = 0;
        if (devices != null && devices.size() > 0) {
            for (String address : devices) {
                KeyData data = KeyManager.getInstance().getKeyWithAddress(address);
                if (data != null && data.bridge_bdaddr != null && data.bridge_owner) {
                    if (data.bridge_reg_status == 2) {
                        ver = data.bridge_version;
                        break;
                    }
                }
            }
        }
        return ver;
    }

    /**
     * 브릿지 등록 마스터키 반환.
     * @return
     */
    public KeyData getBridgeMasterKeyData() {
        KeyData data = null;
        if (devices != null && devices.size() > 0) {
            for (String address : devices) {
                // The loop variable doubles as the result; a qualifying entry breaks out before it
                // is reset.
                data = KeyManager.getInstance().getKeyWithAddress(address);
                if (data != null && data.bridge_bdaddr != null && data.bridge_owner) {
                    if (data.bridge_reg_status == 2) {
                        break;
                    }
                }
                // Without this reset, a list with no match would return the last looked-up KeyData
                // instead of null.
                data = null;
            }
        }
        return data;
    }

    /**
     * 브릿지 등록 정보를 삭제한다.
     * 관련 KeyData 의 bridge_ 로 시작하는 모든 정보를 삭제한다.
     */
    public void deleteBridgeInfo() {
        if (devices != null && devices.size() > 0) {
            for (String address : devices) {
                KeyData data = KeyManager.getInstance().getKeyWithAddress(address);
                if (data != null) {
                    // Clears the fields on every resolved key, whatever its bridge_owner or
                    // registration status.
                    data.bridge_reg_status = 0;
                    data.bridge_bdaddr = null;
                    data.bridge_version = 0;
                    data.bridge_owner = false;
                }
            }
            // Saves once, after all keys are changed; an empty or null list skips the save.
            KeyManager.getInstance().save();
        }
    }

    /**
     * Discards its argument.
     */
    private static final void printLog(String s) {}

}
