/*
 * Sends a bridge delete command shaped as an envelope. It carries a transaction id, command type D
 * on target brdg, the bridge id, a timestamp and the caller's mver. Its nested message gives
 * CommonInfo.getBluetoothMacAddress as the terminal id. Authorization comes from the stored
 * account's sign token.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.BridgeDeleteReq;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScMsg;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class BridgeDeleteHandler extends V2Handler {

    public BridgeDeleteHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);

        m_nCommand = 6204;
        m_nAction = 6304;
    }

    public void request(String brdg_id, int mver) {
        BridgeDeleteReq request = new BridgeDeleteReq();

        AccountData accountData = CommonInfo.getAccountData(m_context);

        // The transaction id is always 0, so tid goes out as the string "0".
        Integer nMessageId= 0;

        // accountData is used without a null check, so a stored account is a precondition.
        request.addHeaderInfo("Authorization", accountData.signToken);
        ((BridgeDeleteReq) request).tid = nMessageId.toString();
        ((BridgeDeleteReq) request).cmd_type = "D";
        ((BridgeDeleteReq) request).cmd_target = "brdg";
        ((BridgeDeleteReq) request).brdg_id = brdg_id;
        ((BridgeDeleteReq) request).ts = getTimestamp();
        ((BridgeDeleteReq) request).mver = mver;
        ((BridgeDeleteReq) request).msg = new ScMsg();
        ((BridgeDeleteReq) request).msg.terminal_id = CommonInfo.getBluetoothMacAddress(m_context);
        // A negative send result is reported through runError.
        if ( request(request) < 0 ) {
            runError(getAction(), this, getAction());
        }
    }
}
