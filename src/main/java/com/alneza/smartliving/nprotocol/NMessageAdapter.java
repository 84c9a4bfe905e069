/*
 * Builds a new message as NMessageSec when BleDeviceInfo.isSecVersion accepts the version and
 * device mode, and as NMessage otherwise.
 */
package com.alneza.smartliving.nprotocol;

public class NMessageAdapter {

    public static NMessageBase generateNMessage(int version, BleAdvertisingData.Mode devMode, byte event, byte subEvent, byte source, byte[] data)
    {
        if (BleDeviceInfo.isSecVersion(version, devMode))
        {
            return NMessageSec.generateNMessage(event, subEvent, source, data);
        } else {
            return NMessage.generateNMessage(event, subEvent, source, data);
        }
    }
}
