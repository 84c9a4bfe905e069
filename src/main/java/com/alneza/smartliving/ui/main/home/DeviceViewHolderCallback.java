/*
 * Lets a view holder ask its adapter to recheck devices that share a bridge.
 */
package com.alneza.smartliving.ui.main.home;

public interface DeviceViewHolderCallback {
    void checkNetworkConnection( String strBridgeAddress , String strUserDeviceAddress );
}
