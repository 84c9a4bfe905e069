/*
 * Builds a lock key update from a KeyData record and sends it. The request carries terminal and
 * language values from inherited helpers, plus identity, alias, group, notification and version
 * fields, and a negative return from request is reported through runError.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.LockKeysPutReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class LockKeysPutHandler extends V2Handler {
    public LockKeysPutHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);
        m_nCommand = 6503;
        m_nAction = 6603;
    }

    public void request(KeyData mKeyInfo) {

        LockKeysPutReq netProtocolReq = new LockKeysPutReq();
        netProtocolReq.addHeaderInfo("Authorization", CommonInfo.getAccountData(m_context).signToken);
        // Terminal id and language come from V2Handler helpers, not from KeyData, so they reflect
        // this device at send time.
        netProtocolReq.terminal_id = getTerminalId(m_context);
        netProtocolReq.module_id = mKeyInfo.module_bdaddr;
        netProtocolReq.key_idx = mKeyInfo.keySlot;
        netProtocolReq.alias = mKeyInfo.lock_name;
        netProtocolReq.location_name = mKeyInfo.getGroupName();
        netProtocolReq.language = getLanguage(m_context);
        netProtocolReq.is_push_alert = mKeyInfo.enabledNotification;
        netProtocolReq.lock_model_product_id = mKeyInfo.lockModelCode;

        // module_version is nullable: when it is null, module_fw_ver is left unset; otherwise it
        // is sent as lowercase hex, so 258 becomes "102".
        if (mKeyInfo.module_version != null) {
            netProtocolReq.module_fw_ver = Integer.toHexString(mKeyInfo.module_version);
        }
        // Concatenating with an empty string turns lockFwVersion into its string form, so
        // lock_fw_ver is set on every call, unlike module_fw_ver.
        netProtocolReq.lock_fw_ver = "" + mKeyInfo.lockFwVersion;
        if (request(netProtocolReq) < 0) {
            runError(getAction(), this, getAction());
        }
    }
}
