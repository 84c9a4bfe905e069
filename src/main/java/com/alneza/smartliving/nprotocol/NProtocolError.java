/*
 * Integer protocol error codes: 1xx covers invalid response data and timeouts, and 3xx covers
 * registration and model mismatches.
 */
package com.alneza.smartliving.nprotocol;

public class NProtocolError {

    public static final int NP_ERR_RES_DATA_INVALID             = 101;
    public static final int NP_ERR_TIMEOUT                      = 102;

    public static final int NP_ERR_ALREADY_REGISTERED           = 301;
    public static final int NP_ERR_NOT_MATCHED_MODEL            = 302;
    public static final int NP_ERR_NOT_SUPPORTED_MODEL          = 303;

}
