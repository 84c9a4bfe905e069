/*
 * Request for event history logs; it declares no fields beyond V2Req.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

public class ThingsEventHistoryLogViewReq extends V2Req {
}
