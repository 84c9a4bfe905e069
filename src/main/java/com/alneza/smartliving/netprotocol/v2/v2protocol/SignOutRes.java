/*
 * Sign-out response; it declares no fields beyond V2Res.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

public class SignOutRes extends V2Res {
}
