/*
 * Builds a three-part registration body from a stored key and two caller-supplied names: a bridge
 * entry, a lock module entry and a lock key entry. It sends the body with the stored sign token
 * and a Host header. The body is filled field for field as BridgeRegHandler fills its own; only
 * the request class and the codes differ, so keeping the two in step means editing both.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.BridgeLinkRegReq;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScBridge;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScLockKey;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScLockModule;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class BridgeLinkRegHandler extends V2Handler {

    public BridgeLinkRegHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);

        // As in BridgeLinkDeleteHandler, command and action share one value rather than differing
        // by 100.
        m_nCommand = 6206;
        m_nAction = 6206;
    }

    /**
     * keyData and the stored account are dereferenced without checks, so both must be present.
     */
    public void request(KeyData keyData, String bridge_id, String location_name, String alias) {
        BridgeLinkRegReq request = new BridgeLinkRegReq();

        AccountData accountData = CommonInfo.getAccountData(m_context);

        request.addHeaderInfo("Authorization", accountData.signToken);
        // The body then takes the normalized bridge_id and a fixed vendor id. The module id and
        // MAC address both take keyData.module_bdaddr, with type door at index 1. The key carries
        // keyData.keySlot, location_name, alias, an empty icon, the key's notification flag and
        // the app's current language setting.
        request.addHeaderInfo("Host", getHost());

        ((BridgeLinkRegReq) request).bridge = new ScBridge();
        ((BridgeLinkRegReq) request).bridge.brdg_id = NCrypto.normalizeMacAddress(bridge_id);
        ((BridgeLinkRegReq) request).bridge.brdg_vendor_id = "IREVOLOCK";

        ((BridgeLinkRegReq) request).lock_module = new ScLockModule();
        ((BridgeLinkRegReq) request).lock_module.module_id = keyData.module_bdaddr;
        ((BridgeLinkRegReq) request).lock_module.module_model_id = keyData.moduleProductId;
        ((BridgeLinkRegReq) request).lock_module.module_mac_addr = keyData.module_bdaddr;
        ((BridgeLinkRegReq) request).lock_module.module_type = "door";
        ((BridgeLinkRegReq) request).lock_module.module_idx = 1;
        ((BridgeLinkRegReq) request).lock_module.lock_model_id = keyData.lock_info;
        ((BridgeLinkRegReq) request).lock_module.lock_model_product_id = keyData.lockModelCode;

        ((BridgeLinkRegReq) request).lock_key = new ScLockKey();
        ((BridgeLinkRegReq) request).lock_key.key_idx = keyData.keySlot;
        ((BridgeLinkRegReq) request).lock_key.location_name = location_name;
        ((BridgeLinkRegReq) request).lock_key.alias = alias;
        ((BridgeLinkRegReq) request).lock_key.lock_key_ico = "";
        ((BridgeLinkRegReq) request).lock_key.is_push_alert = keyData.enabledNotification;
        ((BridgeLinkRegReq) request).lock_key.language = SmartLivingApplication.getSettings().getLanguage();
        // A negative send result is reported through runError with the action code.
        if ( request(request) < 0 ) {
            runError(getAction(), this, getAction());
        }
    }
}
