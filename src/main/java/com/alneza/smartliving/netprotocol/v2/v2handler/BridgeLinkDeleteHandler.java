/*
 * Sends a BridgeLinkDeleteReq that names a bridge and a module purely by the x-bridge-id and
 * x-module-id headers, authorized with the stored account's sign token.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.BridgeLinkDeleteReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class BridgeLinkDeleteHandler extends V2Handler {

    public BridgeLinkDeleteHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);

        // Command and action share one value here. In most sibling handlers the action is the
        // command plus 100, for example 6205 and 6305.
        m_nCommand = 6207;
        m_nAction = 6207;
    }

    public void request(String bridge_id, String module_id) {
        BridgeLinkDeleteReq request = new BridgeLinkDeleteReq();

        AccountData accountData = CommonInfo.getAccountData(m_context);

        // The stored account is dereferenced without a check, so it must exist before request is
        // called.
        request.addHeaderInfo("Authorization", accountData.signToken);
        request.addHeaderInfo("x-bridge-id", bridge_id);
        request.addHeaderInfo("x-module-id", module_id);
        // A negative send result is reported through runError with the action code.
        if ( request(request) < 0 ) {
            runError(getAction(), this, getAction());
        }
    }
}
