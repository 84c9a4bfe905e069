/*
 * Response type with no fields beyond those V2Res declares.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

public class IdCheckRes extends V2Res {
}
