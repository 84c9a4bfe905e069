/*
 * Request for a module's status; it declares no fields beyond V2Req.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

public class ModuleStatusGetReq extends V2Req {
}
