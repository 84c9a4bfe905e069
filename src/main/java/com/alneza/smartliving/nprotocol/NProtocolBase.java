/*
 * Base for per-state protocol handlers that share one NProtocolManager. transition routes an event
 * to one of three abstract handlers by the device's current protocol state. onPreEvent acts on
 * pre-message information codes, disconnecting, deleting a stored key or answering a key-delete
 * request, then passes recognized codes to the subclass's notifyPreEvent. close drops the manager
 * reference, so the null-state transition and key-delete handling, which both use it, must only
 * run before close.
 */
package com.alneza.smartliving.nprotocol;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.key.KeyManager;

import java.util.Arrays;

/**
 * Abstract Class for Each Nprotocol State
 */

abstract class NProtocolBase {
    protected final boolean mDebug = false;
    protected final boolean mShowLog = false;
    protected String TAG = "NProtocolBase";
    protected void printLog(final String log) {
        SmartLivingApplication.printLog(TAG, log);
    }

    protected NProtocolManager mManager;

    public NProtocolBase(final NProtocolManager manager) {
        mManager = manager;
    }

    //추상 함수 정의
    abstract void transitionFromNull(final NEvent event);
    abstract void transitionFromResWait(final NEvent event);
    abstract void transitionFromEvtReceived(final NEvent event);

    abstract void onEvent(final BleDeviceInfo bdInfo, final NMessageBase nMessage);
    abstract void notifyPreEvent(final BleDeviceInfo bdInfo, final NPreMessage preMessage);
    abstract void onResponse(final BleDeviceInfo bdInfo, final NMessageBase nMessage, final NEvent.OnEventListener listener, final NEvent.MoreData moreData);

    public abstract NEvent generateEvent(final int event, final int protocol, final int action);

    public void close() {
        mManager = null;
    }

    /**
     * transition message to manager and process each state
     * @param event
     */
    public void transition(final NEvent event) {
        // Handling for a null-state event first clears the manager's receiving multi job for this
        // device. Any state other than these three does nothing.
        switch (event.binfo.mNProtocolState) {
            case ST_NULL: {
                mManager.deleteReceivingMultiJob(event.binfo);
                transitionFromNull(event);
                break;
            }
            case ST_RES_WAIT: {
                transitionFromResWait(event);
                break;
            }
            case ST_EVT_RECEIVED: {
                transitionFromEvtReceived(event);
                break;
            }
        }
    }

    /**
     * PreEvent 처리: 정보 코드에 따라 접속해제 또는 키삭제 응답을 하고 통지한다.
     * 알 수 없는 코드는 무시한다.
     * @param bdInfo
     * @param preMessage
     */
    public void onPreEvent(final BleDeviceInfo bdInfo, final NPreMessage preMessage) {

        if (preMessage.information == 0x02) {
            bdInfo.disconnect();
        } else if (preMessage.information == 0x04) {                        //키삭제 요청 Got Delete Key Request
            // Key deletion goes ahead only when the requested phone address equals this phone's
            // Bluetooth MAC. The device's stored key, looked up by its hex address, is then
            // removed and the link dropped.
            byte[] phoneAddr = NCrypto.hexStringToByteArray(CommonInfo.getBluetoothMacAddress(mManager.getContext()));
            if (Arrays.equals(preMessage.phoneAddr, phoneAddr)) {
                bdInfo.isFirstDeleteKey = true;
                KeyManager.getInstance().deleteKey(NCrypto.byteArrayToHexString(preMessage.bdAddr));
                bdInfo.disconnect();
            } else {
                // On a mismatch, replies alternate through isFirstDeleteKey. With the flag true,
                // the phone answers 0x01 with its own address (9 bytes) and clears the flag; the
                // next mismatch answers 0xFF with no address (3 bytes) and sets the flag again.
                if (bdInfo.isFirstDeleteKey) {
                    bdInfo.isFirstDeleteKey = false;
                    bdInfo.sendData(NPreMessage.generateNMessage((byte) 0x01, phoneAddr).encode());
                } else {
                    bdInfo.isFirstDeleteKey = true;
                    bdInfo.sendData(NPreMessage.generateNMessage((byte) 0xFF, null).encode());
                }
            }
        } else if (preMessage.information == 0x05) {
            bdInfo.disconnect();
        } else if (preMessage.information == 0x12) {
            bdInfo.disconnect();
        } else if (preMessage.information == 0x14) {                        //키삭제 요청: 단말이 같으면 저장된 키를 삭제
            byte[] phoneAddr = NCrypto.hexStringToByteArray(CommonInfo.getBluetoothMacAddress(mManager.getContext()));
            if (Arrays.equals(preMessage.phoneAddr, phoneAddr)) {
                bdInfo.isFirstDeleteKey = true;
                final String key = NCrypto.byteArrayToHexString(preMessage.bdAddr);
                KeyManager.getInstance().deleteKey(key);
                bdInfo.disconnect();
            } else {
                if (bdInfo.isFirstDeleteKey) {
                    bdInfo.isFirstDeleteKey = false;
                    bdInfo.sendData(NPreMessage.generateNMessage((byte) 0x11, phoneAddr).encode());
                } else {
                    bdInfo.isFirstDeleteKey = true;
                    bdInfo.sendData(NPreMessage.generateNMessage((byte) 0xFF, null).encode());
                }
            }
        } else if (preMessage.information == 0x15) {
            bdInfo.disconnect();
        } else if (preMessage.information != 0x03 && preMessage.information != 0x06
                && preMessage.information != 0x13 && preMessage.information != 0x16
                && preMessage.information != 0x1A) {
            // UNKNOWN INFO: 통지하지 않는다.
            return;
        }
        notifyPreEvent(bdInfo, preMessage);
    }
}
