/*
 * Module registration response; it declares no fields of its own beyond those V2Res gives it.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

public class ModuleRegRes extends V2Res {
}
