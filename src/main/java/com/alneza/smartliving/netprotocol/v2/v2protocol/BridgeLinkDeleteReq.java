/*
 * Request type adding no fields to those of V2Req.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

public class BridgeLinkDeleteReq extends V2Req {
}
