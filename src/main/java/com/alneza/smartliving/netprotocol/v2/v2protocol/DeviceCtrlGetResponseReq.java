/*
 * Request type with no fields beyond those V2Req declares.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

public class DeviceCtrlGetResponseReq extends V2Req {
}
