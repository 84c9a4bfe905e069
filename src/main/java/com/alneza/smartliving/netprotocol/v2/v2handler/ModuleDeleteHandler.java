/*
 * Sends a module delete as a command envelope with the bridge and module ids, a timestamp, a
 * message version and a nested message that holds this device's terminal id. A negative return
 * from request is reported through runError.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ModuleDeleteReq;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScMsg;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class ModuleDeleteHandler extends V2Handler {
    public ModuleDeleteHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);
        m_nCommand = 6403;
        m_nAction = 6503;
    }

    public void request(String module_id, String brdg_id) {
        ModuleDeleteReq netProtocolReq = new ModuleDeleteReq();
        netProtocolReq.addHeaderInfo("Authorization", CommonInfo.getAccountData(m_context).signToken);
        // The envelope fields are fixed for every call: tid "0", command type "D" aimed at the
        // "module" target, and message version 2.
        netProtocolReq.tid = "0";
        netProtocolReq.cmd_type = "D";
        netProtocolReq.cmd_target = "module";
        netProtocolReq.brdg_id = brdg_id;
        netProtocolReq.module_id = module_id;
        netProtocolReq.ts = getTimestamp();
        netProtocolReq.mver = 2;
        netProtocolReq.msg = new ScMsg();
        // The terminal id is the Bluetooth MAC address exactly as CommonInfo returns it, with no
        // change of case.
        netProtocolReq.msg.terminal_id = CommonInfo.getBluetoothMacAddress(m_context);

        if (request(netProtocolReq) < 0) {
            runError(getAction(), this, getAction());
        }
    }
}
