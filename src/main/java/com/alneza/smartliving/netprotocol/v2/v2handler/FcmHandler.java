/*
 * Registers the device's FCM token with the server, but only for a stored account with a sign
 * token. Otherwise the method returns without sending and without reporting an error.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.FcmReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class FcmHandler extends V2Handler {

    public FcmHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);

        m_nCommand = 6111;
        m_nAction = 6211;
    }

    public void request(String fcm_token) {

        FcmReq request = new FcmReq();

        AccountData accountData = CommonInfo.getAccountData(m_context);
        if (accountData != null && accountData.signToken != null) {
            request.addHeaderInfo("Authorization", accountData.signToken);
        }
        else {
            // Returning here skips both the send and runError, so the missing-account case
            // produces no error report.
            return;
        }

        // The FCM token travels as a header, not in the body.
        request.addHeaderInfo("x-fcm-token", fcm_token);
        if (request(request) < 0) {
            runError(getAction(), this, getAction());
        }
    }
}
