/*
 * Implements the phone side of the normal-mode lock protocol as a state machine whose per-device
 * state lives on BleDeviceInfo. onEvent and onResponse turn an incoming message's event and
 * sub-event into a command id and pass it to the manager. transitionFromNull,
 * transitionFromResWait and transitionFromEvtReceived each act on an NEvent: they send replies or
 * requests, move mNProtocolState between ST_NULL, ST_RES_WAIT and ST_EVT_RECEIVED, and clear
 * mNProtocolLastReqTid and mNProtocolLastReqCmdId with most of those moves. Modules for which
 * isSecVersion holds exchange NMessageSec frames encrypted with ekc or ekr from binfo.mSecModel,
 * set up by the public-key handshake that onPreEvent starts. Other modules send an NMessage
 * encoded with a key derived from the counter data, and stored KeyData is updated and saved
 * through KeyManager as events arrive.
 */
package com.alneza.smartliving.nprotocol;

import android.content.Context;

import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.netprotocol.v2.v2handler.ModuleLogHandler;
import com.alneza.smartliving.nprotocol.pdu.AlarmReportData;
import com.alneza.smartliving.nprotocol.pdu.AuthenticationData;
import com.alneza.smartliving.nprotocol.pdu.ConfigParamData;
import com.alneza.smartliving.nprotocol.pdu.ConnectionData;
import com.alneza.smartliving.nprotocol.pdu.CredentialData;
import com.alneza.smartliving.nprotocol.pdu.CredentialListData;
import com.alneza.smartliving.nprotocol.pdu.CredentialLockUnlockData;
import com.alneza.smartliving.nprotocol.pdu.CredentialSupportedData;
import com.alneza.smartliving.nprotocol.pdu.DoorStatusData;
import com.alneza.smartliving.nprotocol.pdu.EnableDailyRepeatingScheduleData;
import com.alneza.smartliving.nprotocol.pdu.EnableUserYearDayScheduleData;
import com.alneza.smartliving.nprotocol.pdu.FirmwareVersionData;
import com.alneza.smartliving.nprotocol.pdu.GetDailyRepeatingScheduleData;
import com.alneza.smartliving.nprotocol.pdu.GetTimeData;
import com.alneza.smartliving.nprotocol.pdu.GetTraceData;
import com.alneza.smartliving.nprotocol.pdu.GetUserScheduleData;
import com.alneza.smartliving.nprotocol.pdu.GetUserYearDayScheduleData;
import com.alneza.smartliving.nprotocol.pdu.HoldUiData;
import com.alneza.smartliving.nprotocol.pdu.LockFunctionData;
import com.alneza.smartliving.nprotocol.pdu.ModuleVersionData;
import com.alneza.smartliving.nprotocol.pdu.PhoneBdAddrData;
import com.alneza.smartliving.nprotocol.pdu.PreEventData;
import com.alneza.smartliving.nprotocol.pdu.ProductData;
import com.alneza.smartliving.nprotocol.pdu.SetDailyRepeatingScheduleData;
import com.alneza.smartliving.nprotocol.pdu.SettingsData;
import com.alneza.smartliving.nprotocol.pdu.UserCodeData;
import com.alneza.smartliving.nprotocol.sec.SKData;
import com.alneza.smartliving.nprotocol.sec.SecureProtocolUtils;
import com.alneza.smartliving.nprotocol.sec.SecurityModel;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.security.PublicKey;
import java.util.Arrays;

/**
 * Protocol state is not kept in this object: it is read from and written to the BleDeviceInfo
 * passed with each call. The only instance state is the app listener and the pending push-notify
 * handler.
 */
public class NProtocolNormal extends NProtocolBase {
	/**
	 * Callbacks for the app layer. The Object payload of onEvent changes with the command: an
	 * Integer lock state for 0x11 events, a CredentialData for 0x52, a PhoneBdAddrData for
	 * 0x74/0xBC, or null for several others.
	 */
	public interface NormalListener {
		void onPreEvent(BleDeviceInfo binfo, int information, PreEventData data);
		void onEvent(BleDeviceInfo binfo, byte event, byte subEvent, Object data);
		void onConnected(BleDeviceInfo binfo, ConnectionData data);
		/**
		 * The codes passed here are 102 for a rejected connection event, 101 for a malformed
		 * protocol-version event and 201 when a handshake ack reports a code other than 1.
		 */
		void onError(int errorCode, BleDeviceInfo binfo, byte event, byte subEvent);
		/**
		 * The address is the pre-message address converted to hex with byteArrayToHexString. It is
		 * reported for information values 4 and 20 only.
		 */
		void onDeletedKey(BleDeviceInfo binfo, String address);
		void onProgress(BleDeviceInfo binfo, byte event, byte subEvent);
		void onAlarmReportData(BleDeviceInfo binfo, AlarmReportData data);
		void onCompletedBridgeProvision(BleDeviceInfo binfo, int value);
		void onTraceData(BleDeviceInfo binfo, GetTraceData data);
	}
	
	/**
	 * May be null. Every use checks it first, so acknowledgements to the lock are still sent when
	 * no listener is set. Alarm handling is the exception: it parses the report and updates lock
	 * and door state only inside its listener check.
	 */
	private NormalListener mListener;
	
	public NProtocolNormal(NProtocolManager manager) {
		super(manager);
		
		TAG = "NProtocolNormal";
	}
	
	/**
	 * Replaces any earlier listener. Passing null stops callbacks but leaves the protocol replies
	 * unchanged.
	 */
	public void setListener(NormalListener listener) {
		mListener = listener;
	}
	
	@Override
	public NEvent generateEvent(int tid, int cmdId, int cmdType) {
		NEvent event = new NEvent();
		event.mode = NEvent.EventMode.EM_NORMAL;
		event.cmdId = cmdId;
		event.cmdType = cmdType;
		event.tid = tid;
		
		return event;
	}
	
	/**
	 * Handles an event while the device is idle, branching on cmdType. EVT handles a message the
	 * lock sent on its own. REQ sets the state the request waits in, then encrypts and sends it.
	 * RES is passed to transitionFromResWait. ACK2 resets the state and then encrypts and sends
	 * the acknowledgement. Any other cmdType does nothing.
	 */
	@Override
	void transitionFromNull(NEvent event) {
		BleDeviceInfo binfo = event.binfo;
		
		if(event.cmdType == NCommand.CMD_TYPE_EVT) {
			NMessageBase message = event.message; 
			
			// The authentication data is stored on binfo before the reply is built. A key index
			// above 0 gets a 0xA1 reply carrying the encoded counter. An index of 0 or below gets
			// a 0xA2 reply with no payload, and no key is looked up.
			if(event.cmdId == NCommand.CMD_ID_7472_AUTHENTICATION) {
				binfo.mNProtocolState = NProtocolManager.EventState.ST_EVT_RECEIVED;
				
				binfo.mNProtocolLastReqTid = 0;
				binfo.mNProtocolLastReqCmdId = 0;
				
				AuthenticationData data = AuthenticationData.parse(message.data);
				binfo.authenticationData = data;
				NMessageBase res;
				if (data.index > 0) {
					KeyData key = KeyManager.getInstance().getKeyWithIndex(data.index);
					byte[] encode = null;
					// If there is no counter data, no key for this index, or no counter key on it,
					// a new 8-byte array is used as the key. In that case binfo.keyIndex is not
					// updated, so later lookups by keyIndex find whatever key was recorded before.
					if(binfo.getCounterData() == null || key == null || key.counter_keys == null) {
						byte[] bytes = new byte[8];
						
						encode = NCrypto.encodeCounter(binfo.getCounterData(), bytes);
					} else {
						// counter_keys is a hex string, converted to bytes before encoding.
						// keyIndex is recorded only on this path. The connection handler for
						// non-secure modules and the protocol-version handler look the key up by
						// that index.
						String sKey = key.counter_keys;
						byte[] bKey = NCrypto.hexStringToByteArray(sKey);
						encode = NCrypto.encodeCounter(binfo.getCounterData(), bKey);
						
						binfo.keyIndex = data.index;
					}
					// The reply echoes the incoming event and sub-event. Only the third byte and
					// the payload differ between the two outcomes.
					res = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, message.event, message.subEvent, (byte)0xA1, encode);
					// This is the level-1 acknowledgement. The other events in this method that
					// send a reply use requestAckLevel2Message.
					mManager.requestAckLevel1Message(binfo, event.cmdId, res);
				} else {
					res = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, message.event, message.subEvent, (byte)0xA2, null);
					mManager.requestAckLevel1Message(binfo, event.cmdId, res);
				}
				
				if(mListener != null) {
					mListener.onProgress(binfo, message.event, message.subEvent);
				}
			} else if(event.cmdId == NCommand.CMD_ID_7470_CONNECTION) {
				// The state moves to ST_EVT_RECEIVED before validation. A rejected or dropped
				// connection event therefore leaves the device in that state, with no reply sent.
				binfo.mNProtocolState = NProtocolManager.EventState.ST_EVT_RECEIVED;
				
				binfo.mNProtocolLastReqTid = 0;
				binfo.mNProtocolLastReqCmdId = 0;
				
				NMessageBase res;
				int mode = 0;
				// A payload that is null or only 0 or 1 bytes long is rejected before parsing,
				// with error 102. A null result from ConnectionData.parse is reported the same
				// way.
				if(message.data == null || message.data.length <= 1) {
					if(mListener != null) {
						mListener.onError(102, binfo, event.message.event, event.message.subEvent);
					}
					
					return;
				}
				
				ConnectionData data = ConnectionData.parse(message.data);
				if(data == null) {
					if(mListener != null) {
						mListener.onError(102, binfo, event.message.event, event.message.subEvent);
					}
					
					return;
				}
				binfo.connectionData = data;
				
				mode = data.mode;
				// When the parsed mode is -1, the reply is sent at once and the method returns.
				// The reply is one zero byte, then the phone's Bluetooth address string, then 01,
				// all read as hex. If the address string is 12 hex digits, the payload is 8 bytes.
				// Stored keys are not touched and onConnected is not called.
				if(mode == -1) {
					String sData = "";
					sData += NCrypto.byteToHexString((byte)0);
					sData += CommonInfo.getBluetoothMacAddress(mManager.getContext());
					sData += "01";
					
					byte[] bytes = NCrypto.hexStringToByteArray(sData);
					res = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, message.event, message.subEvent, (byte)0xA1, bytes);
					mManager.requestAckLevel2Message(binfo, event.cmdId, res);
					
					return;
				}
				
