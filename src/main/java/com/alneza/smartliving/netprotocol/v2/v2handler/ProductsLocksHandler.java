/*
 * Requests the lock product catalogue without any authorization header, and reports a negative
 * return from request through runError.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.netprotocol.v2.v2protocol.ProductsLocksReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class ProductsLocksHandler extends V2Handler {
    public ProductsLocksHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) {
        super(context, fm, receiver);
        m_nCommand = 6801;
        m_nAction = 6901;
    }

    public void request() {
        // The request carries no token, so it does not depend on the stored account data.
        ProductsLocksReq netProtocolReq = new ProductsLocksReq();
        if (request(netProtocolReq) < 0) {
            runError(getAction(), this, getAction());
        }
    }
}
