/*
 * Holds one registered lock's record: pairing counters, module and bridge addresses, lock model,
 * notification flags, location and firmware-update fields, which KeyManager writes out as JSON in
 * one piece. The constructor stamps a time-based key_id and starts counters and bridge state at
 * zero or false. The upper-cased module address is the identity KeyManager stores the record
 * under. Auto unlock counts as on exactly when both coordinates are set.
 */
package com.alneza.smartliving.key;

import com.alneza.smartliving.group.GroupData;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.ProductConsts;

import java.text.SimpleDateFormat;
import java.util.Date;

public class KeyData {
    public String key_id;
    public String counter_keys;
    public Integer reg_count;
    public String reg_time;
    public Integer key_index;
    public String moduleUniqueKey;
    public Integer lock_type;

    public String lock_name;
    public String lock_info;

    public String module_bdaddr;
    public String moduleProductId;
    public Integer module_version;

    public Integer bridge_reg_status;
    public String bridge_bdaddr;
    public Integer bridge_version;
    public Boolean bridge_owner;

    public String lockModelCode;
    public Integer lockFwVersion;
    public Integer lockProtocolVersion;
    public Integer keySlot;

    // Lock Operation Mode
    public Integer lockOperationMode = -1;

    public double previousDistance;
    public String previousAction;

    public String keyIcon = null;
    public boolean enabledNotification = true;
    public boolean standaloneNotificationSetting = false;

    public Double latitude;
    public Double longitude;

    public String latestEvent;

    public String group_id;

    // Firmware Update
    public String latestBlePackFwVersion;
    public String latestLockPackFwVersion;
    public String fotaBlePackFwStatus;
    public String fotaBlePackFwVersion;
    public String fotaLockPackFwStatus;
    public String fotaLockPackFwVersion;

    /**
     * key_id comes from the current time to the second (see getKeyId), and lock_type starts as the
     * normal-lock value; fields not set here keep their declared defaults.
     */
    public KeyData() {
        this.key_id = KeyData.getKeyId();
        this.counter_keys = "";
        this.reg_count = 0;
        this.reg_time = null;
        this.key_index = 0;
        this.moduleUniqueKey = null;
        this.lock_type = ProductConsts.LockType.NORMAL_LOCK.v;
        this.lock_name = null;
        this.lock_info = null;
        this.module_bdaddr = null;
        this.module_version = 0;
        this.bridge_reg_status = 0;
        this.bridge_bdaddr = null;
        this.bridge_version = 0;
        this.bridge_owner = false;
    }

    /**
     * module_bdaddr must be set before this is called; the upper-cased address is the map key
     * KeyManager uses to store and find this record.
     */
    public String getDeviceId() {
        return this.module_bdaddr.toUpperCase();
    }

    public String getDeviceMacAddress() {
        return NCrypto.connMacAddress(this.module_bdaddr);
    }

    public String getGroupId() {
        return this.group_id;
    }

    /**
     * Resolves the name through GroupManager on each call, returning null when group_id is unset
     * or no such group exists.
     */
    public String getGroupName() {
        String groupName = null;
        if (this.group_id != null) {
            GroupData groupData = GroupManager.getInstance().getGroup(this.group_id);
            if (groupData != null) {
                groupName = groupData.name;
            }
        }
        return groupName;
    }

    /**
     * True only when both coordinates are present; setAutoUnlock sets both and unsetAutoUnlock
     * clears both together.
     */
    public boolean autoUnlock() {
        return (this.latitude != null && this.longitude != null);
    }

    public void setAutoUnlock(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
    public void unsetAutoUnlock() {
        this.latitude = null;
        this.longitude = null;
    }

    /**
     * Builds a 12-character id of two-digit year, month, day, hour, minute and second, in the
     * default locale and time zone.
     */
    public static String getKeyId() {
        String format = "yyMMddhhmmss";
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        Date now = new Date();
        return formatter.format(now);
    }

    /**
     * Registration time text with a 24-hour clock, in the form year/month/day,
     * hours:minutes:seconds.
     */
    public static String getRegTime() {
        String format = "yyyy/MM/dd, HH:mm:ss";
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        Date now = new Date();
        return formatter.format(now);
    }

    @Override
    public String toString() {
        return "";
    }
}
