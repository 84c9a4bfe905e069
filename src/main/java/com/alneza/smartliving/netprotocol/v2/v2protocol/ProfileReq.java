/*
 * Request for the user profile; it adds no fields to V2Req.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

public class ProfileReq extends V2Req {
}
