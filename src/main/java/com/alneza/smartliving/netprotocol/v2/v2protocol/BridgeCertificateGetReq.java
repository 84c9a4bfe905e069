/*
 * Request type that adds no fields to those V2Req declares.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

public class BridgeCertificateGetReq extends V2Req {
}
