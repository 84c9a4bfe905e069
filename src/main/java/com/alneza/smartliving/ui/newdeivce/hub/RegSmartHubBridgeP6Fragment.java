/*
 * Runs bridge registration as a queue of timed, retried steps. It scans for the bridge over BLE,
 * asks the server to register it, sends it access-point and server credentials over GATT, waits
 * for it to come back, switches the lock into the matching mode and polls the server until the
 * bridge reports registered. StepOperator acts only on the head of its list: each executeStepOps
 * call either schedules the head's callback again through CallbackHandler or, once the head is
 * completed, finished or failed, removes it and advances or abandons the rest. The BLE scan and
 * connection listeners, the GATT protocol listeners and the network receivers mark steps with
 * setComplete or setError and then call executeStepOps, while the shared mBleScanTarget tag tells
 * those listeners which step they currently serve. Each outcome ends in the completed fragment
 * with a numeric result, and the key's bridge fields are saved through KeyManager as registration
 * advances or is undone.
 */
package com.alneza.smartliving.ui.newdeivce.hub;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.CallbackHandler;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving.commonui.popup.OkDialogFragment;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.netprotocol.v2.v2handler.BridgeDeleteForceHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.BridgeDeleteHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.BridgeRegHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.BridgeStatusGetHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.RefreshTokenHandler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.BridgeRegData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.BridgeRegRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.BridgeStatusGetData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.BridgeStatusGetRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.RefreshTokenData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.RefreshTokenRes;
import com.alneza.smartliving.nprotocol.BleAdvertisingData;
import com.alneza.smartliving.nprotocol.BleDeviceInfo;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.nprotocol.BridgeAdvertisingData;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.NProtocolNormalDefaultListener;
import com.alneza.smartliving.nprotocol.pdu.AlarmReportData;
import com.alneza.smartliving.nprotocol.pdu.ConnectionData;
import com.alneza.smartliving.nprotocol.pdu.GetTraceData;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkManager;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Reads the temporary AP name, AP password, selected group and selected device by casting
 * mParentFragment to RegSmartHubBridgeFragment, so the owner passed to newInstance must be of that
 * type or those casts throw.
 */
public class RegSmartHubBridgeP6Fragment extends PageFragment {

    /**
     * One retriable step. op is invoked pendingTime milliseconds after each scheduling, and count
     * tracks scheduled attempts against maxCount. state becomes PENDING when the step first
     * reaches the head of the queue and is later set to COMPLETED, ERROR or FINISHED by listeners
     * or by the operator.
     */
    private static class StepOp {
        /**
         * COMPLETED lets the queue advance to the next step, while FINISHED (attempts used up) and
         * ERROR make the operator drop every remaining step.
         */
        enum OpState { NONE, PENDING, COMPLETED, FINISHED, ERROR }

        public StepOp(String tag, Callback op, int pendingTime, int maxCount, int timeout) { this.tag = tag; this.op = op; this.pendingTime = pendingTime; this.maxCount = maxCount; this.timeout = timeout; }
        String tag;
        Callback op;
        int pendingTime;
        int maxCount;
        int count;
        int timeout;
        OpState state = OpState.NONE;
        /**
         * Set only once, when the step moves from NONE to PENDING in executeStepOps.
         */
        long startTimestamp;
        int errorCode;
        /**
         * Passed to the callback on every scheduled attempt; only the registration request step
         * gets arguments, set from the bridge scan result.
         */
        Object[] args;
        public void setArgs(Object ... args) {
            this.args = args;
        }
        /**
         * Only records the failure; nothing happens until the next executeStepOps call finds this
         * step at the head of the queue.
         */
        public void setError(int errorCode) {
            this.state = OpState.ERROR;
            this.errorCode = errorCode;
        }
        public void setComplete() {
            this.state = OpState.COMPLETED;
        }
    }

    /**
     * onCompleted returns the delay in milliseconds for the next step's next attempt; zero or a
     * negative value makes that step use its own pendingTime.
     */
    public interface StepOperatorListener {
        void onStart(StepOp op);
        int onCompleted(StepOp op);
        void onFinished(StepOp op);
        void onError(StepOp op, int errorCode);
    }

    /**
     * Holds the steps in run order and acts only on index 0, so a step marked complete or failed
     * while it is not at the head waits until the steps before it are removed.
     */
    public static class StepOperator {
        List<StepOp> mLstStep = new ArrayList<>();
        StepOperatorListener mListener;
        public synchronized void clear() {
            mLstStep.clear();
        }
        /**
         * indexOf relies on equals, which StepOp does not override, so adding the same instance
         * twice is ignored and the first addition fixes its position.
         */
        public synchronized void addStep(StepOp op) {
            int idx = mLstStep.indexOf(op);
            if(idx==-1) {
                mLstStep.add(op);
            }
        }
        public synchronized void removeStep(StepOp op) {
            int idx = mLstStep.indexOf(op);
            if(idx!=-1) {
                mLstStep.remove(op);
            }
        }
        public void setListener(StepOperatorListener listener) {
            mListener = listener;
        }

