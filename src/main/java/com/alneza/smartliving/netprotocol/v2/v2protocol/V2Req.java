package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.altarel.core.network.NetworkPdu;
import com.google.gson.GsonBuilder;

/**
 * Base of every V2 request. The public fields of a subclass are its JSON body or query; a request
 * with no fields (e.g. PING) is sent as it is.
 */
public class V2Req extends NetworkPdu {

    @Override
    public boolean isValid() {
        return true;
    }

    public static String toJson(Object obj) {
        return new GsonBuilder().disableHtmlEscaping().create().toJson(obj);
    }
}
