/*
 * Pre-registers a lock module by nesting two objects under a JSON request. The module object
 * carries identity, model and firmware data from KeyData, and the key object carries slot, naming,
 * alert and language data. A negative return from request is reported through runError.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ModulePreRegReq;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScLockKey;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScLockModule;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class ModulePreRegHandler extends V2Handler {
    public ModulePreRegHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);
        m_nCommand = 6406;
        m_nAction = 6505;
    }

    public void request(KeyData mKeyData, String location_name, String alias) {

        ModulePreRegReq netProtocolReq = new ModulePreRegReq();
        netProtocolReq.addHeaderInfo("Authorization", CommonInfo.getAccountData(m_context).signToken);
        // This handler adds the Host header from getHost and declares a JSON body explicitly; the
        // delete and status handlers above send neither.
        netProtocolReq.addHeaderInfo("Host", getHost());
        netProtocolReq.addHeaderInfo("Content-Type", "application/json");


        ScLockModule scLockModule = new ScLockModule();
        scLockModule.module_id = mKeyData.module_bdaddr;
        scLockModule.module_model_id = mKeyData.moduleProductId;
        // The module's MAC address field is filled with the same module_bdaddr that serves as
        // module_id.
        scLockModule.module_mac_addr = mKeyData.module_bdaddr;
        scLockModule.module_type = "door";
        // Module type "door" and index 1 are constant, so every pre-registration describes a
        // single door module at index 1.
        scLockModule.module_idx = 1;
        // Same null rule as elsewhere: a null module_version leaves module_fw_ver unset, and 258
        // becomes hex "102".
        if (mKeyData.module_version != null) {
            scLockModule.module_fw_ver = Integer.toHexString(mKeyData.module_version);
        }
        scLockModule.lock_model_id = mKeyData.lock_info;
        scLockModule.lock_model_product_id = mKeyData.lockModelCode;
        netProtocolReq.lock_module = scLockModule;

        ScLockKey scLockKey = new ScLockKey();
        scLockKey.key_idx = mKeyData.keySlot;
        scLockKey.location_name = location_name;
        scLockKey.alias = alias;
        // The key icon is always sent as an empty string, never as null.
        scLockKey.lock_key_ico = "";
        scLockKey.is_push_alert = mKeyData.enabledNotification;
        // The language comes from the application settings object, not from the
        // getLanguage(m_context) helper that LockKeysPutHandler uses.
        scLockKey.language = SmartLivingApplication.getSettings().getLanguage();
        scLockKey.lock_fw_ver = "" + mKeyData.lockFwVersion;

        netProtocolReq.lock_key = scLockKey;

        if (request(netProtocolReq) < 0) {
            runError(getAction(), this, getAction());
        }
    }
}
