/*
 * Sends the app's startup information: app type, app version, language and the device model from
 * Build.MODEL. It uses the stored sign token when one exists and is non-empty, and the fixed
 * default token otherwise. A negative send result is reported through runError.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;
import android.os.Build;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.InitReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class InitHandler extends V2Handler {

    public InitHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);

        m_nCommand = 6110;
        m_nAction = 6210;
    }

    public void request() {

        InitReq request = new InitReq();

        AccountData accountData = CommonInfo.getAccountData(m_context);
        // An empty token counts as missing here and falls back to the default. AgreeTosHandler and
        // FcmHandler, by contrast, accept any non-null token.
        if (accountData != null && accountData.signToken != null && accountData.signToken.length() > 0) {
            request.addHeaderInfo("Authorization", accountData.signToken);
        }
        else {
            // Default token used before the user has signed in
            request.addHeaderInfo("Authorization", "YOUR_DEFAULT_AUTH_TOKEN");
        }

        ((InitReq)request).app_type = CommonInfo.getAppType();
        ((InitReq)request).app_version = CommonInfo.getAppVersion(m_context);
        ((InitReq)request).lang = getLanguage(m_context);
        ((InitReq)request).terminal_model = Build.MODEL;
        // A negative send result is reported through runError with the action code.
        if (request(request) < 0) {
            runError(getAction(), this, getAction());
        }
    }
}
