/*
 * Response type with no fields beyond those V2Res declares.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

public class AgreeTosRes extends V2Res {
}
