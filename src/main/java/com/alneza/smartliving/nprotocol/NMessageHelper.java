/*
 * Turns a hex-encoded reply or event from a lock into a callback on a listener. onNetData converts
 * the hex string to bytes and decodes them into an NMessage. It then switches on the message's
 * event code, and for event 116 on its sub-event as well. Each case either reads a single byte or
 * calls a pdu parser, then reports the result with OnEventListener.onData, or with onError when
 * the payload is malformed. Events 49 and 50 and sub-event 0xAF go to onEvent instead. For the
 * 0xB1 credential list, the partly built list is kept on the DeviceCtrlHandler's extraData between
 * pages, so state carries over from one call to the next until the list is complete.
 */
package com.alneza.smartliving.nprotocol;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.netprotocol.v2.v2handler.DeviceCtrlGetResponseHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.DeviceCtrlHandler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlReq;
import com.alneza.smartliving.nprotocol.pdu.BridgeOperationFailData;
import com.alneza.smartliving.nprotocol.pdu.ConfigParamData;
import com.alneza.smartliving.nprotocol.pdu.CredentialData;
import com.alneza.smartliving.nprotocol.pdu.CredentialListData;
import com.alneza.smartliving.nprotocol.pdu.CredentialSupportedData;
import com.alneza.smartliving.nprotocol.pdu.DoorStatusData;
import com.alneza.smartliving.nprotocol.pdu.EnableDailyRepeatingScheduleData;
import com.alneza.smartliving.nprotocol.pdu.EnableUserYearDayScheduleData;
import com.alneza.smartliving.nprotocol.pdu.GetDailyRepeatingScheduleData;
import com.alneza.smartliving.nprotocol.pdu.GetTraceData;
import com.alneza.smartliving.nprotocol.pdu.GetUserScheduleData;
import com.alneza.smartliving.nprotocol.pdu.GetUserYearDayScheduleData;
import com.alneza.smartliving.nprotocol.pdu.HoldUiData;
import com.alneza.smartliving.nprotocol.pdu.LockFunctionData;
import com.alneza.smartliving.nprotocol.pdu.ProductData;
import com.alneza.smartliving.nprotocol.pdu.SetDailyRepeatingScheduleData;
import com.alneza.smartliving.nprotocol.pdu.SettingsData;
import com.alneza.smartliving.nprotocol.pdu.UserCodeData;
import com.altarel.core.network.NetworkProtocolHandler;

import java.util.Arrays;

/**
 * All members are static and the class keeps no state of its own. The only state that outlives a
 * call is the one written into a DeviceCtrlHandler during 0xB1 paging.
 */
public class NMessageHelper {

    /**
     * Tag passed to SmartLivingApplication.printLog so that output from this class can be told
     * apart.
     */
    private static final String TAG = "NMessageHelper";
    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;

    /**
     * Forwards to the application-wide logger under TAG. Nothing else in this class adds output
     * through it.
     */
    private static void printLog(String log) {
        SmartLivingApplication.printLog(TAG, log);
    }

