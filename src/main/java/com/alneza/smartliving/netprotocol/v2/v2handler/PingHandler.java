/*
 * Sends a bare request with no headers or fields and reports a negative return from request
 * through runError.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.netprotocol.v2.v2protocol.V2Req;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class PingHandler extends V2Handler {
    public PingHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);
        m_nCommand = 6116;
        m_nAction = 6216;
    }

    public void request() {
        // No Authorization header is added, so this call does not read the stored account data.
        V2Req netProtocolReq = new V2Req();
        if (request(netProtocolReq) < 0) {
            runError(getAction(), this, getAction());
        }
    }
}
