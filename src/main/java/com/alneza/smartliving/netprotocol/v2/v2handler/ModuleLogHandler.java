/*
 * Fetches a module's log in two ways: a paged listing with an optional page and size plus the
 * device language, or a push-alert listing of type "2". Each way sends the token and module id as
 * headers and reports a negative return from request through runError.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ModuleLogReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class ModuleLogHandler extends V2Handler {
    public ModuleLogHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);
        m_nCommand = 6405;
        m_nAction = 6505;
    }

    public void request(String module_id, int page, int size) {
        ModuleLogReq netProtocolReq = new ModuleLogReq();
        netProtocolReq.addHeaderInfo("Authorization", CommonInfo.getAccountData(m_context).signToken);
        netProtocolReq.addHeaderInfo("x-module-id", module_id);
        // Page zero counts as valid: request(id, 0, 20) sends page "0" and size "20", while
        // request(id, -1, 0) sends neither, so the server's defaults apply.
        if (page >= 0) {
            netProtocolReq.page = "" + page;
        }
        // Unlike page, a size of zero is left out, so only sizes of 1 and up are sent.
        if (size > 0) {
            netProtocolReq.size = "" + size;
        }
        netProtocolReq.lang = getLanguage(m_context);

        if (request(netProtocolReq) < 0) {
            runError(getAction(), this, getAction());
        }
    }

    public void requestPushNotify(String module_id) {
        ModuleLogReq netProtocolReq = new ModuleLogReq();
        netProtocolReq.addHeaderInfo("Authorization", CommonInfo.getAccountData(m_context).signToken);
        netProtocolReq.addHeaderInfo("x-module-id", module_id);
        // This variant sets no page, size or lang, so only the type field narrows the query.
        netProtocolReq.type = "2"; //push alert

        if (request(netProtocolReq) < 0) {
            runError(getAction(), this, getAction());
        }
    }
}
