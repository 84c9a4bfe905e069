/*
 * Request type with nothing beyond what V2Req already declares.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

public class BridgeDeleteForceReq extends V2Req {
}
