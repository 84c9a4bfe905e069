/*
 * Push response type; it declares no fields beyond V2Res.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

public class PushRes extends V2Res{

}
