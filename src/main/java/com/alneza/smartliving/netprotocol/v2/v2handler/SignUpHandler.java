/*
 * Creates an account from the given user details and agreed terms ids, stamps it with the current
 * time, logs the terms ids and sends it without authorization. A negative return from request is
 * reported through runError.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.netprotocol.v2.v2protocol.SignUpReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.util.Arrays;

public class SignUpHandler extends V2Handler {
    public SignUpHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);
        m_nCommand = 6101;
        m_nAction = 6201;
    }

    public void request(String user_id, String password, String user_name, String country_code, String mobile_number, Integer[] agreed_tos, String profile_img) {

        SignUpReq netProtocolReq = new SignUpReq();

        netProtocolReq.user_id = user_id;
        netProtocolReq.password = password;
        netProtocolReq.user_name = user_name;
        netProtocolReq.country_code = country_code;
        netProtocolReq.mobile_number = mobile_number;
        netProtocolReq.agreed_tos = agreed_tos;
        netProtocolReq.profile_img = profile_img;
        // createdAt is taken from getTime() when the request is built, not from the caller.
        netProtocolReq.createdAt = getTime();

        // Arrays.toString renders the ids readably, so {1, 2} logs as "[1, 2]", and a null array
        // logs as "null" without throwing.
        printLog("Agreement TOS ", Arrays.toString(agreed_tos));

        if (request(netProtocolReq) < 0) {
            runError(getAction(), this, getAction());
        }
    }
}