        public void executeStepOps() {
            executeStepOps(0);
        }
        /**
         * pending_time, when positive, replaces the head step's own pendingTime for this one
         * scheduling. Callers pass values such as 3000 or 4000 to retry sooner or later than the
         * step's default.
         */
        public void executeStepOps(int pending_time) {
            if(mLstStep==null || mLstStep.size()<=0)
                return;
            StepOp op = mLstStep.get(0);
            // First visit of a new head step: stamp it, mark it PENDING and let the listener
            // update the UI and mBleScanTarget before the attempt is scheduled.
            if(op.state==StepOp.OpState.NONE) {
                op.startTimestamp = System.currentTimeMillis();
                op.state = StepOp.OpState.PENDING;
                if(mListener!=null)
                    mListener.onStart(op);
            }
            long ts = System.currentTimeMillis();
            long elapsed = ts - op.startTimestamp;
            long elapsedsec = elapsed/1000;
            long timeoutsec = op.timeout/1000;
            // retries exhausted without an error finish the step
            if(op.state==StepOp.OpState.PENDING && op.count>op.maxCount) {
                op.state = StepOp.OpState.FINISHED;
            }
            // Any terminal state removes the step first, so the recursive call below sees the next
            // step at index 0.
            if(op.state==StepOp.OpState.FINISHED || op.state==StepOp.OpState.COMPLETED || op.state==StepOp.OpState.ERROR) {
                removeStep(op);
                // Worked case: when provisioning succeeds, both the provision and check-connection
                // steps are already COMPLETED. The provision step is removed, onCompleted returns
                // 1000, and the recursion removes the check-connection step the same way. Another
                // 1000 then starts the lock-mode step, whose first startLockScan runs after 1000
                // ms instead of 6000.
                if(op.state==StepOp.OpState.COMPLETED) {
                    int next_pending_time = 0;
                    if(mListener!=null)
                        next_pending_time = mListener.onCompleted(op);
                    executeStepOps(next_pending_time);
                }
                else {
                    // FINISHED or ERROR abandons the whole flow: the later steps are cleared
                    // before the listener is told, so nothing in the queue runs afterwards.
                    clear();
                    if(op.state==StepOp.OpState.ERROR) {
                        if(mListener!=null) {
                            mListener.onError(op, op.errorCode);
                        }
                    }
                    else {
                        if(mListener!=null) {
                            mListener.onFinished(op);
                        }
                    }
                }
                return;
            }
            int pending = op.pendingTime;
            if(pending_time>0)
                pending = pending_time;
            // Worked case for the bridge scan step (maxCount 2): attempts are scheduled while
            // count goes 0→1, 1→2 and 2→3. That gives three scans, and the fourth call sees count
            // 3 > 2 and finishes the step.
            op.count++;
            // A negative delay leaves the attempt unscheduled; every step built in
            // initStepOperator uses a positive pendingTime.
            if(pending>=0) {
                if(op.args!=null)
                    CallbackHandler.getInstance().runLaterOnce(op.op, pending, op.args);
                else
                    CallbackHandler.getInstance().runLaterOnce(op.op, pending);
            }
        }
    }

    private AnimationDrawable mAnimLeft;
    private AnimationDrawable mAnimRight;

    private ImageView mIvLeftImage;
    private ImageView mIvRightImage;

    private final int REQCODE_BRIDGE_REG_COMPLETED = 901;

    OkDialogFragment mOldBridgeRegGuideDlg;

    private int mver = 2;
    /**
     * Static, so it is shared by every instance of this fragment, and each initStepOperator call
     * replaces it with a fresh queue.
     */
    static StepOperator mRegBridgeOperator;

