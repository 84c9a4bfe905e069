/*
 * Sends a sign-out, or an account deletion through the same request type, using the stored sign
 * token. A negative return from request is reported through runError in both cases.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.SignOutReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class SignOutHandler extends V2Handler {
    public SignOutHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);
        m_nCommand = 6106;
        m_nAction = 6206;
    }

    public void request() {

        SignOutReq netProtocolReq = new SignOutReq();
        netProtocolReq.addHeaderInfo("Authorization", CommonInfo.getAccountData(m_context).signToken);
        if (request(netProtocolReq) < 0) {
            runError(getAction(), this, getAction());
        }
    }

    /**
     * This method differs from request() only by setting type to "delete", so both share the same
     * command and action codes.
     */
    public void requestDeleteAccount() {
        SignOutReq netProtocolReq = new SignOutReq();
        netProtocolReq.addHeaderInfo("Authorization", CommonInfo.getAccountData(m_context).signToken);
        netProtocolReq.type = "delete";
        if (request(netProtocolReq) < 0) {
            runError(getAction(), this, getAction());
        }
    }
}