    /**
     * Entry point for one raw reply. handler is passed unchanged to every callback, so the
     * listener can tie the reply to the request that produced it. mac is used only by event 17 to
     * look up stored key data. listener may be null: most cases then do nothing, although events
     * 21, 49 and 50 still parse their payload first.
     */
    public static void onNetData(NetworkProtocolHandler handler, String mac, String hexData, OnEventListener listener) {
        // get data byte array
        byte[] data = NCrypto.hexStringToByteArray(hexData);
        // When the hex string cannot be converted, the message is dropped with no callback at all,
        // so the listener gets neither data nor an error.
        if (data == null) {
            return;
        }

        // try to decode to N message
        NMessage message = new NMessage();
        // decode fills event, subEvent and data. An event code with no case below falls out of the
        // switch with no callback.
        message.decode(data);
        // the int event reported to the listener is (event << 8), or (event << 8) | subEvent for event 0x74
        switch (message.event) {
            // Plain acknowledgements such as events 10, 11 and 16 carry no payload. They report
            // intArg -1, the value used throughout this switch for "no number", with null strArg
            // and objArg.
            case 10: {
                if (listener != null) {
                    listener.onData(handler, NCommand.CMD_ID_0A_SET_ALARM, -1, null, null);
                }
                break;
            }
            case 11: {
                if (listener != null) {
                    listener.onData(handler, NCommand.CMD_ID_0B_UNSET_ALARM, -1, null, null);
                }
                break;
            }
            case 16: {
                if (listener != null) {
                    listener.onData(handler, NCommand.CMD_ID_10_LOCK_OPERATION, -1, null, null);
                }
                break;
            }
            case 17: {
                if (listener != null) {
                    // The lock status must be exactly one byte. Missing or longer data produces
                    // onError with id 101.
                    if (message.data != null && message.data.length == 1) {
                        // The mask turns the signed byte into 0 to 255, so a raw byte of -1
                        // becomes 255 rather than -1.
                        int mode = message.data[0] & 0xff;
                        // If no key is stored for this mac, the raw mode is reported without the
                        // normalisation below.
                        KeyData keyData = KeyManager.getInstance().getKeyWithAddress(mac);
                        if(keyData != null) {
                            boolean isLeverLock = ProductConsts.isLeverLock(keyData.lock_info);
                            boolean isMiniLock = ProductConsts.isMiniLock(keyData.lock_info);

                            // Locks below protocol version 41, and lever or mini locks, have their
                            // mode folded into two values. For example, raw 0x00 becomes 0x12, raw
                            // 0x21 becomes 0xFF, raw 0x05 becomes 0x12 and raw 0xFF stays 0xFF.
                            if (keyData.lockProtocolVersion < 41 || isLeverLock || isMiniLock) {
                                if (mode == 0x00) {
                                    mode = 0x12;
                                } else if(mode == 0x21) {
                                    mode = 0xFF;
                                }
                                // Runs after the two explicit remaps. Any value strictly between 0
                                // and 0xFF collapses to 0x12, so only 0x12 or 0xFF can leave this
                                // block.
                                if (mode > 0 && mode < 0xFF) {
                                    mode = 0x12;
                                }
                            }
                        }
                        listener.onData(handler, NCommand.CMD_ID_11_GET_LOCK_STATUS, mode, null, null);
                    } else {
                        listener.onError(handler, NCommand.CMD_ID_11_GET_LOCK_STATUS, 101, -1, null, null);
                    }
                }
                break;
            }
            case 18: {
                if (listener != null) {
                    listener.onData(handler, NCommand.CMD_ID_12_ADD_1_USER_CODE, -1, null, null);
                }
                break;
            }
            case 19: {
                if (listener != null) {
                    listener.onData(handler, NCommand.CMD_ID_13_DELETE_USER_CODES, -1, null, null);
                }
                break;
            }
            case 21: {
                // parse15 runs even with no listener. Its result goes to objArg with no null
                // check, unlike the later cases, which turn a null parse into onError 101.
                UserCodeData eventData = UserCodeData.parse15(message.data);
                if (listener != null) {
                    listener.onData(handler, NCommand.CMD_ID_15_GET_1_USER_CODE, -1, null, eventData);
                }
                break;
            }
            case 22: {
                if (listener != null) {
                    listener.onData(handler, NCommand.CMD_ID_16_SET_1_USER_CODE_STATUS, -1, null, null);
                }
                break;
            }
            case 23: {
                if (listener != null) {
                    // Same one-byte rule as the battery and user-count cases. The single unsigned
                    // byte becomes intArg, and any other length is an error.
                    if (message.data != null && message.data.length == 1) {
                        int value = message.data[0] & 0xff;
                        listener.onData(handler, NCommand.CMD_ID_17_GET_1_USER_CODE_STATUS, value, null, null);
                    } else {
                        listener.onError(handler, NCommand.CMD_ID_17_GET_1_USER_CODE_STATUS, 101, -1, null, null);
                    }
                }
                break;
            }
            case 24: {
                if (listener != null) {
                    // This acknowledgement reports intArg 0 rather than the -1 used by the other
                    // payload-less acknowledgements.
                    listener.onData(handler, NCommand.CMD_ID_18_SET_CONFIG_PARAMS, 0, null, null);
                }
                break;
            }
            case 25: {
                if (listener != null) {
                    // This is the common pattern for structured replies: the pdu parser returns an
                    // object on success, and null maps to onError id 101 with intArg -1.
                    ConfigParamData r = ConfigParamData.parse(message.data);
                    if (r != null) {
                        listener.onData(handler, NCommand.CMD_ID_19_GET_CONFIG_PARAMS, -1, null, r);
                    } else {
                        listener.onError(handler, NCommand.CMD_ID_19_GET_CONFIG_PARAMS, 101, -1, null, null);
                    }
                }
                break;
            }
            case 26: {
                if (listener != null) {
                    if (message.data != null && message.data.length == 1) {
                        int value = message.data[0] & 0xff;
                        listener.onData(handler, NCommand.CMD_ID_1A_GET_BATTERY_LEVEL, value, null, null);
                    } else {
                        listener.onError(handler, NCommand.CMD_ID_1A_GET_BATTERY_LEVEL, 101, -1, null, null);
                    }
                }
                break;
            }
            case 27: {
                if (listener != null)  {
                    ProductData eventData = ProductData.parse(message.data);
                    if (eventData != null) {
                        listener.onData(handler, NCommand.CMD_ID_1B_GET_PRODUCT_DATA, -1, null, eventData);
                    } else {
                        listener.onError(handler, NCommand.CMD_ID_1B_GET_PRODUCT_DATA, 101, -1, null, null);
                    }
                }
                break;
            }
            case 28: {
                if (listener != null) {
                    if (message.data != null && message.data.length == 1) {
                        int value = message.data[0] & 0xff;
                        listener.onData(handler, NCommand.CMD_ID_1C_GET_NUMBER_OF_USERS_SUPPORTED, value, null, null);
                    } else {
                        listener.onError(handler, NCommand.CMD_ID_1C_GET_NUMBER_OF_USERS_SUPPORTED, 101, -1, null, null);
                    }
                }
                break;
            }
            case 30: {
                if (listener != null) {
                    LockFunctionData eventData = LockFunctionData.parse(message.data);
                    if (eventData != null) {
                        listener.onData(handler, NCommand.CMD_ID_1E_GET_LOCK_FUNCTIONS, -1, null, eventData);
                    } else {
                        listener.onError(handler, NCommand.CMD_ID_1E_GET_LOCK_FUNCTIONS, 101, -1, null, null);
                    }
                }
                break;
            }
            case 34: {
                if (listener != null) {
                    // The serial number must be exactly four bytes. It reaches the listener as a
                    // hex string in strArg, not as a number.
                    if (message.data != null && message.data.length == 4) {
                        String parameter = NCrypto.byteArrayToHexString(message.data);
                        listener.onData(handler, NCommand.CMD_ID_22_GET_LOCK_SERIAL_NUMBER, -1, parameter, null);
                    } else {
                        listener.onError(handler, NCommand.CMD_ID_22_GET_LOCK_SERIAL_NUMBER, 101, -1, null, null);
                    }
                }
                break;
            }
            case 36: {
                if (listener != null) {
                    listener.onData(handler, NCommand.CMD_ID_24_SET_CONFIG_PARAMS_TO_DEFAULT, -1, null, null);
                }
                break;
            }
            case 40:
            {
                if (listener != null) {
                    SetDailyRepeatingScheduleData eventData = SetDailyRepeatingScheduleData.parse(message.data);
                    if (eventData != null) {
                        listener.onData(handler, NCommand.CMD_ID_28_SET_DAILY_REPEATING_SCHEDULE, -1, null, eventData);
                    } else {
                        listener.onError(handler, NCommand.CMD_ID_28_SET_DAILY_REPEATING_SCHEDULE, 101, -1, null, null);
                    }
                }
                break;
            }
            case 41:
            {
                if (listener != null) {
                    GetDailyRepeatingScheduleData eventData = GetDailyRepeatingScheduleData.parse(message.data);
                    if (eventData != null) {
                        listener.onData(handler, NCommand.CMD_ID_29_GET_DAILY_REPEATING_SCHEDULE, -1, null, eventData);
                    } else {
                        listener.onError(handler, NCommand.CMD_ID_29_GET_DAILY_REPEATING_SCHEDULE, 101, -1, null, null);
                    }
                }
                break;
            }
            case 42: {
                if (listener != null) {
                    // The model identifier accepts a payload of any non-zero length. The whole
                    // payload is converted to hex and passed in strArg.
                    if (message.data != null && message.data.length > 0) {
                        String text = NCrypto.byteArrayToHexString(message.data);
                        listener.onData(handler, NCommand.CMD_ID_2A_GET_MODEL_IDENTIFIER, -1, text, null);
                    } else {
                        listener.onError(handler, NCommand.CMD_ID_2A_GET_MODEL_IDENTIFIER, 101, -1, null, null);
                    }
                }
                break;
            }
            case 43: {
                if (listener != null) {
                    DoorStatusData eventData = DoorStatusData.parse(message.data);
                    if (eventData != null) {
                        listener.onData(handler, NCommand.CMD_ID_2B_GET_DOOR_STATUS, -1, null, eventData);
                    } else {
                        listener.onError(handler, NCommand.CMD_ID_2B_GET_DOOR_STATUS, 101, -1, null, null);
                    }
                }
                break;
            }
            case 49: {
                // Event 49 is unsolicited, so it goes through onEvent with the raw event and
                // sub-event. objArg stays null when the message carried no data.
                Object eventData = null;
                if (message.data != null) {
                    eventData = UserCodeData.parse(message.data);
                }
                if (listener != null) {
                    listener.onEvent(handler, message.event, message.subEvent, eventData);
                }
                break;
            }
            case 50: {
                Object index = null;
                // The index is boxed only for a payload of exactly one byte. Any other length
                // sends null as objArg, not an error.
                if (message.data != null && message.data.length == 1) {
                    index = message.data[0] & 0xff;
                }
                if (listener != null) {
                    listener.onEvent(handler, message.event, message.subEvent, index);
                }
                break;
            }
            case 80: {
                if (listener != null) {
                    listener.onData(handler, NCommand.CMD_ID_50_ADD_1_USER_CREDENTIAL, -1, null, null);
                }
                break;
            }
            case 81: {
                if (listener != null) {
                    listener.onData(handler, NCommand.CMD_ID_51_DELETE_USER_CREDENTIALS, -1, null, null);
                }
                break;
            }
            case 83: {
                if (listener != null) {
                    listener.onData(handler, NCommand.CMD_ID_53_EVT_USER_CREDENTIAL_DELETED, -1, null, null);
                }
                break;
            }
            case 84: {
                if (listener != null) {
                    CredentialData eventData = CredentialData.parse(message.data);
                    if (eventData != null) {
                        listener.onData(handler, NCommand.CMD_ID_54_GET_1_USER_CREDENTIAL, -1, null, eventData);
                    } else {
                        listener.onError(handler, NCommand.CMD_ID_54_GET_1_USER_CREDENTIAL, 101, -1, null, null);
                    }
                }
                break;
            }
            case 85: {
                if (listener != null) {
                    CredentialSupportedData eventData = CredentialSupportedData.parse(message.data);
                    if (eventData != null) {
                        listener.onData(handler, NCommand.CMD_ID_55_GET_NUMBER_OF_USER_CREDENTIALS_SUPPORTED, -1, null, eventData);
                    } else {
                        listener.onError(handler, NCommand.CMD_ID_55_GET_NUMBER_OF_USER_CREDENTIALS_SUPPORTED, 101, -1, null, null);
                    }
                }
                break;
            }
            case 95: {
                if (listener != null) {
                    // A three-byte payload is split up: the first two bytes go to strArg as a hex
                    // key type, and the third byte goes to intArg as an unsigned index. For
                    // example, a third byte of 0x80 gives 128.
                    if (message.data != null && message.data.length == 3) {
                        String key_type = NCrypto.byteArrayToHexString(Arrays.copyOfRange(message.data, 0, 2));
                        int key_index = message.data[2] & 0xff;

                        listener.onData(handler, NCommand.CMD_ID_5F_GET_USER_SCHEDULE_STATUS, key_index, key_type, null);

                    } else {
                        // A payload that is not three bytes is still reported as data, not as an
                        // error, with intArg 0 and strArg null. The matching fallback for event 97
                        // uses -1 instead.
                        listener.onData(handler, NCommand.CMD_ID_5F_GET_USER_SCHEDULE_STATUS, 0, null, null);
                    }
                }
                break;
            }
            case 96: {
                if (listener != null) {
                    EnableDailyRepeatingScheduleData eventData = EnableDailyRepeatingScheduleData.parse(message.data);
                    if (eventData != null) {
                        listener.onData(handler, NCommand.CMD_ID_60_ENABLE_DAILY_REPEATING_SCHEDULE, -1, null, eventData);
                    } else {
                        listener.onError(handler, NCommand.CMD_ID_60_ENABLE_DAILY_REPEATING_SCHEDULE, 101, -1, null, null);
                    }
                }
                break;
            }
            case 97: {
                if (listener != null) {
                    // Uses the same three-byte split as event 95: two bytes of key type as hex in
                    // strArg and the index byte in intArg.
                    if (message.data != null && message.data.length == 3) {
                        String key_type = NCrypto.byteArrayToHexString(Arrays.copyOfRange(message.data, 0, 2));

                        int key_index = message.data[2] & 0xff;
                        listener.onData(handler, NCommand.CMD_ID_61_SET_USER_YEAR_DAY_SCHEDULE, key_index, key_type, null);
                    } else {
                        // A short or missing payload still counts as success, but with intArg -1
                        // and no key type, so the listener must check for null strArg.
                        listener.onData(handler, NCommand.CMD_ID_61_SET_USER_YEAR_DAY_SCHEDULE, -1, null, null);

                    }
                }
                break;
            }
            case 98: {
                if (listener != null) {
                    GetUserYearDayScheduleData eventData = GetUserYearDayScheduleData.parse(message.data);
                    if (eventData != null) {
                        listener.onData(handler, NCommand.CMD_ID_62_GET_USER_YEAR_DAY_SCHEDULE, -1, null, eventData);
                    } else {
                        listener.onError(handler, NCommand.CMD_ID_62_GET_USER_YEAR_DAY_SCHEDULE, 101, -1, null, null);
                    }
                }
                break;
            }
            case 99: {
                if (listener != null) {
                    EnableUserYearDayScheduleData eventData = EnableUserYearDayScheduleData.parse(message.data);
                    if (eventData != null) {
                        listener.onData(handler, NCommand.CMD_ID_63_ENABLE_YEAR_DAY_SCHEDULE, -1, null, eventData);
                    } else {
                        listener.onError(handler, NCommand.CMD_ID_63_ENABLE_YEAR_DAY_SCHEDULE, 101, -1, null, null);
                    }
                }
                break;
            }
            case 100: {
                if (listener != null) {
                    GetUserScheduleData eventData = GetUserScheduleData.parse(message.data);
                    if (eventData != null) {
                        listener.onData(handler, NCommand.CMD_ID_64_GET_USER_SCHEDULES, -1, null, eventData);
                    } else {
                        listener.onError(handler, NCommand.CMD_ID_64_GET_USER_SCHEDULES, 101, -1, null, null);
                    }
                }
                break;
            }
            case 116: {
                // The case labels are cast to byte, so each constant is its signed value; for
                // example, (byte) 0xAF is -81. Sub-events with no case here produce no callback.
                switch (message.subEvent) {
                    case (byte) 0xAF: {
                        // A failure report with no data is dropped silently. When data is present,
                        // the parsed object goes through onEvent even if the parser returned null.
                        if (message.data != null) {
                            BridgeOperationFailData eventData = BridgeOperationFailData.parse(message.data);
                            if (listener != null) {
                                listener.onEvent(handler, message.event, message.subEvent, eventData);
                            }
                        }
                        break;
                    }
                    case (byte) 0xB6: {
                        // Nothing is reported when the data is null. A failed parse maps to error
                        // id 0 here, not the 101 used elsewhere.
                        if (message.data != null && listener != null) {
                            GetTraceData eventData = GetTraceData.parse(message.data);
                            if (eventData != null) {
                                listener.onData(handler, NCommand.CMD_ID_74B6_GET_TRACE_RECORDS, -1, null, eventData);
                            } else {
                                listener.onError(handler, NCommand.CMD_ID_74B6_GET_TRACE_RECORDS, 0, -1, null, null);
                            }
                        }
                        break;
                    }
                    case (byte) 0xB9: {
                        // When data is present, a failed parse maps to error id 0. An empty
                        // message is treated as a plain acknowledgement with null objArg rather
                        // than as an error.
                        if (message.data != null) {
                            HoldUiData eventData = HoldUiData.parse(message.data);
                            if (listener != null) {
                                if (eventData != null) {
                                    listener.onData(handler, NCommand.CMD_ID_74B9_HOLD_UI, -1, null, eventData);
                                } else {
                                    listener.onError(handler, NCommand.CMD_ID_74B9_HOLD_UI, 0, -1, null, null);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onData(handler, NCommand.CMD_ID_74B9_HOLD_UI, -1, null, null);
                            }
                        }
                        break;
                    }
                    case (byte) 0xC6: {
                        // Only a payload of exactly three bytes is accepted, and the listener
                        // receives only the first byte, as intArg. Any other length gives error
                        // 101.
                        if (message.data != null && message.data.length == 3) {
                            int state = message.data[0] & 0xff;
                            byte type = message.data[1];
                            byte userId = message.data[2];
                            if (listener != null) {
                                listener.onData(handler, NCommand.CMD_ID_74C6_MODULE_CONFIGURATION, state, null, null);
                            }
                        } else if (listener != null) {
                            listener.onError(handler, NCommand.CMD_ID_74C6_MODULE_CONFIGURATION, 101, -1, null, null);
                        }
                        break;
                    }
                    // Credential lists arrive in pages. This path works only when handler is a
                    // DeviceCtrlGetResponseHandler whose mRefObject is a DeviceCtrlHandler,
                    // because that object's extraData carries the list between replies.
                    case (byte) 0xB1: {
                        if (listener != null) {
                            if (handler instanceof DeviceCtrlGetResponseHandler) {
                                Object passThroughObj = ((DeviceCtrlGetResponseHandler) handler).mRefObject;
                                if (passThroughObj instanceof DeviceCtrlHandler) {
                                    DeviceCtrlHandler deviceCtrlHandler = (DeviceCtrlHandler) passThroughObj;
                                    // The page is parsed together with the list gathered so far
                                    // from extraData, which is set to null once a full list has
                                    // been delivered.
                                    CredentialListData userList = CredentialListData.parse(message.data, (CredentialListData) deviceCtrlHandler.extraData);
                                    if (userList != null) {
                                        // A total of 0, or an index equal to the total, means the
                                        // list is complete. For example, with total 5 and index 2
                                        // the next request starts at index 3; once index reaches
                                        // 5, the list is delivered.
                                        if (userList.total != 0 && userList.total != userList.index) {
                                            // more credentials pending: keep the partial list and request the next page
                                            deviceCtrlHandler.extraData = userList;
                                            // m_req is the original request. Its bridge and module
                                            // ids are reused so the follow-up request goes to the
                                            // same target.
                                            DeviceCtrlReq request = (DeviceCtrlReq) deviceCtrlHandler.m_req;
                                            deviceCtrlHandler.request74B1GetMoreRegisteredCredentials(
                                                    request.brdg_id,
                                                    request.module_id,
                                                    userList.credentialType,
                                                    userList.index + 1);
                                            // Returns with no callback. The listener hears about
                                            // this list only when the final page arrives, or
                                            // through an error.
                                            return;
                                        } else {
                                            // extraData is cleared before the callback, so a later
                                            // list request does not build on this finished one.
                                            deviceCtrlHandler.extraData = null;
                                            listener.onData(handler, NCommand.CMD_ID_74B1_CREDENTIAL_LIST, -1, null, userList);
                                            return;
                                        }
                                    }
                                }
                            }
                            // Reached when the handler or the object it references has the wrong
                            // type, or when the parser returns null. Each of these reports the
                            // same error id, 101.
                            listener.onError(handler, NCommand.CMD_ID_74B1_CREDENTIAL_LIST, 101, -1, null, null);
                        }
                        break;
                    }
                    case (byte) 0xB2: {
                        if (listener != null) {
                            // SettingsData.parse is given message.data even when it is null. A
                            // null result becomes onError 101.
                            SettingsData eventData = SettingsData.parse(message.data);
                            if (eventData != null) {
                                listener.onData(handler, NCommand.CMD_ID_74B2_GET_SETTINGS, -1, null, eventData);
                            } else {
                                listener.onError(handler, NCommand.CMD_ID_74B2_GET_SETTINGS, 101, -1, null, null);
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Callback contract for onNetData. intEvent is an NCommand id. intArg, strArg and objArg carry
     * the decoded value, and unused slots are -1 or null.
     */
    public static abstract class OnEventListener {
        /**
         * Called for a successful reply. Which of intArg, strArg or objArg holds the value depends
         * on the command, as chosen in each case of onNetData.
         */
        public abstract void onData(NetworkProtocolHandler handler, int intEvent, int intArg, String strArg, Object objArg);
        /**
         * errId is 101 for a missing, wrong-length or unparsable payload, and 0 for parse failures
         * of sub-events 0xB6 and 0xB9. intArg is always -1 here.
         */
        public abstract void onError(NetworkProtocolHandler handler, int intEvent, int errId, int intArg, String strArg, Object objArg);
        /**
         * Receives unsolicited events 49 and 50 and sub-event 0xAF with the raw event and
         * sub-event codes. The empty default means listeners that do not override it ignore them.
         */
        public void onEvent(NetworkProtocolHandler handler, int event, int subEvent, Object objArg){
        }
    }
}
