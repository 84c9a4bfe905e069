/*
 * Asks for the latest bridge firmware for a fixed product id, authorized with the stored sign
 * token. It reports a negative send result through runError.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.FirmwareLatestBrdgReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class FirmwareLatestBrdgHandler extends V2Handler {

    public FirmwareLatestBrdgHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);

        m_nCommand = 6601;
        m_nAction = 6701;
    }

    public void request() {
        FirmwareLatestBrdgReq request = new FirmwareLatestBrdgReq();

        AccountData accountData = CommonInfo.getAccountData(m_context);

        // accountData is used without a null check, so a stored account must exist.
        request.addHeaderInfo("Authorization", accountData.signToken);

        // Because the product id is a constant, this query takes no arguments and always asks
        // about the same product.
        request.addHeaderInfo("x-product-id", "ALNEZA_GBRIDGE");

        if ( request(request) < 0 ) {
            runError(getAction(), this, getAction());
        }
    }
}
