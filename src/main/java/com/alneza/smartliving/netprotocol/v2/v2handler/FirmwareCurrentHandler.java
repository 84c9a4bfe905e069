/*
 * Asks for the current firmware of one lock on one bridge. Both are named by headers alongside the
 * stored sign token, and a negative send result is reported through runError.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.FirmwareCurrentReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class FirmwareCurrentHandler extends V2Handler {

    public FirmwareCurrentHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);

        m_nCommand = 6603;
        m_nAction = 6703;
    }

    public void request(String brdg_id, String lock_id) {
        FirmwareCurrentReq request = new FirmwareCurrentReq();

        AccountData accountData = CommonInfo.getAccountData(m_context);

        // The stored account is dereferenced without a check, so it must exist before request is
        // called.
        request.addHeaderInfo("Authorization", accountData.signToken);
        request.addHeaderInfo("x-bridge-id", brdg_id);
        // lock_id is sent under the x-module-id header name.
        request.addHeaderInfo("x-module-id", lock_id);
        if ( request(request) < 0 ) {
            runError(getAction(), this, getAction());
        }
    }
}
