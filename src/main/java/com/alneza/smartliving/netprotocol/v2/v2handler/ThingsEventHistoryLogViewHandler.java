/*
 * Requests one page of event history for a module under a bridge, passing the token, both ids and
 * the paging values as headers. A negative return from request is reported through runError.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ThingsEventHistoryLogViewReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class ThingsEventHistoryLogViewHandler extends V2Handler {
    public ThingsEventHistoryLogViewHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);
        m_nCommand = 6703;
        m_nAction = 6803;
    }

    public void request(String bridge_id, String module_id, int offset, int size) {
        ThingsEventHistoryLogViewReq netProtocolReq = new ThingsEventHistoryLogViewReq();
        netProtocolReq.addHeaderInfo("Authorization", CommonInfo.getAccountData(m_context).signToken);
        netProtocolReq.addHeaderInfo("x-bridge-id", bridge_id);
        netProtocolReq.addHeaderInfo("x-module-id", module_id);

        // Offset and size are sent as headers, not body fields, with no range check: offset 40 and
        // size 20 become "40" and "20", and a negative value is sent as written, for example "-1".
        netProtocolReq.addHeaderInfo("offset", Integer.toString(offset));
        netProtocolReq.addHeaderInfo("size", Integer.toString(size));

        if (request(netProtocolReq) < 0) {
            runError(getAction(), this, getAction());
        }
    }
}
