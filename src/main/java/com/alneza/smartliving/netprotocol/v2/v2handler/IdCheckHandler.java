/*
 * Checks an id with the server by sending it in the x-id header. No Authorization header is added,
 * so no stored account is needed.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.netprotocol.v2.v2protocol.IdCheckReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class IdCheckHandler extends V2Handler {

    public IdCheckHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);

        m_nCommand = 6107;
        m_nAction = 6207;
    }

    public void request(String id) {

        IdCheckReq request = new IdCheckReq();

        request.addHeaderInfo("x-id", id);
        // A negative send result is reported through runError with the action code.
        if ( request(request) < 0 ) {
            runError(getAction(), this, getAction());
        }
    }
}
