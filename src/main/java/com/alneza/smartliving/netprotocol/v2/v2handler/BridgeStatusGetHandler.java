/*
 * Queries the status of one bridge, named by the x-bridge-id header and authorized with the stored
 * account's sign token.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.BridgeStatusGetReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class BridgeStatusGetHandler extends V2Handler {

    /*
        x-bridge-id: Bridge ID
     */
    public BridgeStatusGetHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);

        m_nCommand = 6202;
        m_nAction = 6302;
    }

    public void request(String bridge_id) {
        BridgeStatusGetReq request = new BridgeStatusGetReq();

        AccountData accountData = CommonInfo.getAccountData(m_context);

        // The stored account is dereferenced without a check, so it must exist before request is
        // called.
        request.addHeaderInfo("Authorization", accountData.signToken);
        request.addHeaderInfo("x-bridge-id", bridge_id);
        // A negative send result is reported through runError with the action code.
        if ( request(request) < 0 ) {
            runError(getAction(), this, getAction());
        }
    }
}
