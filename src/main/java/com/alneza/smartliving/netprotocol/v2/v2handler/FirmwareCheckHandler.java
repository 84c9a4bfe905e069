/*
 * Asks the server about firmware for every stored key in one request. Each key becomes one module
 * info entry with its module id, lock model and module model, plus lock and module versions when
 * known. Two preconditions are checked before anything is built, and each reports error code 5
 * instead of sending: no account or sign token, or no stored keys.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.netprotocol.v2.v2protocol.FirmwareCheckReq;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScReqModuleInfo;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class FirmwareCheckHandler extends V2Handler {

    public FirmwareCheckHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);

        m_nCommand = 6605;
        m_nAction = 6705;
    }

    public void request() {
        AccountData accountData = CommonInfo.getAccountData(m_context);
        if (accountData == null || accountData.signToken == null) {
            // Code 5 takes the place of getAction() as the first argument, while the action code
            // still goes as the third.
            runError(5, this, getAction());
            return;
        }

        int dataCount = KeyManager.getInstance().getKeyCount();
        // Zero keys would mean an empty data array, so the request is not sent at all.
        if (dataCount <= 0) {
            runError(5, this, getAction());
            return;
        }

        FirmwareCheckReq request = new FirmwareCheckReq();

        request.addHeaderInfo("Authorization", accountData.signToken);

        ((FirmwareCheckReq)request).data = new ScReqModuleInfo[dataCount];

        // Entries are placed in the order getKeys() yields them, so entry 0 is the first key
        // returned.
        int idx = 0;
        for (KeyData data : KeyManager.getInstance().getKeys()) {
            ScReqModuleInfo moduleInfo = new ScReqModuleInfo();

            moduleInfo.module_id = data.module_bdaddr;
            moduleInfo.lock_model_id = data.lock_info;

            // lock_ver stays unset when the key has no lock firmware version; otherwise it takes
            // that value's toString form.
            if (data.lockFwVersion != null) {
                String lockVersion = data.lockFwVersion.toString();
                moduleInfo.lock_ver = lockVersion;
            }

            moduleInfo.module_model_id = data.moduleProductId;

            if (data.module_version != null) {
                // The module version is sent as lowercase hex without leading zeros: 258 becomes
                // "102", 16 becomes "10" and 0 becomes "0".
                String moduleVersion = Integer.toHexString(data.module_version.intValue());
                moduleInfo.module_ver = moduleVersion;
            }

            ((FirmwareCheckReq)request).data[idx] = moduleInfo;

            idx++;
        }

        // A negative send result is reported through runError with the action code.
        if ( request(request) < 0 ) {
            runError(getAction(), this, getAction());
        }
    }
}
