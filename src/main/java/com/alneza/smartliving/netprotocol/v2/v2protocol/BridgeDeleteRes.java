/*
 * Response type adding no fields to those of V2Res.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

public class BridgeDeleteRes extends V2Res {
}
