/*
 * Runs the app side of a lock module's BLE registration exchange. onEvent turns each incoming
 * message's event and subevent into a numeric command code and passes it to the manager's
 * onEventRegPackType. transitionFromNull handles that code: it stores the parsed data on the
 * BleDeviceInfo, reports progress or an error code to the listener, and hands a 0xA1 reply to the
 * manager. transitionFromEvtReceived later encodes and sends such replies. The per-device state
 * fields are shared across these calls. The steps depend on each other: connection sets keyIndex,
 * product id sets lockProductId and lockFwVersion, and provision reads all of these before it
 * writes the key record and reports onCompleted.
 */
package com.alneza.smartliving.nprotocol;

import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.nprotocol.pdu.AuthenticationData;
import com.alneza.smartliving.nprotocol.pdu.ConnectionData;
import com.alneza.smartliving.nprotocol.pdu.GetTimeData;
import com.alneza.smartliving.nprotocol.pdu.PreEventData;
import com.alneza.smartliving.nprotocol.pdu.ProvisionData;
import com.alneza.smartliving.nprotocol.sec.SKData;
import com.alneza.smartliving.nprotocol.sec.SecureProtocolUtils;
import com.alneza.smartliving.nprotocol.sec.SecurityModel;

import java.util.Arrays;

public class NProtocolRegPack extends NProtocolBase {

    /**
     * Callbacks raised from the transition handlers and pre-event handling. Every call site checks
     * for a null listener first, so having no listener only silences reporting. The onError codes
     * used here are 101 for bad or unparseable data, 301 for a registration info mismatch, 302 for
     * a lock type mismatch and 303 for a rejected module product id.
     */
    public interface RegPackListener {
        void onPreEvent(BleDeviceInfo binfo, int eventType, PreEventData preEventData);

        void onProgress(BleDeviceInfo binfo, byte event, byte subevent);

        void onCompleted(BleDeviceInfo binfo);

        void onError(int errorType, BleDeviceInfo binfo, byte event, byte subevent);
    }

    private RegPackListener mListener;

    public void setListener(RegPackListener listener) {
        mListener = listener;
    }

    public NProtocolRegPack(NProtocolManager manager) {
        super(manager);
        TAG = "NProtocolRegPack";
    }

    @Override
    public NEvent generateEvent(int tid, int cmdId, int cmdType) {
        NEvent event = new NEvent();
        event.mode = NEvent.EventMode.EM_REG_PACK;
        event.cmdId = cmdId;
        event.cmdType = cmdType;
        event.tid = tid;
        return event;
    }

