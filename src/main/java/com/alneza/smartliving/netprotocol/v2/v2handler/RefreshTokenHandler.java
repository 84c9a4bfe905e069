/*
 * Refreshes the sign token by sending the current token together with terminal, app and
 * messaging-token details. A negative return from request is reported through runError.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.RefreshTokenReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class RefreshTokenHandler extends V2Handler {
    public RefreshTokenHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);
        m_nCommand = 6105;
        m_nAction = 6205;
    }

    public void request() {

        RefreshTokenReq netProtocolReq = new RefreshTokenReq();
        AccountData accountData = CommonInfo.getAccountData(m_context);
        // A missing account or a null token ends the call without sending anything and without
        // reporting an error, so callers must not wait for a callback in that case.
        if (accountData == null || accountData.signToken == null) {
            return;
        }

        netProtocolReq.addHeaderInfo("Authorization", accountData.signToken);
        netProtocolReq.terminal_id = CommonInfo.getBluetoothMacAddress(m_context);
        // The app id is a fixed string, while the version, app type and messaging token are read
        // fresh from CommonInfo on each call.
        netProtocolReq.app_id = "com.alneza.smartliving";
        netProtocolReq.app_version = CommonInfo.getAppVersion(m_context);
        netProtocolReq.app_type = CommonInfo.getAppType();
        netProtocolReq.fcm_token = CommonInfo.getMessagingToken(m_context);


        if (request(netProtocolReq) < 0) {
            runError(getAction(), this, getAction());
        }

    }
}