				KeyData key = null;
				// Secure-version modules look the key up by the lock's normalized address. Older
				// modules use the keyIndex saved while handling the authentication event, so for
				// them authentication must be handled before the connection event.
				if (BleDeviceInfo.isSecVersion(binfo.moduleVersion, binfo.mode)) {
					String strBdAddress = binfo.deviceAddress;
					strBdAddress = NCrypto.normalizeMacAddress(strBdAddress);
					key = KeyManager.getInstance().getKeyWithAddress(strBdAddress);
				} else {
					key = KeyManager.getInstance().getKeyWithIndex(binfo.keyIndex);
				}
				
				// If no stored key is found, the event is dropped with no reply and no callback,
				// and the state stays ST_EVT_RECEIVED.
				if(key == null) {
					return;
				}
				
				key.reg_count = data.registCount;
				// The bridge address is written only when bridgeProvision is 0, bdAddressSource is
				// 1, no bridge address is stored yet and bridge_owner is false. Once it is set,
				// later connections never overwrite it.
				if(data.bridgeProvision == 0 && data.bdAddressSource == 1 && key.bridge_bdaddr == null && !key
                        .bridge_owner) {
					key.bridge_bdaddr = NCrypto.byteArrayToHexString(data.bdAddress);
					
					KeyManager.getInstance().save();
				}
				// A zero firmware version is treated as absent, so it never overwrites a version
				// already stored. The same holds for moduleFwVersion below.
				if(data.lockFwVersion != 0) {
					key.lockFwVersion = data.lockFwVersion;
				}
				if(data.moduleFwVersion != 0) {
					key.module_version = data.moduleFwVersion;
				}
				// The key is saved whether or not the bridge block saved it, so reg_count and the
				// firmware versions persist on every accepted connection.
				KeyManager.getInstance().save();
				
				// Three cases are checked in order, so a pending bridge registration takes
				// priority over a bridge addition. Each case builds the ConnectionData ack with a
				// different address source and status.
				byte[] encode = null;
				
