/*
 * HTTP status constants to compare with V2Res.code, such as 401 for unauthorized.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

public class V2ResError {

    public static final int ERROR_UNAUTHORIZED = 401;
    public static final int ERROR_NOT_FOUND_DEVICE = 404;
    public static final int ERROR_METHOD_NOT_ALLOWED = 405;

    public V2ResError() {
    }
}
