/*
 * Sends a BridgeStatusGetReq under this handler's own command and action codes, with no
 * caller-supplied values, and reports a negative send result through runError.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.netprotocol.v2.v2protocol.BridgeStatusGetReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class BridgeCertificateGetHandler extends V2Handler {

    /*
        x-bridge-id: Bridge ID
     */
    public BridgeCertificateGetHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        // The codes differ from BridgeStatusGetHandler's, so the two handlers are told apart by
        // code even though they share a request class.
        super(context, fm, receiver);

        m_nCommand = 6203;
        m_nAction = 6303;
    }

    public void request() {
        BridgeStatusGetReq request = new BridgeStatusGetReq();

        request.addHeaderInfo("Authorization", "");
        request.addHeaderInfo("x-bridge-id", "");

        // A negative result from the inherited send is reported as an error.
        if ( request(request) < 0 ) {
            runError(getAction(), this, getAction());
        }
    }
}
