/*
 * Requests the signed-in user's profile with only the sign token as a header, and reports a
 * negative return from request through runError.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ProfileReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class ProfileHandler extends V2Handler {
    public ProfileHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);
        m_nCommand = 6108;
        m_nAction = 6208;
    }

    public void request() {
        ProfileReq netProtocolReq = new ProfileReq();
        // The stored account data is dereferenced directly, so it must exist before this call.
        netProtocolReq.addHeaderInfo("Authorization", CommonInfo.getAccountData(m_context).signToken);

        if (request(netProtocolReq) < 0) {
            runError(getAction(), this, getAction());
        }

    }
}
