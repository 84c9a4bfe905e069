/*
 * Implements BleDeviceManager.NProtocolNormalListener with empty bodies for all nine overridden
 * callbacks. A caller can register it as a do-nothing listener, or subclass it and override only
 * the events it handles.
 */
package com.alneza.smartliving.nprotocol;

import com.alneza.smartliving.nprotocol.pdu.AlarmReportData;
import com.alneza.smartliving.nprotocol.pdu.ConnectionData;
import com.alneza.smartliving.nprotocol.pdu.GetTraceData;
import com.alneza.smartliving.nprotocol.pdu.PreEventData;

public class NProtocolNormalDefaultListener implements BleDeviceManager.NProtocolNormalListener {
    @Override
    public void onEvent(BleDeviceInfo bdInfo, int protocol, int action, Object oData) {

    }

    @Override
    public void onPreEvent(final BleDeviceInfo bdInfo, final int information, final PreEventData data) {

    }

    @Override
    public void onConnected(final BleDeviceInfo bdInfo, final ConnectionData data) {
    }

    @Override
    public void onAlarmReportData(BleDeviceInfo bdInfo, AlarmReportData data) {

    }

    @Override
    public void onTraceData(BleDeviceInfo bdInfo, final GetTraceData data) {
    }

    @Override
    public void onProgress(BleDeviceInfo bdInfo, int type, int progress) {
    }

    @Override
    public void onCompletedBridgeProvision(final BleDeviceInfo bdInfo, final int vid) {

    }

    @Override
    public void onDeletedKey(final BleDeviceInfo bdInfo, final String bdAddr) {

    }

    /**
     * Errors are discarded here too, so a subclass must override this method to receive the error
     * code together with its protocol and action.
     */
    @Override
    public void onError(int err, BleDeviceInfo bdInfo, int protocol, int action) {
    }
}
