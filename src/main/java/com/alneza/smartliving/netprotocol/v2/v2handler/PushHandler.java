/*
 * Updates the push-alert setting for one module by sending the token, the module id and a boolean
 * flag as headers. The request is logged before it is sent.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.FcmReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class PushHandler extends V2Handler {
    public PushHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);
        m_nCommand = 6112;
        m_nAction = 6212;
    }

    public void request(String module_id, Boolean is_push_alert) {

        FcmReq netProtocolReq = new FcmReq();
        AccountData accountData = CommonInfo.getAccountData(m_context);
        // With no stored account, the method returns without sending anything and without calling
        // runError, so callers get no error callback in that case.
        if (accountData == null) {
            return;
        }
        netProtocolReq.addHeaderInfo("Authorization", accountData.signToken);
        netProtocolReq.addHeaderInfo("x-module-id", module_id);
        // The Boolean is unboxed and written as the literal string "true" or "false".
        netProtocolReq.addHeaderInfo("x-push-alert", (is_push_alert ? "true" : "false"));

        printLog(netProtocolReq.toString());

        if (request(netProtocolReq) < 0) {
            runError(getAction(), this, getAction());
        }
    }
}
