/*
 * Signs in with a user id and password, sending device, app, push-preference and messaging-token
 * details in the body. A negative return from request is reported through runError.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.SignInReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class SignInHandler extends V2Handler {
    public SignInHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);
        m_nCommand = 6104;
        m_nAction = 6204;
    }

    public void request(String user_id, String password) {

        SignInReq netProtocolReq = new SignInReq();
        // No Authorization header is set, because sign-in is the step that obtains a token.
        netProtocolReq.user_id = user_id;

        netProtocolReq.password = password;
        netProtocolReq.terminal_id = CommonInfo.getBluetoothMacAddress(m_context);
        netProtocolReq.app_id = "com.alneza.smartliving";
        netProtocolReq.app_version = CommonInfo.getAppVersion(m_context);
        netProtocolReq.app_type = CommonInfo.getAppType();
        // The push preference comes from the application settings and is sent as the string "true"
        // or "false", not as a boolean.
        netProtocolReq.is_push_alert = SmartLivingApplication.getSettings().isPushAlertsEnabled() ? "true" : "false";
        netProtocolReq.fcm_token = CommonInfo.getMessagingToken(m_context);

        if (request(netProtocolReq) < 0) {
            runError(getAction(), this, getAction());
        }
    }
}
