/*
 * Response to an offline event report; it declares no fields beyond V2Res.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

public class ThingsEventOfflineReportRes extends V2Res {
}
