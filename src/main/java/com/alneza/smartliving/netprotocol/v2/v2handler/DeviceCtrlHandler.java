/*
 * Builds and sends device-control requests to a bridge and to the lock module behind it, with one
 * public method per operation. Most module methods pack an opcode pair, a fixed third byte and a
 * payload through NMessage.generateNMessage, turn the result into a string with encodeNetMessage,
 * and wrap that string as the only control_msg entry of a fresh ScMsg. The bridge methods and the
 * RSSI methods fill ScMsg fields or a different control resource instead. Each method that sends
 * ends in the private request, which wraps the ScMsg in a DeviceCtrlReq and passes it to the
 * V2Handler send, reporting a negative result through runError.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.classes.DeviceSettings;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlReq;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScControl;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScMsg;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.NMessage;
import com.alneza.smartliving.nprotocol.pdu.CredentialData;
import com.alneza.smartliving.nprotocol.pdu.EnableDailyRepeatingScheduleData;
import com.alneza.smartliving.nprotocol.pdu.EnableUserYearDayScheduleData;
import com.alneza.smartliving.nprotocol.pdu.GetDailyRepeatingScheduleData;
import com.alneza.smartliving.nprotocol.pdu.GetUserYearDayScheduleData;
import com.alneza.smartliving.nprotocol.pdu.SetDailyRepeatingScheduleData;
import com.alneza.smartliving.nprotocol.pdu.SetUserYearDayScheduleData;
import com.alneza.smartliving.nprotocol.pdu.UserCodeData;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class DeviceCtrlHandler extends V2Handler {
	/**
	 * Values for DeviceCtrlReq.cmd_target. brdg is used by the two bridge read/write methods,
	 * requestDeviceRead and requestFirmwareUpdateOperation; every other sending method uses
	 * module.
	 */
	private static final String CMD_TARGET_BRIDGE = "brdg";
	private static final String CMD_TARGET_MODULE = "module";

	/**
	 * Values for DeviceCtrlReq.cmd_type. R is sent only by requestBridgeDeviceRead and
	 * requestDeviceRead; every other sending method here uses X.
	 */
	private static final String CMD_TYPE_R = "R";
	private static final String CMD_TYPE_T = "T";
	private static final String CMD_TYPE_X = "X";

	public Object extraData = null;

	/**
	 * Calls the V2Handler constructor first, then stores this handler's command and action codes
	 * in the inherited fields. The action code is what the failure path in request reports through
	 * getAction().
	 */
	public DeviceCtrlHandler(Context context, FragmentManager fragmentManager, NetworkProtocolHandlerReceiver nphreceiver) {
		super(context, fragmentManager, nphreceiver);
		m_nCommand = 6301;
		m_nAction = 6401;
	}

	/**
	 * Asks the bridge for its state with a read (R) request. Both BLE fields are zeroed in one
	 * chained assignment so the read carries them as empty values.
	 */
	public void requestBridgeDeviceRead(KeyData keyData) {
		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		msg.ble_conn_time = msg.ble_conn_status = 0;
		request(CMD_TYPE_R, CMD_TARGET_BRIDGE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Writes a new BLE connection time to the bridge with an X request. Only ble_conn_time is set;
	 * ble_conn_status keeps whatever default ScMsg gives it.
	 */
	public void requestBridgeDeviceWrite(KeyData keyData, int nConnTime) {
		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		msg.ble_conn_time = nConnTime;
		request(CMD_TYPE_X, CMD_TARGET_BRIDGE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	public void reqeust74B8Disconnect(KeyData keyData) {
	}

	public void request74AEDeleteBridge(KeyData keyData) {
	}

	/**
	 * Asks the module for the registered credentials of one user, starting at sequence 1. Only the
	 * low byte of nUserID is sent: for example 300 (0x12C) & 0xFF gives 0x2C, or 44, so IDs above
	 * 255 wrap.
	 */
	public void request74B1GetRegisteredCredentials(KeyData keyData, int nUserID) {
		// The encoded message string becomes the value of the single control_msg entry built
		// below; this pack-encode-wrap pattern repeats in every module method that follows.
		String nMsgStr = NMessage.generateNMessage((byte)0x74, (byte)0xB1,
				(byte)0xA0,
				new byte[]{(byte) (nUserID & 0xFF), 0x01}
		).encodeNetMessage();

		// terminal_id set here is later replaced inside request, so the value sent is the
		// Bluetooth MAC address from CommonInfo.
		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Continues the credential listing of request74B1GetRegisteredCredentials with a caller-chosen
	 * sequence byte. It takes raw bridge and module addresses rather than KeyData, so it can be
	 * called with only the addresses at hand. Both the user ID and the sequence are cut to their
	 * low byte, so sequence 256 is sent as 0.
	 */
	public void request74B1GetMoreRegisteredCredentials(String strBridgeBDAddr, String strModuleBDAddr, int nUserID, int nSequence) {
		String nMsgStr = NMessage.generateNMessage((byte)0x74, (byte)0xB1,
				(byte)0xA0,
				new byte[]{(byte) (nUserID & 0xFF), (byte) (nSequence & 0xFF)}
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, strBridgeBDAddr, strModuleBDAddr, msg);
	}

	/**
	 * Requests the module settings. The payload is null here, unlike the methods that send a
	 * one-byte zero array, so any change to how generateNMessage treats null affects this call and
	 * request1EGetLockFunctions.
	 */
	public void request74B2GetSettings(KeyData keyData) {
		String nMsgStr = NMessage.generateNMessage((byte)0x74, (byte)0xB2,
				(byte)0xA0,
				null
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	public void request74B3VerifyMasterPincode(KeyData keyData, String strMasterPIN) {
	}

	public void request74B4ChangeToAddUserCredentialMode(KeyData keyData, int nUserID, int nCredentialType, int nCredentialSlot) {
	}

	/**
	 * Sends the stay-connected time as a single byte. The Integer is unboxed, so a null argument
	 * throws NullPointerException before anything is sent, and values wrap modulo 256: 300 is sent
	 * as 44.
	 */
	public void request74B5StayConnected(KeyData keyData, Integer nStayConnectedTime) {
		String nMsgStr = NMessage.generateNMessage((byte)0x74, (byte)0xB5,
				(byte)0xA0,
				new byte[]{(byte) (nStayConnectedTime.intValue() & 0xFF)}
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	public void request74B6GetAllTraceData(KeyData keyData, int nTransactionID, int nOffset, int nPageSize) {
	}

	public void request74B7EnableAllCredential(KeyData keyData, int nEnableAll) {
	}

	/**
	 * Sends the application mode as one byte; only the low 8 bits of nMode reach the module.
	 */
	public void request74B9ApplicationMode(KeyData keyData, int nMode) {
		String nMsgStr = NMessage.generateNMessage((byte)0x74, (byte)0xB9,
				(byte)0xA0,
				new byte[]{(byte) (nMode & 0xFF)}
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	public void request74BAModuleVersion(KeyData keyData) {
	}

	public void request74BCGetSavedPhoneBDAddress(KeyData keyData, int nPhoneID) {
	}

	public void request74BDIdentify(KeyData keyData) {
	}

	public void request74BEStartOTA(KeyData keyData) {
	}

	public void request2BGetDoorStatus(KeyData keyData) {
	}

	/**
	 * Builds the lock or unlock command byte. The defaults are 0xFF for lock and 0x00 for unlock.
	 * When the device settings exist and their etiquetteMode flag is set and true, the bytes
	 * become 0x03 for lock and 0x02 for unlock.
	 */
	public void request10LockOperation(KeyData keyData, boolean isLock) {

		byte isLockCmd = (byte) (isLock?0xFF:0x00);
		String strModuleId = keyData.getDeviceId();
		// Settings are looked up by the key's device ID, so a key whose ID has no stored settings
		// keeps the default command bytes.
		DeviceSettings deviceSettings = SmartLivingApplication.getSettings().getDeviceSettings(strModuleId);
		// etiquetteMode is a Boolean, and unboxing a null value would throw, so both null checks
		// must come before the test. A null flag behaves the same as false.
		if (deviceSettings != null && deviceSettings.etiquetteMode != null) {
			if (deviceSettings.etiquetteMode) {
				isLockCmd = (byte) (isLock?0x03:0x02);

			}
		}

		String nMsgStr = NMessage.generateNMessage(
				(byte)0x10,
				(byte)0x00,
				(byte)0xA0,
				new byte[] { isLockCmd }
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Queries the lock status with one zero byte as the payload.
	 */
	public void request11GetLockStatus(KeyData keyData) {
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x11,
				(byte)0x00,
				(byte)0xA0,
				new byte[] { 0x00 }
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * The user code payload is whatever UserCodeData.encode produces from slot, status and code,
	 * so its length and layout are set by that class, not here.
	 */
	public void request12AddOneUserCode(KeyData keyData, int nUserCodeSlot, int nStatus, String strUserCode) {
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x12,
				(byte)0x00,
				(byte)0xA0,
				new UserCodeData(nUserCodeSlot, nStatus, strUserCode).encode()
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Deletes the user code in one slot. The slot is sent as a single byte, so slot numbers above
	 * 255 wrap.
	 */
	public void request13DeleteUserCode(KeyData keyData, int nUserCodeSlot) {
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x13,
				(byte)0x00,
				(byte)0xA0,
				new byte[]{(byte) (nUserCodeSlot & 0xFF)}
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Reads back one user code by slot; the payload is the single slot byte.
	 */
	public void request15GetOneUserCode(KeyData keyData, int nUserCodeSlot) {
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x15,
				(byte)0x00,
				(byte)0xA0,
				new byte[]{(byte) (nUserCodeSlot & 0xFF)}
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Sets the status of one user code. The payload is two bytes in a fixed order, slot then
	 * status, each cut to 8 bits.
	 */
	public void request16SetOneUserCodeStatus(KeyData keyData, int nUserCodeSlot, int nStatus) {
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x16,
				(byte)0x00,
				(byte)0xA0,
				new byte[]{(byte) (nUserCodeSlot & 0xFF), (byte) (nStatus & 0xFF)}
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Reads the status of one user code slot with a one-byte payload.
	 */
	public void request17GetOneUserCodeStatus(KeyData keyData, int nUserCodeSlot) {
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x17,
				(byte)0x00,
				(byte)0xA0,
				new byte[]{(byte) (nUserCodeSlot & 0xFF)}
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Adds a credential of a given type. The slot, status, type and data are packed by
	 * CredentialData.encode, not by hand as in the delete and get calls.
	 */
	public void request50AddOneUserCredential(KeyData keyData, int nUserCredentialSlot, int nStatus, int nType, String strData) {
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x50,
				(byte)0x00,
				(byte)0xA0,
				new CredentialData(nUserCredentialSlot, nStatus, nType, strData).encode()
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Deletes a credential. The payload is slot then type, one byte each; swapping the order would
	 * address a different slot.
	 */
	public void request51DeleteUserCredential(KeyData keyData, int nUserCredentialSlot, int nType) {
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x51,
				(byte)0x00,
				(byte)0xA0,
				new byte[]{(byte) (nUserCredentialSlot & 0xFF), (byte) (nType & 0xFF)}
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Reads one credential, with the same slot-then-type byte layout as the delete request.
	 */
	public void request54GetOneUserCredential(KeyData keyData, int nUserCredentialSlot, int nType) {
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x54,
				(byte)0x00,
				(byte)0xA0,
				new byte[]{(byte) (nUserCredentialSlot  & 0xFF), (byte) (nType  & 0xFF)}
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * new byte[1] is a one-element array that Java fills with zero, so the payload is a single
	 * 0x00 byte. The same form is used by the battery, product, user count, serial, model,
	 * schedules and alarm requests.
	 */
	public void request55GetNumberUserCredential(KeyData keyData) {
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x55,
				(byte)0x00,
				(byte)0xA0,
				new byte[1]
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Sets one configuration parameter. The payload is the parameter index followed by the value
	 * index, each one byte.
	 */
	public void request18SetConfigurationParam(KeyData keyData, int nIndex, int nValueIndex) {
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x18,
				(byte)0x00,
				(byte)0xA0,
				new byte[]{(byte) (nIndex & 0xFF), (byte) (nValueIndex & 0xFF)}
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Reads a configuration parameter by its one-byte index.
	 */
	public void request19GetConfigurationParam(KeyData keyData, int nIndex) {
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x19,
				(byte)0x00,
				(byte)0xA0,
				new byte[]{(byte) (nIndex & 0xFF)}
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Resets the configuration parameter at the given one-byte index to its default.
	 */
	public void request24SetConfigurationDefault(KeyData keyData, int nIndex) {
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x24,
				(byte)0x00,
				(byte)0xA0,
				new byte[]{(byte) (nIndex & 0xFF)}
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Requests the battery level with a single zero payload byte.
	 */
	public void request1AGetBatteryLevel(KeyData keyData) {
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x1A,
				(byte)0x00,
				(byte)0xA0,
				new byte[1]
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Requests product data with a single zero payload byte.
	 */
	public void request1BGetProductData(KeyData keyData) {
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x1B,
				(byte)0x00,
				(byte)0xA0,
				new byte[1]
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Requests the number of users the lock supports, again with one zero payload byte.
	 */
	public void request1CGetNumberUsersSupported(KeyData keyData) {
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x1C,
				(byte)0x00,
				(byte)0xA0,
				new byte[1]
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Requests the lock serial number with a one-byte zero payload.
	 */
	public void request22GetLockSerialNumber(KeyData keyData) {
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x22,
				(byte)0x00,
				(byte)0xA0,
				new byte[1]
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Requests the model identifier setting with a one-byte zero payload.
	 */
	public void request2AGetModelIdentifierSetting(KeyData keyData) {
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x2A,
				(byte)0x00,
				(byte)0xA0,
				new byte[1]
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Requests the lock function list. Like request74B2GetSettings, it passes null as the payload
	 * instead of a zero byte.
	 */
	public void request1EGetLockFunctions(KeyData keyData) {

		String nMsgStr = NMessage.generateNMessage(
				(byte)0x1E,
				(byte)0x00,
				(byte)0xA0,
				null
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	public void request747AGetModuleFirmwareVersion(KeyData keyData) {

	}


	/**
	 * Sets a daily repeating schedule for one user slot. The fields go onto
	 * SetDailyRepeatingScheduleData, and its encode builds the payload. The minute arguments are
	 * stored in the fields named startDate and endDate, and the weekday bit mask is passed through
	 * unchanged.
	 */
	public void request28SetDailyRepeatingSchedule(KeyData keyData, int nAction, String strUserId, int nScheduleSlot, int nDayOfWeekBitMask, int nStartTimeMins, int nEndTimeMins) {

		SetDailyRepeatingScheduleData data = new SetDailyRepeatingScheduleData();
		data.action = nAction;
		data.userId = strUserId;
		data.slot = nScheduleSlot;
		data.weekdayMask = nDayOfWeekBitMask;
		data.startDate = nStartTimeMins;
		data.endDate = nEndTimeMins;
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x28,
				(byte)0x00,
				(byte)0xA0,
				data.encode()
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Reads one daily repeating schedule; only the user ID and slot are packed, by
	 * GetDailyRepeatingScheduleData.encode.
	 */
	public void request29GetDailyRepeatingSchedule(KeyData keyData, String strUserId, int nScheduleSlot) {
		GetDailyRepeatingScheduleData data = new GetDailyRepeatingScheduleData();
		data.userId = strUserId;
		data.slot = nScheduleSlot;
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x29,
				(byte)0x00,
				(byte)0xA0,
				data.encode()
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Enables or disables one daily repeating schedule. nActive goes into the status field, next
	 * to the user ID and slot.
	 */
	public void request60EnableDailyRepeatingSchedule(KeyData keyData, int nActive, String strUserId, int nScheduleSlot) {
		EnableDailyRepeatingScheduleData data = new EnableDailyRepeatingScheduleData();
		data.status = nActive;
		data.userId = strUserId;
		data.slot = nScheduleSlot;
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x60,
				(byte)0x00,
				(byte)0xA0,
				data.encode()
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Sets a year-day schedule. It has the same action, user, slot and start/end fields as the
	 * daily variant, but no weekday mask.
	 */
	public void request61SetUserYearDaySchedule(KeyData keyData, int nAction, String strUserId, int nScheduleSlot, int nStartTimeMins, int nEndTimeMins) {
		SetUserYearDayScheduleData data = new SetUserYearDayScheduleData();
		data.action = nAction;
		data.userId = strUserId;
		data.slot = nScheduleSlot;
		data.startDate = nStartTimeMins;
		data.endDate = nEndTimeMins;
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x61,
				(byte)0x00,
				(byte)0xA0,
				data.encode()
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Reads one year-day schedule by user ID and slot.
	 */
	public void request62GetUserYearDaySchedule(KeyData keyData, String strUserId, int nScheduleSlot) {
		GetUserYearDayScheduleData data = new GetUserYearDayScheduleData();
		data.userId = strUserId;
		data.slot = nScheduleSlot;
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x62,
				(byte)0x00,
				(byte)0xA0,
				data.encode()
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Enables or disables one year-day schedule by status, user ID and slot.
	 */
	public void request63EnableYearDaySchedule(KeyData keyData, int nActive, String strUserId, int nScheduleSlot) {
		EnableUserYearDayScheduleData data = new EnableUserYearDayScheduleData();
		data.status = nActive;
		data.userId = strUserId;
		data.slot = nScheduleSlot;
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x63,
				(byte)0x00,
				(byte)0xA0,
				data.encode()
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Requests all user schedules with a one-byte zero payload.
	 */
	public void request64GetUserSchedules(KeyData keyData) {
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x64,
				(byte)0x00,
				(byte)0xA0,
				new byte[1]
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * The payload is not built here. It is the byte array NCrypto.hexStringToByteArray makes from
	 * strData, so the caller must pass the encoded body as a hex string.
	 */
	public void request5FGetUserScheduleStatus(KeyData keyData, String strData) {
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x5F,
				(byte)0x00,
				(byte)0xA0,
				NCrypto.hexStringToByteArray(strData)
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Sets the alarm with a single zero payload byte.
	 */
	public void request0ASetAlarm(KeyData keyData) {
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x0A,
				(byte)0x00,
				(byte)0xA0,
				new byte[1]
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Clears the alarm, with the same one-byte zero payload as request0ASetAlarm.
	 */
	public void request0BUnsetAlarm(KeyData keyData) {
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x0B,
				(byte)0x00,
				(byte)0xA0,
				new byte[1]
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Sends a module configuration command in the same 0x74 family as the 74Bx methods. The
	 * payload is three bytes in fixed order, config command, number field, request field, each cut
	 * to 8 bits.
	 */
	public void requestC6ModuleConfiguration(KeyData keyData, int nConfigCmd, int nNumberField, int nRequestField) {
		String nMsgStr = NMessage.generateNMessage(
				(byte)0x74,
				(byte)0xC6,
				(byte)0xA0,
				new byte[]{
						(byte) (nConfigCmd & 0xFF),
						(byte) (nNumberField & 0xFF),
						(byte) (nRequestField & 0xFF)
				}
		).encodeNetMessage();

		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_msg";
		control.value = nMsgStr;
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Reads the RSSI without an NMessage. The single control entry uses the control_get_rssi
	 * resource with an empty value, and both addresses come from the key.
	 */
	public void requestGetRSSI(KeyData keyData) {
		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_get_rssi";
		control.value = "";
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Same RSSI request as the one-argument form, but routed to the given bridge address instead
	 * of keyData.bridge_bdaddr; the module address still comes from the key.
	 */
	public void requestGetRSSI(KeyData keyData, String strBridgeBdAddr) {
		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		ScControl control = new ScControl();
		control.resource = "control_get_rssi";
		control.value = "";
		msg.control = new ScControl[1];
		msg.control[0] = control;
		request(CMD_TYPE_X, CMD_TARGET_MODULE, strBridgeBdAddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Bridge read (R) that sends every bridge and module field as an empty string or zero.
	 * terminal_id is not set here because request fills it in.
	 */
	public void requestDeviceRead(KeyData keyData) {
		ScMsg msg = new ScMsg();
		msg.longitude = "";
		msg.latitude = "";
		msg.brdg_model_id = "";
		msg.brdg_mac_addr = "";
		msg.brdg_upd_status = 0;
		msg.brdg_upd_result = "";
		msg.brdg_local_time = "";
		msg.module_model_id = "";
		msg.module_type = "";
		msg.ble_conn_status = 0;
		msg.ble_conn_time = 0;

		request(CMD_TYPE_R, CMD_TARGET_BRIDGE, keyData.bridge_bdaddr, keyData.module_bdaddr, msg);
	}

	/**
	 * Asks the bridge to update its firmware to the given version from the given package URI.
	 * module_id is null, so request leaves the request's module_id unset.
	 */
	public void requestFirmwareUpdateOperation(String bridgeBdaddr, String brdg_fw_ver, String brdg_pkg_uri) {
		ScMsg msg = new ScMsg();
		msg.terminal_id = getTerminalId(m_context);
		msg.brdg_fw_ver = brdg_fw_ver;
		msg.brdg_pkg_uri = brdg_pkg_uri;

		request(CMD_TYPE_X, CMD_TARGET_BRIDGE, bridgeBdaddr, null, msg);
	}

	/**
	 * Builds one DeviceCtrlReq and sends it. The Authorization header comes from the stored
	 * account's signToken, tid is always "0", mver is always 2, and ts comes from getTimestamp.
	 * Null addresses are skipped, so those fields keep their DeviceCtrlReq defaults. msg must be
	 * non-null, because its terminal_id is written before sending.
	 */
	private void request(String cmd_type, String cmd_target, String brdg_id, String module_id, ScMsg msg) {
		DeviceCtrlReq req = new DeviceCtrlReq();
		req.addHeaderInfo("Authorization", CommonInfo.getAccountData(m_context).signToken);
		req.tid = "0";
		req.cmd_type = cmd_type;
		req.cmd_target = cmd_target;
		if (brdg_id != null) req.brdg_id = brdg_id;
		if (module_id != null) req.module_id = module_id;
		req.mver = 2;
		req.ts = getTimestamp();
		req.msg = msg;
		// Overwrites any terminal_id the caller set, so every request carries the Bluetooth MAC
		// address from CommonInfo.
		req.msg.terminal_id = CommonInfo.getBluetoothMacAddress(m_context);
		// The inherited request(req) signals failure with a negative return. In that case the
		// handler's action code is passed to runError along with this handler, and nothing else is
		// retried.
		if (request(req) < 0) {
			runError(getAction(), this, getAction());
		}
	}
}
