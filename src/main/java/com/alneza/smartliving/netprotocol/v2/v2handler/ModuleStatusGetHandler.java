/*
 * Queries the status of one module under one bridge, sending the token and both ids as headers,
 * and reports a negative return from request through runError.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ModuleStatusGetReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class ModuleStatusGetHandler extends V2Handler {
    public ModuleStatusGetHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);
        m_nCommand = 6402;
        m_nAction = 6502;
    }

    public void request(String bridge_id, String module_id) {
        ModuleStatusGetReq netProtocolReq = new ModuleStatusGetReq();
        netProtocolReq.addHeaderInfo("Authorization", CommonInfo.getAccountData(m_context).signToken);
        // The parameter order is bridge first, then module, which is the reverse of
        // ModuleDeleteForceHandler.request.
        netProtocolReq.addHeaderInfo("x-bridge-id", bridge_id);
        netProtocolReq.addHeaderInfo("x-module-id", module_id);
        if (request(netProtocolReq) < 0) {
            runError(getAction(), this, getAction());
        }
    }
}
