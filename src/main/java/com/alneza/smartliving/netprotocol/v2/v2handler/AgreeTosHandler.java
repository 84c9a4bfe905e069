/*
 * Sends the terms-of-service items the user agreed to and logs the request before sending. The
 * Authorization header is added only when a stored account with a sign token exists. Without one
 * the request is still sent, just without that header.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.AgreeTosReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class AgreeTosHandler extends V2Handler {

    public AgreeTosHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);

        m_nCommand = 6115;
        m_nAction = 6215;
    }

    /**
     * agreed_tos is passed through as given; this method does not check it for null or empty.
     */
    public void request(Integer[] agreed_tos) {

        AgreeTosReq request = new AgreeTosReq();

        AccountData accountData = CommonInfo.getAccountData(m_context);
        if (accountData != null && accountData.signToken != null) {
            request.addHeaderInfo("Authorization", accountData.signToken);
        }

        ((AgreeTosReq)request).agreed_tos = agreed_tos;

        printLog(((AgreeTosReq)request).toString());

        // A negative send result is reported through runError with the action code.
        if (request(request) < 0) {
            runError(getAction(), this, getAction());
        }
    }
}
