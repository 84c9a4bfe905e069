/*
 * Response type adding nothing to what V2Res declares.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

public class BridgeLinkRegRes extends V2Res {
}
