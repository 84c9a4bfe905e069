/*
 * Response type with nothing beyond what V2Res already declares.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

public class BridgeDeleteForceRes extends V2Res {
}
