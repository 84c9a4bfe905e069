/*
 * Runs the phone side of registering a bridge over BLE as a state machine. onPreEvent starts
 * either an authentication request (information 2) or a public-key exchange (information 18).
 * onEvent and onResponse turn incoming messages into numeric action ids and hand them to the
 * manager. transitionFromResWait chains each reply to the next request: connection, provision,
 * then items A0 to A9 (certificate URL, AP name, AP key, MQTT data, max RSSI, a code, longitude,
 * latitude, module unique key, lock info), and ends with a progress callback. All per-device
 * progress lives on BleDeviceInfo (mNProtocolState, last request tid and command id, keys,
 * registration strings), which the branches reset or set before sending. Payloads over 13 bytes go
 * out in parts tracked by NEvent.MoreData.
 */
package com.alneza.smartliving.nprotocol;

import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.nprotocol.pdu.AuthenticationData;
import com.alneza.smartliving.nprotocol.pdu.AxData;
import com.alneza.smartliving.nprotocol.pdu.ConnectionData;
import com.alneza.smartliving.nprotocol.pdu.ProvisionData;
import com.alneza.smartliving.nprotocol.sec.SecurityModel;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

/**
 * Registration handler used with NProtocolManager. Apart from the listener it keeps no fields of
 * its own, so every step reads and writes the BleDeviceInfo passed in with the call.
 */
public class NProtocolRegBridge extends NProtocolBase{

    /**
     * Callbacks raised during registration. onProgress carries the event and subEvent of a message
     * just queued or just answered. onBridgeProvision carries the provision value the bridge
     * reported.
     */
    public interface RegBridgeListener {
        void onProgress(BleDeviceInfo binfo, byte event, byte subEvent);
        void onBridgeProvision(BleDeviceInfo binfo, int action);
        void onCompleted(BleDeviceInfo binfo);
        void onError(int type, BleDeviceInfo binfo, byte error, byte event);
    }
    /**
     * Optional. Every callback site checks it for null, so registration runs the same without a
     * listener.
     */
    private RegBridgeListener mListener;
    public void setListener(RegBridgeListener listener) {
        this.mListener = listener;
    }

    public NProtocolRegBridge(NProtocolManager manager) {
        super(manager);

        TAG = "NProtocolRegBridge";
    }

    @Override
    public NEvent generateEvent(int tid, int cmdid, int cmdtype) {
        NEvent event = new NEvent();
        event.mode = NEvent.EventMode.EM_REG_BRIDGE;
        event.cmdId = cmdid;
        event.cmdType = cmdtype;
        event.tid = tid;

        return event;
    }

