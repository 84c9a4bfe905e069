/*
 * Registers a module under a bridge with an add command envelope. The envelope holds a normalized
 * bridge id, a timestamp and version 2, and its nested message carries the module's unique key,
 * the uppercase terminal id and the lock firmware version. A negative return from request is
 * reported through runError.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ModuleRegReq;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScMsg;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class ModuleRegHandler extends V2Handler {
    public ModuleRegHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);
        m_nCommand = 6401;
        m_nAction = 6501;
    }

    public void request(KeyData mKeyData, String bridge_mac) {

        ModuleRegReq netProtocolReq = new ModuleRegReq();
        netProtocolReq.addHeaderInfo("Authorization", CommonInfo.getAccountData(m_context).signToken);
        // Host is set here, but no Content-Type header is added, unlike ModulePreRegHandler.
        netProtocolReq.addHeaderInfo("Host", getHost());

        // "A" is the command type of this add envelope, while ModuleDeleteHandler sends "D" for
        // the same "module" target.
        netProtocolReq.cmd_type = "A";
        netProtocolReq.cmd_target = "module";
        // The bridge MAC is passed through NCrypto.normalizeMacAddress before use, so callers may
        // supply it in whatever form that method accepts.
        netProtocolReq.brdg_id = NCrypto.normalizeMacAddress(bridge_mac);
        netProtocolReq.module_id = mKeyData.module_bdaddr;
        netProtocolReq.ts = getTimestamp();
        netProtocolReq.mver = 2;
        netProtocolReq.msg = new ScMsg();
        netProtocolReq.msg.module_extra_info = mKeyData.moduleUniqueKey;
        // The terminal id is uppercased here, while ModuleDeleteHandler sends it in the case
        // CommonInfo returns.
        netProtocolReq.msg.terminal_id = CommonInfo.getBluetoothMacAddress(m_context).toUpperCase();
        netProtocolReq.msg.lock_fw_ver = "" + mKeyData.lockFwVersion;

        if (request(netProtocolReq) < 0) {
            runError(getAction(), this, getAction());
        }

    }
}
