/*
 * Sends a request to delete the lock key of one module, and reports a negative return from the
 * inherited request call through runError.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.LockKeysDeleteReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class LockKeysDeleteHandler extends V2Handler {
    public LockKeysDeleteHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);
        m_nCommand = 6504;
        m_nAction = 6604;
    }

    public void request(String module_bdaddr) {
        LockKeysDeleteReq netProtocolReq = new LockKeysDeleteReq();
        netProtocolReq.addHeaderInfo("Authorization", CommonInfo.getAccountData(m_context).signToken);
        // The module address is sent only in the x-module-id header, and no body fields are set,
        // so an empty or null module_bdaddr reaches the server unchanged.
        netProtocolReq.addHeaderInfo("x-module-id", module_bdaddr);
        if (request(netProtocolReq) < 0) {
            runError(getAction(), this, getAction());
        }
    }
}
