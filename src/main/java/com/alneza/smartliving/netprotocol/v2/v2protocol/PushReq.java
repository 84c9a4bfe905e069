/*
 * Push request type; it declares no fields beyond V2Req.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

public class PushReq extends V2Req{


}