    @Override
    void transitionFromNull(NEvent event) {
        BleDeviceInfo binfo = event.binfo;
        NMessageBase message = event.message;
        if (event.cmdType == NCommand.CMD_TYPE_EVT) {
            //요청인 경우
            switch ((int) event.cmdId) {
                case 0x7472: {
                    //authentication
                    binfo.mNProtocolState = NProtocolManager.EventState.ST_EVT_RECEIVED;
                    // Clearing the last request tid and command id marks that this step is now
                    // awaiting the app's own ack, not a reply to an earlier request.
                    binfo.mNProtocolLastReqTid = 0;
                    binfo.mNProtocolLastReqCmdId = 0;

                    AuthenticationData authData = AuthenticationData.parse(message.data);
                    if (authData == null) {
                        // message data parsing error
                        if (mListener != null) {
                            mListener.onError(101, binfo, message.event, message.subEvent);
                        }
                        return;
                    }
                    binfo.authenticationData = authData;

                    if (mListener != null) {
                        mListener.onProgress(binfo, message.event, message.subEvent);
                    }

                    // The reply payload is the authentication counter encoded with the low byte of
                    // the incoming message's key. It is handed to the manager as a level-1 ack
                    // instead of being written to the device here.
                    byte[] counterData = NCrypto.encodeCounterForRegistration(authData.counter, ((NMessage)message).key & 0xFF);
                    NMessageBase msg = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, message.event, message.subEvent, (byte) 0xA1, counterData);

                    mManager.requestAckLevel1Message(binfo, event.cmdId, msg);
                } break;
                case 0x7470: {
                    //connection
                    binfo.mNProtocolState = NProtocolManager.EventState.ST_EVT_RECEIVED;
                    binfo.mNProtocolLastReqTid = 0;
                    binfo.mNProtocolLastReqCmdId = 0;

                    ConnectionData connectionData = ConnectionData.parse(message.data);
                    if (connectionData == null) {
                        // message data parsing error
                        if (mListener != null) {
                            mListener.onError(101, binfo, message.event, message.subEvent);
                        }
                        return;
                    }
                    binfo.connectionData = connectionData;

                    //module bdaddress 로 등록 체크
                    String bdAddress = NCrypto.byteArrayToHexString(connectionData.bdAddress).toUpperCase();
                    // A record already stored for this module address is reused; otherwise a new
                    // KeyData is filled. In both cases it goes through addKey, and its key_index
                    // becomes binfo.keyIndex, which the later version and provision steps use to
                    // look the record up again.
                    KeyData keyData = KeyManager.getInstance().getKeyWithAddress(bdAddress);
                    if (keyData == null) {
                        keyData = new KeyData();
                    }
                    keyData.module_bdaddr = NCrypto.byteArrayToHexString(connectionData.bdAddress).toUpperCase();

                    // A registration count of 0 from the module is stored as 1.
                    if (connectionData.registCount != 0) {
                        keyData.reg_count = connectionData.registCount;
                    } else {
                        keyData.reg_count = 1;
                    }

                    // Version fallback: the module's reported firmware version is used if nonzero,
                    // then binfo.moduleVersion if nonzero, and otherwise the record keeps whatever
                    // module_version it already had.
                    if (connectionData.moduleFwVersion != 0) {
                        keyData.module_version = connectionData.moduleFwVersion;
                    } else {
                        if (binfo.moduleVersion != 0) {
                            keyData.module_version = binfo.moduleVersion;
                        }
                    }

                    KeyManager.getInstance().addKey(keyData);
                    binfo.keyIndex = keyData.key_index;

                    //completed
                    if (mListener != null) {
                        mListener.onProgress(binfo, message.event, message.subEvent);
                    }

                    //response data
                    ConnectionData responseData = new ConnectionData();
                    responseData.bdAddressSource = 0;
                    responseData.bdAddress = NCrypto.hexStringToByteArray(CommonInfo.getBluetoothMacAddress(mManager.getContext()));
                    responseData.ackStatus = (byte) 0xFF;

                    if (responseData.bdAddress == null) {
                        if (mListener != null) {
                            mListener.onError(101, binfo, message.event, message.subEvent);
                        }
                        return;
                    }

                    byte[] ackData = responseData.encodeAck();
                    NMessageBase msg = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, message.event, message.subEvent, (byte) 0xA1, ackData);
                    mManager.requestAckLevel2Message(binfo, event.cmdId, msg);
                } break;
                case 0x7477: {
                    //request module unique id
                    binfo.mNProtocolState = NProtocolManager.EventState.ST_EVT_RECEIVED;
                    binfo.mNProtocolLastReqTid = 0;
                    binfo.mNProtocolLastReqCmdId = 0;
                    // The payload must be exactly 14 bytes. All of it is kept as the module unique
                    // id, which provision later writes into the key record as hex.
                    if (message.data == null || message.data.length != 14) {
                        // message data parsing error
                        if (mListener != null) {
                            mListener.onError(101, binfo, message.event, message.subEvent);
                        }
                        return;
                    }

                    binfo.moduleUniqueId = new byte[14];
                    System.arraycopy(message.data, 0, binfo.moduleUniqueId, 0, 14);

                    if (mListener != null) {
                        mListener.onProgress(binfo, message.event, message.subEvent);
                    }

                    NMessageBase msg = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, message.event, message.subEvent, (byte) 0xA1, null);
                    mManager.requestAckLevel2Message(binfo, event.cmdId, msg);
                } break;
                case 0x7478: {
                    //request product id
                    binfo.mNProtocolState = NProtocolManager.EventState.ST_EVT_RECEIVED;
                    binfo.mNProtocolLastReqTid = 0;
                    binfo.mNProtocolLastReqCmdId = 0;
                    // Layout: bytes 0 to 3 are the lock product id and byte 5 is the lock firmware
                    // version; byte 4 is not read. Bytes 6 and 7, present only when the payload
                    // has 8 or more bytes, are the module product id.
                    if (message.data == null || message.data.length < 6) {
                        // message data parsing error
                        if (mListener != null) {
                            mListener.onError(101, binfo, message.event, message.subEvent);
                        }
                        return;
                    }

                    binfo.lockProductId = new byte[4];
                    System.arraycopy(message.data, 0, binfo.lockProductId, 0, 4);
                    binfo.lockFwVersion = (int)message.data[5] & 0xFF;

                    if (message.data.length >= 8) {
                        binfo.moduleProductId = new byte[2];
                        binfo.moduleProductId[0] = message.data[6];
                        binfo.moduleProductId[1] = message.data[7];

                        //module product id 0030 is rejected
                        String currentBleVer = NCrypto.byteArrayToHexString(binfo.moduleProductId);
                        // A module whose two id bytes render as "0030" stops registration with
                        // error 303, before any progress is reported or any reply is sent.
                        if (currentBleVer != null && currentBleVer.equals(ProductConsts.MODULE_PRODUCT_ID_0030) == true) {
                            if (mListener != null) {
                                mListener.onError(303, binfo, message.event, message.subEvent);
                            }
                            return;
                        }
                    }

                    // A 6 or 7 byte payload leaves no module product id, so the bytes 0x00 0x10
                    // are used as the default.
                    if (binfo.moduleProductId == null) {
                        binfo.moduleProductId = new byte[2];
                        binfo.moduleProductId[0] = 0x00;
                        binfo.moduleProductId[1] = 0x10;
                    }

                    if (mListener != null) {
                        mListener.onProgress(binfo, message.event, message.subEvent);
                    }

                    NMessageBase msg = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, message.event, message.subEvent, (byte) 0xA1, null);
                    mManager.requestAckLevel2Message(binfo, event.cmdId, msg);
                } break;
                case 0x7479: {
                    //request lock protocol version
                    binfo.mNProtocolState = NProtocolManager.EventState.ST_EVT_RECEIVED;
                    binfo.mNProtocolLastReqTid = 0;
                    binfo.mNProtocolLastReqCmdId = 0;
                    // The payload must be exactly 14 bytes, but only byte 0, the lock protocol
                    // version, is read.
                    if (message.data == null || message.data.length != 14) {
                        // message data parsing error
                        if (mListener != null) {
                            mListener.onError(101, binfo, message.event, message.subEvent);
                        }
                        return;
                    }

                    binfo.lockProtocolVersion = (int)message.data[0] & 0xFF;

                    //등록 도어락 정보 업데이트
                    KeyData keyData = KeyManager.getInstance().getKeyWithIndex(binfo.keyIndex);
                    if (keyData != null) {
                        keyData.lockProtocolVersion = binfo.lockProtocolVersion;
                        keyData.lockFwVersion = binfo.lockFwVersion;
                        KeyManager.getInstance().save();
                    }

                    if (mListener != null) {
                        mListener.onProgress(binfo, message.event, message.subEvent);
                    }

                    // The registration info is 12 bytes: lock type 0x03 in byte 0, connect type
                    // 0x01 in byte 1, and bytes 2 to 11 left as zero.
                    byte[] regInfo = new byte[12];

                    //lockType
                    regInfo[0] = (byte)(0x03 & 0xFF);

                    //connect type : peer 로 무조건 고정
                    regInfo[1] = (byte)(0x01 & 0xFF);

                    NMessageBase msg = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, message.event, message.subEvent, (byte) 0xA1, regInfo);
                    mManager.requestAckLevel2Message(binfo, event.cmdId, msg);
                } break;
                case 0x7473: {
                    //request provision
                    binfo.mNProtocolState = NProtocolManager.EventState.ST_EVT_RECEIVED;
                    binfo.mNProtocolLastReqTid = 0;
                    binfo.mNProtocolLastReqCmdId = 0;

                    ProvisionData replyData = ProvisionData.parse(message.data);
                    if (replyData == null) {
                        //ProvisionData message data parsing error
                        if (mListener != null) {
                            mListener.onError(101, binfo, message.event, message.subEvent);
                        }
                        return;
                    }
                    binfo.provisionData = replyData;

                    //compare lock type
                    String strProductId = NCrypto.byteArrayToHexString(binfo.lockProductId);
                    ProductConsts.LockType lockType = ProductConsts.getLockType(strProductId);
                    if (binfo.lockType != lockType.v) {
                        if (mListener != null) {
                            mListener.onError(302, binfo, message.event, message.subEvent);
                        }
                        return;
                    }

                    //KEY DB 도어락 정보 업데이트
                    KeyData keyData = KeyManager.getInstance().getKeyWithIndex(binfo.keyIndex);
                    keyData.counter_keys = NCrypto.byteArrayToHexString(replyData.keys);
                    keyData.module_bdaddr = NCrypto.byteArrayToHexString(binfo.connectionData.bdAddress).toUpperCase();
                    keyData.lock_info = strProductId;
                    keyData.reg_time = KeyData.getRegTime();
                    keyData.lockProtocolVersion = binfo.lockProtocolVersion;
                    keyData.lockFwVersion = binfo.lockFwVersion;

                    //set ModuleUniqueId
                    keyData.moduleUniqueKey = NCrypto.byteArrayToHexString(binfo.moduleUniqueId);

                    if (binfo.moduleProductId != null) {
                        keyData.moduleProductId = NCrypto.byteArrayToHexString(binfo.moduleProductId);
                    }

                    //save keyslot
                    keyData.keySlot = (int) replyData.regInfo2;

                    KeyManager.getInstance().save();

                    // The stored session key is named by the device's normalized address followed
                    // by the suffix "SKr".
                    String dbidx = NCrypto.normalizeMacAddress(binfo.deviceAddress) + "SKr";

                    // On secure module versions, the SKc negotiated in the 0x20006 exchange is
                    // stored under dbidx. Copies of SKc and EKc then become SKr and EKr. On other
                    // versions, a default session key derived from the key record is stored
                    // instead. An exception in that path does not stop the flow, and the reply
                    // below is still sent.
                    if (BleDeviceInfo.isSecVersion(binfo.moduleVersion, binfo.mode)) {
                        SKData storeSKData = SecureProtocolUtils.storeSKToKeyStore(binfo.mSecModel.skc, dbidx);
                        CommonInfo.setSecSK(mManager.getContext(), dbidx, storeSKData);

                        binfo.mSecModel.skr = Arrays.copyOf(binfo.mSecModel.skc, binfo.mSecModel.skc.length);
                        binfo.mSecModel.ekr = Arrays.copyOf(binfo.mSecModel.ekc, binfo.mSecModel.ekc.length);
                    } else {
                        try {
                            byte[] defaultSK = SecureProtocolUtils.generateDefaultSK(mManager.getContext(), keyData);
                            SKData secSK = SecureProtocolUtils.storeSKToKeyStore(defaultSK, dbidx);
                            CommonInfo.setSecSK(mManager.getContext(), dbidx, secSK);
                        } catch (Exception ex) {

                        }
                    }

                    // The reply is the low byte of keyIndex followed by data type 0x10. For
                    // example, keyIndex 3 gives the bytes 0x03 0x10.
                    byte[] liData = new byte[2];

                    //reg id
                    liData[0] = (byte)(binfo.keyIndex & 0xFF);

                    //data type
                    liData[1] = 0x10;

                    NMessageBase msg = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, message.event, message.subEvent, (byte) 0xA1, liData);
                    // The reply is handed off before the registration info is checked, so an error
                    // 301 below is reported after the ack has already been queued.
                    mManager.requestAckLevel2Message(binfo, event.cmdId, msg);

                    //reg1(keyindex) reg2(keyslot) reg3(keyid)
                    boolean isEqLockVersion41 = false;
                    // Module version 41 or higher must return 0xAA in regInfo1. Older modules fail
                    // only when all three regInfo bytes are nonzero. For example, version 40 with
                    // regInfo 1, 2, 3 gives 301, and version 41 with regInfo1 0xAA reaches
                    // onCompleted.
                    if (keyData.module_version >= 41) {
                        isEqLockVersion41 = true;
                    }

                    if (isEqLockVersion41 != true) {
                        //레지스레이션 정보가 들어오지 않음
                        if (replyData.regInfo1 != 0 && replyData.regInfo2 != 0 && replyData.regInfo3 != 0) {
                            if (mListener != null) {
                                mListener.onError(301, binfo, message.event, message.subEvent);
                            }
                            return;
                        }
                    } else {
                        //레지스레이션 정보가 들어왔음!!!
                        if ((replyData.regInfo1 & 0xFF) != 0xAA) {
                            if (mListener != null) {
                                mListener.onError(301, binfo, message.event, message.subEvent);
                            }
                            return;
                        }
                    }

                    //completed
                    if (mListener != null) {
                        mListener.onCompleted(binfo);
                    }
                } break;
                default:
                    // Time request: the reply is built with event 0x34 and subevent 0 from
                    // GetTimeData.encode(). It does not echo the incoming subevent.
                    if (event.cmdId == 0x3400) {
                        binfo.mNProtocolState = NProtocolManager.EventState.ST_EVT_RECEIVED;
                        binfo.mNProtocolLastReqTid = 0;
                        binfo.mNProtocolLastReqCmdId = 0;

                        //completed
                        if (mListener != null) {
                            mListener.onProgress(binfo, message.event, message.subEvent);
                        }

                        byte[] data = GetTimeData.encode();
                        if (data == null) {
                            // message data parsing error
                            if (mListener != null) {
                                mListener.onError(101, binfo, message.event, message.subEvent);
                            }
                            return;
                        }

                        NMessageBase msg = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)0x34, (byte) 0, (byte) 0xA1, data);
                        mManager.requestAckLevel2Message(binfo, event.cmdId, msg);
                    } else if (event.cmdId == 0x3800) {
                        binfo.mNProtocolState = NProtocolManager.EventState.ST_EVT_RECEIVED;
                        binfo.mNProtocolLastReqTid = 0;
                        binfo.mNProtocolLastReqCmdId = 0;

                        //completed
                        if (mListener != null) {
                            mListener.onProgress(binfo, message.event, message.subEvent);
                        }

                        byte[] data = GetTimeData.encode2();
                        if (data == null) {
                            // message data parsing error
                            if (mListener != null) {
                                mListener.onError(101, binfo, message.event, message.subEvent);
                            }
                            return;
                        }
                        NMessageBase msg = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)0x38, (byte) 0, (byte) 0xA1, data);
                        mManager.requestAckLevel2Message(binfo, event.cmdId, msg);
                    } else if (event.cmdId == 0x20006) {
                        binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
                        binfo.mNProtocolLastReqTid = 0;
                        binfo.mNProtocolLastReqCmdId = 0;

                        //request
                        NMessageSec res = (NMessageSec)message;
                        int[] status = new int[1];
                        byte[] concatData = res.concatDataframe(null, status);
                        if (concatData != null) {
                            byte errCode = 0x00;
                            if (concatData.length == 32) {
                                errCode = 0x01;
                            } else {
                                errCode = 0x02;
                            }

                            if (errCode == 0x01) {
                                binfo.mSecModel.calculateSKc_EKc(concatData);
                            }

                            NMessageSec sec = new NMessageSec();
                            byte[] data = new byte[1];
                            data[0] = errCode;

                            sec.event = (byte)0x07;
                            sec.divideMessage((byte)0x07, data);
                            byte[] resData = sec.encodeSec(null);
                            binfo.sendData(resData);
                        } else {
                            if ((status[0] & 0xFF) != 0x00) {
                                byte errCode = (byte)(status[0] & 0xFF);
                                NMessageSec sec = new NMessageSec();

                                byte[] data = new byte[1];
                                data[0] = errCode;
                                sec.divideMessage((byte)0x10, data);
                                byte[] resData = sec.getData();

                                mManager.sendMessage(binfo, resData);
                            }
                        }
                    } else if (event.cmdId == 0x20007) {
                        //request
                        NMessageSec res = (NMessageSec)message;
                        res.concatDataframe(null, new int[1]);
                    }
                    break;
            }
        } else if (event.cmdType == NCommand.CMD_TYPE_REQ) {
            // A REQ-type event is acted on only for 0x20006. On secure module versions, its
            // message is sent without encryption. The state is reset either way.
            if (event.cmdId != 0x20006) {
                return;
            }
            binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
            binfo.mNProtocolLastReqTid = 0;
            binfo.mNProtocolLastReqCmdId = 0;

            if (BleDeviceInfo.isSecVersion(binfo.moduleVersion, binfo.mode)) {
                NMessageSec res = (NMessageSec) event.message;
                byte[] data = res.encodeSec(null);
                binfo.sendData(data);
            }
        }
    }

    @Override
    void transitionFromResWait(NEvent event) {

    }

    @Override
    void transitionFromEvtReceived(NEvent event) {
        BleDeviceInfo binfo = event.binfo;
        if (event.cmdType == NCommand.CMD_TYPE_ACK1) {
            binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
            binfo.mNProtocolLastReqTid = 0;
            binfo.mNProtocolLastReqCmdId = 0;

            if (BleDeviceInfo.isSecVersion(binfo.moduleVersion, binfo.mode)) {
                //request
                NMessageSec res = (NMessageSec) event.message;
                byte[] data = res.encodeSec(null);
                binfo.sendData(data);
            } else {
                binfo.sendData(event.message.encode());
            }
        } else if (event.cmdType == NCommand.CMD_TYPE_ACK2) {
            if (BleDeviceInfo.isSecVersion(binfo.moduleVersion, binfo.mode)) {
                NMessageSec message = ((NMessageSec)event.message);
                if (message != null) {
                    // A value of -1 means the message has not been split yet, so it is split into
                    // event 0x05 frames before the first send and becomes the multi job, whose
                    // write callbacks send the parts after the first.
                    if (message.mSentMessage == -1) {
                        //encoded message가 없을 경우 divide
                        message.divideMessage((byte)0x05, message.encode());
                        mManager.setMultiJob(event);
                    }

                    // The state is reset only when nothing is left after this send. For example,
                    // with 3 frames, mSentMessage 0 gives 1 >= 2, which is false, so the state
                    // stays. mSentMessage 1 gives 2 >= 2, which resets it. An empty frame list
                    // also resets.
                    if (message.mLstSendMessages.size() == 0 || (message.mSentMessage + 1) >= (message.mLstSendMessages.size() - 1)) {
                        //message 가 없거나 현재 재요청하려는 data가 최종 recvdata일 경우에는 PUSIC
                        binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
                        binfo.mNProtocolLastReqTid = 0;
                        binfo.mNProtocolLastReqCmdId = 0;
                    }

                    byte[] data = message.encodeSec(binfo.mSecModel.ekc);
                    binfo.sendData(data);
                }
            } else {
                binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
                binfo.mNProtocolLastReqTid = 0;
                binfo.mNProtocolLastReqCmdId = 0;

                // Non-secure modules encode the ack with a key computed from the current counter
                // data, rather than with the message's own key.
                int key = NCrypto.generateKeyFromCounter(binfo.getCounterData());
                byte[] data = ((NMessage)event.message).encode2(key);
                binfo.sendData(data);
            }
        }
    }

    @Override
    void notifyPreEvent(BleDeviceInfo info, NPreMessage preMessage) {

    }

    @Override
    public void onEvent(BleDeviceInfo binfo, NMessageBase event) {
        int code = 0;
         switch (event.event) {
            case 0x74: {
                byte se = event.subEvent;
                switch (se) {
                    case 0x72: {
                        //authentication
                        code = 0x7472;
                    } break;
                    case 0x70: {
                        //connection
                        code = 0x7470;
                    } break;
                    case 0x77: {
                        //request module unique id
                        code = 0x7477;
                    } break;
                    case 0x78: {
                        //request product id
                        code = 0x7478;
                    } break;
                    case 0x79: {
                        //request lock protocol version
                        code = 0x7479;
                    } break;
                    case 0x73: {
                        //request provision
                        code = 0x7473;
                    } break;
                }
            } break;
            case 0x34: {
                code = 0x3400;
            } break;
            case 0x38: {
                code = 0x3800;
            } break;
            case 0x06: {
                //BLE MODE NOTIFY
                code = 0x20006;
            } break;
            case 0x07: {
                //KEY_EXCHANGE_REQ
                code = 0x20007;
            } break;
        }

        if (code != 0) {
            mManager.onEventRegPackType(binfo, code, event);
        }
    }

    @Override
    public void onPreEvent(BleDeviceInfo info, NPreMessage preMessage) {
        // Information 18 starts the key exchange: a fresh security model is created, and its
        // encoded public key is split into event 0x06 frames and queued as a reg-pack request.
        // Informations 2 and 18 skip the base class handling. Every pre-event is still passed to
        // the listener, with information masked to 0 to 255 and any addresses given as hex.
        if (preMessage.information == 18) {
            info.mSecModel = SecurityModel.initSecurityModel(mManager.getContext(), null);
            byte[] sendData = info.mSecModel.keyPair.getPublic().getEncoded();

            //key data transition
            NMessageSec msgSec = new NMessageSec();
            msgSec.event = 0x06;
            msgSec.divideMessage((byte) 0x06, sendData);

            mManager.requestRegPackType(info, msgSec, null);
        }

        if (preMessage.information != 2
                && preMessage.information != 18) {
            super.onPreEvent(info, preMessage);
        }

        //callback sync
        PreEventData eventData = new PreEventData();
        eventData.information = preMessage.information & 0xFF;

        if (preMessage.bdAddr != null) {
            eventData.bleAddress = NCrypto.byteArrayToHexString(preMessage.bdAddr);
        }
        if (preMessage.phoneAddr != null) {
            eventData.phoneAddress = NCrypto.byteArrayToHexString(preMessage.phoneAddr);
        }

        if (mListener != null) {
            mListener.onPreEvent(info, eventData.information, eventData);
        }
    }

    @Override
    public void onResponse(BleDeviceInfo binfo, NMessageBase response, NEvent.OnEventListener listener, NEvent.MoreData attachData) {

    }
}
