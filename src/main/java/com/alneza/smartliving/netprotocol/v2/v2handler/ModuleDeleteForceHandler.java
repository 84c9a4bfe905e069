/*
 * Sends a forced module delete that names the bridge and the module only through headers, and
 * reports a negative return from request through runError.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ModuleDeleteForceReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class ModuleDeleteForceHandler extends V2Handler {
    public ModuleDeleteForceHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);
        m_nCommand = 6404;
        m_nAction = 6504;
    }

    public void request(String module_id, String brdg_id) {
        ModuleDeleteForceReq netProtocolReq = new ModuleDeleteForceReq();
        netProtocolReq.addHeaderInfo("Authorization", CommonInfo.getAccountData(m_context).signToken);
        // Both ids go in headers here, while ModuleDeleteHandler puts them in body fields; the
        // argument order is module first, then bridge.
        netProtocolReq.addHeaderInfo("x-bridge-id", brdg_id);
        netProtocolReq.addHeaderInfo("x-module-id", module_id);
        if (request(netProtocolReq) < 0) {
            runError(getAction(), this, getAction());
        }
    }
}
