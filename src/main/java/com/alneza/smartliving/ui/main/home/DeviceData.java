/*
 * Wraps a KeyData record and its live BLE info to say what state a lock is in and whether it is
 * reached directly over BLE or through a bridge. Bridge registration comes from keyData, and the
 * BLE link from binfo checked against BleDeviceManager. The bridge link comes from the private
 * flag together with mOnlineState. getDeviceConnectionState and getState try BLE first and fall
 * back to the bridge, while setState writes to whichever path isBridgeConnection selects.
 * Favorites are kept in GroupManager under the normalized module address.
 */
package com.alneza.smartliving.ui.main.home;

import android.util.Log;

import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.nprotocol.BleDeviceInfo;
import com.alneza.smartliving.nprotocol.BleDeviceInfo.LockState;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.ProductConsts;

public class DeviceData {
    private boolean mDebug = false;
    private boolean mShowLog = false;
    private String  TAG = "DeviceData";

    public KeyData keyData;
    public BleDeviceInfo binfo;
    public int refBleVersion;
    public LockState mOnlineState = LockState.LS_DOOR_UNKNOWN_STATE; // 서버 연결시 상태..
    public LockState mLatestState = LockState.LS_DOOR_UNKNOWN_STATE;
    public boolean connecting = false; // BLE 연결 상태.
    public boolean latestLog = false;
    private boolean isBridgeConnection = false; // 브릿지 연결 여부.
    public int deviceType;
    public String latestEventProfile;
    public String latestEvent; // 최근 기록.
    public String latestEventDate; // 최근 기록.
    public int timeoutCount = 0;

    /**
     * keyData must be non-null here. deviceType is copied once and does not follow later changes
     * to lock_type.
     */
    public DeviceData(KeyData keyData) {
        this.keyData = keyData;
        this.deviceType = keyData.lock_type;
    }

    private void printLog( String strLog ) {
        Log.i(TAG , "" + strLog);
    }

    /**
     * Unlike the bridge helpers, this dereferences keyData without a null check.
     */
    public String getDeviceName() {
        return keyData.lock_name;
    }

    public void setDeviceName(String name) {
        keyData.lock_name = name;
    }

    public boolean hasNewFirmware() {
        if(keyData != null && keyData.module_version <= 49) {
            return true;
        }
        return false;
    }

    public boolean hasBridge() {
        // The four has-checks differ only in the bridge_reg_status they require: 2, 3 or 4, or 0
        // for hasBridgeLinkInfo. Each also needs a bridge address.
        if(keyData != null && keyData.bridge_bdaddr != null && keyData.bridge_reg_status == 2) {
            return true;
        }
        return false;
    }

    public boolean hasBridgeModule() {
        if(keyData != null && keyData.bridge_bdaddr != null && keyData.bridge_reg_status == 3) {
            return true;
        }
        return false;
    }

    public boolean hasBridgeLink() {
        if(keyData != null && keyData.bridge_bdaddr != null && keyData.bridge_reg_status == 4) {
            return true;
        }
        return false;
    }

    public boolean hasBridgeLinkInfo() {
        if(keyData != null && keyData.bridge_bdaddr != null && keyData.bridge_reg_status == 0) {
            return true;
        }
        return false;
    }

    public String getBridgeAddress() {
        if(keyData != null) {
            return keyData.bridge_bdaddr;
        }
        return null;
    }

    public int getBridgeRegStatus() {
        if(keyData != null) {
            return keyData.bridge_reg_status;
        }
        return 0;
    }

    /**
     * Clears every bridge field on the key and saves through KeyManager, so the reset is
     * persisted.
     */
    public void initBridgeRegStatus() {
        if(keyData != null) {
            keyData.bridge_reg_status = 0;
            keyData.bridge_bdaddr = null;
            keyData.bridge_owner = false;
            keyData.bridge_version = 0;
            KeyManager.getInstance().save();
        }
    }

