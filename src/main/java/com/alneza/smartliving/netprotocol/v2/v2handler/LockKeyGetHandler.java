/*
 * Fetches lock key data for one module, named by the x-module-id header. It is authorized with the
 * stored sign token and reports a negative send result through runError.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.LockKeyGetReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class LockKeyGetHandler extends V2Handler {

    public LockKeyGetHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);

        m_nCommand = 6502;
        m_nAction = 6602;
    }

    public void request(String module_id) {
        LockKeyGetReq request = new LockKeyGetReq();

        AccountData accountData = CommonInfo.getAccountData(m_context);

        // The stored account is dereferenced without a check, so it must exist before request is
        // called.
        request.addHeaderInfo("Authorization", accountData.signToken);
        // module_id is sent unchanged; this method does not check it for null.
        request.addHeaderInfo("x-module-id", module_id);
        if ( request(request) < 0 ) {
            runError(getAction(), this, getAction());
        }
    }
}