    /**
     * Connects step transitions to the progress UI, the BLE target tag and the completion screens.
     */
    StepOperatorListener mStepOperatorListener = new StepOperatorListener() {
        @Override
        public void onStart(final StepOp op) {
            final String currTag = op.tag;

            // Posted to the UI thread because onStart runs on whichever thread called
            // executeStepOps, including BLE and network callbacks.
            mParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int resId = R.string.popup_register_bridge;
                    if (TAG_BRIDGE_SCAN.equals(currTag))
                        resId = R.string.ETC_bridge_reg_1;
                    else if (TAG_REQ_BRIDGE_REG.equals(currTag))
                        resId = R.string.ETC_bridge_reg_2;
                    else if (TAG_BRIDGE_PROVISOIN.equals(currTag) || TAG_BRIDGE_CHECK_CONNECTION.equals(currTag))
                        resId = R.string.ETC_bridge_reg_3;
                    else if (TAG_LOCK_CHANGE_REG_MODE.equals(currTag))
                        resId = R.string.ETC_bridge_reg_6;
                    else if (TAG_SVC_CHECK_REG_STATUS.equals(currTag))
                        resId = R.string.ETC_bridge_reg_8;
                    setTextRegProgress(resId, "");
                }
            });

            // Only the bridge scan step opens the progress dialog. Cancelling it stops the queue,
            // the scan and the listeners, then shows the completed screen with result 0.
            if (TAG_BRIDGE_SCAN.equals(op.tag)) {
                showRegProgress(R.string.ETC_bridge_reg_1, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mCheckRegStatusProcessing = false;
                        endRegBridgeOperator();
                        BleDeviceManager.getInstance().stopScan();
                        removeListener("br-cancel");
                        dialog.dismiss();
                        showCompletedFragment(0);
                    }
                });
            }

            // Steps driven by BLE advertising set the target tag that the scan and connection
            // listeners match on. The registration request and server status steps set it to null,
            // so stray scan stops and disconnects do not advance the queue.
            if (TAG_BRIDGE_SCAN.equals(op.tag) || TAG_BRIDGE_PROVISOIN.equals(op.tag) || TAG_BRIDGE_CHECK_CONNECTION.equals(op.tag) || TAG_LOCK_CHANGE_REG_MODE.equals(op.tag))
                mBleScanTarget = op.tag;
            else
                mBleScanTarget = null;

            // Entering the lock-mode step clears the flag so the first discovered lock can be
            // configured; entering the status step marks polling as active, which
            // requestBridgeStatus checks.
            if (TAG_LOCK_CHANGE_REG_MODE.equals(op.tag)) {
                mModeChangeProcessing = false;
            } else if(TAG_SVC_CHECK_REG_STATUS.equals(op.tag)) {
                mCheckRegStatusProcessing = true;
            }
        }

        @Override
        public int onCompleted(StepOp op) {
            // After provisioning or the connection check, the next step's attempt starts 1000 ms
            // later, overriding its 6000 ms default.
            if(op.tag.equals(TAG_BRIDGE_CHECK_CONNECTION)
                || op.tag.equals(TAG_BRIDGE_PROVISOIN)) {
                return 1000;
            }
            // Successful status polling ends the flow here, so the progress dialog is closed; the
            // completed screen was already shown by the status response handler.
            if(TAG_SVC_CHECK_REG_STATUS.equals(op.tag)) {
                mCheckRegStatusProcessing = false;
                hideRegProgress();
            }
            return 0;
        }

        @Override
        public void onFinished(StepOp op) {
            // Reached when a step used up its attempts; result 0 goes to the completed screen.
            if(TAG_SVC_CHECK_REG_STATUS.equals(op.tag)) {
                mCheckRegStatusProcessing = false;
            }
            hideRegProgress();
            showCompletedFragment(0);
        }

        @Override
        public void onError(StepOp op, int errorCode) {
            // A bridge scan error (rejected bridge version) shows the old-bridge guide,
            // provisioning errors give result 4, and status errors give result 3. A lock-mode
            // error matches none of these and only hides the progress dialog.
            if(TAG_BRIDGE_SCAN.equals(op.tag))
            {
                hideRegProgress();
                showOldBridgeRegistrationGuide();
            }
            else if(TAG_BRIDGE_CHECK_CONNECTION.equals(op.tag) || TAG_BRIDGE_PROVISOIN.equals(op.tag)) {
                showCompletedFragment(4, errorCode);
            } else if(TAG_SVC_CHECK_REG_STATUS.equals(op.tag)) {
                mCheckRegStatusProcessing = false;
                showCompletedFragment(3, errorCode);
            }
            hideRegProgress();
        }
    };

    /**
     * Scan length in milliseconds. Scan-driven steps wait this plus 1000 ms between attempts, and
     * the lock scan runs this plus 3000 ms.
     */
    int SCAN_DURATION = 5000;

    final String TAG_BRIDGE_SCAN = "BridgeScan";
    /**
     * Refers to the target method by its name string, so renaming startBridgeScan or changing its
     * parameters breaks every step that uses this callback.
     */
    Callback mCbStartBridgeScan = new Callback(this, "startBridgeScan");

    final String TAG_REQ_BRIDGE_REG = "ReqBridgeReg";
    /**
     * The parameter types match requestBridgeReg and the order in which the scan result fills
     * setArgs: address, group name, device name, version.
     */
    Callback mCbReqBridgeReg = new Callback(this, "requestBridgeReg", String.class, String.class, String.class, Integer.class);

    /**
     * Provisioning and the connection check reuse mCbStartBridgeScan. They differ only in how the
     * scan and connection listeners react while their tag is the target.
     */
    final String TAG_BRIDGE_PROVISOIN = "BridgeProvision";
    final String TAG_BRIDGE_CHECK_CONNECTION = "BridgeCheckConn";

    final String TAG_LOCK_CHANGE_REG_MODE = "LockChangeRegMode";
    Callback mCbStartLockScan = new Callback(this, "startLockScan");

    final String TAG_SVC_CHECK_REG_STATUS = "SvcCheckRegStatus";
    Callback mCbSvcCheckRegStatus = new Callback(this, "requestBridgeStatus");

    StepOp mOpStartBridgeScan;
    StepOp mOpReqBridgeReg;
    StepOp mOpBridgeProvision;
    StepOp mOpBridgeCheckConn;
    StepOp mOpLockChangeRegMode;
    StepOp mOpSvcCheckRegStatus;

    /**
     * Tag of the BLE-driven step in progress, or null. Every scan and connection callback checks
     * it before touching the queue.
     */
    String mBleScanTarget;
    private KeyData mCurrKey;

    /**
     * Holds the deviceId from the bridge's advertising data, not the Bluetooth address. It is
     * normalized before server requests and compared with connection events.
     */
    private String mBridgeAddress;
    private int mBridgeVersion;
    /**
     * Both come from the registration response and are handed to the bridge through BleDeviceInfo
     * in onDiscovered.
     */
    private String mMqttKey;
    private String mCertUrl;

    private BleDeviceManager.OnScanResultListener mBleScanResultListener = new BleDeviceManager.OnScanResultListener() {
        @Override
        public void onStartScan(List<ScanFilter> filters) {
        }

        @Override
        public void onStopScan() {
            // Each finished scan counts as one attempt of the current BLE step and schedules the
            // next attempt 4000 ms later, or advances the queue if a listener already completed
            // the step.
            if(mBleScanTarget!=null) {
                mRegBridgeOperator.executeStepOps(4000);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {

        }

        @Override
        public void onScanResult(BleAdvertisingData.Mode mode, int version, String deviceId, BluetoothDevice device) {
            // A bridge advertising in its registration mode serves the scan, provisioning and
            // connection-check steps. A lock in normal mode serves only the lock-mode step.
            if(BleAdvertisingData.Mode.isPhoneRegByBridge(mode)) {
                String apname = ((RegSmartHubBridgeFragment)mParentFragment).mTmpApName;
                String appwd = ((RegSmartHubBridgeFragment)mParentFragment).mTmpApPasswd;
                if(mBleScanTarget!=null && mBleScanTarget.equals(TAG_BRIDGE_SCAN)) {
                    BleDeviceManager.getInstance().stopScan();
                    // For keys whose module_version is 50 or less, a bridge that
                    // BleDeviceInfo.isSecVersion rejects fails the scan step with code 0. onError
                    // then shows the old-bridge guide instead of registering.
                    if(mCurrKey.module_version<=50 && !BleDeviceInfo.isSecVersion(version, mode)) {
                        mOpStartBridgeScan.setError(0);
                        mRegBridgeOperator.executeStepOps();
                        return;
                    }
                    mBridgeAddress = deviceId;
                    mBridgeVersion = version;
                    String group_id = ((RegSmartHubBridgeFragment)mParentFragment).mTmpSelectedGroupId;
                    String groupName = GroupManager.getInstance().getGroup(group_id).name;
                    String deviceName = ((RegSmartHubBridgeFragment)mParentFragment).mTmpSelectedDevice.getDeviceName();
                    // The completion takes effect at the next executeStepOps, such as the one from
                    // onStopScan after the stopScan above. The request step then starts after its
                    // own 3000 ms.
                    mOpStartBridgeScan.setComplete();
                    String dev_addr = device.getAddress();
                    mOpReqBridgeReg.setArgs(dev_addr, groupName, deviceName, version);
                    String mac = NCrypto.normalizeMacAddress(dev_addr);
                    // Removes any bridge data saved for this bridge's normalized MAC address
                    // before a new registration begins.
                    KeyManager.getInstance().clearBridgeInfo(mac);
                }
                else if(mBleScanTarget!=null && (mBleScanTarget.equals(TAG_BRIDGE_PROVISOIN) || mBleScanTarget.equals(TAG_BRIDGE_CHECK_CONNECTION))) {
                    // Provisioning needs the key and both AP credentials. Without them the scan
                    // runs out and the step eventually finishes through its attempt count.
                    if(mCurrKey!=null && apname!=null && appwd!=null) {
                        BleDeviceManager.getInstance().stopScan();

                        mBridgeAddress = deviceId;
                        String dev_addr = device.getAddress();
                        BleDeviceManager.getInstance().connectToRegBridgeDevice(dev_addr, version);
                    }
                }
            }
            else if(BleAdvertisingData.Mode.isNormalMode(mode)) {
                if(mBleScanTarget!=null && mBleScanTarget.equals(TAG_LOCK_CHANGE_REG_MODE)) {
                    // The flag is set once GATT discovery starts configuring the lock, so later
                    // advertisements do not open a second connection.
                    if(!mModeChangeProcessing) {
                        String dev_addr = device.getAddress();
                        String dev_id = NCrypto.normalizeMacAddress(dev_addr);
                        // Only the lock whose normalized MAC address equals the key's device id is
                        // connected.
                        if (mCurrKey.getDeviceId().equalsIgnoreCase(dev_id)) {
                            BleDeviceManager.getInstance().stopScan();
                            BleDeviceManager.getInstance().connectToNormalDevice(mBleConnectionListener, dev_addr, version);
                        }
                    }
                }
            }
        }
    };

    boolean mModeChangeProcessing = false;
    /**
     * True only while the status-check step is active; set in onStart and cleared on that step's
     * completion, finish, error or cancel.
     */
    boolean mCheckRegStatusProcessing = false;

    /**
     * Set from the bridge's advertised error code during status polling; it selects completed
     * result 1 instead of 2 when registration succeeds.
     */
    boolean mWeakSignal = false;

    /**
     * Builds the fixed run order: scan, server registration, provisioning, connection check, lock
     * mode change, server status. Delays and timeouts are in milliseconds. It also resets the
     * flags that gate lock configuration, status polling and the weak-signal result.
     */
    public void initStepOperator() {
        mRegBridgeOperator = new StepOperator();
        mRegBridgeOperator.setListener(mStepOperatorListener);

        // For example, the status step polls every 3000 ms with maxCount 20, giving 21 requests
        // before it finishes with result 0.
        mOpStartBridgeScan = new StepOp(TAG_BRIDGE_SCAN, mCbStartBridgeScan, SCAN_DURATION + 1000, 2, 13000);
        mOpReqBridgeReg = new StepOp(TAG_REQ_BRIDGE_REG, mCbReqBridgeReg, 3000, 5, 16000);
        mOpBridgeProvision = new StepOp(TAG_BRIDGE_PROVISOIN, mCbStartBridgeScan, SCAN_DURATION + 1000, 2, 13000);
        mOpBridgeCheckConn = new StepOp(TAG_BRIDGE_CHECK_CONNECTION, mCbStartBridgeScan, SCAN_DURATION + 1000, 6, 40000);
        mOpLockChangeRegMode = new StepOp(TAG_LOCK_CHANGE_REG_MODE, mCbStartLockScan, SCAN_DURATION + 1000, 10, 100000);
        mOpSvcCheckRegStatus = new StepOp(TAG_SVC_CHECK_REG_STATUS, mCbSvcCheckRegStatus, 3000, 20, 80000);

        mRegBridgeOperator.addStep(mOpStartBridgeScan);
        mRegBridgeOperator.addStep(mOpReqBridgeReg);
        mRegBridgeOperator.addStep(mOpBridgeProvision);
        mRegBridgeOperator.addStep(mOpBridgeCheckConn);
        mRegBridgeOperator.addStep(mOpLockChangeRegMode);
        mModeChangeProcessing = false;
        mRegBridgeOperator.addStep(mOpSvcCheckRegStatus);
        mCheckRegStatusProcessing = false;

        mWeakSignal = false;
    }

    /**
     * Does not start when Bluetooth is off, the GPS provider is disabled or the device is offline;
     * each case shows its own toast and leaves the queue untouched for a later call.
     */
    public void startRegBridgeOperator() {
        if (!BleDeviceManager.getInstance().checkBluetoothState()) {
            CommonUI.showToast(mParentActivity, R.string.DIALOG_TITLE_1_2);
            return;
        }
        if (!CommonInfo.isEnabledGpsProvider(mParentActivity)) {
            CommonUI.showToast(mParentActivity, R.string.DIALOG_TITLE_1_3);
            return;
        }
        if(NetworkManager.getNetworkState(mParentActivity)== NetworkManager.NetworkState.OFFLINE) {
            CommonUI.showToast(mParentActivity, R.string.excepton_str_network_error);
            return;
        }

        if(mRegBridgeOperator!=null) {
            mRegBridgeOperator.executeStepOps();
        }
    }
    /**
     * Clearing the queue means later listener calls to executeStepOps return at once because the
     * list is empty.
     */
    public void endRegBridgeOperator() {
        if(mRegBridgeOperator!=null) {
            mRegBridgeOperator.clear();
        }
    }

    /**
     * Sets the parent activity and owner fragment directly on the instance, so a fragment
     * recreated by the system without this factory lacks both.
     */
    public static RegSmartHubBridgeP6Fragment newInstance(BaseActivity ParentActivity, RegSmartHubBridgeFragment ParentFragment, int pageIndex, String pageTitle) {
        RegSmartHubBridgeP6Fragment fragment = new RegSmartHubBridgeP6Fragment();
        fragment.mParentActivity = ParentActivity;
        fragment.mParentFragment = ParentFragment;
        fragment.setArguments(getPageArgs(pageIndex, pageTitle));
        return fragment;
    }

    public RegSmartHubBridgeP6Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.registration_smart_hub_bridge_p6, container, false);

        // The casts assume both images in this layout hold AnimationDrawable resources.
        mIvLeftImage = (ImageView) view.findViewById(R.id.registration_smart_hub_p7_bridge_left_line_image);
        mAnimLeft = (AnimationDrawable) mIvLeftImage.getDrawable();

        mIvRightImage = (ImageView) view.findViewById(R.id.registration_smart_hub_p7_bridge_right_line_image);
        mAnimRight = (AnimationDrawable) mIvRightImage.getDrawable();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(mAnimLeft!=null)
            mAnimLeft.start();
        if(mAnimRight!=null)
            mAnimRight.start();

        // The animations start before initData, so they run while the queue waits for
        // onPageSelected.
        initData();
    }

    /**
     * mCurrKey stays null if no device was selected; many listener paths dereference it without a
     * check.
     */
    private void initData() {
        if(((RegSmartHubBridgeFragment)mParentFragment).mTmpSelectedDevice!=null) {
            mCurrKey = ((RegSmartHubBridgeFragment) mParentFragment).mTmpSelectedDevice.keyData;
        }
        initStepOperator();
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Result 1 from the completed screen rebuilds the queue and sends the owner back to page
        // index 2; any other result goes to the superclass.
        if (requestCode == REQCODE_BRIDGE_REG_COMPLETED) {
            if(resultCode == 1) {
                initStepOperator();
                getOwnerFragment().setPageIndex(2);
                return;
            }
        }
        super.onFragmentResult(requestCode, resultCode, data);
    }

    @Override
    public void onPageSelected(int arg0) {
        getOwnerFragment().hideIndicatorButton();

        // Listeners are registered before the queue starts so the first scan's results and its
        // stop reach this fragment.
        addListener("br-st");
        startRegBridgeOperator();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen stops the queue, the scan and all four listeners, so a registration
        // in progress is dropped rather than paused.
        endRegBridgeOperator();
        BleDeviceManager.getInstance().stopScan();
        removeListener("br-sp");
    }

    @Override
    public void onDestroy() {
        removeListener("br-od");
        super.onDestroy();
    }

    private RegSmartHubBridgeFragment getOwnerFragment() {
        return (RegSmartHubBridgeFragment)mParentFragment;
    }

    /**
     * Results used here: 0 for cancel or used-up attempts, 1 or 2 for success with or without a
     * weak signal, 3 for a status error, 4 for a provisioning error. Listeners are removed first
     * so no BLE callback reaches this page afterwards.
     */
    private void showCompletedFragment(int result) {
        removeListener("br-cm1");
        RegSmartHubBridgeCompletedFlagment.showFragment(mParentActivity, R.id.other_fragment, mParentFragment, REQCODE_BRIDGE_REG_COMPLETED, result, 0);
    }

    private void showCompletedFragment(int result, int errorCode) {
        removeListener("br-cm2");
        RegSmartHubBridgeCompletedFlagment.showFragment(mParentActivity, R.id.other_fragment, mParentFragment, REQCODE_BRIDGE_REG_COMPLETED, result, errorCode);
    }

    /**
     * Reverts the key to unregistered values and saves it, then fails the status step. If that
     * step is at the head, onError shows result 3 with this code.
     */
    private void processBridgeRegError(int errorCode) {
        if(mCurrKey!=null) {
            mCurrKey.bridge_bdaddr = null;
            mCurrKey.bridge_reg_status = 0;
            mCurrKey.bridge_owner = false;
            mCurrKey.bridge_version = 0;
            KeyManager.getInstance().save();
        }
        mOpSvcCheckRegStatus.setError(errorCode);
        mRegBridgeOperator.executeStepOps();
    }

    public void showOldBridgeRegistrationGuide() {
        // Prevents a second guide dialog; the field is cleared on dismiss, which also closes the
        // owner fragment and ends registration.
        if(mOldBridgeRegGuideDlg!=null)
            return;
        try {
            mOldBridgeRegGuideDlg = CommonUI.createOkDialog(R.string.popup_sec_reg_old_bridge_guide_desc, null);
            mOldBridgeRegGuideDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mOldBridgeRegGuideDlg = null;
                    getOwnerFragment().closeFragment();
                }
            });
            FragmentManager fm = mParentActivity.getSupportFragmentManager();
            mOldBridgeRegGuideDlg.show(fm, "dinfo");
        }
        catch (Exception e) {
        }
    }

    /**
     * Scans in low-latency mode, passing SCAN_DURATION as the duration; the stop reported to
     * mBleScanTarget's listener drives the next attempt.
     */
    public void startBridgeScan() {
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().build());
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        BleDeviceManager.getInstance().startLeScan(null, settings, SCAN_DURATION);
    }

    public void startLockScan() {
        // Skipped while a lock connection is being configured, so a retry does not restart
        // scanning during GATT setup.
        if(!mModeChangeProcessing) {
            List<ScanFilter> filters = new ArrayList<>();
            filters.add(new ScanFilter.Builder()
                    .build());
            // A 1000 ms report delay groups results in batches, and the scan is given
            // SCAN_DURATION + 3000 = 8000 ms.
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(1000).build();
            BleDeviceManager.getInstance().startLeScan(null, settings, SCAN_DURATION + 3000);
        }
    }

    private void addListener(String from) {
        // Removes every scan, connection and protocol listener of the shared manager, not only
        // this fragment's, so only this page reacts during registration. The protocol listeners
        // are added later in onDiscovered.
        BleDeviceManager.getInstance().removeAllOnScanResultListener();
        BleDeviceManager.getInstance().removeAllConnectionListener();
        BleDeviceManager.getInstance().removeAllNProtocolRegBridgeListener();
        BleDeviceManager.getInstance().removeAllNProtocolNormalListener();
        BleDeviceManager.getInstance().addOnScanResultListener(mBleScanResultListener);
        BleDeviceManager.getInstance().addConnectionListener(mBleConnectionListener);
    }

    private void removeListener(String from) {
        BleDeviceManager.getInstance().removeOnScanResultListener(mBleScanResultListener);
        BleDeviceManager.getInstance().removeConnectionListener(mBleConnectionListener);
        BleDeviceManager.getInstance().removeNProtocolRegBridgeListener(mRegBridgeListener);
        BleDeviceManager.getInstance().removeNProtocolNormalListener(mNormalListener);
    }

    /**
     * Connection events advance the queue only when they concern the step named by mBleScanTarget.
     */
    private BleDeviceManager.ConnectionListener mBleConnectionListener = new BleDeviceManager.ConnectionListener() {
        @Override
        public void onConnected(BleDeviceInfo di) {
        }

        @Override
        public void onDisconnected(BleDeviceInfo deviceInfo, int status, int newState) {
            String bridgeAddress = mBridgeAddress;
            // During the connection check, a dropped or failed link to the bridge schedules
            // another scan 3000 ms later.
            if(mBleScanTarget!=null && mBleScanTarget.equals(TAG_BRIDGE_CHECK_CONNECTION) && deviceInfo.getBleAddress().equals(bridgeAddress)) {
                mRegBridgeOperator.executeStepOps(3000);
            }
            else if(mBleScanTarget!=null && (mBleScanTarget.equals(TAG_BRIDGE_SCAN) || mBleScanTarget.equals(TAG_BRIDGE_PROVISOIN))) {
                mRegBridgeOperator.executeStepOps();
            }
        }

        @Override
        public void onDisconnectedAll() {

        }

        @Override
        public void onConnectionFailed(BleDeviceInfo deviceInfo, int status, int newState) {
            if(mBleScanTarget!=null && mBleScanTarget.equals(TAG_BRIDGE_CHECK_CONNECTION) && deviceInfo.getBleAddress().equals(mBridgeAddress)) {
                mRegBridgeOperator.executeStepOps(3000);
            }
            else if(mBleScanTarget!=null && (mBleScanTarget.equals(TAG_BRIDGE_SCAN) || mBleScanTarget.equals(TAG_BRIDGE_PROVISOIN))) {
                mRegBridgeOperator.executeStepOps();
            }
        }

        // After GATT services are discovered, finds the registration characteristic, subscribes to
        // its notifications and loads the data the protocol layer will send. Bridges get
        // credentials; locks get the key and bridge version.
        @Override
        public void onDiscovered(BleDeviceInfo di) {
            if(BleAdvertisingData.Mode.isPhoneRegByBridge(di.mode)) {
                for (BluetoothGattService bsv : di.mGatt.getServices()) {
                    String svc_uuid = bsv.getUuid().toString();
                    if ("687AFFE0-EC41-482E-87D9-D05230C28F42".equalsIgnoreCase(svc_uuid)) {
                        for (BluetoothGattCharacteristic bch : bsv.getCharacteristics()) {
                            String ch_uuid = bch.getUuid().toString();
                            if ("687AFFE1-EC41-482E-87D9-D05230C28F42".equalsIgnoreCase(ch_uuid)) {
                                // Only one registration listener may be active, so any earlier one
                                // is dropped before this fragment's is added.
                                BleDeviceManager.getInstance().removeAllNProtocolRegBridgeListener();
                                BleDeviceManager.getInstance().addNProtocolRegBridgeListener(mRegBridgeListener);
                                di.characteristicWrite = bch;
                                di.mGatt.setCharacteristicNotification(bch, true);

                                // The device info carries the key, certificate URL, AP name and
                                // password, and MQTT key gathered by the scan and the registration
                                // response.
                                di.BridgeRegProcessing = true;
                                di.BridgeRegInfoBdKeyData = mCurrKey;
                                di.BridgeRegInfoCertUrl = mCertUrl;
                                di.BridgeRegInfoApName = ((RegSmartHubBridgeFragment)mParentFragment).mTmpApName;
                                di.BridgeRegInfoApKey = ((RegSmartHubBridgeFragment)mParentFragment).mTmpApPasswd;
                                di.BridgeRegInfoMqtt = mMqttKey;

                                // client characteristic configuration descriptor
                                BluetoothGattDescriptor descriptor = bch.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                if (descriptor != null) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    di.mGatt.writeDescriptor(descriptor);
                                    // Exits only the characteristic loop; the service loop keeps
                                    // going over any remaining services.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            else if(BleAdvertisingData.Mode.isNormalMode(di.mode) && !mModeChangeProcessing) {
                // Set before searching so a second discovery cannot configure the lock in
                // parallel.
                mModeChangeProcessing = true;
                for (BluetoothGattService bsv : di.mGatt.getServices()) {
                    String svc_uuid = bsv.getUuid().toString();
                    if ("687AFFE0-EC41-482E-87D9-D05230C28F42".equalsIgnoreCase(svc_uuid)) {
                        for (BluetoothGattCharacteristic ch : bsv.getCharacteristics()) {
                            String ch_uuid = ch.getUuid().toString();
                            if ("687AFFE1-EC41-482E-87D9-D05230C28F42".equalsIgnoreCase(ch_uuid)) {
                                BleDeviceManager.getInstance().removeAllNProtocolRegBridgeListener();
                                BleDeviceManager.getInstance().addNProtocolNormalListener(mNormalListener);
                                di.deviceAddress = di.getBleAddress();
                                di.characteristicWrite = ch;
                                di.mGatt.setCharacteristicNotification(ch, true);

                                di.BridgeRegProcessing = true;
                                di.BridgeRegInfoBdKeyData = mCurrKey;
                                di.BridgeRegVersion = mBridgeVersion;

                                BluetoothGattDescriptor descriptor = ch.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                if (descriptor != null) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    di.mGatt.writeDescriptor(descriptor);
                                    // Returning keeps the flag set until
                                    // onCompletedBridgeProvision reports the result.
                                    return;
                                }
                            }
                        }
                    }
                }
                // No matching characteristic or descriptor was found, so the flag is released and
                // a later discovery may try again.
                mModeChangeProcessing = false;
            }
        }
    };

    private BleDeviceManager.NProtocolRegBridgeListener mRegBridgeListener = new BleDeviceManager.NProtocolRegBridgeListener() {

        @Override
        public void onProgress(BleDeviceInfo deviceInfo, int current, int total) {

        }

        @Override
        public void onError(int type, BleDeviceInfo deviceInfo, int cmd, int errcode) {
        }

        @Override
        public void onBridgeProvision(BleDeviceInfo deviceInfo, int provisionResult) {
            // 0 completes both provisioning and the connection check, and the key is saved as
            // registering. 3 completes only provisioning, so the connection check still runs. 1, 2
            // and 4 fail both steps and lead to result 4 with that code.
            if(provisionResult==0) {
                mOpBridgeProvision.setComplete();
                mOpBridgeCheckConn.setComplete();
                mCurrKey.bridge_reg_status = 1; // 0: unregistered, 1: registering, 2: registered
                KeyManager.getInstance().save();

                // Runs the completed-step chain traced in executeStepOps, ending with the
                // lock-mode step.
                mRegBridgeOperator.executeStepOps(3000);
            }
            else if(provisionResult==3) {
                mOpBridgeProvision.setComplete();
                // The connection check starts next; its first scan comes 1000 ms later because of
                // onCompleted.
                mRegBridgeOperator.executeStepOps(6000);
            }
            else if(provisionResult==1) {
                mOpBridgeProvision.setError(provisionResult);
                mOpBridgeCheckConn.setError(provisionResult);
                mRegBridgeOperator.executeStepOps();
            }
            else if(provisionResult==2) {
                mOpBridgeProvision.setError(provisionResult);
                mOpBridgeCheckConn.setError(provisionResult);
                mRegBridgeOperator.executeStepOps();
            }
            else if(provisionResult==4) {
                mOpBridgeProvision.setError(provisionResult);
                mOpBridgeCheckConn.setError(provisionResult);
                mRegBridgeOperator.executeStepOps();
            }
        }

        @Override
        public void onCompleted(BleDeviceInfo deviceInfo) {

        }
    };

    private BleDeviceManager.NProtocolNormalListener mNormalListener = new NProtocolNormalDefaultListener() {
        @Override
        public void onConnected(BleDeviceInfo deviceInfo, ConnectionData connectionData) {
        }

        @Override
        public void onProgress(BleDeviceInfo deviceInfo, int current, int total) {

        }

        @Override
        public void onError(int type, BleDeviceInfo deviceInfo, int cmd, int errcode) {
        }

        @Override
        public void onTraceData(BleDeviceInfo deviceInfo, GetTraceData traceData) {
        }

        @Override
        public void onAlarmReportData(BleDeviceInfo deviceInfo, AlarmReportData alarmReportData) {
        }

        @Override
        public void onDeletedKey(BleDeviceInfo deviceInfo, String newCode) {
        }

        @Override
        public void onCompletedBridgeProvision(BleDeviceInfo deviceInfo, int error) {
            // Success completes the lock-mode step so the status step follows. Failure fails the
            // step with code 0 and shows its own dialog, because onError has no branch for this
            // step.
            if(error==0) {
                mOpLockChangeRegMode.setComplete();
                mModeChangeProcessing = false;
                deviceInfo.BridgeRegProcessing = false;
            }
            else {
                mOpLockChangeRegMode.setError(0);
                mModeChangeProcessing = false;
                OkDialogFragment dlg = CommonUI.createOkDialog(R.string.bridge_registration_failed, null);
                try {
                    dlg.show(RegSmartHubBridgeP6Fragment.this.getFragmentManager(), "derr");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Advances or aborts depending on the state set just above.
            mRegBridgeOperator.executeStepOps();
        }
    };

    // request bridge status
    private BridgeStatusGetHandler mBridgeStatusHandler = null;

    /**
     * Only one status request may be in flight, and none is sent before the scan has found a
     * bridge address.
     */
    public void requestBridgeStatus() {
        if (mBridgeStatusHandler != null)
            return;
        if (mBridgeAddress == null)
            return;

        mBridgeStatusHandler = new BridgeStatusGetHandler(getContext(), getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler pHandler) {
                mBridgeStatusHandler = null;
                if (pHandler.m_res != null && pHandler.m_res instanceof BridgeStatusGetRes) {
                    BridgeStatusGetData data = (BridgeStatusGetData) pHandler.m_res.getData();
                    if (data != null) {
                        // On REGISTERED the key is saved as registered with the bridge's MAC
                        // address, version and ownership, and the completed screen is shown. The
                        // executeStepOps at the end then removes the completed step and empties
                        // the queue.
                        if(data.brdg_status.equalsIgnoreCase("REGISTERED")) {
                            mOpSvcCheckRegStatus.setComplete();
                            mCurrKey.bridge_reg_status = 2; // 0: unregistered, 1: registering, 2: registered
                            mCurrKey.bridge_bdaddr = NCrypto.normalizeMacAddress(mBridgeAddress);
                            mCurrKey.bridge_version = mBridgeVersion;
                            mCurrKey.bridge_owner = true;
                            KeyManager.getInstance().save();
                            showCompletedFragment(!mWeakSignal ? 2 : 1);
                        }
                        else {
                            // A non-registered answer while polling is inactive and the key is
                            // still marked registering removes the bridge and retries after 500
                            // ms.
                            if(!mCheckRegStatusProcessing && mCurrKey.bridge_reg_status==1) {
                                requestBridgeDelete(mBridgeAddress, mver, false);
                                mRegBridgeOperator.executeStepOps(500);
                                return;
                            }
                            else {
                                if(data.brdg_status.equalsIgnoreCase("REGISTERING")) {
                                    // When this account owns a bridge still registering, the
                                    // bridge is removed and a dialog is shown. Returning here does
                                    // not reschedule the poll.
                                    if(data.is_owner!=null && data.is_owner.equals("1")) {
                                        requestBridgeDelete(mBridgeAddress, mBridgeVersion, false);

                                        OkDialogFragment dlg = CommonUI.createOkDialog(R.string.registering_device_found, null);
                                        try {
                                            dlg.show(getFragmentManager(), "dinfo");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        return;
                                    }
                                    else {
                                        String mac = NCrypto.connMacAddress(mBridgeAddress);
                                        // Otherwise the bridge is scanned for 6000 ms so its
                                        // advertised registration error can be read while the poll
                                        // continues.
                                        BleDeviceManager.getInstance().scanForLockList(mac, 6000L, new BleDeviceManager.OnScanForDeviceResultListener() {
                                            @Override
                                            public void onScanResult(ScanResult result) {
                                                // manufacturer id of the bridge advertising data
                                                byte[] adv_data = result.getScanRecord().getManufacturerSpecificData(57599);
                                                if(adv_data!=null) {
                                                    // Only the registration-error flag matters. Codes 5
                                                    // and 16 clear the weak-signal mark, 4 sets it, and
                                                    // any other value ends registration through
                                                    // processBridgeRegError; an unparsable value counts
                                                    // as 0.
                                                    BridgeAdvertisingData badv = BridgeAdvertisingData.parseBridgeData(adv_data);
                                                    if(badv!=null && badv.bridgeFlag== BridgeAdvertisingData.BridgeFlag.ADV_BRIDGE_FLAG_REG_ERROR) {
                                                        int errCode = 0;
                                                        try {
                                                            errCode = Integer.parseInt(badv.bridgeValue.getV());
                                                        }
                                                        catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        if(errCode==5 || errCode==16) {
                                                            mWeakSignal = false;
                                                        }
                                                        else if(errCode==4) {
                                                            mWeakSignal = true;
                                                        }
                                                        else {
                                                            processBridgeRegError(errCode);
                                                        }
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onScanFailed(int errorCode) {

                                            }

                                            @Override
                                            public void onScanTimeout() {
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
                // Every path that does not return earlier polls again 3000 ms later, or ends the
                // queue if the step was completed or failed above.
                mRegBridgeOperator.executeStepOps(3000);
            }

            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler pHandler) {
                mBridgeStatusHandler = null;
                BridgeStatusGetRes res = (BridgeStatusGetRes)pHandler.m_res;
                if(res!=null && res.isExpiredToken()) {
                    requestRefreshToken("requestBridgeStatus");
                }
                else if(res!=null && res.code!=null && (res.code==417 || res.code==425)) {
                    processBridgeRegError(res.code);
                }
                else {
                    mRegBridgeOperator.executeStepOps(3000);
                }
                return true;
            }
        });

        String mac = NCrypto.normalizeMacAddress(mBridgeAddress);
        mBridgeStatusHandler.request(mac);
    }

    private BridgeRegHandler mBridgeRegHandler = null;

    /**
     * Sends the register request for the scanned bridge; a second call while one is in flight is
     * ignored.
     */
    public void requestBridgeReg(final String bridgeAddress, String groupName, String deviceName, final Integer version) {
        if (mBridgeRegHandler != null)
            return;

        mBridgeRegHandler = new BridgeRegHandler(getContext(), getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler pHandler) {
                mBridgeRegHandler = null;
                if (pHandler.m_res != null && pHandler.m_res instanceof BridgeRegRes) {
                    BridgeRegRes res = (BridgeRegRes)pHandler.m_res;
                    if(res.isExpiredToken()) {
                        requestRefreshToken("requestBridgeReg");
                        return;
                    }
                    BridgeRegData data = (BridgeRegData) res.getData();
                    if(data!=null) {
                        // The MQTT key and certificate URL are kept for onDiscovered, and the key
                        // is saved as registering before the bridge is contacted.
                        mMqttKey = data.mqtt_key;
                        mCertUrl = data.certificate_url;
                        mCurrKey.bridge_reg_status = 1; // 0: unregistered, 1: registering, 2: registered
                        KeyManager.getInstance().save();
                        // The queue is not advanced here; the completed state is acted on at the
                        // next executeStepOps, such as the one made when the bridge link drops or
                        // fails while the target is provisioning.
                        mOpReqBridgeReg.setComplete();
                        // The target is set before provisioning starts so the connection and
                        // discovery events from this connect are handled as provisioning.
                        mBleScanTarget = TAG_BRIDGE_PROVISOIN;
                        BleDeviceManager.getInstance().connectToRegBridgeDevice(bridgeAddress, version);
                    }
                }
            }

            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler pHandler) {
                mBridgeRegHandler = null;
                BridgeRegRes res = (BridgeRegRes)pHandler.m_res;
                if(res!=null && res.isExpiredToken()) {
                    requestRefreshToken("requestBridgeReg");
                    return true;
                }
                else if(res!=null) {
                    // For 409 or 416 the bridge is force-deleted before the request is retried 500
                    // ms later; each retry uses up one of the step's five extra attempts.
                    if(res.code==409 || res.code==416) {
                        requestBridgeDeleteForce(mBridgeAddress, false);
                    }
                    mRegBridgeOperator.executeStepOps(500);
                }
                else {
                    // With no response object, 0 lets the retry use the step's own 3000 ms delay.
                    mRegBridgeOperator.executeStepOps(0);
                }

                return true;
            }
        });
        mBridgeRegHandler.request(mCurrKey, bridgeAddress, groupName, deviceName);
    }

    private BridgeDeleteHandler mBridgeDeleteHandler = null;

    /**
     * Only one delete may be in flight. On success the key's bridge fields are reset to
     * unregistered values and saved.
     */
    private void requestBridgeDelete(String bridgeAddress, int version, final boolean showProgress) {
        if (mBridgeDeleteHandler != null)
            return;

        mBridgeDeleteHandler = new BridgeDeleteHandler(getContext(), getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler pHandler) {
                mBridgeDeleteHandler = null;
                mCurrKey.bridge_reg_status = 0; // 0: unregistered, 1: registering, 2: registered
                mCurrKey.bridge_bdaddr = null;
                mCurrKey.bridge_version = 0;
                mCurrKey.bridge_owner = false;
                KeyManager.getInstance().save();
            }

            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler pHandler) {
                mBridgeDeleteHandler = null;
                // Returns true when showProgress is false and false otherwise; every caller here
                // passes false.
                if(!showProgress) {
                    return true;
                }
                else {
                    return false;
                }
            }
        });
        String mac = NCrypto.normalizeMacAddress(bridgeAddress);
        mBridgeDeleteHandler.request(mac, version);
    }

    private BridgeDeleteForceHandler mBridgeDeleteForceHandler = null;

    /**
     * Same single-flight guard and key reset as requestBridgeDelete, but the request sends only
     * the normalized MAC address.
     */
    private void requestBridgeDeleteForce(String bridgeAddress, final boolean showProgress) {
        if (mBridgeDeleteForceHandler != null)
            return;

        mBridgeDeleteForceHandler = new BridgeDeleteForceHandler(getContext(), getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler pHandler) {
                mBridgeDeleteForceHandler = null;
                mCurrKey.bridge_reg_status = 0; // 0: unregistered, 1: registering, 2: registered
                mCurrKey.bridge_bdaddr = null;
                mCurrKey.bridge_version = 0;
                mCurrKey.bridge_owner = false;
                KeyManager.getInstance().save();
            }

            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler pHandler) {
                mBridgeDeleteForceHandler = null;
                if(!showProgress) {
                    return true;
                }
                else {
                    return false;
                }
            }
        });
        String mac = NCrypto.normalizeMacAddress(bridgeAddress);
        mBridgeDeleteForceHandler.request(mac);
    }

    // refresh token
    private RefreshTokenHandler mRefreshTokenHandler = null;

    /**
     * Only one refresh runs at a time. cb only labels the caller; the retry goes through the queue
     * instead.
     */
    private void requestRefreshToken(String cb) {
        if (mRefreshTokenHandler != null)
            return;

        mRefreshTokenHandler = new RefreshTokenHandler(getContext(), getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler pHandler) {
                mRefreshTokenHandler = null;
                if (pHandler.m_res != null && pHandler.m_res instanceof RefreshTokenRes) {
                    RefreshTokenData data = ((RefreshTokenRes) pHandler.m_res).data;
                    AccountData adata = CommonInfo.getAccountData(getContext());
                    // The new access token replaces the stored sign token before the failed
                    // request is tried again.
                    adata.signToken = data.access_token;
                    CommonInfo.setAccountData(getContext(), adata);

                    // No delay is passed, so the head step retries with its own pendingTime, for
                    // example 3000 ms for the registration or status step.
                    mRegBridgeOperator.executeStepOps();
                }
            }

            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler pHandler) {
                mRefreshTokenHandler = null;
                return false;
            }
        });
        mRefreshTokenHandler.request();
    }

}
