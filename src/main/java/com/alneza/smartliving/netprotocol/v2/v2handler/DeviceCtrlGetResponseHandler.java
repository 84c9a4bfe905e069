/*
 * Asks for the response to an earlier device-control command. The command's message id goes in the
 * tid header alongside the stored sign token, and a negative send result is reported through
 * runError.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlGetResponseReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class DeviceCtrlGetResponseHandler extends V2Handler {

    public Object mRefObject = null;

    public DeviceCtrlGetResponseHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);

        m_nCommand = 6302;
        m_nAction = 6402;
    }

    public void request(String msg_id) {
        DeviceCtrlGetResponseReq request = new DeviceCtrlGetResponseReq();

        AccountData accountData = CommonInfo.getAccountData(m_context);

        // accountData is used without a null check, so a stored account must exist.
        request.addHeaderInfo("Authorization", accountData.signToken);
        // msg_id goes into the tid header unchanged; this method does not check it for null or
        // format.
        request.addHeaderInfo("tid", msg_id);
        if ( request(request) < 0 ) {
            runError(getAction(), this, getAction());
        }
    }
}
