/*
 * Asks for the latest module firmware for a fixed product id, authorized with the stored sign
 * token. It reports a negative send result through runError.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.FirmwareLatestModuleReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class FirmwareLatestModuleHandler extends V2Handler {

    public FirmwareLatestModuleHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);

        m_nCommand = 6602;
        m_nAction = 6702;
    }

    public void request() {
        FirmwareLatestModuleReq request = new FirmwareLatestModuleReq();

        AccountData accountData = CommonInfo.getAccountData(m_context);

        // accountData is used without a null check, so a stored account must exist.
        request.addHeaderInfo("Authorization", accountData.signToken);

        // A constant product id means every call asks about the same product; changing the target
        // requires editing this value.
        request.addHeaderInfo("x-product-id", "FFFFFFFF0001_BD");

        if ( request(request) < 0 ) {
            runError(getAction(), this, getAction());
        }
    }
}
