/*
 * Requests the account's lock key list using only the stored sign token, and reports a negative
 * return from request through runError.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.LockKeysListReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class LockKeysListHandler extends V2Handler {
    public LockKeysListHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);
        m_nCommand = 6501;
        m_nAction = 6601;
    }

    public void request() {
        LockKeysListReq netProtocolReq = new LockKeysListReq();
        // The token is read directly from the stored account data, so a signed-in account must
        // exist before request() is called.
        netProtocolReq.addHeaderInfo("Authorization", CommonInfo.getAccountData(m_context).signToken);
        if (request(netProtocolReq) < 0) {
            runError(getAction(), this, getAction());
        }

    }
}
