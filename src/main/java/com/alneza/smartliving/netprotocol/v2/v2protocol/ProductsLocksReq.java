/*
 * Request for the lock product list; it adds no fields to V2Req.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

public class ProductsLocksReq extends V2Req{
}
