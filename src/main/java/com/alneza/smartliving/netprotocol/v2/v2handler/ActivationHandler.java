/*
 * Builds and sends an activation request with a country code, a phone number and optional user
 * fields. It is authorized by a token the caller passes in, not by the stored account token. The
 * three request overloads all funnel into the six-argument one. That overload fills the request,
 * stamps a creation time only when no inquiry type is given, and reports a negative send result
 * through runError.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ActivationReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class ActivationHandler extends V2Handler {

    /**
     * Fixes the command and action codes this handler uses for every activation request.
     */
    public ActivationHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);

        m_nCommand = 6102;
        m_nAction = 6202;
    }

    /**
     * The shortest form passes null for name, id and inquiry type, so the request always gets a
     * createdAt time.
     */
    public void request(String auth_token, String country_code, String phone_number) {
        request(auth_token, country_code, phone_number, null, null, null);
    }

    /**
     * Only user_name is null here, so a non-null inquiry_type in this form suppresses the
     * createdAt stamp.
     */
    public void request(String auth_token, String country_code, String phone_number, String user_id, String inquiry_type) {
        request(auth_token, country_code, phone_number, null, user_id, inquiry_type);
    }

    public void request(String auth_token, String country_code, String phone_number, String user_name, String user_id, String inquiry_type) {
        CommonInfo.getAccountData(m_context);

        ActivationReq request = new ActivationReq();
        ((ActivationReq)request).country_code = country_code;
        ((ActivationReq)request).mobile_number = phone_number;
        if (user_name != null) {
            ((ActivationReq) request).user_name = user_name;
        }
        if (user_id != null) {
            ((ActivationReq) request).user_id = user_id;
        }
        // The inquiry type and the creation time are never both sent. With inquiry_type "A", that
        // field is set and createdAt is not. With null, inquiry_type is untouched and createdAt
        // takes getTime().
        if (inquiry_type != null) {
            ((ActivationReq) request).inquiry_type = inquiry_type;
        }
        else {
            ((ActivationReq)request).createdAt = getTime();
        }
        // The header takes the token passed in, so the caller decides which token authorizes
        // activation.
        request.addHeaderInfo("Authorization", auth_token);
        // A negative result from the inherited send is reported as an error tagged with this
        // handler's action code.
        if (request(request) < 0) {
            runError(getAction(), this, getAction());
        }
    }
}
