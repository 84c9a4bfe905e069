/*
 * Registers a bridge together with one lock module and one lock key in a single request. The data
 * comes from a stored KeyData, the bridge id and two display names. Authorization uses the stored
 * sign token, and the Host header comes from getHost(). The body is filled the same way as in
 * BridgeLinkRegHandler; only the request class and the codes differ.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.BridgeRegReq;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScBridge;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScLockKey;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScLockModule;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class BridgeRegHandler extends V2Handler {

    /*
        header : Authorization::JWT
        Host::hostname
        Body[key] :
        이름	            타입	    필수  설명
        bridge-.bridge_id	문자열	    필수	브릿지 mac address
        lock_module         객체	    필수   module 등록
        lock_key            객체	    필수   lockKey 등록

     */
    public BridgeRegHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);

        // Unlike BridgeLinkRegHandler, the action code here is the command code plus 100.
        m_nCommand = 6201;
        m_nAction = 6301;
    }

    /**
     * keyData and the stored account are used without null checks, so both must exist before
     * calling.
     */
    public void request(KeyData keyData, String bridge_id, String location_name, String alias) {
        BridgeRegReq request = new BridgeRegReq();

        AccountData accountData = CommonInfo.getAccountData(m_context);

        request.addHeaderInfo("Authorization", accountData.signToken);
        // The bridge id is passed through NCrypto.normalizeMacAddress before sending. The module
        // id and MAC address both take keyData.module_bdaddr, and module_idx is always 1. The
        // key's icon is always empty, its language follows the app settings, and is_push_alert
        // mirrors keyData.enabledNotification.
        request.addHeaderInfo("Host", getHost());

        ((BridgeRegReq) request).bridge = new ScBridge();
        ((BridgeRegReq) request).bridge.brdg_id = NCrypto.normalizeMacAddress(bridge_id);
        ((BridgeRegReq) request).bridge.brdg_vendor_id = "IREVOLOCK";

        ((BridgeRegReq) request).lock_module = new ScLockModule();
        ((BridgeRegReq) request).lock_module.module_id = keyData.module_bdaddr;
        ((BridgeRegReq) request).lock_module.module_model_id = keyData.moduleProductId;
        ((BridgeRegReq) request).lock_module.module_mac_addr = keyData.module_bdaddr;
        ((BridgeRegReq) request).lock_module.module_type = "door";
        ((BridgeRegReq) request).lock_module.module_idx = 1;
        ((BridgeRegReq) request).lock_module.lock_model_id = keyData.lock_info;
        ((BridgeRegReq) request).lock_module.lock_model_product_id = keyData.lockModelCode;

        ((BridgeRegReq) request).lock_key = new ScLockKey();
        ((BridgeRegReq) request).lock_key.key_idx = keyData.keySlot;
        ((BridgeRegReq) request).lock_key.location_name = location_name;
        ((BridgeRegReq) request).lock_key.alias = alias;
        ((BridgeRegReq) request).lock_key.lock_key_ico = "";
        ((BridgeRegReq) request).lock_key.is_push_alert = keyData.enabledNotification;
        ((BridgeRegReq) request).lock_key.language = SmartLivingApplication.getSettings().getLanguage();
        // A negative send result is reported through runError with the action code.
        if ( request(request) < 0 ) {
            runError(getAction(), this, getAction());
        }
    }
}