    public boolean isBridgeConnection() {
        if(mShowLog) {
            printLog("isBridgeConnection() " + isBridgeConnection);
        }
        // The flag counts only while the key has a bridge registration of 2, 3 or 4; otherwise the
        // result is false whatever the flag holds.
        if (hasBridge() || hasBridgeLink() || hasBridgeModule()) {
            return isBridgeConnection;
        }
        return false;
    }

    public void setBridgeConnection(boolean isBridgeConnection) {
        if(mShowLog) {
            printLog("setBridgeConnection() " + isBridgeConnection);
        }
        this.isBridgeConnection = isBridgeConnection;
        // Every change resets the timeout count and forgets the online state. A bridge link
        // therefore reads as state 0 until setState supplies a known state.
        timeoutCount = 0;
        mOnlineState = LockState.LS_DOOR_UNKNOWN_STATE;
    }

    public void setState(LockState locksate) {
        // The state goes to mOnlineState while a bridge link is active, and into binfo otherwise.
        // When neither applies, it is dropped.
        if (isBridgeConnection()) {
            mOnlineState = locksate;
        }
        else {
            if (binfo != null) {
                binfo.mLockState = locksate;
            }
        }
    }

    public boolean isConnectedBle() {
        if(binfo != null) {
            String strDeviceAddr = binfo.deviceAddress;
            int iConnectState = BleDeviceManager.getInstance().getConnectionState(strDeviceAddr);
            // All three conditions must hold: the manager reports 2 for the address, and both the
            // bluetooth and nprotocol flags are set.
            if (2 == iConnectState && binfo.bluetoothConnectionSt && binfo.nprotocolConnectionSt) {
                return true;
            }
        }
        return false;
    }


    public int getDeviceConnectionState() {

        // Example: with no BLE and an active bridge, an unknown online state gives 0 and a known
        // one gives 2. With no BLE, no bridge and connecting set, the result is 1.
        if(!isConnectedBle()) {
            // 블루투스 연결 안됨..
            if (isBridgeConnection()) {
                if(mOnlineState != LockState.LS_DOOR_UNKNOWN_STATE) {
                    return 2;
                }
                return 0;
            } else {
                if (connecting) {
                    return 1;
                }
                if (binfo != null && binfo.mState == 1) {
                    return 1;
                }
            }
        } else {
            return 2;
        }
        return 0;
    }

    public LockState getState() {
        // A BLE link wins over the bridge; with neither, the state is unknown.
        if(isConnectedBle()) {
            if(binfo != null) {
                return binfo.mLockState;
            }
        } else if (isBridgeConnection()) {
            return mOnlineState;
        }

        return LockState.LS_DOOR_UNKNOWN_STATE;
    }

    public boolean isSupportDoorState() {

        // Protocol versions below 41 report no door-state support, before the product type is even
        // checked.
        if(keyData.lockProtocolVersion < 41) {
            return false;
        }

        // lever lock 은 도어락 상태 표시 하지 않음.
        if(ProductConsts.isLeverLock(keyData.lock_info) || ProductConsts.isMiniLock(keyData.lock_info)) {
            return false;
        }
        return true;
    }

    public void setFavorite(boolean enable) {
        // The address is normalized before every add, remove and lookup, so all three use the same
        // key form.
        String addr = NCrypto.normalizeMacAddress(keyData.module_bdaddr);
        if(enable) {
            GroupManager.getInstance().addFavorite(addr);
        }
        else {
            GroupManager.getInstance().removeFavorite(addr);
        }
    }

    public boolean getFavorite() {
        String addr = NCrypto.normalizeMacAddress(keyData.module_bdaddr);
        return GroupManager.getInstance().isFavorite(addr);
    }
    public void setLastEvent(String profile , String event , String date) {
        this.latestEventProfile = profile;
        this.latestEvent = event;
        this.latestEventDate = date;
    }
}
