/*
 * Things logs request; it declares no fields beyond V2Req.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

public class ThingsLogsReq extends V2Req{
}
