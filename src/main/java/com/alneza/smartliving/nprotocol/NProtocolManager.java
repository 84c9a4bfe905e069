/*
 * Queues, sends and matches protocol messages for BLE devices, and routes each one to one of three
 * protocol handlers: normal, reg pack or reg bridge. The request methods map a message's event and
 * subEvent to a command id and build an NEvent with a new transaction id. A request that expects a
 * reply is recorded in mProcessingJob, and the event goes on the working queue or the multi-part
 * sec path. One background thread drains that queue, passes each due event to its handler's
 * transition, and reports errors and timeouts through the event's listener. Incoming GATT data
 * enters through onData, which decodes pre-messages, sec frames or encrypted messages and matches
 * each result to a pending request. initialize must run before any request or incoming data,
 * because the handlers are created there.
 */
package com.alneza.smartliving.nprotocol;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;

import com.alneza.smartliving.SmartLivingApplication;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NProtocolManager {

    private final static String TAG = "NProtocolManager";
    private final static boolean mShowLog = false;
    private final static boolean mDebug = false;

    /**
     * Start delay and period, in milliseconds, for mTimerTask on mTimer, as scheduled by
     * startTask.
     */
    public static final int N_PROCESSING_TIMEOUT_INTERVAL = 2000;
    /**
     * Last id returned by generateTid. Because it starts at 0, the first tid is 1. Callers treat 0
     * as "no request": request methods return 0 when nothing is queued, and processError resets
     * the device's last request tid to 0.
     */
    private int mLastTransactionId = 0;
    /**
     * Written by the worker thread with the time each event of type CMD_TYPE_REQ is dispatched.
     */
    private long mLatestReqTimestamp = 0;

    private Context mContext;
    private Thread mProcessingThread = null;
    /**
     * Gates all queueing. addWorkingJob, addWorkingSecJob and cancelRequest do nothing while it is
     * false. stopTask clears it, and the worker clears it again when its loop exits.
     */
    private boolean mProcessing = false;
    private BleDeviceManager mDeviceManager;
    private static NProtocolManager mInst;
    /**
     * Incremented by each initialize call and decremented by each finalize call. Teardown happens
     * only when the value before the decrement is 0 or less.
     */
    private static int mRefCnt;

    private NProtocolRegPack mProtocolRegPack;
    private NProtocolNormal mProtocolNormal;
    private NProtocolRegBridge mProtocolRegBridge;

    private static void printLog(String msg) {
        SmartLivingApplication.printLog(TAG, msg);
    }

    private static void printLogV(String msg) {
    }

    private static void printError(String msg) {
    }

    /**
     * Creates the shared instance on first use. Construction starts the timer task and the worker
     * thread. After finalize clears mInst, the next call builds a new instance with its own
     * thread.
     */
    public static NProtocolManager getInstance() {
        if (mInst == null) {
            mInst = new NProtocolManager();
        }
        return mInst;
    }

    /**
     * Field initializers run before this body, including those declared further down (the queue,
     * the maps, mTimer and mHandler), so startTask finds them set. Because mHandler is built with
     * no looper argument, the instance must be created on a thread that has a Looper.
     */
    public NProtocolManager() {
        startTask();
    }

    /**
     * Falls back to the application context when initialize has not supplied one.
     */
    public Context getContext() {
        if (mContext == null) {
            mContext = SmartLivingApplication.getApp().getApplicationContext();
        }
        return mContext;
    }

    /**
     * Scheduled at a fixed rate by startTask. stopTask and finalize cancel it and drop the
     * reference.
     */
    private TimerTask mTimerTask = new TimerTask() {
        @Override
        public void run() {
        }
    };

    /**
     * Each call creates three new handler objects bound to this manager. Any listener set on the
     * previous handlers is therefore lost, so the setNProtocol*Listener methods must be called
     * after initialize.
     */
    public void initialize(Context context, BleDeviceManager deviceManager) {
        mRefCnt++;
        mContext = context;
        mDeviceManager = deviceManager;

        // Request methods call generateEvent on these handlers without a null check, so a request
        // made before initialize throws a NullPointerException.
        mProtocolRegPack = new NProtocolRegPack(this);
        mProtocolNormal = new NProtocolNormal(this);
        mProtocolRegBridge = new NProtocolRegBridge(this);
    }

    public synchronized void finalize() {
        // Uses a post-decrement comparison. After two initialize calls the count is 2: the first
        // finalize sees 2 and returns, the second sees 1 and returns, and the third sees 0, leaves
        // -1 and tears down.
        if (mRefCnt-- > 0) {
            return;
        }

        // Runs first so the worker wakes with mProcessing false. Nulling the queue and the map
        // below also breaks the worker's loop condition.
        stopTask();

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mWorkingJob != null) {
            mWorkingJob.clear();
            mWorkingJob = null;
        }
        if (mProcessingJob != null) {
            Iterator<NEvent> iterator = mProcessingJob.values().iterator();
            while(iterator != null && iterator.hasNext()) {
                iterator.next();
            }
            mProcessingJob.clear();
            mProcessingJob = null;
        }
        if (mReceivingMultiJob != null) {
            mReceivingMultiJob.clear();
            mReceivingMultiJob = null;
        }

        // Lets getInstance build a new manager on its next call.
        mInst = null;
    }

    /**
     * Does nothing before initialize, because the handler is still null. The same holds for the
     * two setters below.
     */
    public void setNProtocolRegPackListener(NProtocolRegPack.RegPackListener listener) {
        if (mProtocolRegPack != null) {
            mProtocolRegPack.setListener(listener);
        }
    }

    public void setNProtocolNormalListener(NProtocolNormal.NormalListener listener) {
        if (mProtocolNormal != null) {
            mProtocolNormal.setListener(listener);
        }
    }

    public void setNProtocolRegBridgeListener(NProtocolRegBridge.RegBridgeListener listener) {
        if (mProtocolRegBridge != null) {
            mProtocolRegBridge.setListener(listener);
        }
    }

    private void startTask() {
        // Guards against a second start while the worker is running. The timer first fires after
        // 2000 ms and then every 2000 ms.
        if (mProcessing) {
            return;
        }

        mProcessing = true;
        mTimer.scheduleAtFixedRate(mTimerTask, N_PROCESSING_TIMEOUT_INTERVAL, N_PROCESSING_TIMEOUT_INTERVAL);

        // A new thread is made only when none exists. The worker sets the field to null when it
        // exits, which lets a later start create another one.
        if (mProcessingThread == null) {
            mProcessingThread = new Thread(new Runnable() {
                public void run() {
                    // Keeps running until the thread is interrupted, stopTask clears mProcessing,
                    // or finalize drops the queue or the map.
                    while (!mProcessingThread.isInterrupted() && mProcessing && mWorkingJob != null && mProcessingJob != null) {
                        long now = System.currentTimeMillis();
                        if (!mWorkingJob.isEmpty()) {
                            NEvent event = mWorkingJob.peek();
                            // Only the head of the FIFO is tested, so a delayed head holds back
                            // every event behind it. Example: an event with timestamp 1000 and
                            // delay 500 stays queued until now is at least 1500.
                            if (event.timestamp + event.delay <= now) {
                                // The head is removed with poll. The null check covers a queue
                                // emptied by another thread since the peek.
                                event = mWorkingJob.poll();
                                // An event that already carries an error code is not dispatched;
                                // it goes straight to processError.
                                if (event != null && event.errorCode == 0) {
                                    // 11: request type
                                    if (event.cmdType == NCommand.CMD_TYPE_REQ) {
                                        mLatestReqTimestamp = now;
                                    }
                                    // The handler's transition may set errorCode, so the code
                                    // checks it again after the call.
                                    processRequest(event);
                                    if (event.errorCode != 0) {
                                        processError(event);
                                    }
                                } else {
                                    processError(event);
                                }
                            }
                            else {
                                // When the only queued event is not yet due, the thread sleeps 100
                                // ms instead of spinning. With several events queued, it loops
                                // again at once.
                                if (mWorkingJob.size() == 1) {
                                    try {
                                        Thread.sleep(100L);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } else {
                            // Runs only when the queue is empty. It fails pending requests whose
                            // time since timestamp plus delay exceeds their timeout. Example:
                            // timestamp 1000, delay 0, timeout 5000 fails once now passes 6000.
                            Iterator<NEvent> iterator = mProcessingJob.values().iterator();
                            while(iterator != null && iterator.hasNext()) {
                                NEvent event = iterator.next();
                                if (now - event.timestamp - event.delay > event.timeout) {
                                    // timeout error
                                    event.errorCode = 10011;
                                    // processError removes the entry from the map being iterated.
                                    // ConcurrentHashMap iterators are weakly consistent and
                                    // tolerate this.
                                    processError(event);
                                }
                            }
                            try {
                                // The emptiness test and the wait share the monitor that the
                                // enqueue methods notify under. An offer made after the test
                                // cannot deliver its notify until wait releases the monitor, so no
                                // wake-up is lost. The wait has no timeout, so timeouts are
                                // checked again only after a notify.
                                synchronized (mProcessingThread) {
                                    if (mWorkingJob != null && mWorkingJob.isEmpty()) {
                                        mProcessingThread.wait();
                                    }
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                    // Clears both fields so a later startTask call can create a new thread.
                    mProcessing = false;
                    mProcessingThread = null;
                }
            });
            mProcessingThread.setName(TAG);
            mProcessingThread.start();
        }
    }

    /**
     * Wakes a waiting worker so it re-checks its loop condition and exits. mTimer itself stays
     * alive until finalize cancels it.
     */
    private void stopTask() {
        mProcessing = false;

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }

        if (mProcessingThread != null) {
            synchronized (mProcessingThread) {
                mProcessingThread.notify();
            }
        }
    }

    /**
     * Increments the id, with wrap-around. After Integer.MAX_VALUE the increment overflows to a
     * negative value, which is reset, so that call returns 0 and the next returns 1.
     */
    private int generateTid() {
        mLastTransactionId++;
        if (mLastTransactionId < 0) {
            mLastTransactionId = 0;
        }
        return mLastTransactionId;
    }

    /**
     * Chooses the handler by the event's own mode. An event whose mode matches none of the three
     * cases is dropped.
     */
    private void processRequest(NEvent event) {
        if (event != null) {
            switch (event.mode) {
                case EM_NORMAL:
                    mProtocolNormal.transition(event);
                    break;
                case EM_REG_PACK:
                    mProtocolRegPack.transition(event);
                    break;
                case EM_REG_BRIDGE:
                    mProtocolRegBridge.transition(event);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resets the device's protocol state and last request fields, reports the event's cmdId and
     * errorCode to its listener, and drops the event from the pending map. It is used for
     * pre-dispatch errors, errors set by a transition, and timeouts.
     */
    private void processError(NEvent event) {
        if (event == null) {
            return;
        }
        // The event must carry a device. A null binfo here throws a NullPointerException.
        BleDeviceInfo bi = event.binfo;
        bi.mNProtocolState = EventState.ST_NULL;
        bi.mNProtocolLastReqTid = 0;
        bi.mNProtocolLastReqCmdId = 0;
        if (event.listener != null) {
            event.listener.onError(bi.deviceAddress, event.cmdId, event.errorCode, 0, null, null);
        }
        if (mProcessingJob != null) {
            mProcessingJob.remove(event.tid);
        }
    }

    /**
     * Per-device protocol state stored in BleDeviceInfo.mNProtocolState. The manager itself only
     * ever resets it to ST_NULL.
     */
    public enum EventState {
        ST_NULL,
        ST_RES_WAIT,
        ST_EVT_RECEIVED
    }

    /**
     * FIFO of events waiting to be dispatched. Only the worker thread removes events for dispatch,
     * while request methods and BLE callbacks add from other threads.
     */
    private ConcurrentLinkedQueue<NEvent> mWorkingJob = new ConcurrentLinkedQueue<>();
    /**
     * Requests waiting for a reply, keyed by tid. An entry leaves on a matched response, on an
     * error or timeout in processError, or on cancelRequest.
     */
    private ConcurrentHashMap<Integer, NEvent> mProcessingJob = new ConcurrentHashMap<>();
    /**
     * Partly received multi-frame sec messages, at most one per device.
     */
    private ConcurrentHashMap<BleDeviceInfo, NMessageSec> mReceivingMultiJob = new ConcurrentHashMap<>();
    /**
     * The single outgoing multi-part sec event in flight. There is one slot shared by all devices.
     */
    private NEvent mWorkingMultiJob;
    private Timer mTimer = new Timer(TAG);
    /**
     * Bound to the constructing thread's looper. Delayed sends run on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Returns false and drops the event when stopped, after finalize, or when the event is null.
     * It synchronizes on mProcessingThread, so that thread must exist whenever mProcessing is
     * true.
     */
    private boolean addWorkingJob(NEvent ni) {
        if (mProcessing && mWorkingJob != null && ni != null) {
            mWorkingJob.offer(ni);
            synchronized (mProcessingThread) {
                mProcessingThread.notify();
            }
            return true;
        }
        return false;
    }
    
    private boolean addWorkingSecJob(NEvent ni) {
        return addWorkingSecJob(ni, false);
    }

    /**
     * With noIns false, the event is queued and becomes the multi job if its message splits into
     * more than one part. With noIns true, it is only recorded as the multi job (if it has at
     * least one part) and is left for notifyMultiJob to queue. Events whose message is not an
     * NMessageSec are rejected.
     */
    private boolean addWorkingSecJob(NEvent ni, boolean noIns) {
        if (!mProcessing || mWorkingJob == null || ni == null || ni.message == null || !(ni.message instanceof NMessageSec)) {
            return false;
        }
        NMessageSec msg = ((NMessageSec)ni.message);
        if (!noIns) {
            // Example: a message in 3 parts is tracked for resending part by part; a message in 1
            // part is sent once and not tracked.
            if (msg != null && msg.mLstSendMessages != null && msg.mLstSendMessages.size() > 1) {
                mWorkingMultiJob = ni;
            }
            mWorkingJob.offer(ni);
            synchronized (mProcessingThread) {
                mProcessingThread.notify();
            }
        } else {
            if (msg != null && msg.mLstSendMessages != null && msg.mLstSendMessages.size() > 0) {
                mWorkingMultiJob = ni;
            }
        }
        return true;
    }

    /**
     * Called after each part is sent, with the result. Because failures reset the counter, a job
     * keeps being re-queued until all its parts succeed or it is cleared elsewhere.
     */
    public void notifyMultiJob(boolean success) {
        if (mWorkingMultiJob == null || mWorkingMultiJob == null) {
                return;
        }
        NMessageSec secMsg = (NMessageSec)mWorkingMultiJob.message;
        if (secMsg == null) {
            return;
        }
        // Each call follows the send of one part; encodeSec has already counted it. With 3 parts
        // and mSentMessage 0, the check 1 >= 3 fails and 3 > 1 re-queues the job for part 1. The
        // next call (mSentMessage 1) re-queues it for part 2. The call after that sees 3 >= 3 and
        // clears the multi job.
        if (success && (secMsg.mSentMessage + 1) >= secMsg.mLstSendMessages.size()) {
            clearMultiJob();
            return;
        }

        // Events 1, 2, 3, 6 and 7, which the normal and reg methods map to the SEC_PT key
        // commands, are not put back as pending requests. Every other multi job is stored again
        // under its tid, so a reply can still be matched after each part.
        if (mWorkingMultiJob.message.event != 1
                && mWorkingMultiJob.message.event != 2
                && mWorkingMultiJob.message.event != 3
                && mWorkingMultiJob.message.event != 6
                && mWorkingMultiJob.message.event != 7) {
            mProcessingJob.put(mWorkingMultiJob.tid, mWorkingMultiJob);
        }
        if (!success) {
            // With the counter at -1, the size check below passes for any non-empty list, so the
            // job is queued again from its first part. Example: 3 parts, 3 > 0.
            secMsg.mSentMessage = -1;
        }
        if (secMsg.mLstSendMessages != null) {
            if (secMsg.mLstSendMessages.size() > secMsg.mSentMessage + 1) {
                // The same event object is queued again, and the worker passes it to its handler's
                // transition once more.
                mWorkingJob.offer(mWorkingMultiJob);
                synchronized (mProcessingThread) {
                    mProcessingThread.notify();
                }
            } else {
                int size = secMsg.mLstSendMessages.size();
                int mSentMessage = secMsg.mSentMessage;
            }
        }
    }

    public void setMultiJob(NEvent event) {
        mWorkingMultiJob = event;
    }

    public void clearMultiJob() {
        mWorkingMultiJob = null;
    }

    /**
     * Keyed by device. An existing partial message for the same device is replaced.
     */
    public void addReceivingMultiJob(BleDeviceInfo bi, NMessageSec sm) {
        mReceivingMultiJob.put(bi, sm);
    }

    public void deleteReceivingMultiJob(BleDeviceInfo bi) {
        mReceivingMultiJob.remove(bi);
    }


    //////////////////////////////////////////////////////////////////////////////////////
    //
    // Normal Type - Normal Type Service의 동작을 수행
    //
    //////////////////////////////////////////////////////////////////////////////////////


    public int requestNormalType(BleDeviceInfo bi, NMessageBase msg, NEvent.OnEventListener listener) {
        // Returns 0, with nothing queued, for a null device or message. The same applies to an
        // event or subEvent that maps to no command.
        if (bi == null || msg == null) {
            return 0;
        }
        int cmdId = 0;
        switch (msg.event) {
            case 1:
                cmdId = NCommand.CMD_ID_SEC_PT_01_VER_PUBLIC_KEY;
                break;
            case 2:
                cmdId = NCommand.CMD_ID_SEC_PT_02_VER_PUBLIC_KEY_ACK;
                break;
            case 3:
                cmdId = NCommand.CMD_ID_SEC_PT_03_AUTHENTICATION_EVENT_ACK;
                break;
            case 10:
                cmdId = NCommand.CMD_ID_0A_SET_ALARM;
                break;
            case 11:
                cmdId = NCommand.CMD_ID_0B_UNSET_ALARM;
                break;
            case 16:
                cmdId = NCommand.CMD_ID_10_LOCK_OPERATION;
                break;
            case 17:
                cmdId = NCommand.CMD_ID_11_GET_LOCK_STATUS;
                break;
            case 18:
                cmdId = NCommand.CMD_ID_12_ADD_1_USER_CODE;
                break;
            case 19:
                cmdId = NCommand.CMD_ID_13_DELETE_USER_CODES;
                break;
            case 21:
                cmdId = NCommand.CMD_ID_15_GET_1_USER_CODE;
                break;
            case 22:
                cmdId = NCommand.CMD_ID_16_SET_1_USER_CODE_STATUS;
                break;
            case 23:
                cmdId = NCommand.CMD_ID_17_GET_1_USER_CODE_STATUS;
                break;
            case 24:
                cmdId = NCommand.CMD_ID_18_SET_CONFIG_PARAMS;
                break;
            case 25:
                cmdId = NCommand.CMD_ID_19_GET_CONFIG_PARAMS;
                break;
            case 26:
                cmdId = NCommand.CMD_ID_1A_GET_BATTERY_LEVEL;
                break;
            case 27:
                cmdId = NCommand.CMD_ID_1B_GET_PRODUCT_DATA;
                break;
            case 28:
                cmdId = NCommand.CMD_ID_1C_GET_NUMBER_OF_USERS_SUPPORTED;
                break;
            case 30:
                cmdId = NCommand.CMD_ID_1E_GET_LOCK_FUNCTIONS;
                break;
            case 34:
                cmdId = NCommand.CMD_ID_22_GET_LOCK_SERIAL_NUMBER;
                break;
            case 36:
                cmdId = NCommand.CMD_ID_24_SET_CONFIG_PARAMS_TO_DEFAULT;
                break;
            case 40:
                cmdId = NCommand.CMD_ID_28_SET_DAILY_REPEATING_SCHEDULE;
                break;
            case 41:
                cmdId = NCommand.CMD_ID_29_GET_DAILY_REPEATING_SCHEDULE;
                break;
            case 42:
                cmdId = NCommand.CMD_ID_2A_GET_MODEL_IDENTIFIER;
                break;
            case 43:
                cmdId = NCommand.CMD_ID_2B_GET_DOOR_STATUS;
                break;
            case 80:
                cmdId = NCommand.CMD_ID_50_ADD_1_USER_CREDENTIAL;
                break;
            case 81:
                cmdId = NCommand.CMD_ID_51_DELETE_USER_CREDENTIALS;
                break;
            case 83:
                cmdId = NCommand.CMD_ID_53_EVT_USER_CREDENTIAL_DELETED;
                break;
            case 84:
                cmdId = NCommand.CMD_ID_54_GET_1_USER_CREDENTIAL;
                break;
            case 85:
                cmdId = NCommand.CMD_ID_55_GET_NUMBER_OF_USER_CREDENTIALS_SUPPORTED;
                break;
            case 95:
                cmdId = NCommand.CMD_ID_5F_GET_USER_SCHEDULE_STATUS;
                break;
            case 96:
                cmdId = NCommand.CMD_ID_60_ENABLE_DAILY_REPEATING_SCHEDULE;
                break;
            case 97:
                cmdId = NCommand.CMD_ID_61_SET_USER_YEAR_DAY_SCHEDULE;
                break;
            case 98:
                cmdId = NCommand.CMD_ID_62_GET_USER_YEAR_DAY_SCHEDULE;
                break;
            case 99:
                cmdId = NCommand.CMD_ID_63_ENABLE_YEAR_DAY_SCHEDULE;
                break;
            case 100:
                cmdId = NCommand.CMD_ID_64_GET_USER_SCHEDULES;
                break;
            case 116:
                // subEvent is compared as a signed byte, so values of 0x80 and above appear
                // negative. For example, -82 is 0xAE (174 - 256).
                switch (msg.subEvent) {
                    case -82:
                        cmdId = NCommand.CMD_ID_74AE_DELETE_BRIDGE;
                        break;
                    case -79:
                        cmdId = NCommand.CMD_ID_74B1_CREDENTIAL_LIST;
                        break;
                    case -78:
                        cmdId = NCommand.CMD_ID_74B2_GET_SETTINGS;
                        break;
                    case -77:
                        cmdId = NCommand.CMD_ID_74B3_VERIFY_MASTER_PINCODE;
                        break;
                    case -76:
                        cmdId = NCommand.CMD_ID_74B4_CHANGE_TO_REG_MODE;
                        break;
                    case -75:
                        cmdId = NCommand.CMD_ID_74B5_STAY_CONNECTION;
                        break;
                    case -74:
                        cmdId = NCommand.CMD_ID_74B6_GET_TRACE_RECORDS;
                        break;
                    case -73:
                        cmdId = NCommand.CMD_ID_74B7_LOOKOUT_ALL;
                        break;
                    case -72:
                        cmdId = NCommand.CMD_ID_74B8_DISCONNECT;
                        break;
                    case -71:
                        cmdId = NCommand.CMD_ID_74B9_HOLD_UI;
                        break;
                    case -70:
                        cmdId = NCommand.CMD_ID_74BA_MODULE_VERSION;
                        break;
                    case -68:
                        cmdId = NCommand.CMD_ID_74BC_PHONE_BDADDR;
                        break;
                    case -67:
                        cmdId = NCommand.CMD_ID_74BD_MODULE_IDENTITY;
                        break;
                    case -66:
                        cmdId = NCommand.CMD_ID_74BE_MODULE_OTA;
                        break;
                    case -60:
                        cmdId = NCommand.CMD_ID_74C4_CHANGE_TO_BRIDGE_REG_MODE;
                        break;
                    case -59:
                        cmdId = NCommand.CMD_ID_74C5_CLEAR_ALL;
                        break;
                    case -58:
                        cmdId = NCommand.CMD_ID_74C6_MODULE_CONFIGURATION;
                        break;
                    case -57:
                        cmdId = NCommand.CMD_ID_74C7_MODULE_BUSY_FOTA;
                        break;
                    case 121:
                        cmdId = NCommand.CMD_ID_7479_GET_LOCK_PROTOCOL_VERSION;
                        break;
                    case 122:
                        cmdId = NCommand.CMD_ID_747A_GET_MODULE_FIRMWARE_VERSION;
                        break;
                }
                break;
        }

        if (cmdId == 0) {
            return 0;
        }

        // 11: request type
        NEvent e = mProtocolNormal.generateEvent(generateTid(), cmdId, 11);
        e.message = msg;
        e.binfo = bi;
        e.listener = listener;
        // The timeout scan measures from this creation time, not from dispatch, so time spent
        // queued counts toward the timeout.
        e.timestamp = System.currentTimeMillis();

        // The authentication ack goes through the noIns path. It is not queued now, not registered
        // as pending, and does not update the device's last request fields.
        if (cmdId == NCommand.CMD_ID_SEC_PT_03_AUTHENTICATION_EVENT_ACK) {
            addWorkingSecJob(e, true);
            return e.tid;
        }

        // Registered before it is queued, so a reply that arrives as soon as the worker sends it
        // can still be matched by tid.
        mProcessingJob.put(e.tid, e);
        // command ids above 131072 are sent as sec messages
        if (cmdId > 131072) {
            addWorkingSecJob(e);
        } else {
            addWorkingJob(e);
        }
        // onDataProcess first looks up the pending request by this tid.
        bi.mNProtocolLastReqTid = e.tid;
        bi.mNProtocolLastReqCmdId = e.cmdId;
        return e.tid;
    }

    /**
     * Queues an indication for the normal handler. It has no listener and is not added to
     * mProcessingJob, so it is never timed out or matched to a reply.
     */
    public int onEventNormalType(BleDeviceInfo bi, int cmdId, NMessageBase msg) {
        // 21: indication type
        NEvent e = mProtocolNormal.generateEvent(generateTid(), cmdId, 21);
        e.message = msg;
        e.binfo = bi;
        addWorkingJob(e);
        return e.tid;
    }

    /**
     * Queues a received response so the normal handler processes it on the worker thread, with the
     * caller's listener and continuation data.
     */
    public int onResponseNormalType(BleDeviceInfo bi, int cmdId, NMessageBase msg, NEvent.OnEventListener listener, NEvent.MoreData moreData) {
        // 14: response type
        NEvent e = mProtocolNormal.generateEvent(generateTid(), cmdId, 14);
        e.message = msg;
        e.binfo = bi;
        e.more = moreData;
        e.listener = listener;
        addWorkingJob(e);
        return e.tid;
    }
    //////////////////////////////////////////////////////////////////////////////////////
    //
    // RegPack Type - RegPack Type Service의 동작을 수행
    //
    //////////////////////////////////////////////////////////////////////////////////////

    public int requestRegPackType(BleDeviceInfo bi, NMessageBase msg, NEvent.OnEventListener listener) {
        // Only events 6 and 7 map to commands here. Unlike the normal and bridge requests, the
        // event is not added to mProcessingJob and the device's last request fields are left
        // alone, so the timeout scan never sees it.
        if (bi == null || msg == null) {
            return 0;
        }

        int cmdId = 0;
        switch (msg.event) {
            case 6:
                cmdId = NCommand.CMD_ID_SEC_PT_06_REG_PUBLIC_KEY;
                break;
            case 7:
                cmdId = NCommand.CMD_ID_SEC_PT_07_REG_PUBLIC_KEY_ACK;
                break;
        }

        if (cmdId == 0) {
            return 0;
        }

        NEvent e = mProtocolRegPack.generateEvent(generateTid(), cmdId, 11);
        e.message = msg;
        e.binfo = bi;
        e.listener = listener;
        e.timestamp = System.currentTimeMillis();
        if (cmdId > 131072) {
            addWorkingSecJob(e);
        } else {
            addWorkingJob(e);
        }
        return e.tid;
    }

    public int onEventRegPackType(BleDeviceInfo bi, int cmdId, NMessageBase msg) {
        // Indication for the reg pack handler. It is not registered as pending.
        NEvent e = mProtocolRegPack.generateEvent(generateTid(), cmdId, 21);
        e.message = msg;
        e.binfo = bi;
        addWorkingJob(e);
        return e.tid;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //
    // RegBridge Type - RegBridge Type Service의 동작을 수행
    //
    //////////////////////////////////////////////////////////////////////////////////////

    public int requestRegBridgeType(BleDeviceInfo bi, NMessageBase msg, NEvent.OnEventListener listener) {
        // Uses no continuation data and no delay.
        return requestRegBridgeType(bi, msg, listener, null);
    }

    public int requestRegBridgeType(BleDeviceInfo bi, NMessageBase msg, NEvent.OnEventListener listener, NEvent.MoreData moreData) {
        return requestRegBridgeType(bi, msg, listener, moreData, 0);
    }

    /**
     * delay postpones dispatch by the worker, because the event is not run until timestamp +
     * delay. A non-null moreData chooses the _MORE command for subEvents -96 to -93 and is stored
     * on the event.
     */
    public int requestRegBridgeType(BleDeviceInfo bi, NMessageBase msg, NEvent.OnEventListener listener, NEvent.MoreData moreData, long delay) {
        if (bi == null || msg == null) {
            return 0;
        }

        int cmdId = 0;
        switch (msg.event) {
            case 6:
                cmdId = NCommand.CMD_ID_SEC_PT_06_REG_PUBLIC_KEY;
                break;
            case 7:
                cmdId = NCommand.CMD_ID_SEC_PT_07_REG_PUBLIC_KEY_ACK;
                break;
            case 116:
                switch (msg.subEvent) {
                    case 112:
                        cmdId = NCommand.CMD_ID_7470_CONNECTION;
                        break;
                    case 114:
                        cmdId = NCommand.CMD_ID_7472_AUTHENTICATION;
                        break;
                    case 115:
                        cmdId = NCommand.CMD_ID_7473_PROVISION;
                        break;
                    case -96:
                        if (moreData == null) {
                            cmdId = NCommand.CMD_ID_74A0_CERTFICATE_DWNN_URL;
                        } else {
                            cmdId = NCommand.CMD_ID_74A0_CERTFICATE_DWNN_URL_MORE;
                        }
                        break;
                    case -95:
                        if (moreData == null) {
                            cmdId = NCommand.CMD_ID_74A1_AP_NAME;
                        } else {
                            cmdId = NCommand.CMD_ID_74A1_AP_NAME_MORE;
                        }
                        break;
                    case -94:
                        if (moreData == null) {
                            cmdId = NCommand.CMD_ID_74A2_AP_KEY;
                        } else {
                            cmdId = NCommand.CMD_ID_74A2_AP_KEY_MORE;
                        }
                        break;
                    case -93:
                        if (moreData == null) {
                            cmdId = NCommand.CMD_ID_74A3_SERVER_MQTT_KEY;
                        } else {
                            cmdId = NCommand.CMD_ID_74A3_SERVER_MQTT_KEY_MORE;
                        }
                        break;
                    case -92:
                        cmdId = NCommand.CMD_ID_74A4_MAX_RSSI_VALUE;
                        break;
                    case -91:
                        cmdId = NCommand.CMD_ID_74A5_WIFI_ENCRYPTION;
                        break;
                    case -90:
                        cmdId = NCommand.CMD_ID_74A6_KEY_HOME_LONGITUDE;
                        break;
                    case -89:
                        cmdId = NCommand.CMD_ID_74A7_KEY_HOME_LATITUDE;
                        break;
                    case -88:
                        cmdId = NCommand.CMD_ID_74A8_MODULE_UNIQUE;
                        break;
                    case -87:
                        cmdId = NCommand.CMD_ID_74A9_LOCK_PRODUCT_ID;
                        break;
                }
                break;
        }

        if (cmdId == 0) {
            return 0;
        }

        NEvent e = mProtocolRegBridge.generateEvent(generateTid(), cmdId, 11);
        e.message = msg;
        e.binfo = bi;
        e.listener = listener;
        e.more = moreData;
        e.timestamp = System.currentTimeMillis();
        e.delay = delay;

        mProcessingJob.put(e.tid, e);
        // Sec-version modules take the sec path even for command ids below the threshold. In that
        // case the message must be an NMessageSec, or the cast throws a ClassCastException.
        if (cmdId > 131072 || BleDeviceInfo.isSecVersion(bi.moduleVersion, bi.mode)) {
            if (cmdId < 131072) {
                NMessageSec nms = (NMessageSec)e.message;
                // Splits the message's own encoding into sec frames, so it can be sent part by
                // part like a native sec command.
                nms.divideMessage((byte) 5, nms.encode());
            }
            addWorkingSecJob(e);
        } else {
            addWorkingJob(e);
        }
        // The device's last request fields point at this request, so its reply is looked up by tid
        // first.
        bi.mNProtocolLastReqTid = e.tid;
        bi.mNProtocolLastReqCmdId = e.cmdId;
        return e.tid;
    }

    public int requestDelayRegBridgeType(BleDeviceInfo bi, NMessageBase msg, long delay) {
        // Delayed send with no listener and no continuation data. No one is told of a timeout or
        // error.
        return requestRegBridgeType(bi, msg, null, null, delay);
    }

    public int requestDelayRegBridgeType(BleDeviceInfo bi, NMessageBase msg, NEvent.OnEventListener listener, long delay) {
        return requestRegBridgeType(bi, msg, listener, null, delay);
    }

    public int requestDelayRegBridgeType(BleDeviceInfo bi, NMessageBase msg, NEvent.OnEventListener listener, NEvent.MoreData moreData, long delay) {
        return requestRegBridgeType(bi, msg, listener, moreData, delay);
    }

    /**
     * Same as the next overload, with no continuation data.
     */
    public void addRequestRegBridgeType(BleDeviceInfo bi, NMessageBase msg) {
        addRequestRegBridgeType(bi, msg, null);
    }

    /**
     * Events other than 6, 7 and 116 return without building anything. For 116, the base command
     * id is always chosen; moreData is only stored on the event. msg must not be null.
     */
    public void addRequestRegBridgeType(BleDeviceInfo bi, NMessageBase msg, NEvent.MoreData moreData) {
        int cmdId = 0;
        switch (msg.event) {
            case 6:
                cmdId = NCommand.CMD_ID_SEC_PT_06_REG_PUBLIC_KEY;
                break;
            case 7:
                cmdId = NCommand.CMD_ID_SEC_PT_07_REG_PUBLIC_KEY_ACK;
                break;
            case 116:
                switch (msg.subEvent) {
                    case 112:
                        cmdId = NCommand.CMD_ID_7470_CONNECTION;
                        break;
                    case 114:
                        cmdId = NCommand.CMD_ID_7472_AUTHENTICATION;
                        break;
                    case 115:
                        cmdId = NCommand.CMD_ID_7473_PROVISION;
                        break;
                    case -96:
                        cmdId = NCommand.CMD_ID_74A0_CERTFICATE_DWNN_URL;
                        break;
                    case -95:
                        cmdId = NCommand.CMD_ID_74A1_AP_NAME;
                        break;
                    case -94:
                        cmdId = NCommand.CMD_ID_74A2_AP_KEY;
                        break;
                    case -93:
                        cmdId = NCommand.CMD_ID_74A3_SERVER_MQTT_KEY;
                        break;
                    case -92:
                        cmdId = NCommand.CMD_ID_74A4_MAX_RSSI_VALUE;
                        break;
                    case -91:
                        cmdId = NCommand.CMD_ID_74A5_WIFI_ENCRYPTION;
                        break;
                    case -90:
                        cmdId = NCommand.CMD_ID_74A6_KEY_HOME_LONGITUDE;
                        break;
                    case -89:
                        cmdId = NCommand.CMD_ID_74A7_KEY_HOME_LATITUDE;
                        break;
                    case -88:
                        cmdId = NCommand.CMD_ID_74A8_MODULE_UNIQUE;
                        break;
                    case -87:
                        cmdId = NCommand.CMD_ID_74A9_LOCK_PRODUCT_ID;
                        break;
                }
                break;
            default:
                return;
        }

        NEvent e = mProtocolRegBridge.generateEvent(generateTid(), cmdId, 11);
        e.message = msg;
        e.binfo = bi;
        e.listener = null;
        e.more = moreData;
        e.timestamp = System.currentTimeMillis();
        // Not queued and not pending, and it has no listener. It only becomes the multi job if its
        // NMessageSec has parts, and waits for notifyMultiJob to queue it.
        addWorkingSecJob(e, true);
    }

    public int onEventRegBridgeType(BleDeviceInfo bi, int cmdId, NMessageBase msg) {
        // Indication for the bridge handler. It is not registered as pending.
        NEvent e = mProtocolRegBridge.generateEvent(generateTid(), cmdId, 21);
        e.message = msg;
        e.binfo = bi;
        addWorkingJob(e);
        return e.tid;
    }

    public int onResponseRegBridgeType(BleDeviceInfo bi, int cmdId, NMessageBase msg, NEvent.OnEventListener listener, NEvent.MoreData moreData) {
        // Queues a received response for the bridge handler with the caller's listener and
        // continuation data.
        NEvent e = mProtocolRegBridge.generateEvent(generateTid(), cmdId, 14);
        e.message = msg;
        e.binfo = bi;
        e.more = moreData;
        e.listener = listener;
        addWorkingJob(e);
        return e.tid;
    }

    //////////////////////////////////////////////////////////////////////////////////////

    public boolean cancelRequest(int tid) {
        // Returns true only when the event was still queued and is removed before dispatch.
        // Removing an already-dispatched request from the pending map returns false, the same as
        // when nothing matches.
        if (!mProcessing) {
            return false;
        }

        // Looks through the queue first; the event leaves it at the first tid match.
        if (mWorkingJob != null && !mWorkingJob.isEmpty()) {
            Iterator<NEvent> iterator = mWorkingJob.iterator();
            while(iterator != null && iterator.hasNext()) {
                NEvent e = iterator.next();
                if (e == null) {
                    continue;
                }
                if (e.tid == tid) {
                    mWorkingJob.remove(e);
                    return true;
                }
            }
        }

        // A dispatched request only loses its pending entry, so no reply or timeout will be
        // reported for it.
        if (mProcessingJob != null && !mProcessingJob.isEmpty() && mProcessingJob.get(tid) != null) {
            mProcessingJob.remove(tid);
            return false;
        }
        return false;
    }

    /**
     * A null event returns false.
     */
    public boolean cancelRequest(NEvent event) {
        if (event == null) {
            return false;
        }
        return cancelRequest(event.tid);
    }

    public NProtocolRegPack getProtocolRegPack() {
        return mProtocolRegPack;
    }

    public NProtocolNormal getProtocolNormal() {
        return mProtocolNormal;
    }

    public NProtocolRegBridge getProtocolRegBridge() {
        return mProtocolRegBridge;
    }

    /**
     * Chooses the handler from the device's mode rather than the message. A device in none of the
     * three modes sends nothing. The ack is not registered as pending, yet it overwrites the
     * device's last request tid. An earlier pending request on that device can then only be
     * matched by event and subEvent.
     */
    public void requestAckLevel0Message(BleDeviceInfo bi, int cmdId, NMessageBase msg) {
        NEvent e = null;
        // 23: ack level 0 type
        if (BleAdvertisingData.Mode.isNormalMode(bi.mode)) {
            e = mProtocolNormal.generateEvent(generateTid(), cmdId, 23);
        } else if (BleAdvertisingData.Mode.isRegPackMode(bi.mode)) {
            e = mProtocolRegPack.generateEvent(generateTid(), cmdId, 23);
        } else if (BleAdvertisingData.Mode.isPhoneRegByBridge(bi.mode)) {
            e = mProtocolRegBridge.generateEvent(generateTid(), cmdId, 23);
        } else {
            return;
        }
        e.message = msg;
        e.binfo = bi;
        addWorkingJob(e);
        bi.mNProtocolLastReqTid = e.tid;
        bi.mNProtocolLastReqCmdId = cmdId;
    }

    /**
     * Same as the level 0 ack, but with type 24.
     */
    public void requestAckLevel1Message(BleDeviceInfo bi, int cmdId, NMessageBase msg) {
        NEvent e = null;
        // 24: ack level 1 type
        if (BleAdvertisingData.Mode.isNormalMode(bi.mode)) {
            e = mProtocolNormal.generateEvent(generateTid(), cmdId, 24);
        } else if (BleAdvertisingData.Mode.isRegPackMode(bi.mode)) {
            e = mProtocolRegPack.generateEvent(generateTid(), cmdId, 24);
        } else if (BleAdvertisingData.Mode.isPhoneRegByBridge(bi.mode)) {
            e = mProtocolRegBridge.generateEvent(generateTid(), cmdId, 24);
        } else {
            return;
        }
        e.message = msg;
        e.binfo = bi;
        addWorkingJob(e);
        bi.mNProtocolLastReqTid = e.tid;
        bi.mNProtocolLastReqCmdId = cmdId;
    }

    /**
     * Same as the level 0 ack, but with type 25.
     */
    public void requestAckLevel2Message(BleDeviceInfo bi, int cmdId, NMessageBase msg) {
        NEvent e = null;
        // 25: ack level 2 type
        if (BleAdvertisingData.Mode.isNormalMode(bi.mode)) {
            e = mProtocolNormal.generateEvent(generateTid(), cmdId, 25);
        } else if (BleAdvertisingData.Mode.isRegPackMode(bi.mode)) {
            e = mProtocolRegPack.generateEvent(generateTid(), cmdId, 25);
        } else if (BleAdvertisingData.Mode.isPhoneRegByBridge(bi.mode)) {
            e = mProtocolRegBridge.generateEvent(generateTid(), cmdId, 25);
        } else {
            return;
        }
        e.message = msg;
        e.binfo = bi;
        addWorkingJob(e);
        bi.mNProtocolLastReqTid = e.tid;
        bi.mNProtocolLastReqCmdId = cmdId;
    }

    /**
     * Sends at once on the calling thread. Any exception from sendData is caught and dropped, so
     * the caller gets no failure signal.
     */
    public void sendMessage(BleDeviceInfo bi, byte[] data) {
        if (bi == null || data == null) {
            return;
        }
        try {
            bi.sendData(data);
        } catch (Exception e) {
        }
    }

    /**
     * Posts the send to mHandler's looper thread after delay milliseconds. Exceptions are dropped
     * in the same way.
     */
    public void sendMessage(final BleDeviceInfo bi, final byte[] data, long delay) {
        if (mHandler == null || bi == null || data == null) {
            return;
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    bi.sendData(data);
                } catch (Exception e) {
                }
            }
        }, delay);
    }

    public void onError(BleDeviceInfo binfo, BluetoothGattCharacteristic gattCharacteristic, int errorCode) {
    }

    public void onData(BleDeviceInfo binfo, BluetoothGattCharacteristic gattCharacteristic) {

        final byte[] data = gattCharacteristic.getValue();
        // A pre-message also needs at least three bytes. Shorter frames that start with two zero
        // bytes go to the branches below.
        if( data != null && data.length > 2 && (data[0]==0x00) && (data[1]==0x00)){
            // 0x0000 start mark: pre-message
            NPreMessage msg = NPreMessage.decode(data);

            if ( BleAdvertisingData.Mode.isNormalMode(binfo.mode) ) {
                mProtocolNormal.onPreEvent(binfo, msg);
            } else if ( BleAdvertisingData.Mode.isRegPackMode(binfo.mode) ) {
                mProtocolRegPack.onPreEvent(binfo, msg);
            } else if ( BleAdvertisingData.Mode.isPhoneRegByBridge(binfo.mode) ) {
                mProtocolRegBridge.onPreEvent(binfo, msg);
            }

        }else {
            // secure-version modules send sec messages
            if( BleDeviceInfo.isSecVersion(binfo.moduleVersion, binfo.mode) && NMessageBase.isValidSec(data[0]) ){

                onSecData(binfo, data);

            }else{

                NMessage message = null;
                // The first message after the flag is set is decrypted once with a null key. Later
                // messages are decrypted twice: first with a key derived from the device's counter
                // data, then with a null key. Without counter data the frame is dropped.
                if(binfo.isFirstMsg) {
                    binfo.isFirstMsg = false;

                    byte[] plain = NCrypto.decryptData(data, null);

                    message = new NMessage();
                    message.decode(plain);
                }else{
                    byte[] nonceData = binfo.getCounterData();
                    if (nonceData == null) {
                        return;
                    }
                    // Only the low 8 bits of the counter-derived value are kept as the one-byte
                    // key.
                    final byte key = (byte) (NCrypto.generateKeyFromCounter(nonceData) & 0xFF);

                    byte[] c1 = NCrypto.decryptData(data, key);
                    byte[] plain = NCrypto.decryptData(c1, null);

                    message = new NMessage();
                    message.decode(plain);
                }

                onDataProcess(binfo, message);
            }
        }
    }

    /**
     * Reassembles sec frames for each device, then routes the finished message. Key exchange
     * events go straight to the handler. Event 16 triggers a resend or a reset. All other events
     * are decrypted with the device's ekc and passed to onDataProcess.
     */
    public void onSecData(BleDeviceInfo binfo, byte[] data){
        // The first byte of each frame is its event.
        byte evt = (byte)(data[0] & 0xFF);
        NMessageSec recvMsg = mReceivingMultiJob.get(binfo);
        if (recvMsg == null) {
            recvMsg = new NMessageSec();
            // A new message takes its event from this frame. A partial message that is still being
            // received keeps its original event.
            recvMsg.event = evt;
        }

        recvMsg.decodeSec(data);

        // The partial message is stored only on its first frame. Later frames update the same
        // object in place through decodeSec.
        if (recvMsg.isReceiving()) {
            NMessageSec tmp = mReceivingMultiJob.get(binfo);
            if (tmp == null) {
                addReceivingMultiJob(binfo, recvMsg);
            }
            return;
        }

        // 16: generic notification
        if (evt==16) {
            byte[] pData = recvMsg.concatDataframe(null, null);
            if (pData != null && pData[0] == 3) {
                // Received fail response: resend the working multi job
                NEvent multiJob = mWorkingMultiJob;
                if (multiJob != null) {
                    // Cancels the job's queued copy or pending entry, and clears the multi job
                    // slot so addWorkingSecJob can claim it again.
                    cancelRequest(multiJob);
                    clearMultiJob();
                    NMessageSec sendMsg = (NMessageSec) multiJob.message;
                    if (sendMsg != null) {
                        // -1 makes the resend start from the first part.
                        sendMsg.mSentMessage = -1;
                    }
                    addWorkingSecJob(multiJob);
                }
            } else {
                // Other generic notification: reset state and disconnect
                deleteReceivingMultiJob(binfo);
                binfo.mNProtocolState = EventState.ST_NULL;
                binfo.mNProtocolLastReqTid = 0;
                binfo.mNProtocolLastReqCmdId = 0;
                binfo.disconnect();
            }
            return;
        }

        // The message is complete, so the per-device partial state is released before routing.
        deleteReceivingMultiJob(binfo);
        if ( (evt == 1) || (evt == 2)
                || (evt == 3) || (evt == 6)
                || (evt == 7) ) {

            // An event 7 reply to a multi-part CMD_ID_SEC_PT_06 send ends that multi job, so
            // notifyMultiJob stops re-queueing it.
            if (evt == 7 && mWorkingMultiJob != null && mWorkingMultiJob.cmdId == NCommand.CMD_ID_SEC_PT_06_REG_PUBLIC_KEY) {
                clearMultiJob();
            }

            if (BleAdvertisingData.Mode.isNormalMode(binfo.mode)) {
                if (mProtocolNormal != null) {
                    mProtocolNormal.onEvent(binfo, recvMsg);
                }
            } else if (BleAdvertisingData.Mode.isRegPackMode(binfo.mode)) {
                if (mProtocolRegPack != null) {
                    mProtocolRegPack.onEvent(binfo, recvMsg);
                }
            } else if (BleAdvertisingData.Mode.isPhoneRegByBridge(binfo.mode)) {
                if (mProtocolRegBridge != null) {
                    mProtocolRegBridge.onEvent(binfo, recvMsg);
                }
            }
        } else {
            int[] errCode = new int[1];
            // errCode is a one-element out-parameter. It holds the failure status when decryption
            // or reassembly returns null.
            byte[] pData = recvMsg.concatDataframe(binfo.mSecModel.ekc, errCode);
            if (pData != null) {
                recvMsg.decode(pData);
                onDataProcess(binfo, recvMsg);
            } else {
                // Only the low byte is used. A status of 0 means no reply frame is sent.
                byte errorStatus = (byte)(errCode[0] & 0xFF);
                if (errorStatus != 0x00) {
                    NMessageSec generic = new NMessageSec();
                    byte[] buffer = new byte[1];
                    buffer[0] = errorStatus;
                    // Answers with a single-byte event 16 frame that carries the status back to
                    // the device.
                    generic.divideMessage((byte) 16, buffer);
                    sendMessage(binfo, generic.getData());
                }
            }
        }
    }

    /**
     * An invalid event fails the device's pending request with code 101 and disconnects. Otherwise
     * the message is matched to a pending request: if one is found it is removed and passed to the
     * handler's onResponse; if not, or if it is an alarm, the message is passed to onEvent.
     */
    public void onDataProcess( BleDeviceInfo binfo, NMessageBase nmessageBase ){
        NMessageBase message = nmessageBase;
        if( !NMessageBase.isValid(message.event) ){
            int tid = binfo.mNProtocolLastReqTid;
            NEvent e = mProcessingJob.get(tid);
            if (e != null && e.listener != null) {
                // 101: invalid packet
                e.listener.onError(binfo.deviceAddress, 0, 101, -1, null, null);
            }
            binfo.mNProtocolState = EventState.ST_NULL;
            binfo.mNProtocolLastReqTid = 0;
            binfo.mNProtocolLastReqCmdId = 0;
            binfo.disconnect();
            return;
        }

        // The count is read as unsigned 0 to 255, so a count byte of -1 is stored as 255.
        int sequence = message.count & 0xFF;
        int lastSequence = binfo.mNProtocolLastRecvSequence;
        binfo.mNProtocolLastRecvSequence = sequence;

        int tid = binfo.mNProtocolLastReqTid;
        NEvent e = mProcessingJob.get(tid);

        // The fallback looks for any pending request with the same event and subEvent. The map is
        // shared, so the match does not compare devices.
        if (mProcessingJob.size() > 0 && e == null) {
            e = getProcessingJobByCID(message.event, message.subEvent);
            if (e != null) {
                tid = e.tid;
            }
        }

        // Alarm events always go to onEvent. In that case a matching pending request stays in the
        // map.
        if (e == null || message.isAlarmEventType()) {
            binfo.mNProtocolState = EventState.ST_NULL;

            if (BleAdvertisingData.Mode.isNormalMode(binfo.mode)) {
                if (mProtocolNormal != null) {
                    mProtocolNormal.onEvent(binfo, message);
                }
            } else if (BleAdvertisingData.Mode.isRegPackMode(binfo.mode)) {
                if (mProtocolRegPack != null) {
                    mProtocolRegPack.onEvent(binfo, message);
                }
            } else if (BleAdvertisingData.Mode.isPhoneRegByBridge(binfo.mode)) {
                if (mProtocolRegBridge != null) {
                    mProtocolRegBridge.onEvent(binfo, message);
                }
            }
        } else {
            // Removed before the callback, so the timeout scan cannot also report this request.
            mProcessingJob.remove(tid);

            if ( BleAdvertisingData.Mode.isNormalMode(binfo.mode) ) {
                if (mProtocolNormal != null) {
                    mProtocolNormal.onResponse(binfo, message, e.listener, e.more);
                }
            } else if ( BleAdvertisingData.Mode.isRegPackMode(binfo.mode) ) {
                if (mProtocolRegPack != null) {
                    mProtocolRegPack.onResponse(binfo, message, e.listener, e.more);
                }
            } else if ( BleAdvertisingData.Mode.isPhoneRegByBridge(binfo.mode) ) {
                if (mProtocolRegBridge != null) {
                    mProtocolRegBridge.onResponse(binfo, message, e.listener, e.more);
                }
            }
        }
    }

    /**
     * Returns the first match in ConcurrentHashMap iteration order, which is not insertion order.
     * When two pending requests share the same event and subEvent, either one may be returned.
     */
    private NEvent getProcessingJobByCID(byte event, byte subEvent) {
        Iterator<NEvent> iterator = mProcessingJob.values().iterator();
        while(iterator != null && iterator.hasNext()) {
            NEvent e = iterator.next();
            if (e != null && e.message != null && e.message.event == event && e.message.subEvent == subEvent) {
                return e;
            }
        }
        return null;
    }
}