    @Override
    void transitionFromNull(NEvent event) {
        BleDeviceInfo binfo = event.binfo;
        NMessageBase msg = event.message;
        byte[] data = null;

        if(event.cmdType == NCommand.CMD_TYPE_EVT) {
            if(event.cmdId == NCommand.CMD_ID_74AA_BRIDGE_PROVISION) {
                // The bridge started this exchange, so the last request tid and command id are
                // cleared. The message sent below is an ack, not a new request.
                binfo.mNProtocolState = NProtocolManager.EventState.ST_EVT_RECEIVED;
                binfo.mNProtocolLastReqTid = 0;
                binfo.mNProtocolLastReqCmdId = 0;

                // the ack value sent back to the bridge depends on the provision state it reported
                int action = 0;
                int ackvalue = AxData.parseAA(msg.data);
                // Values 1, 2 and 4 are acked with action 17. Values 0 and 3, 16 to 26, and any
                // other value are acked with 0. Only 0 to 4 and 16 to 26 reach onBridgeProvision.
                // For example, 5 is still acked with 0 but is not reported.
                switch (ackvalue) {
                case 1:
                case 2:
                case 4:
                    action = 17;
                    if(mListener != null)
                        mListener.onBridgeProvision(binfo, ackvalue & 0xFF);
                    break;
                case 0:
                case 3:
                    if(mListener != null)
                        mListener.onBridgeProvision(binfo, ackvalue & 0xFF);
                    break;
                default:
                    if(ackvalue >= 16 && ackvalue <= 26) {
                        if(mListener != null)
                            mListener.onBridgeProvision(binfo, ackvalue & 0xFF);
                    }
                    break;
                }

                // The ack reuses the incoming event and subEvent, with the one-byte action as its
                // payload. It is queued through the manager as a level-2 ack.
                NMessageBase ackmsg = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, msg.event, msg.subEvent,
                        (byte)-95, new byte[]{(byte)action});
                mManager.requestAckLevel2Message(binfo, event.cmdId, ackmsg);
            }
            else if(event.cmdId == NCommand.CMD_ID_SEC_PT_06_REG_PUBLIC_KEY) {
                // Public key from the bridge. concatDataframe joins the received frames. When it
                // returns null, length[0] carries a status code instead of a frame length.
                binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
                binfo.mNProtocolLastReqTid = 0;
                binfo.mNProtocolLastReqCmdId = 0;

                NMessageSec secmsg = (NMessageSec)msg;
                int[] length = new int[1];
                byte[] dataframe = secmsg.concatDataframe(null, length);
                if(dataframe != null) {
                    byte[] addr = null;
                    // Result 1 accepts a 32-byte key and 2 rejects any other length; a 64-byte
                    // frame, for example, gets 2. Either result is acked with event 7 before
                    // anything else happens.
                    byte result = (byte)(dataframe.length == 32 ? 1 : 2);

                    NMessageSec ackmsg = new NMessageSec();
                    ackmsg.event = 7;
                    ackmsg.divideMessage((byte)7, new byte[]{result});
                    // Encoded with a null key, like the outgoing public-key request. The session
                    // keys are computed only after this ack, from the accepted key.
                    data = ackmsg.encodeSec(null);
                    binfo.sendData(data);

                    if(result == 1) {
                        // Feeds the accepted key to the security model. Requests from here on are
                        // encrypted with its ekc, so this must come before the connection request
                        // is queued.
                        binfo.mSecModel.calculateSKc_EKc(dataframe);
                        // The secure path skips authentication and goes straight to the 0x74/0x70
                        // connection request. It carries the module address from the stored key
                        // data.
                        addr = NCrypto.hexStringToByteArray(binfo.BridgeRegInfoBdKeyData.module_bdaddr);
                        data = new ConnectionData((byte)0xFF, (byte)0,addr).encode();
                        NMessageBase delaymsg = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)116, (byte)112,
                                (byte)-96, data);
                        NMessageSec msgsec = (NMessageSec)delaymsg;
                        if(msgsec != null) {
                            // Splits the plain encoding into parts under code 5. The request
                            // branch then finds the part list non-empty and does not divide it
                            // again.
                            msgsec.divideMessage((byte)5, msgsec.encode());
                        }
                        // Queued with a delay value of 300, the same value the authentication
                        // reply uses before its connection request.
                        mManager.requestDelayRegBridgeType(binfo, delaymsg, 300L);
                    }
                }
                else {
                    // A null frame with a non-zero code in length[0] sends that code back in a
                    // code-16 message through the manager. A zero code sends nothing.
                    byte result = (byte)(length[0] & 0xFF);
                    if(result != 0) {
                        NMessageSec ackmsg = new NMessageSec();
                        ackmsg.divideMessage((byte)16, new byte[]{result});
                        data = ackmsg.getData();
                        mManager.sendMessage(binfo, data);
                    }
                }
            }
            else if(event.cmdId == NCommand.CMD_ID_SEC_PT_07_REG_PUBLIC_KEY_ACK) {
                // The public-key ack only has its frames concatenated. The result is not used, and
                // the device state is left as it was.
                NMessageSec secmsg = (NMessageSec)msg;
                int[] length = new int[1];
                secmsg.concatDataframe(null, length);
            }
        }
        else if(event.cmdType == NCommand.CMD_TYPE_REQ) {
            // Outgoing public-key request. It enters no reply state and is written, with a null
            // key, only to secure-version devices.
            if(event.cmdId == NCommand.CMD_ID_SEC_PT_06_REG_PUBLIC_KEY) {
                binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
                binfo.mNProtocolLastReqTid = 0;
                binfo.mNProtocolLastReqCmdId = 0;
                if(BleDeviceInfo.isSecVersion(binfo.moduleVersion, binfo.mode)) {
                    binfo.sendData(((NMessageSec)msg).encodeSec(null));
                }
                return;
            }
            // Authentication is sent with plain encode and sets ST_RES_WAIT. It leaves the last
            // request tid and command id unchanged.
            if(event.cmdId == NCommand.CMD_ID_7472_AUTHENTICATION) {
                binfo.mNProtocolState = NProtocolManager.EventState.ST_RES_WAIT;
                binfo.sendData(msg.encode());
                return;
            }
            // Covers every registration request that expects a reply: connection, provision, and
            // the A0 to A9 and MORE id ranges whose bounds come from NCommand.
            if(event.cmdId == NCommand.CMD_ID_7470_CONNECTION
                    || event.cmdId == NCommand.CMD_ID_7473_PROVISION
                    || (event.cmdId >= NCommand.CMD_ID_74A0_CERTFICATE_DWNN_URL && event.cmdId <= NCommand.CMD_ID_74A9_LOCK_PRODUCT_ID)
                    || (event.cmdId >= NCommand.CMD_ID_74A0_CERTFICATE_DWNN_URL_MORE && event.cmdId <= NCommand.CMD_ID_74A3_SERVER_MQTT_KEY_MORE)) {
                if(BleDeviceInfo.isSecVersion(binfo.moduleVersion, binfo.mode)) {
                    NMessageSec secmsg = (NMessageSec)msg;
                    if(secmsg != null) {
                        // While mSentMessage is -1, the message is split (unless parts already
                        // exist) and recorded as the last request. Later passes skip straight to
                        // sending the next part.
                        if(secmsg.mSentMessage == -1) {
                            if(secmsg.mLstSendMessages == null || secmsg.mLstSendMessages.size() == 0) {
                                data = secmsg.encode();
                                secmsg.divideMessage((byte)5, data);

                                if(secmsg.mLstSendMessages != null && secmsg.mLstSendMessages.size() > 0) {
                                    if(secmsg.mSentMessage == -1) {
                                        // The event is registered with the manager as a multi-job
                                        // once splitting has produced parts.
                                        mManager.setMultiJob(event);
                                    }
                                }
                            }
                            binfo.mNProtocolLastReqCmdId = event.cmdId;
                            binfo.mNProtocolLastReqTid = event.tid;
                        }
                        // ST_RES_WAIT is entered only when the part about to go out is the last. A
                        // single part passes at once (0 >= 0). With three parts, the test first
                        // passes at mSentMessage 1 (1 + 1 >= 2).
                        if(secmsg.mSentMessage + 1 >= secmsg.mLstSendMessages.size() - 1) {
                            binfo.mNProtocolState = NProtocolManager.EventState.ST_RES_WAIT;
                        }

                        byte[] keydata = null;
                        // Command ids up to 0x20000 are encrypted with ekc, and larger ids with
                        // ekr.
                        if(event.cmdId <= 0x20000)
                            keydata = binfo.mSecModel.ekc;
                        else
                            keydata = binfo.mSecModel.ekr;

                        data = secmsg.encodeSec(keydata);
                        binfo.sendData(data);
                    }
                }
                else {
                    // Non-secure devices send the whole message through encode2, keyed from the
                    // authentication counter. Nothing is sent until authenticationData exists;
                    // onPreEvent creates it for information 2.
                    binfo.mNProtocolState = NProtocolManager.EventState.ST_RES_WAIT;
                    if(binfo.authenticationData != null) {
                        int cc = NCrypto.generateKeyFromCounter(binfo.authenticationData.counter);
                        data = ((NMessage)msg).encode2(cc);

                        binfo.mNProtocolLastReqCmdId = event.cmdId;
                        binfo.mNProtocolLastReqTid = event.tid;
                        binfo.sendData(data);
                    }
                }
            }
        }
    }

    @Override
    void transitionFromResWait(NEvent event) {
        BleDeviceInfo binfo = event.binfo;
        byte[] data = null;

        if(event.cmdId == NCommand.CMD_ID_7472_AUTHENTICATION) {
            binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
            binfo.mNProtocolLastReqTid = 0;
            binfo.mNProtocolLastReqCmdId = 0;
            // The parsed authentication ack is discarded. The connection request follows in every
            // case, after a delay value of 300.
            AuthenticationData.parseAck(event.message.data);

            byte[] bdkey = NCrypto.hexStringToByteArray(binfo.BridgeRegInfoBdKeyData.module_bdaddr);
            // ConnectionData carries 0xFF, 0 and the module address. This is the same payload the
            // secure path sends after the key exchange.
            data = new ConnectionData((byte)0xFF, (byte)0, bdkey).encode();
            NMessageBase msg = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)116, (byte)112,
                    (byte)-96, data);
            mManager.requestDelayRegBridgeType(binfo, msg, 300L);
            if(mListener != null)
                mListener.onProgress(binfo, event.message.event, event.message.subEvent);
        }
        else if(event.cmdId == NCommand.CMD_ID_7470_CONNECTION) {
            binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
            binfo.mNProtocolLastReqTid = 0;
            binfo.mNProtocolLastReqCmdId = 0;
            // A missing ack or an all-zero bridge address stops the flow here. The device is left
            // idle and nothing more is sent.
            ConnectionData optdata = ConnectionData.parseAck(event.message.data);
            if(optdata == null)
                return;

            if(Arrays.equals(optdata.bdAddress, new byte[]{0, 0, 0, 0, 0, 0}))
                return;

            // The bridge address is stored in the key data as hex and persisted through KeyManager
            // before provisioning starts.
            binfo.BridgeRegInfoBdKeyData.bridge_bdaddr = NCrypto.byteArrayToHexString(optdata.bdAddress);
            KeyManager.getInstance().save();

            byte[] ck = NCrypto.hexStringToByteArray(binfo.BridgeRegInfoBdKeyData.counter_keys);
            // The provision request carries the stored counter keys, decoded from hex, and is
            // queued without a delay.
            data = new ProvisionData(ck).encode();
            NMessageBase msg = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)116, (byte)115,
                    (byte)-96, data);
            mManager.requestRegBridgeType(binfo, msg, null);
            if(mListener != null)
                mListener.onProgress(binfo, event.message.event, event.message.subEvent);
        }
        else if(event.cmdId == NCommand.CMD_ID_7473_PROVISION
                || event.cmdId == NCommand.CMD_ID_74A0_CERTFICATE_DWNN_URL_MORE) {
            binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
            binfo.mNProtocolLastReqTid = 0;
            binfo.mNProtocolLastReqCmdId = 0;
            // recall decides whether to send the certificate URL (A0) next.
            boolean recall = false;

            NMessageBase msg = event.message;
            // A provision ack of 32 sends nothing further. A missing ack or any other value moves
            // on to A0. A MORE reply to an A0 part always sends the next A0 part.
            if(event.cmdId == NCommand.CMD_ID_7473_PROVISION) {
                ProvisionData optdata = ProvisionData.parseAck(msg.data);
                if(optdata == null || optdata.ackPhoneApp != 32) {
                    recall = true;
                }
                if(mListener != null)
                    mListener.onProgress(binfo, event.message.event, event.message.subEvent);
            }
            else
                recall = true;

            if(recall) {
                sendA0Message(binfo, event);
            }
        }
        else if(event.cmdId == NCommand.CMD_ID_74A0_CERTFICATE_DWNN_URL
                || event.cmdId == NCommand.CMD_ID_74A1_AP_NAME_MORE) {
            binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
            binfo.mNProtocolLastReqTid = 0;
            binfo.mNProtocolLastReqCmdId = 0;
            // A final A0 reply starts the AP name (A1), while an A1 MORE reply sends the next A1
            // part. The A2 and A3 branches below follow the same pattern.
            sendA1Message(binfo, event);
        }
        else if(event.cmdId == NCommand.CMD_ID_74A1_AP_NAME
                || event.cmdId == NCommand.CMD_ID_74A2_AP_KEY_MORE) {
            binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
            binfo.mNProtocolLastReqTid = 0;
            binfo.mNProtocolLastReqCmdId = 0;
            sendA2Message(binfo, event);
        }
        else if(event.cmdId == NCommand.CMD_ID_74A2_AP_KEY
                || event.cmdId == NCommand.CMD_ID_74A3_SERVER_MQTT_KEY_MORE) {
            binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
            binfo.mNProtocolLastReqTid = 0;
            binfo.mNProtocolLastReqCmdId = 0;
            sendA3Message(binfo, event);
        }
        else if(event.cmdId == NCommand.CMD_ID_74A3_SERVER_MQTT_KEY) {
            binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
            binfo.mNProtocolLastReqTid = 0;
            binfo.mNProtocolLastReqCmdId = 0;
            // After the final MQTT reply comes the max RSSI (A4), which is always a single
            // message.
            sendA4Message(binfo, event);
        }
        else if(event.cmdId == NCommand.CMD_ID_74A4_MAX_RSSI_VALUE) {
            binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
            binfo.mNProtocolLastReqTid = 0;
            binfo.mNProtocolLastReqCmdId = 0;
            // A5 is sent with the fixed code 35.
            sendA5Message(binfo, event, (byte)35);
        }
        else if(event.cmdId == NCommand.CMD_ID_74A5_WIFI_ENCRYPTION) {
            binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
            binfo.mNProtocolLastReqTid = 0;
            binfo.mNProtocolLastReqCmdId = 0;

            String snLongitude = "0";
            KeyData keydata = null;

            // The key is looked up by the device's normalized address, so the coordinate comes
            // from this device's stored key.
            String bdaddr = NCrypto.normalizeMacAddress(binfo.deviceAddress);
            keydata = KeyManager.getInstance().getKeyWithAddress(bdaddr);
            // A missing key or a zero coordinate sends "0". Otherwise the value is given 8
            // decimals with a dot separator, e.g. 127.0 becomes "127.00000000".
            if(keydata != null && keydata.longitude.doubleValue() != 0.0d)
                snLongitude = String.format(Locale.US, "%.8f", keydata.longitude);
            sendA6Message(binfo, event, snLongitude);
        }
        else if(event.cmdId == NCommand.CMD_ID_74A6_KEY_HOME_LONGITUDE) {
            binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
            binfo.mNProtocolLastReqTid = 0;
            binfo.mNProtocolLastReqCmdId = 0;

            String snLatitude = "0";
            KeyData keydata = null;

            String bdaddr = NCrypto.normalizeMacAddress(binfo.deviceAddress);
            keydata = KeyManager.getInstance().getKeyWithAddress(bdaddr);
            // Same rule as the longitude: a missing key or 0.0 sends "0", and anything else gets 8
            // decimals. For example, 37.5 becomes "37.50000000".
            if(keydata != null && keydata.latitude.doubleValue() != 0.0d)
                snLatitude = String.format(Locale.US, "%.8f", keydata.latitude);
            sendA7Message(binfo, event, snLatitude);
        }
        else if(event.cmdId == NCommand.CMD_ID_74A7_KEY_HOME_LATITUDE) {
            binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
            binfo.mNProtocolLastReqTid = 0;
            binfo.mNProtocolLastReqCmdId = 0;
            // The A8 payload is the module unique key; the next reply sends the lock info as A9.
            sendA8Message(binfo, event);
        }
        else if(event.cmdId == NCommand.CMD_ID_74A8_MODULE_UNIQUE) {
            binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
            binfo.mNProtocolLastReqTid = 0;
            binfo.mNProtocolLastReqCmdId = 0;
            sendA9Message(binfo, event);
        }
        else if(event.cmdId == NCommand.CMD_ID_74A9_LOCK_PRODUCT_ID) {
            binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
            binfo.mNProtocolLastReqTid = 0;
            binfo.mNProtocolLastReqCmdId = 0;

            // The lock product id reply is the last step. It queues nothing and only reports
            // progress.
            if(mListener != null)
                mListener.onProgress(binfo, event.message.event, event.message.subEvent);
        }
    }

    /**
     * Sends the certificate URL as ASCII. If it fits in 13 bytes it goes as one message; otherwise
     * each call sends one 13-byte slice and each MORE reply triggers the next. Does nothing when
     * the device or the URL is null.
     */
    private void sendA0Message(BleDeviceInfo binfo, NEvent event) {
        if(binfo == null || binfo.BridgeRegInfoCertUrl == null)
            return;

        byte[] data = null;
        byte[] addr = binfo.BridgeRegInfoCertUrl.getBytes(StandardCharsets.US_ASCII);
        if(BleDeviceInfo.isSecVersion(binfo.moduleVersion,binfo.mode)) {
            // payloads longer than 13 bytes are sent in several parts
            if(addr.length > 13) {
                // A MoreData is created only when the event carries none. Otherwise the method
                // continues from its currCount.
                if(event.more == null) {
                    event.more = new NEvent.MoreData(addr);
                }
                int totalmessages = event.more.getMaxCount();
                int currnum = event.more.currCount;
                // Slice offsets step by 13: currCount 1 starts at byte 13 and currCount 2 at byte
                // 26.
                int offset = currnum * 13;
                byte[] packet = event.more.getPacket(offset);
                // The first argument is totalmessages - currnum + 1. With 3 parts it is 4, 3 and 2
                // on successive calls, while a short payload uses 1.
                data = AxData.encodeA0(totalmessages - currnum + 1, packet, 0, packet.length);

                NMessageSec msg = (NMessageSec)NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)116, (byte)-96,
                        (byte)-96, data);
                // The length is overwritten with the payload length plus one, kept to a byte; a
                // 15-byte payload gives 16.
                msg.length = (byte)((data.length + 1) & 0xFF);
                msg.data = data;
                // The MoreData is passed with every part except the last, for which null is
                // passed. onResponse picks the MORE action for a non-null morequeue and 29856 for
                // null.
                mManager.requestDelayRegBridgeType(binfo, msg, null, event.more.currCount + 1 != totalmessages ? event.more : null, 0L);
                if(mListener != null) {
                    mListener.onProgress(binfo, msg.event, msg.subEvent);
                }
                // currCount advances after queueing. Once it reaches totalmessages, the MoreData
                // is removed from the event, so a later payload starts from part zero.
                event.more.currCount++;
                if(event.more.currCount >= totalmessages) {
                    event.more = null;
                }
            }
            else {
                // A short payload is one message with count 1 and no MoreData.
                data = AxData.encodeA0(1, addr, 0, addr.length);
                NMessageSec msg = (NMessageSec)NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)116, (byte)-96,
                        (byte)-96, data);
                mManager.requestDelayRegBridgeType(binfo, msg, null, 0L);
                if(mListener != null) {
                    mListener.onProgress(binfo, msg.event, msg.subEvent);
                }
            }
        }
        else {
            // Non-secure devices use the same slicing. Their requests go through
            // requestRegBridgeType, with no delay value and no length override.
            if(addr.length > 13) {
                if(event.more == null) {
                    event.more = new NEvent.MoreData(addr);
                }
                int totalmessages = event.more.getMaxCount();
                int currnum = event.more.currCount;
                int offset = currnum * 13;
                byte[] packet = event.more.getPacket(offset);
                data = AxData.encodeA0(totalmessages - currnum + 1, packet, 0, packet.length);
                NMessageBase msg = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)116, (byte)-96,
                        (byte)-96, data);
                mManager.requestRegBridgeType(binfo, msg, null, event.more.currCount + 1 != totalmessages ? event.more : null);
                if(mListener != null) {
                    mListener.onProgress(binfo, msg.event, msg.subEvent);
                }
                event.more.currCount++;
                if(event.more.currCount >= totalmessages) {
                    event.more = null;
                }
            }
            else {
                data = AxData.encodeA0(1, addr, 0, addr.length);
                NMessageBase msg = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)116, (byte)-96,
                        (byte)-96, data);
                mManager.requestRegBridgeType(binfo, msg, null);
                if(mListener != null) {
                    mListener.onProgress(binfo, msg.event, msg.subEvent);
                }
            }
        }
    }

    /**
     * Same scheme as sendA0Message, for the AP name with subEvent -95 (0xA1). BridgeRegInfoApName
     * must be non-null, because getBytes is called on it directly.
     */
    private void sendA1Message(BleDeviceInfo binfo, NEvent event) {
        byte[] data = null;
        byte[] addr = binfo.BridgeRegInfoApName.getBytes(StandardCharsets.US_ASCII);
        if(BleDeviceInfo.isSecVersion(binfo.moduleVersion,binfo.mode)) {

            if(addr.length > 13) {
                if(event.more == null) {
                    event.more = new NEvent.MoreData(addr);
                }
                int totalmessages = event.more.getMaxCount();
                int currnum = event.more.currCount;
                int offset = currnum * 13;
                byte[] packet = event.more.getPacket(offset);
                data = AxData.encodeA1(totalmessages - currnum + 1, packet, 0, packet.length);

                NMessageSec msg = (NMessageSec)NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)116, (byte)-95,
                        (byte)-96, data);
                msg.length = (byte)((data.length + 1) & 0xFF);
                msg.data = data;
                mManager.requestDelayRegBridgeType(binfo, msg, null, event.more.currCount + 1 != totalmessages ? event.more : null, 0L);
                if(mListener != null) {
                    mListener.onProgress(binfo, msg.event, msg.subEvent);
                }
                event.more.currCount++;
                if(event.more.currCount >= totalmessages) {
                    event.more = null;
                }
            }
            else {
                data = AxData.encodeA1(1, addr, 0, addr.length);
                NMessageSec msg = (NMessageSec)NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)116, (byte)-95,
                        (byte)-96, data);
                mManager.requestDelayRegBridgeType(binfo, msg, null, 0L);
                if(mListener != null) {
                    mListener.onProgress(binfo, msg.event, msg.subEvent);
                }
            }
        }
        else {
            if(addr.length > 13) {
                if(event.more == null) {
                    event.more = new NEvent.MoreData(addr);
                }
                int totalmessages = event.more.getMaxCount();
                int currnum = event.more.currCount;
                int offset = currnum * 13;
                byte[] packet = event.more.getPacket(offset);
                data = AxData.encodeA1(totalmessages - currnum + 1, packet, 0, packet.length);
                NMessageBase msg = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)116, (byte)-95,
                        (byte)-96, data);
                mManager.requestRegBridgeType(binfo, msg, null, event.more.currCount + 1 != totalmessages ? event.more : null);
                if(mListener != null) {
                    mListener.onProgress(binfo, msg.event, msg.subEvent);
                }
                event.more.currCount++;
                if(event.more.currCount >= totalmessages) {
                    event.more = null;
                }
            }
            else {
                data = AxData.encodeA1(1, addr, 0, addr.length);
                NMessageBase msg = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)116, (byte)-95,
                        (byte)-96, data);
                mManager.requestRegBridgeType(binfo, msg, null);
                if(mListener != null) {
                    mListener.onProgress(binfo, msg.event, msg.subEvent);
                }
            }
        }
    }

    /**
     * Same scheme for the AP key with subEvent -94 (0xA2). BridgeRegInfoApKey must be non-null,
     * because getBytes is called on it directly.
     */
    private void sendA2Message(BleDeviceInfo binfo, NEvent event) {
        byte[] data = null;
        byte[] addr = binfo.BridgeRegInfoApKey.getBytes(StandardCharsets.US_ASCII);
        if(BleDeviceInfo.isSecVersion(binfo.moduleVersion,binfo.mode)) {

            if(addr.length > 13) {
                if(event.more == null) {
                    event.more = new NEvent.MoreData(addr);
                }
                int totalmessages = event.more.getMaxCount();
                int currnum = event.more.currCount;
                int offset = currnum * 13;
                byte[] packet = event.more.getPacket(offset);
                data = AxData.encodeA2(totalmessages - currnum + 1, packet, 0, packet.length);

                NMessageSec msg = (NMessageSec)NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)116, (byte)-94,
                        (byte)-96, data);
                msg.length = (byte)((data.length + 1) & 0xFF);
                msg.data = data;
                mManager.requestDelayRegBridgeType(binfo, msg, null, event.more.currCount + 1 != totalmessages ? event.more : null, 0L);
                if(mListener != null) {
                    mListener.onProgress(binfo, msg.event, msg.subEvent);
                }
                event.more.currCount++;
                if(event.more.currCount >= totalmessages) {
                    event.more = null;
                }
            }
            else {
                data = AxData.encodeA2(1, addr, 0, addr.length);
                NMessageSec msg = (NMessageSec)NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)116, (byte)-94,
                        (byte)-96, data);
                mManager.requestDelayRegBridgeType(binfo, msg, null, 0L);
                if(mListener != null) {
                    mListener.onProgress(binfo, msg.event, msg.subEvent);
                }
            }

        }
        else {
            if(addr.length > 13) {
                if(event.more == null) {
                    event.more = new NEvent.MoreData(addr);
                }
                int totalmessages = event.more.getMaxCount();
                int currnum = event.more.currCount;
                int offset = currnum * 13;
                byte[] packet = event.more.getPacket(offset);
                data = AxData.encodeA2(totalmessages - currnum + 1, packet, 0, packet.length);
                NMessageBase msg = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)116, (byte)-94,
                        (byte)-96, data);
                mManager.requestRegBridgeType(binfo, msg, null, event.more.currCount + 1 != totalmessages ? event.more : null);
                if(mListener != null) {
                    mListener.onProgress(binfo, msg.event, msg.subEvent);
                }
                event.more.currCount++;
                if(event.more.currCount >= totalmessages) {
                    event.more = null;
                }
            }
            else {
                data = AxData.encodeA2(1, addr, 0, addr.length);
                NMessageBase msg = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)116, (byte)-94,
                        (byte)-96, data);
                mManager.requestRegBridgeType(binfo, msg, null);
                if(mListener != null) {
                    mListener.onProgress(binfo, msg.event, msg.subEvent);
                }
            }
        }
    }

    /**
     * Same scheme for the MQTT data with subEvent -93 (0xA3). Here the stored string is
     * hex-decoded, not ASCII-encoded, so a 40-character hex string becomes 20 bytes, which is over
     * the 13-byte limit and is sent in parts.
     */
    private void sendA3Message(BleDeviceInfo binfo, NEvent event) {
        byte[] data = null;
        byte[] addr = NCrypto.hexStringToByteArray(binfo.BridgeRegInfoMqtt);
        if(BleDeviceInfo.isSecVersion(binfo.moduleVersion,binfo.mode)) {

            if(addr.length > 13) {
                if(event.more == null) {
                    event.more = new NEvent.MoreData(addr);
                }
                int totalmessages = event.more.getMaxCount();
                int currnum = event.more.currCount;
                int offset = currnum * 13;
                byte[] packet = event.more.getPacket(offset);
                data = AxData.encodeA3(totalmessages - currnum + 1, packet, 0, packet.length);

                NMessageSec msg = (NMessageSec)NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)116, (byte)-93,
                        (byte)-96, data);
                msg.length = (byte)((data.length + 1) & 0xFF);
                msg.data = data;
                mManager.requestDelayRegBridgeType(binfo, msg, null, event.more.currCount + 1 != totalmessages ? event.more : null, 0L);
                if(mListener != null) {
                    mListener.onProgress(binfo, msg.event, msg.subEvent);
                }
                event.more.currCount++;
                if(event.more.currCount >= totalmessages) {
                    event.more = null;
                }
            }
            else {
                data = AxData.encodeA3(1, addr, 0, addr.length);
                NMessageSec msg = (NMessageSec)NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)116, (byte)-93,
                        (byte)-96, data);
                mManager.requestDelayRegBridgeType(binfo, msg, null, 0L);
                if(mListener != null) {
                    mListener.onProgress(binfo, msg.event, msg.subEvent);
                }
            }

        }
        else {
            if(addr.length > 13) {
                if(event.more == null) {
                    event.more = new NEvent.MoreData(addr);
                }
                int totalmessages = event.more.getMaxCount();
                int currnum = event.more.currCount;
                int offset = currnum * 13;
                byte[] packet = event.more.getPacket(offset);
                data = AxData.encodeA3(totalmessages - currnum + 1, packet, 0, packet.length);
                NMessageBase msg = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)116, (byte)-93,
                        (byte)-96, data);
                mManager.requestRegBridgeType(binfo, msg, null, event.more.currCount + 1 != totalmessages ? event.more : null);
                if(mListener != null) {
                    mListener.onProgress(binfo, msg.event, msg.subEvent);
                }
                event.more.currCount++;
                if(event.more.currCount >= totalmessages) {
                    event.more = null;
                }
            }
            else {
                data = AxData.encodeA3(1, addr, 0, addr.length);
                NMessageBase msg = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)116, (byte)-93,
                        (byte)-96, data);
                mManager.requestRegBridgeType(binfo, msg, null);
                if(mListener != null) {
                    mListener.onProgress(binfo, msg.event, msg.subEvent);
                }
            }
        }
    }

    private void sendA4Message(BleDeviceInfo binfo, NEvent event) {
        byte[] data = null;
        // Single message carrying CommonInfo.getMaxRSSI(). Unlike A0 to A3, this and the later
        // senders report the event and subEvent of the reply being answered, not those of the new
        // message.
        data = AxData.encodeA4(CommonInfo.getMaxRSSI());
        NMessageBase msg = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)116, (byte)-92,
                (byte)-96, data);
        mManager.requestDelayRegBridgeType(binfo, msg, null, 0L);
        if(mListener != null) {
            mListener.onProgress(binfo, event.message.event, event.message.subEvent);
        }
    }

    /**
     * The one-byte code comes from the caller; transitionFromResWait passes only 35.
     */
    private void sendA5Message(BleDeviceInfo binfo, NEvent event, byte errorcode) {
        byte[] data = null;
        data = AxData.encodeA5(errorcode);
        NMessageBase msg = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)116, (byte)-91,
                (byte)-96, data);
        mManager.requestDelayRegBridgeType(binfo, msg, null, 0L);
        if(mListener != null) {
            mListener.onProgress(binfo, event.message.event, event.message.subEvent);
        }
    }
    private void sendA6Message(BleDeviceInfo binfo, NEvent event, String longi) {
        byte[] data = null;
        // The payload is the coordinate string formatted in transitionFromResWait, either "0" or a
        // value with 8 decimals.
        data = AxData.encodeA6(longi);
        NMessageBase msg = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)116, (byte)-90,
                (byte)-96, data);
        mManager.requestDelayRegBridgeType(binfo, msg, null, 0L);
        if(mListener != null) {
            mListener.onProgress(binfo, event.message.event, event.message.subEvent);
        }
    }

    private void sendA7Message(BleDeviceInfo binfo, NEvent event, String lati) {
        byte[] data = null;
        // Same as A6 but for the latitude, with subEvent -89 (0xA7).
        data = AxData.encodeA7(lati);
        NMessageBase msg = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)116, (byte)-89,
                (byte)-96, data);
        mManager.requestDelayRegBridgeType(binfo, msg, null, 0L);
        if(mListener != null) {
            mListener.onProgress(binfo, event.message.event, event.message.subEvent);
        }
    }

    private void sendA8Message(BleDeviceInfo binfo, NEvent event) {
        byte[] data = null;
        // The payload is the raw bytes decoded from the stored hex, with no AxData encoder around
        // them.
        data = NCrypto.hexStringToByteArray(binfo.BridgeRegInfoBdKeyData.moduleUniqueKey);
        NMessageBase msg = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)116, (byte)-88,
                (byte)-96, data);
        mManager.requestDelayRegBridgeType(binfo, msg, null, 0L);
        if(mListener != null) {
            mListener.onProgress(binfo, event.message.event, event.message.subEvent);
        }
    }

    private void sendA9Message(BleDeviceInfo binfo, NEvent event) {
        byte[] data = null;
        // Same as A8, using the lock info from the key data, with subEvent -87 (0xA9).
        data = NCrypto.hexStringToByteArray(binfo.BridgeRegInfoBdKeyData.lock_info);
        NMessageBase msg = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)116, (byte)-87,
                (byte)-96, data);
        mManager.requestDelayRegBridgeType(binfo, msg, null, 0L);
        if(mListener != null) {
            mListener.onProgress(binfo, event.message.event, event.message.subEvent);
        }
    }

    @Override
    void transitionFromEvtReceived(NEvent event) {
        BleDeviceInfo binfo = event.binfo;
        byte[] data = null;
        if(event.cmdType == NCommand.CMD_TYPE_ACK1) {
            binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
            binfo.mNProtocolLastReqTid = 0;
            binfo.mNProtocolLastReqCmdId = 0;

            if(BleDeviceInfo.isSecVersion(binfo.moduleVersion,binfo.mode))
                data = ((NMessageSec)event.message).encodeSec(null);
            else
                data = event.message.encode();
            binfo.sendData(data);
        }
        else if(event.cmdType == NCommand.CMD_TYPE_ACK2) {
            if(BleDeviceInfo.isSecVersion(binfo.moduleVersion,binfo.mode)) {
                NMessageSec msg = (NMessageSec) event.message;
                if (msg != null) {
                    if (msg.mSentMessage == -1) {
                        msg.divideMessage((byte) 5, msg.encode());
                    }
                    // Same last-part test as the request path. With one part, 0 >= 0 resets the
                    // state on the first send.
                    if (msg.mSentMessage + 1 >= msg.mLstSendMessages.size() - 1) {
                        binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
                        binfo.mNProtocolLastReqTid = 0;
                        binfo.mNProtocolLastReqCmdId = 0;
                    }

                    data = msg.encodeSec(binfo.mSecModel.ekc);
                    binfo.sendData(data);
                }
            }
            else {
                // Non-secure ACK2 resets only the state, not the last request fields. encode2 is
                // keyed from binfo.getCounterData().
                binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
                int cc = NCrypto.generateKeyFromCounter(binfo.getCounterData());
                data = ((NMessage)event.message).encode2(cc);
                binfo.sendData(data);
            }
        }
    }

    /**
     * Returns twelve bytes from a fresh SecureRandom. They become the counter of new
     * authentication data.
     */
    private byte[] getRandomBridgeCounter() {
        byte[] rand = new byte[12];
        SecureRandom rnd = new SecureRandom();
        rnd.nextBytes(rand);
        return rand;
    }

    @Override
    public void onPreEvent(BleDeviceInfo info, NPreMessage message) {

        byte[] data = null;

        if(message.information == 2) {
            // New authentication data is created on every such pre-message. Its counter also keys
            // the non-secure requests sent from transitionFromNull.
            info.authenticationData = new AuthenticationData(getRandomBridgeCounter(), (byte) 0, (byte) 0);
            data = info.authenticationData.encode();

            NMessageBase msg = NMessageAdapter.generateNMessage(info.moduleVersion, info.mode, (byte)116, (byte)114,
                    (byte)-96, data);
            mManager.requestDelayRegBridgeType(info, msg, null, 300L);
        }
        else if(message.information == 18) {
            //send the phone bd address to the device if it differs
            byte[] addr = NCrypto.hexStringToByteArray(CommonInfo.getBluetoothMacAddress(mManager.getContext()));
            // The phone's own Bluetooth address, decoded from hex, is sent in a type-18
            // pre-message only when it differs from the address the device reported.
            if(!Arrays.equals(message.bdAddr, addr)) {
                data = NPreMessage.generateNMessage((byte)18, addr).encode();
                mManager.sendMessage(info, data, 300L);
            }

            // A fresh security model is created for this device. Its encoded public key is queued
            // as an event-6 message, and the bridge's key is handled by the 06 event branch of
            // transitionFromNull.
            info.mSecModel = SecurityModel.initSecurityModel(mManager.getContext(), null);
            byte[] publickey = info.mSecModel.keyPair.getPublic().getEncoded();
            NMessageSec msg = new NMessageSec();
            msg.event = 6;
            msg.divideMessage((byte)6, publickey);
            mManager.addRequestRegBridgeType(info, msg);
        }

        notifyPreEvent(info, message);
    }

    @Override
    void notifyPreEvent(BleDeviceInfo binfo, NPreMessage msg) {
    }

    @Override
    void onEvent(BleDeviceInfo binfo, NMessageBase message) {
        int action = 0;
        if(message.event == 116) {
            if(message.subEvent == -86) {
                action = 29866;
            }
        }
        else if(message.event == 6) {
            action = 131078;
        }
        else if(message.event == 7) {
            action = 131079;
        }

        if(action != 0) {
            mManager.onEventRegBridgeType(binfo, action, message);
        }
    }

    @Override
    void onResponse(BleDeviceInfo binfo, NMessageBase message, NEvent.OnEventListener inputlistener, NEvent.MoreData morequeue) {
        int action = 0;
        if(message.event == 116) {
            if(message.subEvent == 112) {
                action = 29808;
            }
            else if(message.subEvent == 114) {
                action = 29810;
            }
            else if(message.subEvent == 115) {
                action = 29811;
            }
            else if(message.subEvent == -96) {
                action = NCommand.CMD_ID_74A0_CERTFICATE_DWNN_URL_MORE;
                if(morequeue == null) {
                    action = 29856;
                }
            }
            else if(message.subEvent == -95) {
                action = NCommand.CMD_ID_74A1_AP_NAME_MORE;
                if(morequeue == null) {
                    action = 29857;
                }
            }
            else if(message.subEvent == -94) {
                action = NCommand.CMD_ID_74A2_AP_KEY_MORE;
                if(morequeue == null) {
                    action = 29858;
                }
            }
            else if(message.subEvent == -93) {
                action = NCommand.CMD_ID_74A3_SERVER_MQTT_KEY_MORE;
                if(morequeue == null) {
                    action = 29859;
                }
            }
            else if(message.subEvent == -92) {
                action = 29860;
            }
            else if(message.subEvent == -91) {
                action = 29861;
            }
            else if(message.subEvent == -90) {
                action = 29862;
            }
            else if(message.subEvent == -89) {
                action = 29863;
            }
            else if(message.subEvent == -88) {
                action = 29864;
            }
            else if(message.subEvent == -87) {
                action = 29865;
            }
        }

        // Replies that match no case keep action 0 and are not passed to the manager.
        if(action != 0) {
            mManager.onResponseRegBridgeType(binfo, action, message, inputlistener, morequeue);
        }
    }
}
