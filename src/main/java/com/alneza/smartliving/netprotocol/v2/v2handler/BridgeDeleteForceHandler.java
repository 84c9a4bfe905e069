/*
 * Sends a forced bridge removal for one bridge. The bridge is named only through the x-bridge-id
 * header, alongside the stored account's sign token, and no body fields are set here.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.BridgeDeleteForceReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class BridgeDeleteForceHandler extends V2Handler {

    public BridgeDeleteForceHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);

        m_nCommand = 6205;
        m_nAction = 6305;
    }

    public void request(String bridge_id) {
        BridgeDeleteForceReq request = new BridgeDeleteForceReq();

        AccountData accountData = CommonInfo.getAccountData(m_context);

        // accountData is dereferenced without a null check, so a stored account must exist before
        // request is called.
        request.addHeaderInfo("Authorization", accountData.signToken);
        request.addHeaderInfo("x-bridge-id", bridge_id);
        // A negative send result is reported through runError with this handler's action code.
        if ( request(request) < 0 ) {
            runError(getAction(), this, getAction());
        }
    }
}