				// Bridge registration: the ack carries the bridge's stored address with source 1.
				// ackStatus is 1, or 16 when the registration version counts as a secure version
				// in the phone-registration-by-bridge advertising mode.
				if(binfo.BridgeRegProcessing && binfo.BridgeRegInfoBdKeyData != null && binfo.BridgeRegInfoBdKeyData.bridge_bdaddr != null) {
					String addr = binfo.BridgeRegInfoBdKeyData.bridge_bdaddr;
					
					ConnectionData cData = new ConnectionData();
					cData.bdAddressSource = 1;
					cData.bdAddress = NCrypto.hexStringToByteArray(addr);
					cData.ackStatus = 1;
					
					if (BleDeviceInfo.isSecVersion(binfo.BridgeRegVersion, BleAdvertisingData.Mode.ADV_MODE_PHONE_REG_BY_BRIDGE)) {
						cData.ackStatus = 16;
					}
					
					encode = cData.encodeAck();
				} else if(binfo.BridgeAddProcessing && binfo.BridgeAddBridgeAddress != null) {
					// Bridge addition: the ack carries the address being added, with source 16 and
					// ackStatus 16.
					String addr = binfo.BridgeAddBridgeAddress;
					
					ConnectionData cData = new ConnectionData();
					cData.bdAddressSource = 16;
					cData.bdAddress = NCrypto.hexStringToByteArray(addr);
					cData.ackStatus = 1;
                    
					cData.ackStatus = 16;
					
					encode = cData.encodeAck();
				} else {
					// Plain phone connection: the ack carries the phone's own Bluetooth address,
					// with source 0 and ackStatus 1.
					String addr = CommonInfo.getBluetoothMacAddress(mManager.getContext());
					
					ConnectionData cData = new ConnectionData();
					cData.bdAddressSource = 0;
					cData.bdAddress = NCrypto.hexStringToByteArray(addr);
					cData.ackStatus = 1;
					
					encode = cData.encodeAck();
				}
				res = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, message.event, message.subEvent, (byte)0xA1, encode);
				mManager.requestAckLevel2Message(binfo, event.cmdId, res);
				
				// The app is notified only after the reply has been queued, and only on this
				// accepted path.
				if(mListener != null) {
					mListener.onConnected(binfo, data);
				}
				if(mListener != null) {
					mListener.onProgress(binfo, message.event, message.subEvent);
				}
			} else if(event.cmdId == NCommand.CMD_ID_7479_GET_LOCK_PROTOCOL_VERSION) {
				binfo.mNProtocolState = NProtocolManager.EventState.ST_EVT_RECEIVED;
				
				binfo.mNProtocolLastReqTid = 0;
				binfo.mNProtocolLastReqCmdId = 0;
				
				NMessageBase res;
				// The payload must be exactly 14 bytes; any other size reports error 101 and sends
				// no reply. Only the first byte is used, masked to the range 0 to 255.
				if(message.data == null || message.data.length != 14) {
					if(mListener != null) {
						mListener.onError(101, binfo, message.event, message.subEvent);
					}
					return;
				}
				int majorVersion = message.data[0] & 0xFF;
				binfo.lockProtocolVersion = majorVersion;
				KeyData key = KeyManager.getInstance().getKeyWithIndex(binfo.keyIndex);
				if(key != null) {
					// key.lockProtocolVersion is the value the lock-status handlers compare with
					// 41 when remapping status values. lockFwVersion is copied from binfo here,
					// not taken from this message.
					key.lockProtocolVersion = binfo.lockProtocolVersion;
					key.lockFwVersion = binfo.lockFwVersion;
					
					KeyManager.getInstance().save();
				}
				
				// The reply is 12 bytes: the first two are 3 and 1, and Java leaves the other ten
				// as zero.
				byte[] bytes = new byte[12];
				bytes[0] = 0x03;
				bytes[1] = 0x01;
				res = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, message.event, message.subEvent, (byte)0xA1, bytes);
				mManager.requestAckLevel2Message(binfo, event.cmdId, res);
				
				if(mListener != null) {
					mListener.onProgress(binfo, message.event, message.subEvent);
				}
			} else if(event.cmdId == NCommand.CMD_ID_7471_BRIDGE_PROVISION) {
				binfo.mNProtocolState = NProtocolManager.EventState.ST_EVT_RECEIVED;
				
				binfo.mNProtocolLastReqTid = 0;
				binfo.mNProtocolLastReqCmdId = 0;
				
				NMessageBase res;
				// 255 is the default when the payload is not exactly one byte. The byte is masked
				// because Java bytes are signed: 0x80 reads as -128 and becomes 128 after & 0xFF.
				int state = 255;
				if(message.data != null && message.data.length == 1) {
					state = message.data[0];
					state = state & 0xFF;
				}
				
				if(mListener != null) {
					mListener.onCompletedBridgeProvision(binfo, state);
				}
				
				// During a bridge addition, the reply carries BridgeAddKeys converted from hex.
				// Otherwise it has no payload.
				byte[] bytes = null;
				if(binfo.BridgeAddProcessing) {
					bytes = NCrypto.hexStringToByteArray(binfo.BridgeAddKeys);
				}
                
				res = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, message.event, message.subEvent, (byte)0xA1, bytes);
				mManager.requestAckLevel2Message(binfo, event.cmdId, res);
			} else if(event.cmdId == NCommand.CMD_ID_74BC_PHONE_BDADDR) {
				// The device goes straight back to ST_NULL and nothing is sent to the lock. The
				// listener is called only when the payload parses to a non-null object.
				binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
				binfo.mNProtocolLastReqTid = 0;
				binfo.mNProtocolLastReqCmdId = 0;
				
				if(mListener != null) {
					PhoneBdAddrData data = PhoneBdAddrData.parse(message.data);
					if(data != null) {
						mListener.onEvent(binfo, message.event, message.subEvent, data);
					}
				}
			} else if(event.cmdId == NCommand.CMD_ID_74C1_HOLD_UI_CONFIG) {
				// These two events only report progress. Neither the state nor the last-request
				// fields change.
				if(mListener != null) {
					mListener.onProgress(binfo, message.event, message.subEvent);
				}
			} else if(event.cmdId == NCommand.CMD_ID_74C2_ENTERING_REG_MODE) {
				if(mListener != null) {
					mListener.onProgress(binfo, message.event, message.subEvent);
				}
			} else if(event.cmdId == NCommand.CMD_ID_74C3_LONG_CONNECTION) {
				// The state resets first, and the listener gets the event with a null payload. The
				// follow-up status request below is sent only when setting mode is on for this
				// lock's normalized address.
				binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
				binfo.mNProtocolLastReqTid = 0;
				binfo.mNProtocolLastReqCmdId = 0;
				
				if(mListener != null) {
					mListener.onEvent(binfo, message.event, message.subEvent, null);
				}
				
				if(CommonInfo.getSettingMode(NCrypto.normalizeMacAddress(binfo.deviceAddress))) {
					try {
						// This blocks the calling thread for 300 ms before the status request is
						// built.
						Thread.sleep(300);
					} catch(Exception e) {
						e.printStackTrace();
					}
					
					// The request is skipped if the last touch was more than 30 s ago. For
					// example, a touch at T and a check at T+31000 gives 31000 > 30000, so it
					// returns. A timestamp of 0 is not checked, so the request is sent.
					if(CommonInfo.LAST_TOUCH_TIMESTAMP != 0 && (System.currentTimeMillis() - CommonInfo.LAST_TOUCH_TIMESTAMP) > 30*1000) {
						return;
					}
					
					// This asks for lock status with event 0x11, sub-event 0x00 and type 0xA0 and
					// no payload, with no request listener. The reply is handled by the 0x11
					// branch of transitionFromResWait.
					NMessageBase res = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)0x11, (byte)0x00, (byte)0xA0, null);
					mManager.requestNormalType(binfo, res, null);
				}
			} else if(event.cmdId == NCommand.CMD_ID_11_GET_LOCK_STATUS) {
				// Unsolicited status report. The state is reset whether or not the payload is
				// valid.
				binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
				binfo.mNProtocolLastReqTid = 0;
				binfo.mNProtocolLastReqCmdId = 0;
				
				int value = 255;
				String address = binfo.getBleAddress();
				
				// Only a one-byte payload is a valid status. Anything else reaches only the
				// request listener, as error 101; mListener hears nothing.
				if(message.data != null && message.data.length == 1) {
					value = message.data[0] & 0xFF;

					String strBdAddress = binfo.deviceAddress;
					strBdAddress = NCrypto.normalizeMacAddress(strBdAddress);
					KeyData key = KeyManager.getInstance().getKeyWithAddress(strBdAddress);
					// Older locks use different status values. When the stored protocol version is
					// below 41, 0 becomes 0x12 and 0x21 becomes 0xFF. For example, version 40 with
					// byte 0x00 gives 0x12, while version 41 keeps 0.
					if(key != null && key.lockProtocolVersion < 41) {
						if(value == 0) {
							value = 0x12;
						} else if(value == 0x21) {
							value = 0xFF;
						}
					}
					
					if (binfo != null) {
						binfo.setState(value);
					}
					
					// An event listener is present only if one was attached to this NEvent. The
					// value reaches it as the int argument and reaches mListener boxed as an
					// Integer.
					if(event.listener != null) {
						event.listener.onData(address, event.cmdId, value, null, null);
					}
					
					if(mListener != null) {
						mListener.onEvent(binfo, message.event, message.subEvent, value);
					}
				} else {
					if(event.listener != null) {
						event.listener.onError(address, event.cmdId, 101, -1, null, null);
					}
				}
			} else if(event.cmdId == NCommand.CMD_ID_30_ALARM_REPORT) {
				// The ack is queued before parsing. The lock gets its reply even if parsing fails
				// or no listener is set, and the state fields are not changed.
				NMessageBase response = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, message.event, message.subEvent, (byte)0xA1, null);
				mManager.requestAckLevel2Message(binfo, event.cmdId, response);
				
				if(mListener != null) {
					AlarmReportData data = AlarmReportData.parse(message.data);
					if(data == null) {
						return;
					}
					
					int alarmType = data.alarmType;
					// Alarm types 18, 21, 24 and 27 mark binfo locked; 19, 22 and 25 mark it
					// unlocked. Type 35 sets the door state from alarmLevle: 0 gives true, 1 gives
					// false, and other levels leave it unchanged.
					if(alarmType == 18 || alarmType == 21 || alarmType == 24 || alarmType == 27) {
						if(binfo != null) {
							binfo.setLockState(true);
						}
					} else if(alarmType == 19 || alarmType == 22 || alarmType == 25) {
						if(binfo != null) {
							binfo.setLockState(false);
							
							// unlock by the key's own slot may trigger a push notification
							if(alarmType == 25) {
								String strBdAddress = NCrypto.normalizeMacAddress(binfo.deviceAddress);
								KeyData key = KeyManager.getInstance().getKeyWithAddress(strBdAddress);
								// A notification needs the key's standaloneNotificationSetting
								// flag and an alarmLevle equal to the key's own slot number. The
								// key is found by the lock's normalized address.
								if(key != null && key.standaloneNotificationSetting && data.alarmLevle == key.keySlot.intValue()) {
									requestNotifyUnlockEvent(mManager.getContext(), key);
								}
							}
						}
					} else if(alarmType == 35 && binfo != null) {
						if(data.alarmLevle == 0) {
							binfo.setDoorState(true);
						} else if(data.alarmLevle == 1) {
							binfo.setDoorState(false);
						}
					}
					
					mListener.onAlarmReportData(binfo, data);
				}
			} else if(event.cmdId == NCommand.CMD_ID_31_EVT_USER_ADDED) {
				// Any non-null payload is passed to UserCodeData.parse. The result is forwarded
				// without a null check, and a null payload is forwarded as null.
				Object data = null;
				if(message.data != null) {
					UserCodeData oData = UserCodeData.parse(message.data);
					data = oData;
				}
				if(mListener != null) {
					mListener.onEvent(binfo, message.event, message.subEvent, data);
				}
			} else if(event.cmdId == NCommand.CMD_ID_32_EVT_USER_DELETED) {
				Object data = null;
				// A one-byte payload is forwarded as an Integer from 0 to 255. Any other payload
				// is forwarded as null.
				if(message.data != null && message.data.length == 1) {
					int failNumber = message.data[0] & 0xFF;
					data = failNumber;
				}
				if(mListener != null) {
					mListener.onEvent(binfo, message.event, message.subEvent, data);
				}
			} else if(event.cmdId == NCommand.CMD_ID_33_EVT_CONFIG_REPORT) {
				if(mListener != null) {
					mListener.onProgress(binfo, message.event, message.subEvent);
				}
			} else if(event.cmdId == NCommand.CMD_ID_34_GET_TIME) {
				// The lock asks for the time. The reply always uses event 0x34 and sub-event 0x00
				// rather than echoing the message, with a payload from GetTimeData.encode().
				binfo.mNProtocolState = NProtocolManager.EventState.ST_EVT_RECEIVED;
				
				binfo.mNProtocolLastReqTid = 0;
				binfo.mNProtocolLastReqCmdId = 0;
				
				NMessageBase response;
				
				byte[] bytes = GetTimeData.encode();
				response = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)0x34, (byte)0x00, (byte)0xA1, bytes);
				mManager.requestAckLevel2Message(binfo, event.cmdId, response);
				
				if(mListener != null) {
					mListener.onProgress(binfo, message.event, message.subEvent);
				}
			} else if(event.cmdId == NCommand.CMD_ID_38_GET_DATETIME) {
				// Same flow as the time request, but the reply uses event 0x38 and the payload
				// comes from GetTimeData.encode2().
				binfo.mNProtocolState = NProtocolManager.EventState.ST_EVT_RECEIVED;
				
				binfo.mNProtocolLastReqTid = 0;
				binfo.mNProtocolLastReqCmdId = 0;
				
				NMessageBase response;
				
				byte[] bytes = GetTimeData.encode2();
				response = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte)0x38, (byte)0x00, (byte)0xA1, bytes);
				mManager.requestAckLevel2Message(binfo, event.cmdId, response);
				
				if(mListener != null) {
					mListener.onProgress(binfo, message.event, message.subEvent);
				}
			} else if(event.cmdId == NCommand.CMD_ID_52_EVT_USER_CREDENTIAL_ADDED) {
				CredentialData oData = null;
				oData = CredentialData.parse(message.data);
				// A payload that does not parse is dropped: no callback is made and no state
				// changes.
				if(oData==null) return;
				if(mListener != null) {
					mListener.onEvent(binfo, message.event, message.subEvent, oData);
				}
			} else if(event.cmdId == NCommand.CMD_ID_53_EVT_USER_CREDENTIAL_DELETED) {
				if(mListener != null) {
					mListener.onEvent(binfo, message.event, message.subEvent, null);
				}
			} else if(event.cmdId == NCommand.CMD_ID_57_USER_CREDENTIAL_UNLOCK) {
				CredentialLockUnlockData oData = null;
				// If parsing fails, the method returns before the lock state, the callback and the
				// ack. The lock then receives no acknowledgement for this event.
				oData = CredentialLockUnlockData.parse(message.data);
				if(oData==null) return;
				
				// binfo is marked unlocked before the listener runs, so a listener reading binfo
				// sees the new state.
				if (binfo != null) {
					binfo.setLockState(false);
				}
				
				if(mListener != null) {
					mListener.onEvent(binfo, message.event, message.subEvent, oData);
				}
				NMessageBase response = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, message.event, message.subEvent, (byte)0xA1, null);
				mManager.requestAckLevel2Message(binfo, event.cmdId, response);
			} else if(event.cmdId == NCommand.CMD_ID_59_USER_CREDENTIAL_LOCK) {
				CredentialLockUnlockData oData = null;
				// This mirrors the unlock branch but marks binfo locked. It passes null to the
				// listener instead of the parsed data.
				oData = CredentialLockUnlockData.parse(message.data);
				if(oData==null) return;
				
				if (binfo != null) {
					binfo.setLockState(true);
				}
				
				if(mListener != null) {
					mListener.onEvent(binfo, message.event, message.subEvent, null);
				}
				
				NMessageBase response = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, message.event, message.subEvent, (byte)0xA1, null);
				mManager.requestAckLevel2Message(binfo, event.cmdId, response);
			} else if(event.cmdId == NCommand.CMD_ID_74B6_GET_TRACE_RECORDS) {
				if(mListener != null) {
					// The parsed trace data is forwarded as returned, even if null. The state is
					// not changed for this unsolicited form.
					GetTraceData response = GetTraceData.parse(message.data);
					
					mListener.onTraceData(binfo, response);
				}
				
			} else if(event.cmdId == NCommand.CMD_ID_SEC_PT_01_VER_PUBLIC_KEY) {
				// The lock's public key arrives in frames. If mSecModel is null, nothing is sent
				// and no callback is made, even though the state has already moved.
				binfo.mNProtocolState = NProtocolManager.EventState.ST_EVT_RECEIVED;
				binfo.mNProtocolLastReqTid = 0;
				binfo.mNProtocolLastReqCmdId = 0;
				
				NMessageSec secMessage = (NMessageSec)message;
				if(secMessage != null) {
					if (binfo.mSecModel != null) {
						// A one-element array works as an out-parameter, so concatDataframe can
						// report an error code in err[0] beside its return value.
						int[] err = new int[1];
						byte[] keyData = secMessage.concatDataframe(binfo.mSecModel.ekr, err);
						if (keyData != null) {
							byte ackResult = 1;
							// A joined key of exactly 32 bytes gets ack result 1; any other length
							// gets 2. The ack is event 2 divided under 0x02.
							if (keyData.length != 32) {
								ackResult = 2;
							}
							
							NMessageSec ackMessage = new NMessageSec();
							byte[] data = new byte[1];
							data[0] = ackResult;
							ackMessage.event = 2;
							ackMessage.divideMessage((byte)0x02, data);
							
							mManager.requestAckLevel2Message(binfo, NCommand.CMD_ID_SEC_PT_02_VER_PUBLIC_KEY_ACK, ackMessage);
							
							// The ack is queued before calculateSKc_EKc runs. That method receives
							// the lock's key only when the length check passed.
							if (ackResult == 1) {
								binfo.mSecModel.calculateSKc_EKc(keyData);
							}
						} else {
							// When concatDataframe returns null with a nonzero code, that code
							// goes back in a 0x10 frame through sendMessage, outside the ack path.
							// A null result with code 0 sends nothing.
							byte error = (byte)(err[0] & 0xFF);
							if (error != 0) {
								NMessageSec errorMessage = new NMessageSec();
								byte[] data = new byte[1];
								data[0] = error;
								errorMessage.divideMessage((byte)0x10, data);
								byte[] msgBase = errorMessage.getData();
								mManager.sendMessage(binfo, msgBase);
							}
						}
					}
				}
			} else if(event.cmdId == NCommand.CMD_ID_SEC_PT_02_VER_PUBLIC_KEY_ACK) {
				// The lock's answer to the phone's public key. The state is reset at once, and a
				// first byte other than 1 reports error 201. Frames that cannot be joined are
				// handled as in the 0x01 branch.
				binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
				binfo.mNProtocolLastReqTid = 0;
				binfo.mNProtocolLastReqCmdId = 0;
				
				NMessageSec secMessage = (NMessageSec)message;
				if(secMessage != null) {
					if (binfo.mSecModel != null) {
						int[] err = new int[1];
						byte[] handshakeData = secMessage.concatDataframe(binfo.mSecModel.ekr, err);
						if (handshakeData != null && handshakeData.length > 0) {
							int code = handshakeData[0] & 0xFF;
							if (code != 1) {
								if (mListener != null) {
									mListener.onError(201, binfo, event.message.event,
                                            event.message.subEvent);
								}
							}
						} else {
							byte error = (byte)(err[0] & 0xFF);
							if (error != 0) {
								NMessageSec errorMessage = new NMessageSec();
								byte[] data = new byte[1];
								data[0] = error;
								errorMessage.divideMessage((byte)0x10, data);
								byte[] msgBase = errorMessage.getData();
								mManager.sendMessage(binfo, msgBase);
							}
						}
					}
				}
			} else if(event.cmdId == NCommand.CMD_ID_SEC_PT_03_AUTHENTICATION_EVENT_ACK) {
				// The lock's answer to the authentication step. A byte 0 other than 1 reports
				// error 201. A byte 1 equal to 1 on a secure-version module replaces the stored
				// session key, as described below.
				binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
				binfo.mNProtocolLastReqTid = 0;
				binfo.mNProtocolLastReqCmdId = 0;
				
				NMessageSec secMessage = (NMessageSec)message;
				if(secMessage != null) {
					if (binfo.mSecModel != null) {
						int[] err = new int[1];
						byte[] handshakeData = secMessage.concatDataframe(binfo.mSecModel.ekr, err);
						if (handshakeData != null && handshakeData.length > 0) {
							int code = 0;
							if (handshakeData.length >= 1) {
								code = handshakeData[0] & 0xFF;
								if (code != 1) {
									if (mListener != null) {
										mListener.onError(201, binfo, event.
                                                message.event, event.message
                                                .subEvent);
									}
								}
							}
							
							if (handshakeData.length >= 2) {
								code = handshakeData[1] & 0xFF;
								// skc is stored in the keystore under the lock's normalized
								// address plus "SKr", and the record is kept in CommonInfo.
								// Reading it back means skr and the derived ekr come from the
								// stored copy. Later frames for ids above CMD_ID_SEC_BASE are
								// encrypted with this ekr.
								if (code == 1 && BleDeviceInfo.isSecVersion(binfo.moduleVersion, binfo.mode)) {
									byte[] key = binfo.mSecModel.skc;
									String keyName = NCrypto.normalizeMacAddress(binfo.deviceAddress) + "SKr";
									
									SKData skData = SecureProtocolUtils.storeSKToKeyStore(key, keyName);
									CommonInfo.setSecSK(mManager.getContext(), keyName, skData);
									
									byte[] skKey = SecureProtocolUtils.getSKFromKeyStore(skData.alias, skData.encData, skData.encIV);
									// The constant IV string is passed to the PBKDF2 derivation
									// together with the key bytes read back from the keystore.
									String defaultIV = "0000000000000000";
									byte[] ekKey = SecurityModel.calculateEKUsingPBKDF2(defaultIV, skKey);
									
									binfo.mSecModel.skr = skKey;
									binfo.mSecModel.ekr = ekKey;
								}
							}
						} else {
							byte error = (byte)(err[0] & 0xFF);
							if (error != 0) {
								NMessageSec errorMessage = new NMessageSec();
								byte[] data = new byte[1];
								data[0] = error;
								errorMessage.divideMessage((byte)0x10, data);
								byte[] msgBase = errorMessage.getData();
								mManager.sendMessage(binfo, msgBase);
							}
						}
					}
				}
			}
		}
		else if(event.cmdType == NCommand.CMD_TYPE_REQ) {
			// bState records whether sendData reported success. It is false if nothing was sent,
			// for example when mSecModel is null.
			boolean bState = false;
			
			// Most requests wait in ST_RES_WAIT for a reply. Lock operation, protocol version and
			// handshake steps 0x01 and 0x03 return straight to ST_NULL. Any id not listed returns
			// here without sending anything.
			switch(event.cmdId) {
				case NCommand.CMD_ID_747A_GET_MODULE_FIRMWARE_VERSION:
				case NCommand.CMD_ID_0A_SET_ALARM:
				case NCommand.CMD_ID_0B_UNSET_ALARM:
				case NCommand.CMD_ID_11_GET_LOCK_STATUS:
				case NCommand.CMD_ID_12_ADD_1_USER_CODE:
				case NCommand.CMD_ID_13_DELETE_USER_CODES:
				case NCommand.CMD_ID_15_GET_1_USER_CODE:
				case NCommand.CMD_ID_16_SET_1_USER_CODE_STATUS:
				case NCommand.CMD_ID_17_GET_1_USER_CODE_STATUS:
				case NCommand.CMD_ID_18_SET_CONFIG_PARAMS:
				case NCommand.CMD_ID_19_GET_CONFIG_PARAMS:
				case NCommand.CMD_ID_1A_GET_BATTERY_LEVEL:
				case NCommand.CMD_ID_1B_GET_PRODUCT_DATA:
				case NCommand.CMD_ID_1C_GET_NUMBER_OF_USERS_SUPPORTED:
				case NCommand.CMD_ID_1E_GET_LOCK_FUNCTIONS:
				case NCommand.CMD_ID_22_GET_LOCK_SERIAL_NUMBER:
				case NCommand.CMD_ID_24_SET_CONFIG_PARAMS_TO_DEFAULT:
				case NCommand.CMD_ID_28_SET_DAILY_REPEATING_SCHEDULE:
				case NCommand.CMD_ID_29_GET_DAILY_REPEATING_SCHEDULE:
				case NCommand.CMD_ID_2A_GET_MODEL_IDENTIFIER:
				case NCommand.CMD_ID_2B_GET_DOOR_STATUS:
				case NCommand.CMD_ID_50_ADD_1_USER_CREDENTIAL:
				case NCommand.CMD_ID_51_DELETE_USER_CREDENTIALS:
				case NCommand.CMD_ID_53_EVT_USER_CREDENTIAL_DELETED:
				case NCommand.CMD_ID_54_GET_1_USER_CREDENTIAL:
				case NCommand.CMD_ID_55_GET_NUMBER_OF_USER_CREDENTIALS_SUPPORTED:
				case NCommand.CMD_ID_5F_GET_USER_SCHEDULE_STATUS:
				case NCommand.CMD_ID_60_ENABLE_DAILY_REPEATING_SCHEDULE:
				case NCommand.CMD_ID_61_SET_USER_YEAR_DAY_SCHEDULE:
				case NCommand.CMD_ID_62_GET_USER_YEAR_DAY_SCHEDULE:
				case NCommand.CMD_ID_63_ENABLE_YEAR_DAY_SCHEDULE:
				case NCommand.CMD_ID_64_GET_USER_SCHEDULES:
				case NCommand.CMD_ID_74AE_DELETE_BRIDGE:
				case NCommand.CMD_ID_74B1_CREDENTIAL_LIST:
				case NCommand.CMD_ID_74B2_GET_SETTINGS:
				case NCommand.CMD_ID_74B3_VERIFY_MASTER_PINCODE:
				case NCommand.CMD_ID_74B4_CHANGE_TO_REG_MODE:
				case NCommand.CMD_ID_74B6_GET_TRACE_RECORDS:
				case NCommand.CMD_ID_74B7_LOOKOUT_ALL:
				case NCommand.CMD_ID_74B8_DISCONNECT:
				case NCommand.CMD_ID_74B9_HOLD_UI:
				case NCommand.CMD_ID_74BA_MODULE_VERSION:
				case NCommand.CMD_ID_74BC_PHONE_BDADDR:
				case NCommand.CMD_ID_74BD_MODULE_IDENTITY:
				case NCommand.CMD_ID_74C4_CHANGE_TO_BRIDGE_REG_MODE:
				case NCommand.CMD_ID_74C5_CLEAR_ALL:
				case NCommand.CMD_ID_74C6_MODULE_CONFIGURATION:
					binfo.mNProtocolState = NProtocolManager.EventState.ST_RES_WAIT;
					break;
				case NCommand.CMD_ID_74BE_MODULE_OTA: {
					String strBdAddress = binfo.deviceAddress;
					strBdAddress = NCrypto.normalizeMacAddress(strBdAddress);
					KeyData key = KeyManager.getInstance().getKeyWithAddress(strBdAddress);
					// OTA waits for a reply only when the stored module_version is above 41. With
					// no key, or a version of 41 or lower, it is sent without waiting. For
					// example, 42 gives ST_RES_WAIT and 41 gives ST_NULL.
					if(key == null || key.module_version <= 41) {
						binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
						binfo.mNProtocolLastReqTid = 0;
						binfo.mNProtocolLastReqCmdId = 0;
					} else {
						binfo.mNProtocolState = NProtocolManager.EventState.ST_RES_WAIT;
					}
					break;
				}
				case NCommand.CMD_ID_7479_GET_LOCK_PROTOCOL_VERSION:
				case NCommand.CMD_ID_10_LOCK_OPERATION:
				case NCommand.CMD_ID_SEC_PT_01_VER_PUBLIC_KEY:
				case NCommand.CMD_ID_SEC_PT_03_AUTHENTICATION_EVENT_ACK:
					binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
					binfo.mNProtocolLastReqTid = 0;
					binfo.mNProtocolLastReqCmdId = 0;
					break;
				default:
					return;
			}
			
			// Secure modules send the message in frames. Ids at or below CMD_ID_SEC_BASE use ekc;
			// ids above use ekr and are sent as they are already divided.
			if(BleDeviceInfo.isSecVersion(binfo.moduleVersion, binfo.mode)) {
				NMessageSec secMessage = (NMessageSec)event.message;
				if(secMessage != null && binfo.mSecModel != null) {
					byte[] keys;
					if(event.cmdId <= NCommand.CMD_ID_SEC_BASE) {
						keys = binfo.mSecModel.ekc;
						// mSentMessage of -1 means no part has been sent yet. Only then is the
						// message encoded and divided into 0x05 frames. If parts were produced,
						// the event is registered as the manager's multi job.
						if(secMessage.mSentMessage == -1) {
							byte[] dataframe = secMessage.encode();
							secMessage.divideMessage((byte)0x05, dataframe);
							
							if(secMessage.mLstSendMessages != null && secMessage.mLstSendMessages.size() > 0) {
								if(secMessage.mSentMessage == -1) {
									mManager.setMultiJob(event);
								}
							}
						}
						if(secMessage.mLstSendMessages != null && secMessage.mLstSendMessages.size() > 0) {
							// With one part and mSentMessage -1, -1+2 = 1 < 1 is false, so
							// ST_RES_WAIT is kept. With two or more parts the state drops to
							// ST_NULL, but the last-request fields are left as they are.
							if((secMessage.mSentMessage+2) < secMessage.mLstSendMessages.size()) {
								binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
							}
						}
					} else {
						keys = binfo.mSecModel.ekr;
					}
					// encodeSec runs on every call, including calls made after the first part has
					// gone.
					byte[] enc_msgs = secMessage.encodeSec(keys);
					bState = binfo.sendData(enc_msgs);
				}
			} else {
				// Non-secure modules: a numeric key from the counter data encodes the whole
				// message, which is sent in one write.
				int scode_key = NCrypto.generateKeyFromCounter(binfo.getCounterData());
				byte[] enc_msgs = ((NMessage)event.message).encode2(scode_key);
				
				bState = binfo.sendData(enc_msgs);
			}
			
			// Lock operation and protocol-version requests expect no response here. Their request
			// listener learns right away whether sendData succeeded: onData with 0 on success,
			// onError with codes 0 and 0 on failure.
			if(event.cmdId == NCommand.CMD_ID_10_LOCK_OPERATION || event.cmdId == NCommand.CMD_ID_7479_GET_LOCK_PROTOCOL_VERSION || event.cmdId == NCommand.CMD_ID_74B5_STAY_CONNECTION) {
				if(event.listener != null) {
					if(bState) {
						event.listener.onData(binfo.deviceAddress, event.cmdId, 0, null, null);
					} else {
						event.listener.onError(binfo.deviceAddress, event.cmdId, 0, 0, null, null);
					}
				}
			}
		}
		else if(event.cmdType == NCommand.CMD_TYPE_RES) {
			transitionFromResWait(event);
		}
		else if(event.cmdType == NCommand.CMD_TYPE_ACK2) {
			// The state resets before sending, so the acknowledgement never waits for anything.
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(BleDeviceInfo.isSecVersion(binfo.moduleVersion, binfo.mode)) {
				NMessageSec secMessage = (NMessageSec)event.message;
				if(secMessage != null && binfo.mSecModel != null) {
					byte[] keys;
					// For ids at or below CMD_ID_SEC_BASE, the ack is encoded and divided into
					// 0x05 frames on every call. Unlike a request, it is not registered as a multi
					// job.
					if(event.cmdId <= NCommand.CMD_ID_SEC_BASE) {
						keys = binfo.mSecModel.ekc;
						byte[] dataframe = secMessage.encode();
						secMessage.divideMessage((byte)0x05, dataframe);
					} else {
						keys = binfo.mSecModel.ekr;
					}
					byte[] enc_msgs = secMessage.encodeSec(keys);
					binfo.sendData(enc_msgs);
				}
			} else {
				int scode_key = NCrypto.generateKeyFromCounter(binfo.getCounterData());
				byte[] enc_msgs = ((NMessage)event.message).encode2(scode_key);
				
				binfo.sendData(enc_msgs);
			}
		}
	}

	/**
	 * Decodes the lock's reply to an earlier request. Nearly every branch resets the state and
	 * last-request fields, then calls event.listener. onData carries an int, a hex string or a
	 * parsed object; onError uses code 101 when the payload has the wrong size or does not parse.
	 * A cmdId with no branch leaves the state unchanged.
	 */
	@Override
	void transitionFromResWait(NEvent event) {
		BleDeviceInfo binfo = event.binfo;
		NMessageBase message = event.message;
		
		// Replies report getBleAddress() to the request listener. The send-result callbacks in
		// transitionFromNull pass binfo.deviceAddress instead.
		String address = binfo.getBleAddress();
		
		if(event.cmdId == NCommand.CMD_ID_0A_SET_ALARM) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				// Set/unset alarm, lock operation and the other write-style replies carry no
				// result value, so -1 is passed as the integer argument.
				event.listener.onData(address, event.cmdId, -1, null, null);
			}
		} else if(event.cmdId == NCommand.CMD_ID_0B_UNSET_ALARM) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				event.listener.onData(address, event.cmdId, -1, null, null);
			}
		} else if(event.cmdId == NCommand.CMD_ID_10_LOCK_OPERATION) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				event.listener.onData(address, event.cmdId, -1, null, null);
			}
		} else if(event.cmdId == NCommand.CMD_ID_11_GET_LOCK_STATUS) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			// A one-byte payload is the status. Anything else reports error 101 to the request
			// listener only.
			if(message.data != null && message.data.length == 1) {
				int value = message.data[0] & 0xFF;

				String strBdAddress = binfo.deviceAddress;
				strBdAddress = NCrypto.normalizeMacAddress(strBdAddress);
				KeyData key = KeyManager.getInstance().getKeyWithAddress(strBdAddress);
				if(key != null) {
					boolean leverLock = ProductConsts.isLeverLock(key.lock_info);
					boolean miniLock = ProductConsts.isMiniLock(key.lock_info);
					// Remapping here goes further than in the event path. It applies to protocol
					// version below 41, lever locks and mini locks: 0 becomes 0x12, 0x21 becomes
					// 0xFF, and then any value from 1 to 254 becomes 0x12. So 0x05 gives 0x12,
					// 0x21 gives 0xFF and 0x00 gives 0x12.
					if(key.lockProtocolVersion < 41 || leverLock || miniLock) {
						if(value == 0) {
							value = 0x12;
						} else if(value == 0x21) {
							value = 0xFF;
						}
						if(value > 0 && value < 0xFF) {
							value = 0x12;
						}
					}
				}
				
				if (binfo != null) {
					binfo.setState(value);
				}
				
				if(event.listener != null) {
					event.listener.onData(address, event.cmdId, value, null, null);
				}
				
				if(mListener != null) {
					mListener.onEvent(binfo, message.event, message.subEvent, value);
				}
			} else {
				if(event.listener != null) {
					event.listener.onError(address, event.cmdId, 101, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_12_ADD_1_USER_CODE) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				if(event.listener != null) {
					event.listener.onData(address, event.cmdId, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_13_DELETE_USER_CODES) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				event.listener.onData(address, event.cmdId, -1, null, null);
			}
		} else if(event.cmdId == NCommand.CMD_ID_15_GET_1_USER_CODE) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			// The result of parse15 is forwarded as returned, even if null. This branch has no
			// error path.
			UserCodeData data = UserCodeData.parse15(message.data);
			
			if(event.listener != null) {
				event.listener.onData(address, event.cmdId, -1, null, data);
			}
		} else if(event.cmdId == NCommand.CMD_ID_16_SET_1_USER_CODE_STATUS) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				event.listener.onData(address, event.cmdId, -1, null, null);
			}
		} else if(event.cmdId == NCommand.CMD_ID_17_GET_1_USER_CODE_STATUS) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				// One-byte integer replies are masked to 0 to 255, and any other size is reported
				// as error 101. The same pattern is used for battery level and number of users.
				if(message.data != null && message.data.length == 1) {
					int result = message.data[0] & 0xFF;
					event.listener.onData(address, event.cmdId, result, null, null);
				} else {
					event.listener.onError(address, event.cmdId, 101, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_18_SET_CONFIG_PARAMS) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			// Setting config parameters always reports 0, not -1, whatever the payload holds.
			if(event.listener != null) {
				event.listener.onData(address, event.cmdId, 0, null, null);
			}
		} else if(event.cmdId == NCommand.CMD_ID_19_GET_CONFIG_PARAMS) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				ConfigParamData data = ConfigParamData.parse(message.data);
				if(data != null) {
					event.listener.onData(address, event.cmdId, -1, null, data);
				} else {
					event.listener.onError(address, event.cmdId, 101, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_1A_GET_BATTERY_LEVEL) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				if(message.data != null && message.data.length == 1) {
					int result = message.data[0] & 0xFF;
					event.listener.onData(address, event.cmdId, result, null, null);
				} else {
					event.listener.onError(address, event.cmdId, 101, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_1B_GET_PRODUCT_DATA) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				ProductData data = ProductData.parse(message.data);
				if(data != null) {
					event.listener.onData(address, event.cmdId, -1, null, data);
				} else {
					event.listener.onError(address, event.cmdId, 101, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_1C_GET_NUMBER_OF_USERS_SUPPORTED) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				if(message.data != null && message.data.length == 1) {
					int result = message.data[0] & 0xFF;
					event.listener.onData(address, event.cmdId, result, null, null);
				} else {
					event.listener.onError(address, event.cmdId, 101, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_1E_GET_LOCK_FUNCTIONS) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				LockFunctionData data = LockFunctionData.parse(message.data);
				if(data != null) {
					event.listener.onData(address, event.cmdId, -1, null, data);
				} else {
					event.listener.onError(address, event.cmdId, 101, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_22_GET_LOCK_SERIAL_NUMBER) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				// The serial number must be exactly 4 bytes. It is passed as a hex string in the
				// String argument, with no parsed object.
				if(message.data != null && message.data.length == 4) {
					String password = NCrypto.byteArrayToHexString(message.data);
					event.listener.onData(address, event.cmdId, -1, password, null);
				} else {
					event.listener.onError(address, event.cmdId, 101, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_24_SET_CONFIG_PARAMS_TO_DEFAULT) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				event.listener.onData(address, event.cmdId, -1, null, null);
			}
		} else if(event.cmdId == NCommand.CMD_ID_28_SET_DAILY_REPEATING_SCHEDULE) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				SetDailyRepeatingScheduleData data = SetDailyRepeatingScheduleData.parse(message.data);
				if(data != null) {
					event.listener.onData(address, event.cmdId, -1, null, data);
				} else {
					event.listener.onError(address, event.cmdId, 101, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_29_GET_DAILY_REPEATING_SCHEDULE) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				GetDailyRepeatingScheduleData data = GetDailyRepeatingScheduleData.parse(message.data);
				if(data != null) {
					event.listener.onData(address, event.cmdId, -1, null, data);
				} else {
					event.listener.onError(address, event.cmdId, 101, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_2A_GET_MODEL_IDENTIFIER) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				// Any non-empty payload is accepted, and its bytes are passed as a hex string.
				if(message.data != null && message.data.length > 0) {
					String hexData = NCrypto.byteArrayToHexString(message.data);
					event.listener.onData(address, event.cmdId, -1, hexData, null);
				} else {
					event.listener.onError(address, event.cmdId, 101, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_2B_GET_DOOR_STATUS) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				DoorStatusData data = DoorStatusData.parse(message.data);
				if(data != null) {
					event.listener.onData(address, event.cmdId, -1, null, data);
				} else {
					event.listener.onError(address, event.cmdId, 101, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_30_ALARM_REPORT) {
			// Unlike the other replies, this branch leaves the state and last-request fields
			// unchanged.
			if(event.listener != null) {
				AlarmReportData data = AlarmReportData.parse(message.data);

				if(data != null) {
					event.listener.onData(address, event.cmdId, -1, null, data);
				} else {
					event.listener.onError(address, event.cmdId, 101, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_50_ADD_1_USER_CREDENTIAL) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				event.listener.onData(address, event.cmdId, -1, null, null);
			}
		} else if(event.cmdId == NCommand.CMD_ID_51_DELETE_USER_CREDENTIALS) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				event.listener.onData(address, event.cmdId, -1, null, null);
			}
		} else if(event.cmdId == NCommand.CMD_ID_53_EVT_USER_CREDENTIAL_DELETED) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				event.listener.onData(address, event.cmdId, -1, null, null);
			}
		} else if(event.cmdId == NCommand.CMD_ID_54_GET_1_USER_CREDENTIAL) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				CredentialData data = CredentialData.parse(message.data);
				if(data != null) {
					event.listener.onData(address, event.cmdId, -1, null, data);
				} else {
					event.listener.onError(address, event.cmdId, 101, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_55_GET_NUMBER_OF_USER_CREDENTIALS_SUPPORTED) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				CredentialSupportedData data = CredentialSupportedData.parse(message.data);
				if(data != null) {
					event.listener.onData(address, event.cmdId, -1, null, data);
				} else {
					event.listener.onError(address, event.cmdId, 101, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_5F_GET_USER_SCHEDULE_STATUS) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				// Three bytes give the first two as hex in the String argument and the third,
				// masked, as the int. Any other size still counts as success, with value 0 and a
				// null string.
				if(message.data != null && message.data.length == 3) {
					String hexData = NCrypto.byteArrayToHexString(Arrays.copyOfRange(message.data, 0, 2));
					int value = message.data[2] & 0xFF;
					event.listener.onData(address, event.cmdId, value, hexData, null);
				} else {
					event.listener.onData(address, event.cmdId, 0, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_60_ENABLE_DAILY_REPEATING_SCHEDULE) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				EnableDailyRepeatingScheduleData data = EnableDailyRepeatingScheduleData.parse(message.data);
				if(data != null) {
					event.listener.onData(address, event.cmdId, -1, null, data);
				} else {
					event.listener.onError(address, event.cmdId, 101, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_61_SET_USER_YEAR_DAY_SCHEDULE) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				// The same split as the schedule-status reply, but a wrong size reports value -1
				// instead of 0.
				if(message.data != null && message.data.length == 3) {
					String hexData = NCrypto.byteArrayToHexString(Arrays.copyOfRange(message.data, 0, 2));
					int value = message.data[2] & 0xFF;
					event.listener.onData(address, event.cmdId, value, hexData, null);
				} else {
					event.listener.onData(address, event.cmdId, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_62_GET_USER_YEAR_DAY_SCHEDULE) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				GetUserYearDayScheduleData data = GetUserYearDayScheduleData.parse(message.data);
				if(data != null) {
					event.listener.onData(address, event.cmdId, -1, null, data);
				} else {
					event.listener.onError(address, event.cmdId, 101, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_63_ENABLE_YEAR_DAY_SCHEDULE) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				EnableUserYearDayScheduleData data = EnableUserYearDayScheduleData.parse(message.data);
				if(data != null) {
					event.listener.onData(address, event.cmdId, -1, null, data);
				} else {
					event.listener.onError(address, event.cmdId, 101, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_64_GET_USER_SCHEDULES) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				GetUserScheduleData data = GetUserScheduleData.parse(message.data);
				if(data != null) {
					event.listener.onData(address, event.cmdId, -1, null, data);
				} else {
					event.listener.onError(address, event.cmdId, 101, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_747A_GET_MODULE_FIRMWARE_VERSION) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				FirmwareVersionData data = FirmwareVersionData.parse(message.data);
				if(data != null) {
					event.listener.onData(address, event.cmdId, -1, null, data);
				} else {
					event.listener.onError(address, event.cmdId, 101, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_74AE_DELETE_BRIDGE) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				event.listener.onData(address, event.cmdId, -1, null, null);
			}
		} else if(event.cmdId == NCommand.CMD_ID_74B1_CREDENTIAL_LIST) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				// binfo.extraData holds the pages received so far and is handed to the parser with
				// each new page. It is null when the first page is handled.
				CredentialListData data = CredentialListData.parse(message.data, (CredentialListData)binfo.extraData);
				if(data != null) {
					// the list comes in pages; request the next one until all are received
					if(data.total != 0 && data.total != data.index) {
						try {
							Thread.sleep(300);
						} catch(Exception e) {
							e.printStackTrace();
						}

						binfo.extraData = data;

						byte[] bytes = new byte[2];
						bytes[0] = (byte)(data.credentialType & 0xFF);
						// The next index is narrowed to one byte, so the page number is carried in
						// a single byte.
						bytes[1] = (byte)(data.index+1);
						NMessageBase res = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode
                                , (byte)0x74
                                , (byte)0xB1, (byte)0xA0,
                                bytes);
						
						mManager.requestNormalType(binfo, res, event.listener);
					} else {
						binfo.extraData = null;
						event.listener.onData(address, event.cmdId, -1, null, data);
					}
				} else {
					event.listener.onError(address, event.cmdId, 101, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_74B2_GET_SETTINGS) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				SettingsData data = SettingsData.parse(message.data);
				if(data != null) {
					event.listener.onData(address, event.cmdId, -1, null, data);
				} else {
					event.listener.onError(address, event.cmdId, 101, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_74B3_VERIFY_MASTER_PINCODE) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				if(message.data != null && message.data.length == 1) {
					// The raw signed byte is passed without masking, so 0xFF reaches the listener
					// as -1. Most other one-byte handlers mask to 255.
					byte result = message.data[0];
					
					event.listener.onData(address, event.cmdId, result, null, null);
				} else {
					event.listener.onError(address, event.cmdId, 101, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_74B4_CHANGE_TO_REG_MODE) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				// A reply of the wrong size is still reported through onData, with value -1, not
				// as an error.
				if(message.data != null && message.data.length == 1) {
					int value = message.data[0] & 0xFF;
					event.listener.onData(address, event.cmdId, value, null, null);
				} else {
					event.listener.onData(address, event.cmdId, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_74B5_STAY_CONNECTION) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				event.listener.onData(address, event.cmdId, -1, null, null);
			}
		} else if(event.cmdId == NCommand.CMD_ID_74B6_GET_TRACE_RECORDS) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				// mListener gets the trace data only when the request has its own listener,
				// because the call is nested inside that check.
				GetTraceData response = GetTraceData.parse(message.data);
				
				if(mListener != null) {
					mListener.onTraceData(binfo, response);
				}
				if(event.listener != null) {
					if(response != null) {
						event.listener.onData(address, event.cmdId, -1, null, response);
					} else {
						event.listener.onError(address, event.cmdId, 101, -1, null, null);
					}
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_74B7_LOOKOUT_ALL) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				event.listener.onData(address, event.cmdId, -1, null, null);
			}
		} else if(event.cmdId == NCommand.CMD_ID_74B9_HOLD_UI) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			// A reply with no payload counts as success with null data. A payload that does not
			// parse reports error code 0, not 101.
			if(message.data != null) {
				HoldUiData response = HoldUiData.parse(message.data);
				
				if(event.listener != null) {
					if(response != null) {
						event.listener.onData(address, event.cmdId, -1, null, response);
					} else {
						event.listener.onError(address, event.cmdId, 0, -1, null, null);
					}
				}
			} else {
				if(event.listener != null) {
					event.listener.onData(address, event.cmdId, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_74BA_MODULE_VERSION) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				ModuleVersionData data = ModuleVersionData.parse(message.data);
				if(data != null) {
					event.listener.onData(address, event.cmdId, -1, null, data);
				} else {
					event.listener.onError(address, event.cmdId, 101, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_74BC_PHONE_BDADDR) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				PhoneBdAddrData data = PhoneBdAddrData.parse(message.data);
				if(data != null) {
					event.listener.onData(address, event.cmdId, -1, null, data);
				} else {
					event.listener.onError(address, event.cmdId, 101, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_74BD_MODULE_IDENTITY) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				event.listener.onData(address, event.cmdId, -1, null, null);
			}
		} else if(event.cmdId == NCommand.CMD_ID_74BE_MODULE_OTA) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			// A reply with no payload is reported as success with value 0xC0 (192). A 2-byte
			// payload gives the first byte as a hex string state and the second as a count from 0
			// to 255. Any other size gives 101.
			if(message.data == null) {
				if(event.listener != null) {
					event.listener.onData(address, event.cmdId, 0xC0, null, null);
				}
			} else if(message.data != null && message.data.length == 2) {
				String sState = NCrypto.byteToHexString(message.data[0]);
				int iCount = message.data[1] & 0xFF;
				
				if(event.listener != null) {
					event.listener.onData(address, event.cmdId, iCount, sState, null);
				}
			} else {
				if(event.listener != null) {
					event.listener.onError(address, event.cmdId, 101, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_74C4_CHANGE_TO_BRIDGE_REG_MODE) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			// The state is the first byte. Only a 7-byte payload adds an address: bytes 1 to 6 as
			// hex. Other lengths of at least 1 byte report a null address.
			if(message.data != null && message.data.length >= 1) {
				int state = message.data[0] & 0xFF;
				String strAddress = null;
				if(message.data.length == 7) {
					byte[] bAddress = null;
					bAddress = Arrays.copyOfRange(message.data, 1, 7);
					strAddress = NCrypto.byteArrayToHexString(bAddress);
				}
				
				if(event.listener != null) {
					event.listener.onData(address, event.cmdId, state, strAddress, null);
				}
			} else {
				if(event.listener != null) {
					event.listener.onError(address, event.cmdId, 101, -1, null, null);
				}
			}
		} else if(event.cmdId == NCommand.CMD_ID_74C5_CLEAR_ALL) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			if(event.listener != null) {
				// Clear-all always reports 0, whatever the payload holds.
				event.listener.onData(address, event.cmdId, 0, null, null);
			}
		} else if(event.cmdId == NCommand.CMD_ID_74C6_MODULE_CONFIGURATION) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			// The payload must be exactly 3 bytes, but only the first byte is reported, as the int
			// value.
			if(message.data != null && message.data.length == 3) {
				int ButtonNumber = message.data[0] & 0xFF;
				
				if(event.listener != null) {
					event.listener.onData(address, event.cmdId, ButtonNumber, null, null);
				}
			} else {
				if(event.listener != null) {
					event.listener.onError(address, event.cmdId, 101, -1, null, null);
				}
			}
		}
	}

	/**
	 * Sends the reply prepared while a lock event was handled. Any cmdType other than ACK1 or ACK2
	 * is ignored.
	 */
	@Override
	void transitionFromEvtReceived(NEvent event) {
		BleDeviceInfo binfo = event.binfo;
		
		if(event.cmdType == NCommand.CMD_TYPE_ACK1) {
			binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
			binfo.mNProtocolLastReqTid = 0;
			binfo.mNProtocolLastReqCmdId = 0;
			
			// ACK1 sends the output of message.encode() directly; no key is applied in this
			// method.
			byte[] bytes = event.message.encode();
			
			binfo.sendData(bytes);
		} else if(event.cmdType == NCommand.CMD_TYPE_ACK2) {
			// ACK2 on a secure module is sent part by part. On non-secure modules it is encoded
			// with the counter key and sent at once.
			if(BleDeviceInfo.isSecVersion(binfo.moduleVersion, binfo.mode)) {
				NMessageSec secMessage = (NMessageSec)event.message;
				if(secMessage != null && binfo.mSecModel != null) {
					// A value of -1 is the only case in which the message is encoded and divided
					// here.
					if(secMessage.mSentMessage == -1) {
						// Handshake messages 131073–131075 are built already divided, so they are
						// not re-encoded. Others become the multi job, whose write callbacks send
						// the parts after the first.
						if((event.cmdId != NCommand.CMD_ID_SEC_PT_01_VER_PUBLIC_KEY)
                                && (event.cmdId != NCommand.CMD_ID_SEC_PT_02_VER_PUBLIC_KEY_ACK)
								&& (event.cmdId != NCommand.CMD_ID_SEC_PT_03_AUTHENTICATION_EVENT_ACK)) {
							byte[] dataframe = secMessage.encode();
							secMessage.divideMessage((byte)0x05, dataframe);
							mManager.setMultiJob(event);
						}
					}
					
					// The state resets only once the last part is being sent. With 3 parts and
					// mSentMessage -1, 0 >= 2 is false and the state is kept; at mSentMessage 1, 2
					// >= 2 resets it. A single-part ack resets at once, since 0 >= 0.
					if((secMessage.mSentMessage + 1) >= secMessage.mLstSendMessages.size() - 1) {
						
						binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
						binfo.mNProtocolLastReqTid = 0;
						binfo.mNProtocolLastReqCmdId = 0;
					}
					
					// The key choice matches transitionFromNull: ekc for ids at or below
					// CMD_ID_SEC_BASE and ekr above.
					byte[] keys;
					if(event.cmdId <= NCommand.CMD_ID_SEC_BASE) {
						keys = binfo.mSecModel.ekc;
					} else {
						keys = binfo.mSecModel.ekr;
					}
					byte[] enc_msgs = secMessage.encodeSec(keys);
					
					binfo.sendData(enc_msgs);
					
					// Once the ack to the public key has been sent, the next handshake step is
					// queued. It is event 3 divided under 0x03 and carries the CRC32 of skc.
					if(event.cmdId == NCommand.CMD_ID_SEC_PT_02_VER_PUBLIC_KEY_ACK) {
						byte[] crc = null;
						if((binfo.mSecModel != null) && (binfo.mSecModel.skc != null)) {
							crc = SecureProtocolUtils.CRC32(binfo.mSecModel.skc);
						}
						// If there is no model or no skc, two zero bytes are sent in place of the
						// CRC, so the step is still sent.
						if(crc == null) {
							crc = new byte[2];
							crc[0] = 0x00;
							crc[1] = 0x00;
						}
						
						NMessageSec message = new NMessageSec();
						message.event = 3;
						message.divideMessage((byte)0x03, crc);
						
						mManager.requestNormalType(binfo, message, null);
					}
				}
			} else {
				// The non-secure path resets the state and sends in one write, as in
				// transitionFromNull's ACK2 branch.
				binfo.mNProtocolState = NProtocolManager.EventState.ST_NULL;
				binfo.mNProtocolLastReqTid = 0;
				binfo.mNProtocolLastReqCmdId = 0;
				
				int scode_key = NCrypto.generateKeyFromCounter(binfo.getCounterData());
				byte[] enc_msgs = ((NMessage)event.message).encode2(scode_key);
				binfo.sendData(enc_msgs);
			}
		}
	}

	/**
	 * Information values 4 and 20 are both reported as a deleted key, with the pre-message address
	 * converted to hex. Every other value is ignored.
	 */
	@Override
	void notifyPreEvent(BleDeviceInfo binfo, NPreMessage message) {
		if(mListener != null) {
			if(message.information == 4) {
				String target = NCrypto.byteArrayToHexString(message.bdAddr);
				mListener.onDeletedKey(binfo, target);
			} else if(message.information == 20) {
				String target = NCrypto.byteArrayToHexString(message.bdAddr);
				mListener.onDeletedKey(binfo, target);
			}
		}
	}
	
	/**
	 * Runs the base handling first. It then records the module version on binfo and on the stored
	 * key, and starts the secure handshake when information is 0x11. Last, it passes a
	 * PreEventData summary to the listener.
	 */
	@Override
	public void onPreEvent(BleDeviceInfo binfo, NPreMessage message) {
		super.onPreEvent(binfo, message);
		
		// The version is masked to 0 to 255 before it is used by isSecVersion checks and saved as
		// module_version.
		binfo.moduleVersion = message.version & 0xff;
		String address = binfo.deviceAddress;
		address = NCrypto.normalizeMacAddress(address);
		KeyData data = KeyManager.getInstance().getKeyWithAddress(address);
		if (data != null) {
			data.module_version = binfo.moduleVersion;
			KeyManager.getInstance().save();
		}
		
		// Information 0x11 starts the handshake. A security model is created for the target
		// address, and its encoded public key is sent as event 1, divided under 0x01. The lock's
		// public key then arrives as event 0x01 and is handled in transitionFromNull.
		if(message.information == 0x11) {
			String strTarget = NCrypto.byteArrayToHexString(message.bdAddr);
			
			KeyManager.getInstance().getKeyWithAddress(strTarget);
			binfo.mSecModel = SecurityModel.initSecurityModel(mManager.getContext(), strTarget);
			
			PublicKey publicKey = binfo.mSecModel.keyPair.getPublic();
			byte[] encoded = publicKey.getEncoded();
			
			NMessageSec message1 = new NMessageSec();
			message1.event = 1;
			message1.divideMessage((byte)0x01, encoded);
			mManager.requestNormalType(binfo, message1, null);
		}
		
		// A zero version or option in the pre-message is not copied, so PreEventData keeps its own
		// defaults for those fields.
		PreEventData data1 = new PreEventData();
		data1.information = message.information & 0xFF;
		if(message.bdAddr != null) {
			data1.bleAddress = NCrypto.byteArrayToHexString(message.bdAddr);
		}
		if(message.phoneAddr != null) {
			data1.phoneAddress = NCrypto.byteArrayToHexString(message.phoneAddr);
		}
		if(message.version != 0) {
			data1.version = message.version;
		}
		if(message.option != 0) {
			data1.option = message.option;
		}
		
		if(mListener != null) {
			mListener.onPreEvent(binfo, data1.information, data1);
		}
	}
	
	/**
	 * Maps an unsolicited message to a command id and passes it to the manager. The sub-events
	 * above 0x7F are compared as (byte) casts because subEvent is a signed byte.
	 */
	@Override
	public void onEvent(BleDeviceInfo binfo, NMessageBase msg) {
		// command ids carry the event in the high bits and the sub-event in the low byte
		int cmdId = 0;
		
		if(msg.event == 0x74) {
			if(msg.subEvent == 0x72) {
				cmdId = NCommand.CMD_ID_7472_AUTHENTICATION;
			} else if(msg.subEvent == 0x70) {
				cmdId = NCommand.CMD_ID_7470_CONNECTION;
			} else if(msg.subEvent == 0x79) {
				cmdId = NCommand.CMD_ID_7479_GET_LOCK_PROTOCOL_VERSION;
			} else if(msg.subEvent == 0x71) {
				cmdId = NCommand.CMD_ID_7471_BRIDGE_PROVISION;
			} else if(msg.subEvent == (byte) 0xC1) {
				cmdId = NCommand.CMD_ID_74C1_HOLD_UI_CONFIG;
			} else if(msg.subEvent == (byte) 0xC2) {
				cmdId = NCommand.CMD_ID_74C2_ENTERING_REG_MODE;
			} else if(msg.subEvent == (byte) 0xC3) {
				cmdId = NCommand.CMD_ID_74C3_LONG_CONNECTION;
			} else if(msg.subEvent == (byte) 0xB6) {
				cmdId = NCommand.CMD_ID_74B6_GET_TRACE_RECORDS;
			} else if(msg.subEvent == (byte) 0xBC) {
				cmdId = NCommand.CMD_ID_74BC_PHONE_BDADDR;
			}
		} else if(msg.event == 0x30) {
			cmdId = NCommand.CMD_ID_30_ALARM_REPORT;
		} else if(msg.event == 0x31) {
			cmdId = NCommand.CMD_ID_31_EVT_USER_ADDED;
		} else if(msg.event == 0x32) {
			cmdId = NCommand.CMD_ID_32_EVT_USER_DELETED;
		} else if(msg.event == 0x33) {
			cmdId = NCommand.CMD_ID_33_EVT_CONFIG_REPORT;
		} else if(msg.event == 0x34) {
			cmdId = NCommand.CMD_ID_34_GET_TIME;
		} else if(msg.event == 0x38) {
			cmdId = NCommand.CMD_ID_38_GET_DATETIME;
		} else if(msg.event == 0x52) {
			cmdId = NCommand.CMD_ID_52_EVT_USER_CREDENTIAL_ADDED;
		} else if(msg.event == 0x53) {
			cmdId = NCommand.CMD_ID_53_EVT_USER_CREDENTIAL_DELETED;
		} else if(msg.event == 0x57) {
			cmdId = NCommand.CMD_ID_57_USER_CREDENTIAL_UNLOCK;
		} else if(msg.event == 0x59) {
			cmdId = NCommand.CMD_ID_59_USER_CREDENTIAL_LOCK;
		} else if(msg.event == 0x11) {
			cmdId = NCommand.CMD_ID_11_GET_LOCK_STATUS;
		} else if(msg.event == 0x01) {
			cmdId = NCommand.CMD_ID_SEC_PT_01_VER_PUBLIC_KEY;
		} else if(msg.event == 0x02) {
			cmdId = NCommand.CMD_ID_SEC_PT_02_VER_PUBLIC_KEY_ACK;
		} else if(msg.event == 0x03) {
			cmdId = NCommand.CMD_ID_SEC_PT_03_AUTHENTICATION_EVENT_ACK;
		}
		
		// An event/sub-event pair that is not listed leaves cmdId at 0 and is dropped without any
		// callback.
		if(cmdId != 0) {
			mManager.onEventNormalType(binfo, cmdId, msg);
		}
	}

	/**
	 * Maps a reply to a command id. The request listener and extra data go to the manager
	 * unchanged. Sub-events are written as signed decimals: 0xB1 is 177 - 256 = -79.
	 */
	@Override
	public void onResponse(BleDeviceInfo binfo, NMessageBase msg, NEvent.OnEventListener onListener, NEvent.MoreData extraData) {
		int cmdId = 0;
		
		switch(msg.event) {
			case 1: cmdId = NCommand.CMD_ID_SEC_PT_01_VER_PUBLIC_KEY; break;
			case 2: cmdId = NCommand.CMD_ID_SEC_PT_02_VER_PUBLIC_KEY_ACK; break;
			case 3: cmdId = NCommand.CMD_ID_SEC_PT_03_AUTHENTICATION_EVENT_ACK; break;
			case 10: cmdId = NCommand.CMD_ID_0A_SET_ALARM; break;
			case 11: cmdId = NCommand.CMD_ID_0B_UNSET_ALARM; break;
			case 16: cmdId = NCommand.CMD_ID_10_LOCK_OPERATION; break;
			case 17: cmdId = NCommand.CMD_ID_11_GET_LOCK_STATUS; break;
			case 18: cmdId = NCommand.CMD_ID_12_ADD_1_USER_CODE; break;
			case 19: cmdId = NCommand.CMD_ID_13_DELETE_USER_CODES; break;
			case 21: cmdId = NCommand.CMD_ID_15_GET_1_USER_CODE; break;
			case 22: cmdId = NCommand.CMD_ID_16_SET_1_USER_CODE_STATUS; break;
			case 23: cmdId = NCommand.CMD_ID_17_GET_1_USER_CODE_STATUS; break;
			case 24: cmdId = NCommand.CMD_ID_18_SET_CONFIG_PARAMS; break;
			case 25: cmdId = NCommand.CMD_ID_19_GET_CONFIG_PARAMS; break;
			case 26: cmdId = NCommand.CMD_ID_1A_GET_BATTERY_LEVEL; break;
			case 27: cmdId = NCommand.CMD_ID_1B_GET_PRODUCT_DATA; break;
			case 28: cmdId = NCommand.CMD_ID_1C_GET_NUMBER_OF_USERS_SUPPORTED; break;
			case 30: cmdId = NCommand.CMD_ID_1E_GET_LOCK_FUNCTIONS; break;
			case 34: cmdId = NCommand.CMD_ID_22_GET_LOCK_SERIAL_NUMBER; break;
			case 36: cmdId = NCommand.CMD_ID_24_SET_CONFIG_PARAMS_TO_DEFAULT; break;
			case 40: cmdId = NCommand.CMD_ID_28_SET_DAILY_REPEATING_SCHEDULE; break;
			case 41: cmdId = NCommand.CMD_ID_29_GET_DAILY_REPEATING_SCHEDULE; break;
			case 42: cmdId = NCommand.CMD_ID_2A_GET_MODEL_IDENTIFIER; break;
			case 43: cmdId = NCommand.CMD_ID_2B_GET_DOOR_STATUS; break;
			case 80: cmdId = NCommand.CMD_ID_50_ADD_1_USER_CREDENTIAL; break;
			case 81: cmdId = NCommand.CMD_ID_51_DELETE_USER_CREDENTIALS; break;
			case 83: cmdId = NCommand.CMD_ID_53_EVT_USER_CREDENTIAL_DELETED; break;
			case 84: cmdId = NCommand.CMD_ID_54_GET_1_USER_CREDENTIAL; break;
			case 85: cmdId = NCommand.CMD_ID_55_GET_NUMBER_OF_USER_CREDENTIALS_SUPPORTED; break;
			case 95: cmdId = NCommand.CMD_ID_5F_GET_USER_SCHEDULE_STATUS; break;
			case 96: cmdId = NCommand.CMD_ID_60_ENABLE_DAILY_REPEATING_SCHEDULE; break;
			case 97: cmdId = NCommand.CMD_ID_61_SET_USER_YEAR_DAY_SCHEDULE; break;
			case 98: cmdId = NCommand.CMD_ID_62_GET_USER_YEAR_DAY_SCHEDULE; break;
			case 99: cmdId = NCommand.CMD_ID_63_ENABLE_YEAR_DAY_SCHEDULE; break;
			case 100: cmdId = NCommand.CMD_ID_64_GET_USER_SCHEDULES; break;
			case 116:
				switch(msg.subEvent) {
					case 121: onEvent(binfo, msg); return; // 74/79 answers request7479 as the lock's own report
					case -79: cmdId = NCommand.CMD_ID_74B1_CREDENTIAL_LIST; break;
					case -78: cmdId = NCommand.CMD_ID_74B2_GET_SETTINGS; break;
					case -77: cmdId = NCommand.CMD_ID_74B3_VERIFY_MASTER_PINCODE; break;
					case -76: cmdId = NCommand.CMD_ID_74B4_CHANGE_TO_REG_MODE; break;
					case -74: cmdId = NCommand.CMD_ID_74B6_GET_TRACE_RECORDS; break;
					case -71: cmdId = NCommand.CMD_ID_74B9_HOLD_UI; break;
					case -68: cmdId = NCommand.CMD_ID_74BC_PHONE_BDADDR; break;
					case -66: cmdId = NCommand.CMD_ID_74BE_MODULE_OTA; break;
					case -60: cmdId = NCommand.CMD_ID_74C4_CHANGE_TO_BRIDGE_REG_MODE; break;
					case -59: cmdId = NCommand.CMD_ID_74C5_CLEAR_ALL; break;
					case -58: cmdId = NCommand.CMD_ID_74C6_MODULE_CONFIGURATION; break;
					default: break;
				}
				break;
			default:
				break;
		}
		
		// A reply whose event or sub-event has no case leaves cmdId at 0 and is dropped. Its
		// request listener is never called.
		if(cmdId != 0) {
			mManager.onResponseNormalType(binfo, cmdId, msg, onListener, extraData);
		}
	}
	
	
	/**
	 * Non-null while a push-notify request is running. Either result callback sets it back to
	 * null.
	 */
	ModuleLogHandler mModuleLogHandler;
	
	/**
	 * Sends one push-notify request for an unlock event. If a request is still running, the new
	 * unlock is dropped, not queued.
	 */
	private void requestNotifyUnlockEvent(Context context, KeyData keyData) {
		if(mModuleLogHandler != null) {
			return;
		}
		
		// Both callbacks only clear the field. onError returns true.
		mModuleLogHandler = new ModuleLogHandler(context, null, new NetworkProtocolHandlerReceiver() {
			@Override
			public void onResultOk(NetworkProtocolHandler protocol) {
				mModuleLogHandler = null;
			}
			
			@Override
			public boolean onError(int err, NetworkProtocolHandler protocol) {
				mModuleLogHandler = null;
				return true;
			}
		});
		
		// The address sent is the key's normalized module_bdaddr, not binfo.deviceAddress.
		String bleAddress = NCrypto.normalizeMacAddress(keyData.module_bdaddr);
		mModuleLogHandler.requestPushNotify(bleAddress);
	}
}
