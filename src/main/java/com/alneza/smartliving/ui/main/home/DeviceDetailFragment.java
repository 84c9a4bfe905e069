/*
 * Shows one lock's detail screen and keeps it in step with the lock, reaching the lock over BLE
 * when it is nearby and through a bridge over the network otherwise. The shared DeviceData mData
 * holds connection and lock state; listeners registered with BleDeviceManager and
 * BridgeConnectionManager report changes, which end in updateStateUi and startAnimation. Most
 * network requests keep a handler field that stays non-null while the request is in flight, so a
 * repeat call returns early until a callback clears it. Bridge registration is a queue of StepOp
 * entries run by the static StepOperator; each request callback marks its step complete or failed
 * and calls executeStepOps to move on.
 */
package com.alneza.smartliving.ui.main.home;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.classes.DeviceSettings;
import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.CallbackHandler;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.popup.OkCancelDialogFragment;
import com.alneza.smartliving.commonui.popup.OkDialogFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.group.GroupData;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.netprotocol.v2.BridgeConnectionManager;
import com.alneza.smartliving.netprotocol.v2.v2handler.BridgeDeleteHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.BridgeLinkDeleteHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.BridgeLinkRegHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.DeviceCtrlGetResponseHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.DeviceCtrlHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.LockKeyGetHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.LockKeysDeleteHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.ModuleDeleteForceHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.ModuleDeleteHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.ModulePreRegHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.ModuleRegHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.ModuleStatusGetHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.PushHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.V2Handler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.BridgeLinkDeleteRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.BridgeLinkRegRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.LockKeyGetData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.LockKeyGetRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ModuleDeleteForceRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ModuleDeleteRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ModuleRegRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ModuleStatusGetData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ModuleStatusGetRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.V2Res;
import com.alneza.smartliving.nprotocol.BleAdvertisingData;
import com.alneza.smartliving.nprotocol.BleDeviceInfo;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.NEvent;
import com.alneza.smartliving.nprotocol.NMessage;
import com.alneza.smartliving.nprotocol.NMessageHelper;
import com.alneza.smartliving.nprotocol.NProtocolNormalDefaultListener;
import com.alneza.smartliving.nprotocol.pdu.AlarmReportData;
import com.alneza.smartliving.nprotocol.pdu.BridgeOperationFailData;
import com.alneza.smartliving.nprotocol.pdu.ConnectionData;
import com.alneza.smartliving.nprotocol.pdu.GetTraceData;
import com.alneza.smartliving.nprotocol.pdu.PreEventData;
import com.alneza.smartliving.ui.MainActivity;
import com.alneza.smartliving.ui.main.DeviceSettingsFragment;
import com.alneza.smartliving.ui.main.EditDeviceInfoFragment;
import com.alneza.smartliving.ui.main.event.EventFragment;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 기기의 정보
 */
public class DeviceDetailFragment extends BaseFragment {
    private static final String TAG = "";
    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;

    /**
     * Request codes passed to child fragments; onFragmentResult tells apart the settings screen
     * (refresh state) and the device-info editor (refresh the title).
     */
    private static final int REQCODE_DEVICE_SETTGINS = 801;
    private static final int REQCODE_KEY_INFO = 802;

    // 출입문 상태 애니메이션
    private Drawable mAnimDoorC2Open;
    /**
     * Door transition drawables; startAnimation puts one of them in mAnimCurrDoor when the door
     * position flips between closed and opened.
     */
    private Drawable mAnimDoorO2Close;

    // 출입문 상태 연결중 애니메이션
    private Drawable mAnimDoorConnecting;

    // 걸쇠 상태 에니메이션
    private Drawable mAnimLockerLock;
    /**
     * Latch drawables; startAnimation puts mAnimLockerUnlock or mAnimLockerLock in mAnimCurrLocker
     * when the latch side of the state changes.
     */
    private Drawable mAnimLockerUnlock;
    // 출입문 상태 에니메이션
    private Drawable mAnimDoorCLock;
    /**
     * Door-image drawables for a latch change while the door stays put: the C pair is used for
     * closed states and the O pair for opened states, chosen in startAnimation only when no
     * door-position animation was picked.
     */
    private Drawable mAnimDoorCUnlock;
    private Drawable mAnimDoorOLock;
    private Drawable mAnimDoorOUnlock;

    /**
     * updateStateUi's connected branch, showConnectingStateUi and hideConnectingStateUi each show
     * one of these panels and hide the other two. The connected-panel click handler reads their
     * visibility to choose between a status query and a lock command.
     */
    private RelativeLayout mRlConnectedBase;
    private RelativeLayout mRlDisconnectedBase;
    private RelativeLayout mRlConnectingBase;

    /**
     * Hosts mAnimDoorConnecting, which mConnectingAnimCb restarts at every end so it loops until
     * stopConnectingAnim.
     */
    private ImageView mIvConnecting;

    // 연결 상태
    private ImageView mIvDoor;
    private ImageView mIvLock;
    private TextView mTvDoor;
    private TextView mTvLock;
    /**
     * Shown or made invisible by updateStateUi according to mData.isSupportDoorState(); INVISIBLE
     * keeps its space in the layout.
     */
    public LinearLayout mLlDoorStateTextBase;

    // 브릿지 경유 상태
    private ImageView mIvWifiOpen;
    /**
     * Bridge-route icons beside the opened or closed door image; updateStateUi shows one only for
     * a bridge connection, and mDoorAnimCb sets them by door position after an animation.
     */
    private ImageView mIvWifiClose;

    private LinearLayout mLlButtons;
    private LinearLayout mLlButton01Base;
    /**
     * Button 01 is selected when etiquetteMode is true. Button 03 is inverted: selected means push
     * alerts are off, so initUI, requestLockKeyGet and reqeustPushEnable all set it to the
     * opposite of pushAlert.
     */
    private RelativeLayout mRlButton01;
    private LinearLayout mLlButton02Base;
    private RelativeLayout mRlButton02;
    private LinearLayout mLlButton03Base;
    private RelativeLayout mRlButton03;
    private LinearLayout mLlButton04Base;
    private RelativeLayout mRlButton04;

    /**
     * The drawables startAnimation last chose; the connected-panel click ignores taps while either
     * is running, so a command cannot be sent mid-animation.
     */
    private Drawable mAnimCurrDoor;
    private Drawable mAnimCurrLocker;
    /**
     * Overwritten with mData.getDeviceConnectionState() at the start of every private
     * updateStateUi call.
     */
    public int mLatestConnectionState;
    /**
     * Last lock state drawn in connected mode. It is written only by updateStateUi when connected
     * with a known state, and callers pass it to startAnimation as the "from" state.
     */
    public BleDeviceInfo.LockState mLatestState;

    /**
     * Must be set before the view is created, because getContentView calls addListener, which
     * reads mData; showFragment sets it.
     */
    public DeviceData mData;

    /** 그룹 이름 */
    public String mGroupName;

    private BridgeLinkDeleteHandler mBridgeLinkDeleteHandler;
    private BridgeLinkRegHandler mBridgeLinkRegHandler;

    /** 브릿지 주소 */
    public String mAddModuleBridgeAddress;
    /** 브릿지 key */
    public String mAddModuleBridgeKey;
    /** 브릿지 버전 */
    public int mAddModuleBridgeVersion;
    /** 브릿지 소유자 */
    String mAddModuleBridgeOwnerAddress;

    /** BLE 스캔 대상 */
    String mBleScanTarget;

    /**
     * Static, so every instance of this fragment shares one operator and initStepOperator replaces
     * it. Several callbacks call it without a null check, so initStepOperator must have run before
     * any registration step callback fires.
     */
    static StepOperator mAddModuleOperator;

    /** 생성자 */
    public DeviceDetailFragment() {
        // With the unknown start state, startAnimation matches none of its branches, so nothing
        // animates until updateStateUi has recorded a real state.
        mLatestConnectionState = 0;
        mLatestState = BleDeviceInfo.LockState.LS_DOOR_UNKNOWN_STATE;
    }

    /**
     * Names requestDeviceCtrlGetResponse with its four parameter types; that method reschedules
     * itself through this callback 2000 ms later while the server ack value is still empty.
     */
    Callback mCbRequestDeviceCtrlGetResponse = new Callback(this, "requestDeviceCtrlGetResponse", String.class, String.class, String.class, Object.class);

    /**
     * Scheduled through CallbackHandler.runLaterOnce by mNProtocolNormalListener with delays of
     * 500, 2500 or 3500 ms and the device address as the single argument.
     */
    Callback mCbBle11GetLockStatus = new Callback(this, "requestBle11GetLockStatus", String.class);
    Callback mCbBle74B8Disconnect = new Callback(this, "requestBle74B8Disconnect", String.class);
    Callback mCbBle7479GetLockProtocolVersion = new Callback(this, "requestBle7479GetLockProtocolVersion", String.class);

    /**
     * Time of the last accepted lock tap; the connected-panel click ignores taps less than 2000 ms
     * after it.
     */
    long mOperateDelayTimestamp = 0;

    /**
     * Builds the fragment, copies bridge details from the device's group and shows it in
     * top_content_container. ddata and its keyData must be non-null. When no group matches the
     * group id it returns before showing anything. An empty or null group name is replaced by the
     * group's own name, so the app bar always gets one when the group exists.
     */
    public static void showFragment(BaseActivity activity, BaseFragment parentFrg,
                                    final int requestCode, final String groupName, final DeviceData ddata) {
        DeviceDetailFragment frg = new DeviceDetailFragment();
        frg.mParentActivity = activity;
        frg.mParentFragment = parentFrg;
        frg.mRequestCode = requestCode;
        frg.mGroupName = groupName;
        frg.mData = ddata;
        // 브릿지 설정이 되어 있는 경우 GroupData에서 브릿지 관련 키를 가져와야 한다.

        String groupId = ddata.keyData.getGroupId();
        GroupData group = GroupManager.getInstance().getGroup(groupId);
        if (group == null) {
            return;
        }

        if (frg.mGroupName == null || frg.mGroupName.length() == 0) {
            frg.mGroupName = group.name;
        }
        if (group.getBridgeAddress() != null) {
            frg.mAddModuleBridgeAddress = group.getBridgeAddress();
        }
        frg.mAddModuleBridgeVersion = group.getBridgeVersion();
        // The bridge master key's counter_keys and module_bdaddr become mAddModuleBridgeKey and
        // mAddModuleBridgeOwnerAddress, which onDiscovered and requestModuleReg later hand to the
        // lock and the server.
        if (group.getBridgeMasterKeyData() != null) {
            frg.mAddModuleBridgeKey = group.getBridgeMasterKeyData().counter_keys;
            frg.mAddModuleBridgeOwnerAddress = group.getBridgeMasterKeyData().module_bdaddr;
        }

        showFragment(activity, R.id.top_content_container, frg, false);
    }

    /**
     * Inflates the layout, wires every click listener and builds the animated drawables, then
     * registers the BLE and bridge listeners and sets up the app bar. Both addListener and
     * initAppBar read mData, so showFragment must have filled it.
     */
    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_home_device_detail, null, false);

        mRlConnectedBase = view.findViewById(R.id.home_device_detail_connected_base);
        mRlConnectedBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap during a door or latch animation is dropped; the mAnimCurrDoor check alone
                // short-circuits, so the latch drawable is checked only when the door one is idle
                // or null.
                if ((mAnimCurrDoor != null && ((Animatable) mAnimCurrDoor).isRunning()) ||
                        (mAnimCurrLocker != null && ((Animatable) mAnimCurrLocker).isRunning())) {
                    // 현재 애니메이션 동작 중에는 잠금장치 동작 불가
                    return;
                }

                long curr = System.currentTimeMillis();
                // Example: taps at 10000, 11500 and 12000 ms; the second is ignored (1500 < 2000)
                // and the third is accepted (2000 is not below 2000) and becomes the new
                // reference.
                if (mOperateDelayTimestamp > 0 && curr - mOperateDelayTimestamp < 2000) {
                    return;
                }
                mOperateDelayTimestamp = curr;

                String deviceId = mData.keyData.getDeviceMacAddress();
                BleDeviceInfo.LockState state = mData.getState();
                // Locked states send the command with false and unlocked states with true, so the
                // flag asks for the opposite of the current latch.
                if (state == BleDeviceInfo.LockState.LS_DOOR_CLOSED_LOCK || state == BleDeviceInfo.LockState.LS_DOOR_OPENED_LOCK) {
                    // Over a bridge, the disconnected panel only triggers a status query; the
                    // connected panel sends the lock command, and after an unlock request
                    // mOnlineState is set to closed-unlock straight away.
                    if (mData.isBridgeConnection()) {
                        // R03. Lock중에 브릿지로 연결이면 11/10 모두 되도록 한다.
                        if (mRlDisconnectedBase.getVisibility() == View.VISIBLE) {
                            requestNet11GetLockStatus(mData.keyData, false);
                        } else if (mRlConnectedBase.getVisibility() == View.VISIBLE) {
                            requestNet10LockOperation(mData.keyData, false);
                            mData.mOnlineState = BleDeviceInfo.LockState.LS_DOOR_CLOSED_UNLOCK; // Unlock 했을때 텍스트 변경 되도록 함.
                        }
                    } else {
                        BleDeviceManager.getInstance().request10LockOperation(deviceId, false, null);
                    }
                } else if (state == BleDeviceInfo.LockState.LS_DOOR_CLOSED_UNLOCK || state == BleDeviceInfo.LockState.LS_DOOR_OPENED_UNLOCK) {

                    if(mData.isBridgeConnection()) {

                        // R03. Unlock 중에 브릿지로 연결이면 11/10 모두 되도록 한다.
                        if (mRlDisconnectedBase.getVisibility() == View.VISIBLE) {
                            requestNet11GetLockStatus(mData.keyData, false);
                        } else if (mRlConnectedBase.getVisibility() == View.VISIBLE) {
                            requestNet10LockOperation(mData.keyData, true);
                        }
                    } else {
                        BleDeviceManager.getInstance().request10LockOperation(deviceId, true, null);
                    }

                } else {
                    // In an unknown state it first tries the BLE command; if BleDeviceManager
                    // returns false, a network status query is sent instead.
                    if (!BleDeviceManager.getInstance().request10LockOperation(deviceId, true, null)) {
                        requestNet11GetLockStatus(mData.keyData, false);
                    }
                }
            }
        });

        mRlDisconnectedBase = view.findViewById(R.id.home_device_detail_disconnected_base);
        mRlDisconnectedBase.setOnClickListener(mOnClickDisconnectedListener);
        mRlConnectingBase = view.findViewById(R.id.home_device_detail_connecting_base);
        mRlConnectingBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long curr = System.currentTimeMillis();
                // Shares mDisconnectDelayTimestamp with connectToBle, which sets it when a
                // connection starts, so a cancel tap within 2000 ms of starting a connection is
                // ignored.
                if (mDisconnectDelayTimestamp > 0 && curr - mDisconnectDelayTimestamp < 2000) {
                    return;
                }
                mDisconnectDelayTimestamp = curr;

                int connState = mData.getDeviceConnectionState();
                // Only a non-zero connection state is torn down; state 0 needs no disconnect call.
                if (connState != 0) {
                    String deviceId = mData.keyData.getDeviceMacAddress();
                    BleDeviceManager.getInstance().disconnectFromDevice(deviceId);
                }
                // Clearing connecting before updateStateUi(false, ...) makes it take the
                // hideConnectingStateUi branch and show the disconnected panel.
                mData.connecting = false;
                updateStateUi(false, mData.getState());
            }
        });

        mIvConnecting = view.findViewById(R.id.home_device_detail_connecting_image);

        mIvDoor = view.findViewById(R.id.home_device_door_state_image);
        mIvLock = view.findViewById(R.id.home_device_lock_state_image);
        mTvDoor = view.findViewById(R.id.home_device_door_state_text);
        mTvLock = view.findViewById(R.id.home_device_lock_state_text);
        // 문열림/잠김 텍스트
        mLlDoorStateTextBase = (LinearLayout) view.findViewById(R.id.home_device_door_state_text_base);

        // 와이파이 on/off
        mIvWifiOpen = view.findViewById(R.id.home_device_bridge_open);
        mIvWifiClose = view.findViewById(R.id.home_device_bridge_close);

        //--------------------------------
        mLlButtons = view.findViewById(R.id.home_device_buttons);
        //--------------------------------
        mLlButton01Base = view.findViewById(R.id.home_device_button_01_base);
        mRlButton01 = view.findViewById(R.id.home_device_button_01);
        mRlButton01.setOnClickListener(mOnClickListener);
        //--------------------------------
        mLlButton02Base = view.findViewById(R.id.home_device_button_02_base);
        mRlButton02 = view.findViewById(R.id.home_device_button_02);
        mRlButton02.setOnClickListener(mOnClickListener);
        //--------------------------------
        mLlButton03Base = view.findViewById(R.id.home_device_button_03_base);
        mRlButton03 = view.findViewById(R.id.home_device_button_03);
        mRlButton03.setOnClickListener(mOnClickListener);
        //--------------------------------
        mLlButton04Base = view.findViewById(R.id.home_device_button_04_base);
        mRlButton04 = view.findViewById(R.id.home_device_button_04);
        mRlButton04.setOnClickListener(mOnClickListener);
        //--------------------------------

        // 애니메이션
        mAnimDoorC2Open = AnimatedVectorDrawableCompat.create(getContext(), R.drawable.avd_anim_b_c_o);
        // AnimatedVectorDrawableCompat.create can return null; startConnectingAnim and
        // startAnimation check for null and for Animatable2Compat before casting.
        mAnimDoorO2Close = AnimatedVectorDrawableCompat.create(getContext(), R.drawable.avd_anim_b_o_c);
        mAnimDoorConnecting = AnimatedVectorDrawableCompat.create(getContext(), R.drawable.avd_anim_b_connecting);
        mAnimLockerLock = AnimatedVectorDrawableCompat.create(getContext(), R.drawable.avd_anim_b_l);
        mAnimLockerUnlock = AnimatedVectorDrawableCompat.create(getContext(), R.drawable.avd_anim_b_ul);
        mAnimDoorCLock = AnimatedVectorDrawableCompat.create(getContext(), R.drawable.avd_anim_b_cb_cp);
        mAnimDoorCUnlock = AnimatedVectorDrawableCompat.create(getContext(), R.drawable.avd_anim_b_cp_cb);
        mAnimDoorOLock = AnimatedVectorDrawableCompat.create(getContext(), R.drawable.avd_anim_b_ob_op);
        mAnimDoorOUnlock = AnimatedVectorDrawableCompat.create(getContext(), R.drawable.avd_anim_b_op_ob);

        // addListener also runs from onResume and on focus gain, while removeListener runs only in
        // onDetach.
        addListener("cv");

        initAppBar();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initUI runs here rather than in getContentView because it starts network and BLE
        // requests that use the parent activity and fragment manager.
        initUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties the shared operator's list, so any executeStepOps call that is already scheduled
        // finds no step to run.
        endAddModuleOperator();
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Returning from device settings redraws state; returning from the info editor redraws the
        // title from mData.getDeviceName().
        if (requestCode == REQCODE_DEVICE_SETTGINS) {
            updateStateUi();
        } else if (requestCode == REQCODE_KEY_INFO) {

            setAppBarTitle(mData.getDeviceName(), mGroupName);

        } else {
            super.onFragmentResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onFocusChange(boolean hasFocus) {
        super.onFocusChange(hasFocus);

        if (hasFocus) {
            addListener("fc");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listeners are added again before the redraw; 500 ms later, on the background handler, a
        // connection starts only if Bluetooth is on and the state is still 0.
        addListener("or");

        updateStateUi();

        // 상태 확인후 연결
        getBackgroundHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int ds = mData.getDeviceConnectionState();
                boolean bleEnabled = BleDeviceManager.getInstance().checkBluetoothState();
                // States 1 and 2 are left alone here, so a connection that is already connecting
                // or connected is not restarted.
                if (bleEnabled && ds == 0) {
                    connectToDevice();
                }
            }
        }, 500);
    }

    @Override
    public void onDetach() {
        // Listeners are removed before super.onDetach so no BLE or bridge callback reaches a
        // detached fragment.
        removeListener("od");

        super.onDetach();
    }

    public void showConnectingProgress() {
        // Shows the connecting panel and starts the looping animation; hideConnectingProgress
        // undoes both.
        showConnectingStateUi();
        startConnectingAnim();
    }

    public void hideConnectingProgress() {
        hideConnectingStateUi();
        stopConnectingAnim();

        // After hiding, it replays the transition from the last drawn state to the current one, so
        // a change that arrived while the connecting panel was up still animates.
        BleDeviceInfo.LockState currentState = mData.getState();
        startAnimation(mLatestState, currentState);
    }

    /** 기기 연결을 시도한다. */
    public void connectToDevice() {
        // 브릿지가 있으면 주변 스캔 결과에 따라 BLE 또는 네트워크 접속 시도를 한다.
        if (mData.hasBridge() || mData.hasBridgeLink() || mData.hasBridgeModule()) {
            // Starts a connection. A device with a bridge, bridge link or bridge module scans 2000
            // ms for the lock when Bluetooth is on: a scan result leads to BLE, and a scan failure
            // or timeout leads to the bridge. With Bluetooth off it goes straight to the bridge. A
            // device without a bridge uses only BLE, or asks the user to turn Bluetooth on.
            if (BleDeviceManager.getInstance().checkBluetoothState()) {
                showConnectingProgress();

                String deviceId = mData.keyData.getDeviceMacAddress();
                BleDeviceManager.getInstance().scanForLockList(deviceId, 2000, new BleDeviceManager.OnScanForDeviceResultListener() {
                    @Override
                    public void onScanResult(ScanResult result) {
                        hideConnectingProgress();
                        connectToBle();
                    }

                    @Override
                    public void onScanFailed(int scanFailedCode) {
                        hideConnectingProgress();
                        connectToBridge();
                    }

                    @Override
                    public void onScanTimeout() {
                        hideConnectingProgress();
                        connectToBridge();
                    }
                });
            } else {
                connectToBridge();
            }

        } else {
            boolean bleEnabled = BleDeviceManager.getInstance().checkBluetoothState();
            if (bleEnabled) {
                connectToBle();
            } else {
                BleDeviceManager.getInstance().showBluetoothTurnOnPopup();
            }
        }
    }

    /**
     * A non-empty group name selects the two-line title bar type; otherwise the single-line one is
     * used. Both the back and more buttons are wired here.
     */
    private void initAppBar() {
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT_GRAY);

        if (mGroupName != null && mGroupName.length() != 0) {
            // 그룹 이름 사용 (그룹 디테일 페이지 차별화)
            setAppBarType(AppBar.AppBarType.L2_BUTTON_TITLE_BUTTON);
        } else {
            setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE_BUTTON);
        }

        setAppBarLeftImage(AppBar.LeftImageType.BACK, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent always receives RESULT_CANCELED on back, so mParentFragment must be
                // non-null for this screen.
                mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_CANCELED, null);
                closeFragment();
            }
        });
        setAppBarTitle(mData.getDeviceName(), mGroupName);
        setAppBarRightImage(AppBar.RightImageType.MORE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeviceMoreBottomSheetDialog(mData);
            }
        });

    }

    @Override
    public boolean onBackPressed() {
        mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_CANCELED, null);

        return super.onBackPressed();
    }

    /**
     * Sets up button state from stored settings, then acts on the connection state: 2 with an
     * unknown lock state queries the lock over BLE and shows the connecting animation, 2 with a
     * known state animates, 1 shows the connecting animation, and anything else draws the
     * disconnected UI and starts a connection 200 ms later. It ends by fetching the server's key
     * data to sync the push setting.
     */
    private void initUI() {

        int dstate = mData.getDeviceConnectionState();

        String deviceId = mData.keyData.getDeviceId();
        DeviceSettings settings = SmartLivingApplication.getSettings().getDeviceSettings(deviceId);
        // Example: lockProtocolVersion 40 or null hides the etiquette button; 41 and above shows
        // it.
        if (mData.keyData.lockProtocolVersion != null && mData.keyData.lockProtocolVersion >= 41) {
            mLlButton01Base.setVisibility(View.VISIBLE);

            // Etiquette mode 설정값 처리
            if (settings == null || settings.etiquetteMode == null ||settings.etiquetteMode == false) {
                // The button is unselected when there are no settings, etiquetteMode is null, or
                // etiquetteMode is false.
                mRlButton01.setSelected(false);
            } else {
                mRlButton01.setSelected(true);
            }
        } else {
            mLlButton01Base.setVisibility(View.GONE);
        }

        // 알림 설정값 처리
        if (settings != null && (settings.pushAlert == null || settings.pushAlert == true)) {
             // A null pushAlert counts as on (unselected) only when settings exist; with no
             // settings at all the button is drawn selected, meaning off.
             mRlButton03.setSelected(false);
        } else {
            mRlButton03.setSelected(true);
        }

        if (dstate == 2) {
            BleDeviceInfo.LockState currentState = mData.getState();
            if(currentState == BleDeviceInfo.LockState.LS_DOOR_UNKNOWN_STATE) {
                requestBle11GetLockStatus(mData.keyData.getDeviceMacAddress());
                startConnectingAnim();
            } else {
                startAnimation(mLatestState, currentState);
            }
        } else if (dstate == 1) {
            startConnectingAnim();
        } else {
            updateStateUi(false, mData.getState());

            // Passes a null view to the disconnected listener, which never reads its argument, so
            // this behaves like a tap on the disconnected panel.
            getBackgroundHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mOnClickDisconnectedListener.onClick(null);
                }
            }, 200);
        }

        requestLockKeyGet(mData.keyData.getDeviceId());
    }

    /**
     * 기기 > 더보기 바텀 도움말 다이얼로그 표시
     */
    private void showDeviceMoreBottomSheetDialog(final DeviceData ddata) {
        // Menu indices run from 0 to 4 and match onCliickMenu. Menu 1 text follows the favorite
        // flag, and menus 2 (register) and 3 (release) start hidden and are shown by group bridge,
        // device bridge address and bridge registration status.
        DeviceMoreBottomSheetDialog frg = new DeviceMoreBottomSheetDialog(mParentActivity, ddata, mOnClickMenuListener);
        frg.setOnCreatedViewListener(new DeviceMoreBottomSheetDialog.OnCreatedViewListener() {
            @Override
            public void onCreatedView(DeviceMoreBottomSheetDialog dialog) {
                boolean fv = ddata.getFavorite();
                if(fv == true ) {

                 dialog.setMenuText(1, R.string.bottom_sheet_device_more_02_1);

                } else {
                    dialog.setMenuText(1, R.string.bottom_sheet_device_more_02);
                }

                String groupId = ddata.keyData.getGroupId();
                GroupData group = GroupManager.getInstance().getGroup(groupId);
                // A missing group counts as having no bridge.
                boolean bridge1 = group != null ? group.hasBridge() : false;
                if (bridge1) {
                    dialog.setVisibilityMenu(2, View.GONE);
                    dialog.setVisibilityMenu(3, View.GONE);


                    if (ddata.getBridgeAddress() == null) { // 브릿지 등록안한 경우.
                        if (ddata.getBridgeRegStatus() == 0 || ddata.getBridgeRegStatus() == 1) {
                            // Bridge 등록
                            dialog.setMenuText(2, R.string.bottom_sheet_device_more_03_1);
                            dialog.setVisibilityMenu(2, View.VISIBLE);
                        }

                    } else { // 브릿지 등록 한 경우.

                        // Worked cases with a registered bridge: status 2 shows menu 3 with text
                        // 04, status 3 shows menu 3 with 04_1, status 0 or 1 shows menu 2 with
                        // 03_2, status 4 shows menu 3 with 04_2; other values leave both hidden.
                        if (ddata.getBridgeRegStatus() == 2) {
                            // Hub, Bridge 해제
                            if (ddata.getBridgeAddress() != null) {
                                dialog.setMenuText(3, R.string.bottom_sheet_device_more_04);
                                dialog.setVisibilityMenu(3, View.VISIBLE);
                            }
                        } else if (ddata.getBridgeRegStatus() == 3) {
                            // 브리지 해제
                            dialog.setMenuText(3, R.string.bottom_sheet_device_more_04_1);
                            dialog.setVisibilityMenu(3, View.VISIBLE);
                        } else if (ddata.getBridgeRegStatus() == 0 || ddata.getBridgeRegStatus() == 1) {
                            // Bridge 등록
                            dialog.setMenuText(2, R.string.bottom_sheet_device_more_03_2);
                            dialog.setVisibilityMenu(2, View.VISIBLE);
                        } else if (ddata.getBridgeRegStatus() == 4) {
                            // Bridge 해제
                            dialog.setMenuText(3, R.string.bottom_sheet_device_more_04_2);
                            dialog.setVisibilityMenu(3, View.VISIBLE);
                        }
                    }
                } else {
                    // Without a group bridge, the menus appear only when the device has a bridge
                    // address: status 0 or 1 offers registration, 4 offers release.
                    dialog.setVisibilityMenu(2, View.GONE);
                    dialog.setVisibilityMenu(3, View.GONE);

                    if (ddata.getBridgeAddress() != null) {
                        if (ddata.getBridgeRegStatus() == 0 || ddata.getBridgeRegStatus() == 1) {
                            // Bridge 등록
                            dialog.setMenuText(2, R.string.bottom_sheet_device_more_03_2);
                            dialog.setVisibilityMenu(2, View.VISIBLE);
                        } else if (ddata.getBridgeRegStatus() == 4) {
                            // Bridge 해제[bridgeDelete]
                            dialog.setMenuText(3, R.string.bottom_sheet_device_more_04_2);
                            dialog.setVisibilityMenu(3, View.VISIBLE);
                        }
                    }
                }
            }
        });
        frg.show();
    }

        /**
     * 전체 기기 목록 > 기기 존 > 기기 바텀 도움말 다이얼로그 메뉴 클릭 리스너
     */
    private DeviceMoreBottomSheetDialog.OnClickMenuListener mOnClickMenuListener = new DeviceMoreBottomSheetDialog.OnClickMenuListener() {
        @Override
        public void onCliickMenu(int index, DeviceData ddata) {
            // Index 0 edits device info, 1 toggles favorite, 2 registers with a bridge, 3 removes
            // the bridge link, 4 deletes the key after confirmation.
            if (index == 0) {
                // 기기 정보 수정
                if (mData.keyData != null) {
                    
                    // A null or zero keySlot blocks editing with a dialog; menu 2 and buttons 02
                    // to 04 use the same guard.
                    if (mData.keyData.keySlot == null || mData.keyData.keySlot == 0) {
                        // 수정 하지 않음.
                        CommonUI.createOkDialog(R.string.firmware_update_message_03, null).show(getFragmentManager(), "dwar");
                        return;
                    }
                }

                if (ddata != null) {
                    // 기기 정보 수정
                    EditDeviceInfoFragment.showFragment(mParentActivity, DeviceDetailFragment.this, DeviceDetailFragment.this, REQCODE_KEY_INFO, ddata);
                }
            } else if (index == 1) {
                if (ddata != null) {
                    // Favorite on shows a toast and refreshes the tab dots; off hides tab dot 1
                    // only when CommonInfo reports no remaining favorite dots.
                    boolean fv = !ddata.getFavorite();
                    ddata.setFavorite(fv);
                    if (fv == true) {
                        // favorite on
                        // 팝업 on
                        String msg = null;
                        if (mParentActivity != null) {

                            msg = mParentActivity.getString(R.string.TOST_POP_UP_22_3, ddata.getDeviceName());
                            CommonUI.showToast(mParentActivity, msg);

                            if (mParentActivity instanceof  MainActivity) {
                                ((MainActivity) mParentActivity).updateTabDotUI();
                            }
                        }
                    } else {
                        // favorite off
                        // dot 개수 확인
                        int dotDataCount = CommonInfo.getFavoriteDotDataCount(mParentActivity);
                        
                        if (dotDataCount == 0) {
                            // 팝업 off
                            if (mParentActivity != null) {

                                CommonInfo.setTabDotVisible(mParentActivity, 1, false);

                                if (mParentActivity instanceof  MainActivity) {
                                    ((MainActivity) mParentActivity).updateTabDotUI();
                                }
                            }
                        }
                    }
                }

            } else if (index == 2) {
                // pack 모델 확인
                if (mData.keyData.moduleProductId.equals("0030")) {
                    // 지원하지 않는 모델
                    CommonUI.createOkDialog(R.string.popup_error_reg_pack_not_supported_model, null).show(getFragmentManager(), "dwar");
                    // Devices whose moduleProductId is "0030" stop here after the not-supported
                    // dialog.
                    return;
                }
                
                if (mData.keyData != null) {

                    if (mData.keyData.keySlot == null || mData.keyData.keySlot == 0) {
                        // 수정 하지 않음.
                        CommonUI.createOkDialog(R.string.firmware_update_message_03, null).show(getFragmentManager(), "dwar");
                        return;
                    }
                }
                
                // A device with stored bridge link info registers the link directly; otherwise the
                // RSSI-test path builds the step queue and starts it.
                if(mData.hasBridgeLinkInfo()) {
                    requestBridgeLinkReg(mData.keyData.bridge_bdaddr, mGroupName, mData.getDeviceName());
                } else {
                    // RSSI 테스트
                    boolean bleEnabled = BleDeviceManager.getInstance().checkBluetoothState();
                    if (!bleEnabled) {
                        // ble 사용불가
                        CommonUI.createOkDialog(R.string.DIALOG_TITLE_1_2, null).show(mParentFragment.getFragmentManager(), "dwar");
                        return;
                    }

                    // Bluetooth and location (the GPS provider) must both be on; either one off
                    // shows its dialog and stops before any step is queued.
                    boolean locationEnabled = CommonInfo.isEnabledGpsProvider(mParentActivity);
                    if (!locationEnabled) {
                        CommonUI.createOkDialog(R.string.DIALOG_TITLE_1_3, null).show(mParentFragment.getFragmentManager(), "dwar");
                        return;
                    }
                    int dstate = mData.getDeviceConnectionState();
                    // initStepOperator builds a fresh queue; requestGetRSSI then asks the server
                    // for a transaction id, and its success handler starts the first step with an
                    // 8000 ms delay.
                    initStepOperator(dstate == 2 ? true : false);
                    requestGetRSSI(mData.keyData, mAddModuleBridgeAddress, mAddModuleBridgeOwnerAddress);
                }
            } else if (index == 3) {
                // With a hub bridge, status 3 deletes only the module registration, while status 2
                // asks for confirmation and then deletes the bridge with version 2 and the error
                // dialog enabled. Without a hub bridge only a bridge link is removed.
                String groupId = ddata.keyData.getGroupId();
                GroupData gdata = GroupManager.getInstance().getGroup(groupId);

                boolean hubBridge = gdata != null ? gdata.hasBridge() : false;
                if (hubBridge) {
                    // hub, 브릿지 있는 경우
                    if (ddata.getBridgeAddress() != null && ddata.getBridgeRegStatus() == 3) {
                        // 허브로 연결됨, 허브 등록
                        // 허브 삭제
                        requestModuleDelete(ddata);

                    } else if (ddata.getBridgeAddress() != null && ddata.getBridgeRegStatus() == 2) {
                        // 허브로 연결됨, 브릿지로 연결까지 완료
                        // 허브, 브릿지 삭제
                        // 브릿지 삭제
                        OkCancelDialogFragment dig =  CommonUI.createOkCancelDialog(R.string.DIALOG_TEXT_61_3, -1, R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The group bridge address goes through NCrypto.connMacAddress
                                // here, and requestBridgeDelete normalizes it again before
                                // sending.
                                String bridgeAddress = NCrypto.connMacAddress(gdata.getBridgeAddress());
                                requestBridgeDelete(gdata, bridgeAddress, 2, true);

                                dialog.dismiss();
                            }
                        }, R.string.cancel, null, true);
                        try {
                            dig.show(getFragmentManager(), "dinfo");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // 브릿지 없는 경우
                    if (ddata.hasBridgeLink()) {
                        // The module and bridge addresses are passed in that order;
                        // requestBridgeLinkDelete sends them to the server as bridge then module.
                        String moduleAddress = ddata.keyData.module_bdaddr;
                        String bridgeAddress = ddata.getBridgeAddress();
                        requestBridgeLinkDelete(moduleAddress, bridgeAddress, true);
                    }
                }
            } else if (index == 4) {
                // The confirm button deletes the key on the server and then locally; any exception
                // while showing the dialog is swallowed.
                try {
                    OkCancelDialogFragment dig = CommonUI.createOkCancelDialog(R.string.POPUP_TITLE_58_20, -1, R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            requestLockKeysDelete(dialog);
                        }
                    }, R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, true);
                    dig.show(getFragmentManager(), "dinfo");
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Picks and starts the animations for a change from prevState to newState. The first chain
     * handles door position, the second handles the latch, and it falls back to a door-image
     * animation only when the door did not move. Example: CLOSED_LOCK to CLOSED_UNLOCK gives no
     * position change, the unlock latch and mAnimDoorCUnlock; OPENED_UNLOCK to CLOSED_LOCK gives
     * mAnimDoorO2Close and the lock latch. An unknown prevState matches neither chain, so both
     * fields keep their earlier values.
     */
    public void startAnimation(BleDeviceInfo.LockState prevState, BleDeviceInfo.LockState newState) {
        if (prevState == BleDeviceInfo.LockState.LS_DOOR_CLOSED_LOCK || prevState == BleDeviceInfo.LockState.LS_DOOR_CLOSED_UNLOCK) {
            if (newState == BleDeviceInfo.LockState.LS_DOOR_OPENED_LOCK || newState == BleDeviceInfo.LockState.LS_DOOR_OPENED_UNLOCK) {
                mAnimCurrDoor = mAnimDoorC2Open;
            } else {
                mAnimCurrDoor = null;
            }
        } else if (prevState == BleDeviceInfo.LockState.LS_DOOR_OPENED_LOCK || prevState == BleDeviceInfo.LockState.LS_DOOR_OPENED_UNLOCK) {
            if (newState == BleDeviceInfo.LockState.LS_DOOR_CLOSED_LOCK || newState == BleDeviceInfo.LockState.LS_DOOR_CLOSED_UNLOCK) {
                mAnimCurrDoor = mAnimDoorO2Close;
            } else {
                mAnimCurrDoor = null;
            }
        }

        // The second chain runs after the first so it can see whether a door-position animation
        // was already chosen and only then fall back to the same-position drawables.
        if (prevState == BleDeviceInfo.LockState.LS_DOOR_CLOSED_LOCK || prevState == BleDeviceInfo.LockState.LS_DOOR_OPENED_LOCK) {
            if (newState == BleDeviceInfo.LockState.LS_DOOR_CLOSED_UNLOCK || newState == BleDeviceInfo.LockState.LS_DOOR_OPENED_UNLOCK) {
                mAnimCurrLocker = mAnimLockerUnlock;
                if (mAnimCurrDoor == null) {
                    if (prevState == BleDeviceInfo.LockState.LS_DOOR_CLOSED_LOCK && newState == BleDeviceInfo.LockState.LS_DOOR_CLOSED_UNLOCK) {
                        mAnimCurrDoor = mAnimDoorCUnlock;
                    } else if (prevState == BleDeviceInfo.LockState.LS_DOOR_OPENED_LOCK && newState == BleDeviceInfo.LockState.LS_DOOR_OPENED_UNLOCK) {
                        mAnimCurrDoor = mAnimDoorOUnlock;
                    }
                }
            } else {
                mAnimCurrLocker = null;
            }
        } else if (prevState == BleDeviceInfo.LockState.LS_DOOR_CLOSED_UNLOCK || prevState == BleDeviceInfo.LockState.LS_DOOR_OPENED_UNLOCK) {
            if (newState == BleDeviceInfo.LockState.LS_DOOR_CLOSED_LOCK || newState == BleDeviceInfo.LockState.LS_DOOR_OPENED_LOCK) {
                mAnimCurrLocker = mAnimLockerLock;
                if (mAnimCurrDoor == null) {
                    if (prevState == BleDeviceInfo.LockState.LS_DOOR_CLOSED_UNLOCK && newState == BleDeviceInfo.LockState.LS_DOOR_CLOSED_LOCK) {
                        mAnimCurrDoor = mAnimDoorCLock;
                    } else if (prevState == BleDeviceInfo.LockState.LS_DOOR_OPENED_UNLOCK && newState == BleDeviceInfo.LockState.LS_DOOR_OPENED_LOCK) {
                        mAnimCurrDoor = mAnimDoorOLock;
                    }
                }
            } else {
                mAnimCurrLocker = null;
            }
        }

        // Drawable and view changes are posted to the UI thread so listener callbacks can call
        // this method directly.
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A drawable that is already running is left alone, so repeated events during an
                // animation do not restart it; mDoorAnimCb is registered on both drawables to
                // redraw when they end.
                if (mAnimCurrDoor != null &&
                        (mAnimCurrDoor instanceof Animatable2Compat) &&
                        !((Animatable) mAnimCurrDoor).isRunning()) {
                    mIvDoor.setImageDrawable(mAnimCurrDoor);
                    ((Animatable2Compat) mAnimCurrDoor).registerAnimationCallback(mDoorAnimCb);
                    ((Animatable) mAnimCurrDoor).start();
                }
                if (mAnimCurrLocker != null &&
                        (mAnimCurrLocker instanceof Animatable2Compat) &&
                        !((Animatable) mAnimCurrLocker).isRunning()) {
                    mIvLock.setImageDrawable(mAnimCurrLocker);
                    ((Animatable2Compat) mAnimCurrLocker).registerAnimationCallback(mDoorAnimCb);
                    ((Animatable) mAnimCurrLocker).start();
                }
            }
        });
    }

    /**
     * Computes connected as connection state 2 and applies it on the UI thread, reading mData at
     * run time rather than when posted.
     */
    public void updateStateUi() {

        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int dstate = mData.getDeviceConnectionState();
                updateStateUi(dstate == 2, mData.getState());
            }
        });
    }

    /**
     * Redraws the screen for a connection flag and lock state. Connected with an unknown state
     * falls back to the connecting panel without touching mLatestState. Connected with a known
     * state records it, shows the connected panel and buttons, and sets door and latch images and
     * texts. Not connected shows the connecting or disconnected panel according to
     * mData.connecting.
     */
    private void updateStateUi(boolean connected, BleDeviceInfo.LockState newState) {
        mLatestConnectionState = mData.getDeviceConnectionState();

        // 문열림/잠김 텍스트
        mLlDoorStateTextBase.setVisibility(mData.isSupportDoorState() ? View.VISIBLE : View.INVISIBLE);

        if (connected) {
            if (newState == BleDeviceInfo.LockState.LS_DOOR_UNKNOWN_STATE) {
                showConnectingStateUi();
                return;
            }

            // The only place mLatestState changes, so startAnimation's "from" state is always the
            // last state drawn in connected mode.
            mLatestState = newState;

            mRlDisconnectedBase.setVisibility(View.GONE);
            mRlConnectingBase.setVisibility(View.GONE);
            mRlConnectedBase.setVisibility(View.VISIBLE);

            mLlButtons.setVisibility(View.VISIBLE);

            // Both bridge icons are hidden first; the door branch below shows one again only for a
            // bridge connection.
            mIvWifiOpen.setVisibility(View.GONE);
            mIvWifiClose.setVisibility(View.GONE);

            if (newState == BleDeviceInfo.LockState.LS_DOOR_CLOSED_LOCK || newState == BleDeviceInfo.LockState.LS_DOOR_CLOSED_UNLOCK) {
                if(newState == BleDeviceInfo.LockState.LS_DOOR_CLOSED_LOCK) {
                    mIvDoor.setImageResource(R.drawable.vd_vector_b_cp); // 닫때 Lock
                } else {
                    mIvDoor.setImageResource(R.drawable.vd_vector_b_cb); // 닫때 UnLock
                }

                mTvDoor.setText(R.string.device_state_desc_closed);

                if(mData.isBridgeConnection()) {
                    mIvWifiClose.setVisibility(View.VISIBLE);
                } else {
                    mIvWifiClose.setVisibility(View.GONE);
                }
            } else if (newState == BleDeviceInfo.LockState.LS_DOOR_OPENED_LOCK || newState == BleDeviceInfo.LockState.LS_DOOR_OPENED_UNLOCK) {
                if(mData.isBridgeConnection()) {
                    mIvWifiOpen.setVisibility(View.VISIBLE);
                } else {
                    mIvWifiOpen.setVisibility(View.GONE);
                }
                
                // open circle
                if(newState == BleDeviceInfo.LockState.LS_DOOR_OPENED_LOCK) {
                    mIvDoor.setImageResource(R.drawable.vd_vector_b_op); // 열때 Lock
                } else {
                    mIvDoor.setImageResource(R.drawable.vd_vector_b_ob); // 열때 UnLock
                }

                mTvDoor.setText(R.string.device_state_desc_opened);
            }

            // The latch image and text are set separately from the door image, so the four known
            // states give four image and text pairs.
            if (newState == BleDeviceInfo.LockState.LS_DOOR_CLOSED_LOCK || newState == BleDeviceInfo.LockState.LS_DOOR_OPENED_LOCK) {
                mIvLock.setImageResource(R.drawable.v25_vd_vector_locked);
                mTvLock.setText(R.string.device_state_locked);
            } else if (newState == BleDeviceInfo.LockState.LS_DOOR_CLOSED_UNLOCK || newState == BleDeviceInfo.LockState.LS_DOOR_OPENED_UNLOCK) {
                mIvLock.setImageResource(R.drawable.v24_vd_vector);
                mTvLock.setText(R.string.device_state_unlocked);
            }
        } else {
            // The connecting flag, set by connectToBle and the settings button, decides which
            // panel a disconnected device shows.
            if (mData.connecting) {
                showConnectingStateUi();
            } else {
                hideConnectingStateUi();
            }
        }
    }

    /**
     * Shows only the connecting panel and hides the action buttons; posted to the UI thread.
     */
    public void showConnectingStateUi() {
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRlDisconnectedBase.setVisibility(View.GONE);
                mRlConnectingBase.setVisibility(View.VISIBLE);
                mRlConnectedBase.setVisibility(View.GONE);

                mLlButtons.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows only the disconnected panel and hides the action buttons; posted to the UI thread.
     */
    public void hideConnectingStateUi() {
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRlDisconnectedBase.setVisibility(View.VISIBLE);
                mRlConnectingBase.setVisibility(View.GONE);
                mRlConnectedBase.setVisibility(View.GONE);

                mLlButtons.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Marks the device as bridge-connected before the status query; requestNet11GetLockStatus
     * clears the mark again on failure because it is called with bridgeConnection true.
     */
    public void connectToBridge() {
        mData.setBridgeConnection(true);
        requestNet11GetLockStatus(mData.keyData, true);
    }

    /**
     * Starts a BLE connection unless the device is already connected (state 2) or a connection is
     * already in progress.
     */
    public void connectToBle() {
        int dstate = mData.getDeviceConnectionState();
        if (dstate == 2) return;

        if (!mData.connecting) {
            showConnectingProgress();
            mData.connecting = true;
            // Setting mDisconnectDelayTimestamp makes a cancel tap on the connecting panel within
            // 2000 ms of starting have no effect.
            mDisconnectDelayTimestamp = System.currentTimeMillis();

            String deviceId = mData.keyData.getDeviceMacAddress();
            // The version seen in the latest advertisement (refBleVersion) wins when non-zero;
            // example: refBleVersion 0 and module_version 45 gives 45. A null version skips the
            // attempt, and the flag and progress are rolled back.
            Integer version = mData.refBleVersion != 0 ? Integer.valueOf(mData.refBleVersion) : mData.keyData.module_version;
            // 연결 성공시 mBleConnectionListener이 호출된다.
            boolean ble = version != null && BleDeviceManager.getInstance().connectToNormalDevice(mBleConnectionListener, deviceId, version);
            if (ble == false) {
                mData.connecting = false;
                hideConnectingProgress();
            }
        }
    }

    /**
     * Shows the connecting drawable, registers mConnectingAnimCb so each end restarts it, and
     * starts it on the view's message queue.
     */
    private void startConnectingAnim() {
        if (mAnimDoorConnecting != null && mAnimDoorConnecting instanceof Animatable2Compat) {
            mIvConnecting.setImageDrawable(mAnimDoorConnecting);
            ((Animatable2Compat) mAnimDoorConnecting).registerAnimationCallback(mConnectingAnimCb);
            mIvConnecting.post(new Runnable() {
                @Override
                public void run() {
                    ((Animatable) mAnimDoorConnecting).start();
                }
            });
        }
    }

    /**
     * Unregisters the restart callback before stopping, so the stop is not followed by a restart.
     */
    private void stopConnectingAnim() {
        if (mAnimDoorConnecting != null && mAnimDoorConnecting instanceof Animatable2Compat) {
            mIvConnecting.setImageDrawable(mAnimDoorConnecting);
            ((Animatable2Compat) mAnimDoorConnecting).unregisterAnimationCallback(mConnectingAnimCb);
            mIvConnecting.post(new Runnable() {
                @Override
                public void run() {
                    ((Animatable) mAnimDoorConnecting).stop();
                }
            });
        }
    }

    /**
     * Step callback for the LockChangeMode step: a 7000 ms low-latency scan filtered to the device
     * name "iRe_PK" and this lock's MAC address. When the scan stops,
     * mBleScanResultListener.onStopScan moves the operator on after 2000 ms.
     */
    public void startLockScan() {
        List<ScanFilter> filters = new ArrayList<>();
        String deviceId = mData.keyData.getDeviceMacAddress();
        filters.add(new ScanFilter.Builder().setDeviceName("iRe_PK").setDeviceAddress(deviceId).build());

        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        BleDeviceManager.getInstance().startLeScan(filters, settings, 7000);
    }

    /**
     * Converts the returned value to a LockState, redraws, and animates from mData.mLatestState
     * (DeviceData's field, not this fragment's) to that state. Errors are ignored.
     */
    public void requestBle11GetLockStatus(final String deviceId) {
        BleDeviceManager.getInstance().request11GetLockStatus(deviceId, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, final int value, String text, Object data) {
                mParentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BleDeviceInfo.LockState newState = BleDeviceInfo.LockState.getCode(value);
                        updateStateUi();
                        startAnimation(mData.mLatestState, newState);
                    }
                });
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {

            }
        });
    }

    public void requestBle74B8Disconnect(String deviceId) {
        BleDeviceManager.getInstance().reqeust74B8Disconnect(deviceId, null);
    }

    /**
     * Step callback for LockChangeModeOnline; its arguments are set in requestModuleReg.
     */
    public void requestBle74C4ChangeToBridgeRegMode(String deviceId, String bridgeAddress, String counterKey) {
        BleDeviceManager.getInstance().request74C4ChangeToBridgeRegMode(deviceId, bridgeAddress, counterKey, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                // value 0 성공
                // value 255 이미 등록 상태
                if (value == 0 || value == 255) {
                    // A result value of 0 (success) or 255 (already registered) completes the
                    // step; any other value marks it as an error before the operator runs again.
                    mOpLockChangeRegModeOnline.setComplete();
                } else {
                    mOpLockChangeRegModeOnline.setError(0);
                }
                mAddModuleOperator.executeStepOps();
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {

            }
        });
    }

    public void requestBle7479GetLockProtocolVersion(String deviceId) {
        BleDeviceManager.getInstance().request7479GetLockProtocolVersion(deviceId, null);
    }

    private BleDeviceManager.ConnectionListener mBleConnectionListener = new BleDeviceManager.ConnectionListener() {
        @Override
        public void onConnected(BleDeviceInfo binfo) {
            // Connections made for an active auto-unlock are left out of this screen entirely.
            String deviceId = NCrypto.normalizeMacAddress(binfo.deviceAddress);
            if (SmartLivingApplication.getApp().getService().hasAutoUnlock(deviceId)) {
                // 자동 열림 중에는 화면에 표시하지 않는다
                return;
            }

            // A plain BLE link clears the bridge-connection flag, so BLE takes over from the
            // bridge route.
            mData.binfo = binfo;
            binfo.bluetoothConnectionSt = true;
            mData.setBridgeConnection(false);
        }

        @Override
        public void onDisconnected(BleDeviceInfo binfo, int status, int newState) {
            // Clears the connection flags. If the current step is a registration or mode-change
            // step, mode-change processing is cleared and the operator runs again after 1000 ms so
            // the pending step is retried or finished.
            mData.connecting = false;
            binfo.bluetoothConnectionSt = false;
            binfo.nprotocolConnectionSt = false;

            // 모드 변경을 스캐닝 시작한 이후 접속 끊기를 한 경우 체크하여 실패 단게로...
            if (mBleScanTarget != null && (mBleScanTarget.equals("RegModule") || mBleScanTarget.equals("LockChangeMode") || mBleScanTarget.equals("LockChangeModeOnline"))) {
                mModeChangeProcessing = false;
                mAddModuleOperator.executeStepOps(1000);
            }
            updateStateUi();
        }

        @Override
        public void onConnectionFailed(BleDeviceInfo binfo, int status, int newState) {
            // Same handling as onDisconnected for a failed connection attempt.
            mData.connecting = false;
            binfo.bluetoothConnectionSt = false;
            binfo.nprotocolConnectionSt = false;

            // 모드 변경을 스캐닝 시작한 이후 접속 끊기를 한 경우 체크하여 실패 단게로...
            if (mBleScanTarget != null && (mBleScanTarget.equals("RegModule") || mBleScanTarget.equals("LockChangeMode") || mBleScanTarget.equals("LockChangeModeOnline"))) {
                mModeChangeProcessing = false;
                mAddModuleOperator.executeStepOps(1000);
            }
            updateStateUi();
        }

        @Override
        public void onDisconnectedAll() {
        }

        // For a lock in normal mode, and only while no mode change is running, finds the protocol
        // service and write characteristic, registers the protocol listener and switches on
        // notifications. During the LockChangeMode step it also marks the device for bridge
        // addition with the bridge address, version and keys.
        @Override
        public void onDiscovered(BleDeviceInfo binfo) {
            if (BleAdvertisingData.Mode.isNormalMode(binfo.mode)) {
                if (mModeChangeProcessing) {
                    return;
                }

                // binfo.mGatt must be connected and its services discovered for this list to be
                // filled.
                List<BluetoothGattService> services = binfo.mGatt.getServices();
                for (BluetoothGattService service : services) {
                    if ("687AFFE0-EC41-482E-87D9-D05230C28F42".equalsIgnoreCase(service.getUuid().toString())) {
                        List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
                        for (BluetoothGattCharacteristic ch : chars) {
                            if ("687AFFE1-EC41-482E-87D9-D05230C28F42".equalsIgnoreCase(ch.getUuid().toString())) {
                                BleDeviceManager.getInstance().addNProtocolNormalListener(mNProtocolNormalListener);
                                binfo.deviceAddress = binfo.getBleAddress();
                                binfo.characteristicWrite = ch;
                                binfo.mGatt.setCharacteristicNotification(ch, true);

                                // Setting mModeChangeProcessing makes later discoveries and scan
                                // results return early until onCompletedBridgeProvision, a
                                // disconnect or a new step clears it.
                                if (mBleScanTarget != null && mBleScanTarget.equals("LockChangeMode")) {
                                    mModeChangeProcessing = true;

                                    binfo.BridgeAddProcessing = true;
                                    binfo.BridgeAddBridgeAddress = mAddModuleBridgeAddress;
                                    binfo.BridgeAddBridgeVersion = mAddModuleBridgeVersion;
                                    binfo.BridgeAddKeys = mAddModuleBridgeKey;
                                }

                                // Writing ENABLE_NOTIFICATION_VALUE to the standard client
                                // characteristic configuration descriptor lets the lock push
                                // notifications; the break leaves only the characteristic loop
                                // after the first successful write.
                                BluetoothGattDescriptor des = ch.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                if (des != null) {
                                    des.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    binfo.mGatt.writeDescriptor(des);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    private BleDeviceManager.NProtocolNormalListener mNProtocolNormalListener = new NProtocolNormalDefaultListener() {
        @Override
        public void onConnected(BleDeviceInfo binfo, ConnectionData data) {
            String deviceId = NCrypto.normalizeMacAddress(binfo.deviceAddress);
            if (SmartLivingApplication.getApp().getService().hasAutoUnlock(deviceId)) {
                // 자동 열림 중에는 화면에 표시하지 않는다
                return;
            }

            // A protocol-level connection marks the device connected and ends the connecting
            // state, unless auto-unlock owns the device.
            mData.binfo = binfo;
            mData.connecting = false;
            binfo.bluetoothConnectionSt = true;
            binfo.nprotocolConnectionSt = true;

            if (data != null) {
                // Mode 0 is handled as normal operation: the advertised module version is stored
                // and both firmware-update statuses are cleared and saved. Any exception there is
                // swallowed.
                if (data.mode == 0) {
                    try {
                        String deviceAddress = NCrypto.normalizeMacAddress(binfo.deviceAddress);
                        KeyData key = KeyManager.getInstance().getKeyWithAddress(deviceAddress);
                        if (key != null && binfo.moduleVersion != 0) {
                            key.module_version = binfo.moduleVersion;
                            key.fotaBlePackFwStatus = null;
                            key.fotaLockPackFwStatus = null;
                            KeyManager.getInstance().save();
                        }
                    } catch (Exception e) {
                    }
                } else if (data.mode == 1) {

                    // Modes 1, 2 and 238 each show their own dialog and, 2500 ms after it is
                    // dismissed, send the 74B8 disconnect; they return early and skip the status
                    // queries below.
                    OkDialogFragment dig = CommonUI.createOkDialog(R.string.firmware_popup_progress, null);
                    dig.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            CallbackHandler.getInstance().runLaterOnce(mCbBle74B8Disconnect, 2500, binfo.deviceAddress);
                        }
                    });
                    dig.show(getFragmentManager(), "fwinfo");

                    return;

                } else if (data.mode == 2) {


                    OkDialogFragment dig = CommonUI.createOkDialog(R.string.firmware_popup_recovery, null);
                    dig.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            CallbackHandler.getInstance().runLaterOnce(mCbBle74B8Disconnect, 2500, binfo.deviceAddress);
                        }
                    });
                    dig.show(getFragmentManager(), "fwinfo");

                    return;
                } else {

                    if (data.mode == 238) {
                        OkDialogFragment dig = CommonUI.createOkDialog(R.string.firmware_popup_error, null);
                        dig.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                CallbackHandler.getInstance().runLaterOnce(mCbBle74B8Disconnect, 2500, binfo.deviceAddress);
                            }
                        });
                        dig.show(getFragmentManager(), "fwinfo");

                        return;
                    }
                }
            }

            // Example: module_version 40 queries lock status after 2500 ms; 41 with a null or 0
            // lockProtocolVersion queries the protocol version after 3500 ms; 41 with a known
            // version does neither.
            if (mData.keyData != null && mData.keyData.module_version != null && mData.keyData.module_version < 41) {
                CallbackHandler.getInstance().runLaterOnce(mCbBle11GetLockStatus, 2500, binfo.deviceAddress);
            }
            if (mData.keyData != null && mData.keyData.module_version != null && mData.keyData.module_version >= 41) {
                if (mData.keyData.lockProtocolVersion == null || mData.keyData.lockProtocolVersion == 0) {
                    CallbackHandler.getInstance().runLaterOnce(mCbBle7479GetLockProtocolVersion, 3500, binfo.deviceAddress);
                }
            }
        }

        @Override
        public void onProgress(BleDeviceInfo binfo, int caseCode, int progress) {
            String addr = NCrypto.normalizeMacAddress(binfo.deviceAddress);
            if (SmartLivingApplication.getApp().getService().hasAutoUnlock(addr)) {
                // 자동 열림 중에는 화면에 표시하지 않는다
                return;
            }

            // Progress case 0x38 triggers a status query 500 ms later.
            if (caseCode == 0x38) {
                CallbackHandler.getInstance().runLaterOnce(mCbBle11GetLockStatus, 500, binfo.deviceAddress);
            }
        }

        @Override
        public void onPreEvent(BleDeviceInfo binfo, int eventCode, PreEventData data) {
            super.onPreEvent(binfo, eventCode, data);
            // Pre-event codes 2 to 5 and 18 to 21 hide progress and stop any registration run.
            if (eventCode == 2 || eventCode == 3 || eventCode == 4 || eventCode == 5 ||
                    eventCode == 18 || eventCode == 19 || eventCode == 20 || eventCode == 21) {
                hideProgress();

                // stopStepOps marks the head step as an error, which removes it, clears the queue
                // and calls the listener's onError.
                if (mAddModuleOperator != null) {
                    // 브릿지 등록 관련 명령 중년 Acquire 되었을 경우 스텝오퍼레이션을 멈춘다
                    mAddModuleOperator.stopStepOps();
                }
            }
        }

        @Override
        public void onEvent(BleDeviceInfo binfo, int eventCode, int code, Object data) {
            // Events 0x57 and 0x59 animate from the last drawn state to mData's current state;
            // 0x11 only redraws.
            if (eventCode == 0x57) {
                // 직접 잠금 장치 동작 후 변경된 상태값으로 애니메이션시작
                BleDeviceInfo.LockState newState = mData.getState();
                startAnimation(mLatestState, newState);
            } else if (eventCode == 0x59) {
                // BLE에서 잠금 상태 조회 명령 결과를 통보받는 케이스
                BleDeviceInfo.LockState newState = mData.getState();
                startAnimation(mLatestState, newState);
            } else if (eventCode == 0x11) {
                // 현재 상태 갱신
                updateStateUi();
            }
        }

        @Override
        public void onAlarmReportData(BleDeviceInfo binfo, AlarmReportData data) {
            int caseCode = data.alarmType;

            // Every listed alarm type except 0x9c animates from the last drawn state to mData's
            // current state; other types are ignored.
            switch (caseCode) {
                case 0x12:
                    // AR_DOOR_UNLOCK_BY_OTHER
                    // 다른 스마트폰에서 UNLOCK 조작을 했을때 애니메이션
                    if (mData != null) {
                        BleDeviceInfo.LockState newState = mData.getState();
                        startAnimation(mLatestState, newState);
                    }
                    break;
                case 0x13:
                    // AR_DOOR_OPEN
                    if (mData != null) {
                        BleDeviceInfo.LockState newState = mData.getState();
                        startAnimation(mLatestState, newState);
                    }
                    break;
                case 0x18:
                    // AR_AUTO_LOCKED
                    if (mData != null) {
                        BleDeviceInfo.LockState newState = mData.getState();
                        startAnimation(mLatestState, newState);
                    }
                    break;
                case 0x16:
                    // AR_AUTO_UNLOCKED
                case 0x19:
                    // AR_AUTO_UNLOCKED_BY_OTHER
                    if (mData != null) {
                        BleDeviceInfo.LockState newState = mData.getState();
                        startAnimation(mLatestState, newState);
                    }
                    break;
                case 0x15:
                    // AR_AUTO_LOCK_UNDONED
                case 0x1b:
                    // AR_AUTO_LOCK_UNDONED_BY_OTHER
                    if (mData != null) {
                        BleDeviceInfo.LockState newState = mData.getState();
                        startAnimation(mLatestState, newState);
                    }
                    break;
                case 0x9c:
                    int status = data.alarmLevle;
                    break;
                case 0x23:
                    // AR_LOCK_LOCKED_MANUALLY
                    if (mData != null) {
                        BleDeviceInfo.LockState newState = mData.getState();
                        startAnimation(mLatestState, newState);
                    }
                    break;

            }
        }

        @Override
        public void onTraceData(BleDeviceInfo binfo, GetTraceData data) {

        }

        @Override
        public void onDeletedKey(BleDeviceInfo binfo, String deviceId) {
            // The parent gets RESULT_OK only when this screen was opened with a positive request
            // code; the screen closes either way.
            if (mRequestCode > 0) mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
            closeFragment();
        }

        @Override
        public void onCompletedBridgeProvision(BleDeviceInfo binfo, int rscode) {
            // Result code 0 completes the LockChangeMode step and anything else marks an error;
            // the queue itself moves on at the next executeStepOps call, such as onStopScan.
            if (rscode == 0x00) {
                mOpLockChangeRegMode.setComplete();
            } else {
                mOpLockChangeRegMode.setError(0);
            }
            mModeChangeProcessing = false;
        }

        @Override
        public void onError(int errorType, BleDeviceInfo binfo, int errorCode, int subCode) {
            updateStateUi();
        }
    };

    // btndisconnect event
    View.OnClickListener mOnClickDisconnectedListener = new View.OnClickListener() {

        // Same decision path as connectToDevice, used by taps on the disconnected panel and by
        // initUI with a null view.
        @Override
        public void onClick(View v) {
            // 브릿지가 있으면 네트워크 접속 시도를 한다.
            if (mData.hasBridge() || mData.hasBridgeLink() || mData.hasBridgeModule()) {
                if (BleDeviceManager.getInstance().checkBluetoothState()) {

                    // 해당 단말을 스캔하여 주변에 있으면 BLE 연결을 진행하고,
                    // 주변에 없으면 API 접속을 요청하도록 한다
                    showConnectingProgress();
                    String deviceId = mData.keyData.getDeviceMacAddress();
                    BleDeviceManager.getInstance().scanForLockList(deviceId, 2000, new BleDeviceManager.OnScanForDeviceResultListener() {
                        @Override
                        public void onScanResult(ScanResult result) {
                            hideConnectingProgress();
                            connectToBle();
                        }

                        @Override
                        public void onScanFailed(int scanFailedCode) {
                            hideConnectingProgress();
                            connectToBridge();
                        }

                        @Override
                        public void onScanTimeout() {
                            hideConnectingProgress();
                            connectToBridge();
                        }
                    });

                } else {
                    connectToBridge();
                }

            } else {
                final boolean bleEnabled = BleDeviceManager.getInstance().checkBluetoothState();
                if (bleEnabled) {
                    connectToBle();
                } else {
                    BleDeviceManager.getInstance().showBluetoothTurnOnPopup();
                }
            }
        }
    };

    //--------------------------------------
    // 기기 버튼 클릭 리스너
    // 1 에티켓 모드
    // 2 기기 설정
    // 3 알림(푸시 on/off)
    // 4 이벤트
    //--------------------------------------
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Button 01 toggles etiquette mode only when settings exist for the device, and saves
            // the change at once.
            if (v == mRlButton01) {
                String deviceId = mData.keyData.getDeviceId();
                DeviceSettings settings = SmartLivingApplication.getSettings().getDeviceSettings(deviceId);
                if (settings == null) return;

                if (mRlButton01.isSelected() == true) {
                    mRlButton01.setSelected(false);
                    settings.etiquetteMode = false;

                } else {
                    mRlButton01.setSelected(true);
                    settings.etiquetteMode = true;
                }

                SmartLivingApplication.getSettings().setDeviceSettings(settings);
            } else if (v == mRlButton02) {
                /** 기기 설정 버튼 액션 */
                if (mData != null) {
                    if (mData.keyData != null) {
                        
                        if (mData.keyData.keySlot == null || mData.keyData.keySlot == 0) {
                            // 수정 하지 않음.
                            CommonUI.createOkDialog(R.string.firmware_update_message_03, null).show(getFragmentManager(), "dwar");
                            return;
                        }
                    }

                    // Settings open only when connected and not connecting. In state 1 a tap does
                    // nothing; otherwise a bridged device connects through the bridge and others
                    // start the same BLE connect as connectToBle, without setting
                    // mDisconnectDelayTimestamp.
                    int dstate = mData.getDeviceConnectionState();
                    if (dstate == 2 && mData.connecting ==false) {
                        // 연결되었고 연결 시도 중이 아닐 때만 기기 설정 보여주자
                        DeviceSettingsFragment.showFragment(mParentActivity, DeviceDetailFragment.this, REQCODE_DEVICE_SETTGINS, mData);
                    } else {
                        if (dstate != 1) {
                            boolean bridge = mData.hasBridge() || mData.hasBridgeLink() || mData.hasBridgeModule();
                            if (bridge) {
                                connectToBridge();
                            } else {

                                if (mData.getDeviceConnectionState() != 2) {
                                    if (mData.connecting == false) {
                                        showConnectingProgress();
                                        mData.connecting = true;

                                        String deviceId = mData.keyData.getDeviceMacAddress();
                                        // The same version choice as connectToBle: the advertised
                                        // version when non-zero, otherwise the stored
                                        // module_version; a null version rolls the attempt back.
                                        Integer version = mData.refBleVersion != 0 ? Integer.valueOf(mData.refBleVersion) : mData.keyData.module_version;
                                        // 연결 성공시 mBleConnectionListener이 호출된다.
                                        boolean ble = version != null && BleDeviceManager.getInstance().connectToNormalDevice(mBleConnectionListener, deviceId, version);
                                        if (ble == false) {
                                            mData.connecting = false;
                                            hideConnectingProgress();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (v == mRlButton03) {
                if (mData.keyData != null) {

                    if (mData.keyData.keySlot == null || mData.keyData.keySlot == 0) {
                        // 수정 하지 않음.
                        CommonUI.createOkDialog(R.string.firmware_update_message_03, null).show(getFragmentManager(), "dwar");
                        return;
                    }
                }

                //---------------------------------------------
                // 알림 on/off
                //---------------------------------------------
                boolean selected = mRlButton03.isSelected();
                // isSelected means push is currently off, so it is passed as the new push value:
                // selected (off) asks the server to turn push on.
                String deviceId = mData.keyData.getDeviceId();
                reqeustPushEnable(deviceId, selected);

            } else if (v == mRlButton04) {

                if (mData.keyData != null) {

                    if (mData.keyData.keySlot == null || mData.keyData.keySlot == 0) {
                        // 수정 하지 않음.
                        CommonUI.createOkDialog(R.string.firmware_update_message_03, null).show(getFragmentManager(), "dwar");
                        return;
                    }
                }

                // 이벤트 화면 오픈
                EventFragment.showFragment(getParentActivity(), DeviceDetailFragment.this, DeviceDetailFragment.this, 0, mData);
            }
        }
    };

    //----------------------------
    // step operator code start
    //----------------------------

    final String TAG_GET_GATT = "GetGATT";
    /**
     * The GetGATT step polls the RSSI transaction through requestDeviceCtrlGetResponse;
     * requestGetRSSI supplies the tag, tid and device arguments.
     */
    Callback mCbGetGatt = new Callback(this, "requestDeviceCtrlGetResponse", String.class, String.class, String.class, Object.class);
    /**
     * StepOp arguments are tag, callback, pendingTime in ms, maxCount and timeout in ms; here each
     * retry waits 3000 ms and maxCount is 3.
     */
    StepOp mOpGetGatt = new StepOp(TAG_GET_GATT, mCbGetGatt, 3000, 3, 10000);

    final String TAG_PRE_REG_MODULE = "PreRegModule";
    Callback mCbPreRegModule = new Callback(this, "requestModulePreReg", KeyData.class);
    /**
     * Server pre-registration; requestDeviceCtrlGetResponse supplies its KeyData argument when the
     * RSSI step completes.
     */
    StepOp mOpPreRegModule = new StepOp(TAG_PRE_REG_MODULE, mCbPreRegModule, 3000, 2, 8000);

    final String TAG_REG_MODULE = "RegModule";
    Callback mCbRegModule = new Callback(this, "requestModuleReg", KeyData.class, String.class, String.class);
    /**
     * Server registration; requestModulePreReg supplies its arguments on success.
     */
    StepOp mOpRegModule = new StepOp(TAG_REG_MODULE, mCbRegModule, 3000, 2, 8000);

    final String TAG_LOCK_CHANGE_MODE = "LockChangeMode";
    Callback mCbStartLockScan = new Callback(this, "startLockScan");
    /**
     * Scans for the lock so onDiscovered can hand it the bridge details; 6000 ms between tries,
     * maxCount 4.
     */
    StepOp mOpLockChangeRegMode = new StepOp(TAG_LOCK_CHANGE_MODE, mCbStartLockScan, 6000, 4, 60000);

    /**
     * True while the lock is being switched into bridge registration mode; onDiscovered and the
     * scan result listener return early while it is set.
     */
    boolean mModeChangeProcessing = false;

    final String TAG_LOCK_CHANGE_MODE_ONLINE = "LockChangeModeOnline";
    Callback mCbLockChangeRegModeOnline = new Callback(this, "requestBle74C4ChangeToBridgeRegMode", String.class, String.class, String.class);
    /**
     * Sends the 74C4 command over an existing BLE link; 500 ms pending time, maxCount 1.
     */
    StepOp mOpLockChangeRegModeOnline = new StepOp(TAG_LOCK_CHANGE_MODE_ONLINE, mCbLockChangeRegModeOnline, 500, 1, 1000);

    final String TAG_SVC_CHECK = "SvcCheck";
    Callback mCbModuleStatus = new Callback(this, "requestModuleStatus");
    /**
     * Polls the server until the module reports this bridge; 3000 ms between polls, maxCount 10.
     */
    StepOp mOpModuleStatus = new StepOp(TAG_SVC_CHECK, mCbModuleStatus, 3000, 10, 35000);

    /**
     * One step of a registration run. Its state goes from NONE to PENDING when it first reaches
     * the head of the queue, then to COMPLETED, ERROR or FINISHED. count grows by one each time
     * the operator schedules the callback.
     */
    private static class StepOp {
        String tag;
        Callback op;
        int pendingTime;
        int maxCount;
        int timeout;
        Object[] args;

        long startTimestamp;
        int count;

        int errorCode;

        public StepOp(String tag_, Callback op_, int pendingTime_, int maxCount_, int timeout_) {
            tag = tag_;
            op = op_;
            pendingTime = pendingTime_;
            maxCount = maxCount_;
            timeout = timeout_;
        }

        /**
         * FINISHED is set only by the operator when a still-pending step has been scheduled more
         * than maxCount times; the other end states come from request callbacks.
         */
        enum OpState {NONE, PENDING, COMPLETED, FINISHED, ERROR}

        OpState state = OpState.NONE;

        /**
         * Stored as given and passed to the callback on every scheduling; null schedules the
         * callback with no arguments.
         */
        public void setArgs(Object... args_) {
            args = args_;
        }

        /**
         * Sets only the ERROR state; the operator reads errorCode when it reports the error.
         */
        public void setError(int errorCode_) {
            state = OpState.ERROR;
        }

        public void setComplete() {
            state = OpState.COMPLETED;
        }
    }

    /**
     * Called by StepOperator as steps start and end. onCompleted returns an extra delay for the
     * next step, and a negative value stops the run without scheduling anything.
     */
    public interface StepOperatorListener {
        void onStart(StepOp op);

        int onCompleted(StepOp op);

        void onFinished(StepOp op);

        void onError(StepOp op, int errorCode);
    }

    /**
     * Runs a list of steps in order; the list head is the current step, and a step leaves the list
     * once it reaches an end state.
     */
    public static class StepOperator {
        List<StepOp> mLstStep = new ArrayList<>();

        public synchronized void clear() {
            mLstStep.clear();
        }

        public synchronized void addStep(StepOp op_) {
            // StepOp does not override equals, so indexOf compares references and adding the same
            // step twice keeps one entry.
            if (mLstStep.indexOf(op_) == -1) {
                mLstStep.add(op_);
            }
        }

        public synchronized void removeStep(StepOp op_) {
            if (mLstStep.indexOf(op_) != -1) {
                mLstStep.remove(op_);
            }
        }

        StepOperatorListener mListener;

        public void setListener(StepOperatorListener listener_) {
            mListener = listener_;
        }

        /**
         * Used to abort a run: the head step becomes ERROR and executeStepOps removes it, clears
         * the list and reports onError.
         */
        public void stopStepOps() {
            if (mLstStep != null && mLstStep.size() > 0) {
                StepOp op = mLstStep.get(0);
                op.state = StepOp.OpState.ERROR;
                executeStepOps();
            }
        }

        public void executeStepOps() {
            executeStepOps(0);
        }

        /**
         * Moves the queue forward by one decision. A NONE head is started (onStart); a head in an
         * end state is removed, and COMPLETED goes on to the next step while other end states
         * clear the queue; a still-pending head is scheduled again. Example: requestGetRSSI calls
         * executeStepOps(8000), so GetGATT starts and its first poll runs 8000 ms later instead of
         * 3000 ms.
         */
        public void executeStepOps(int extraDelay) {
            if (mLstStep != null && mLstStep.size() > 0) {
                StepOp op = mLstStep.get(0);
                if (op.state == StepOp.OpState.NONE) {
                    op.startTimestamp = System.currentTimeMillis();
                    op.state = StepOp.OpState.PENDING;

                    if (mListener != null) {
                        mListener.onStart(op);
                    }
                }

                long curr = System.currentTimeMillis();
                long startTimestamp = op.startTimestamp;
                long timeout = op.timeout;

                // count goes up once per scheduling, so maxCount 3 allows four runs. Counts 1 to 4
                // are scheduled, and the fifth call sees 4 > 3 and finishes a still pending step
                // without calling it again.
                if (op.state == StepOp.OpState.PENDING && op.count > op.maxCount) {
                    op.state = StepOp.OpState.FINISHED;
                }

                if (op.state == StepOp.OpState.FINISHED || op.state == StepOp.OpState.COMPLETED || op.state == StepOp.OpState.ERROR) {
                    // 해당 스텝 종료 처리
                    this.removeStep(op);

                    // After a completed step, onCompleted's return value becomes the next call's
                    // extraDelay; for example, 1000 after RegModule makes the next step's first
                    // run wait 1000 ms.
                    if (op.state == StepOp.OpState.COMPLETED) {
                        int extraDelay_ = 0;
                        if (mListener != null) {
                            extraDelay_ = mListener.onCompleted(op);
                            if (extraDelay_ < 0) {
                                return;
                            }
                        }
                        executeStepOps(extraDelay_);
                    } else {
                        // 전체 동작 종료시 모든 스텝 클리어
                        this.clear();

                        // FINISHED (retries used up) and ERROR both end the whole run, but only
                        // ERROR reaches onError; FINISHED reaches onFinished.
                        if (op.state == StepOp.OpState.ERROR) {
                            if (mListener != null) {
                                mListener.onError(op, op.errorCode);
                            }
                        } else {
                            if (mListener != null) {
                                mListener.onFinished(op);
                            }
                        }
                    }
                } else {
                    // 스텝 동작 수행
                    int pendingTime = op.pendingTime;
                    // A positive extraDelay replaces pendingTime for this scheduling only; later
                    // runs of the same step use pendingTime again.
                    if (extraDelay > 0) {
                        pendingTime = extraDelay;
                    }

                    op.count++;
                    if (extraDelay >= 0) {
                        if (op.args != null) {
                            CallbackHandler.getInstance().runLaterOnce(op.op, pendingTime, op.args);
                        } else {
                            CallbackHandler.getInstance().runLaterOnce(op.op, pendingTime);
                        }
                    }
                }
            }
        }
    }

    private DeviceCtrlGetResponseHandler mDeviceCtrlGetResponseHandler;

    /**
     * Polls the server for the result of transaction tid. For "GetRSSI" success it completes the
     * GetGATT step, sets the pre-registration arguments and moves the queue on. For lock status
     * tags it decodes the ack into a lock state. Only one poll can be in flight at a time.
     */
    public void requestDeviceCtrlGetResponse(final String tag, final String tid, final String deviceId, Object ref) {
        if (mDeviceCtrlGetResponseHandler != null) return;

        mDeviceCtrlGetResponseHandler = new DeviceCtrlGetResponseHandler(getParentActivity(), getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mDeviceCtrlGetResponseHandler = null;

                if (tag.equals("GetRSSI")) {
                    // 2. RSSI 값을 받으면 다음 스텝(Module PreReg)을 진행한다
                    mOpGetGatt.setComplete();
                    mOpPreRegModule.setArgs(mData.keyData);
                    mAddModuleOperator.executeStepOps();
                } else if (tag.equals("LockSt") || tag.equals("LookOp")) {
                    if (handler != null && handler.m_res != null) {
                        String str = handler.m_res.get_TEXT();
                        try {
                            JSONObject json = new JSONObject(str);
                            JSONObject data = json.getJSONObject("data");
                            JSONObject ack = data.getJSONObject("ack");
                            // The ack value is a hex string; decoded into an NMessage, its first
                            // data byte is the lock state code.
                            String value = V2Handler.recurseKeys(ack, "value");

                            if (value != null && value.length() > 0) {
                                byte[] msg = NCrypto.hexStringToByteArray(value);
                                NMessage nmsg = new NMessage();
                                nmsg.decode(msg);
                                if (nmsg.data != null) {
                                    // Masking with 0xff gives 0 to 255 instead of a negative byte;
                                    // example: byte -1 becomes 255 before LockState.getCode.
                                    int code = nmsg.data[0] & 0xff;
                                    BleDeviceInfo.LockState newState = BleDeviceInfo.LockState.getCode(code);
                                    mData.setState(newState);
                                    updateStateUi();
                                }
                            } else {
                                // An empty ack value means the lock has not answered yet, so the
                                // same poll is scheduled again 2000 ms later with the same
                                // arguments.
                                CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 2000, tag, tid, deviceId, null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public boolean onError(int rscode, NetworkProtocolHandler handler) {
                mDeviceCtrlGetResponseHandler = null;

                // Only the RSSI poll affects the step queue on error; the ERROR state takes effect
                // at the next executeStepOps call.
                if (tag.equals("GetRSSI")) {
                    mOpGetGatt.setError(0);
                }

                return true;
            }
        });
        mDeviceCtrlGetResponseHandler.mRefObject = ref;
        mDeviceCtrlGetResponseHandler.request(tid);
    }

    private DeviceCtrlHandler mDeviceCtrlHandler;

    /**
     * Sends a lock command through the server. It shares mDeviceCtrlHandler with the status query
     * and the RSSI request, so only one of the three can be in flight. When a tid comes back, it
     * waits for the first response and then queries lock status without the bridge flag.
     */
    private void requestNet10LockOperation(final KeyData keyData, final boolean bridgeConnection) {
        if (mDeviceCtrlHandler != null) return;

        mDeviceCtrlHandler = new DeviceCtrlHandler(getParentActivity(), getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;

                if (handler.m_res != null && handler.m_res instanceof DeviceCtrlRes) {
                    String deviceId = mData.keyData.module_bdaddr;
                    DeviceCtrlData data = (DeviceCtrlData) handler.m_res.getData();
                    if (data != null && data.tid != null) {
                        // 응답 성공(200) + TID가 오는 경우
                        requestFirstDeviceCtrlGetResponse(new NMessageHelper.OnEventListener() {
                            @Override
                            public void onData(NetworkProtocolHandler networkProtocolHandler, int tid, int rscode, String tag, Object refobject) {
                                requestNet11GetLockStatus(keyData, false);
                            }

                            @Override
                            public void onError(NetworkProtocolHandler networkProtocolHandler, int tid, int errorCode, int value, String tag, Object refobject) {
                                hideProgress();
                            }
                        }, "LockOp", data.tid, deviceId, null);
                    }
                }
            }

            @Override
            public boolean onError(int rscode, NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;

                hideProgress();

                // An expired token triggers requestRefreshToken; hideProgress is called both
                // before and after.
                DeviceCtrlRes response = (DeviceCtrlRes) handler.m_res;
                if (response != null && response.isExpiredToken()) {
                    requestRefreshToken();
                }

                hideProgress();
                return false;
            }
        });

        showProgress();
        mDeviceCtrlHandler.request10LockOperation(keyData, bridgeConnection);
    }

    /**
     * Asks the server for lock status and waits for the first response on the returned tid. With
     * bridgeConnection true the state is stored, shown as connected and the bridge timer starts;
     * with false it is shown as connected only while a bridge timer is already running. Callback
     * mRequestNet11GetLockStatusCb names this method and its parameter types, so its name and
     * parameters must stay as they are.
     */
    public void requestNet11GetLockStatus(final KeyData keyData, final Boolean bridgeConnection) {
        if (mDeviceCtrlHandler != null) return;

        mDeviceCtrlHandler = new DeviceCtrlHandler(getParentActivity(), getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;

                if (handler.m_res != null && handler.m_res instanceof DeviceCtrlRes) {
                    String deviceId = mData.keyData.module_bdaddr;
                    DeviceCtrlData data = (DeviceCtrlData) handler.m_res.getData();
                    if (data != null && data.tid != null) {
                        // 응답 성공(200) + TID가 오는 경우
                        requestFirstDeviceCtrlGetResponse(new NMessageHelper.OnEventListener() {
                            @Override
                            public void onData(NetworkProtocolHandler networkProtocolHandler, int tid, int rscode, String tag, Object refobject) {
                                hideProgress();

                                // 브릿지 연결 시 Lock 상태 바로 표시
                                if (bridgeConnection) {
                                    BleDeviceInfo.LockState newState = BleDeviceInfo.LockState.getCode(rscode);
                                    mData.setState(newState);
                                    updateStateUi(true, newState);

                                    BridgeConnectionManager.getInstance().startBridgeConnectionTimer(mData);

                                } else {
                                    BleDeviceInfo.LockState newState = BleDeviceInfo.LockState.getCode(rscode);
                                    if (BridgeConnectionManager.getInstance().hasTimerTask(mData)) {
                                        mData.setState(newState);
                                        updateStateUi(true, newState);
                                    } else {
                                        updateStateUi(false, newState);
                                    }
                                }
                            }

                            @Override
                            public void onEvent(NetworkProtocolHandler networkProtocolHandler, int i, int i1, Object refobject) {
                                // Event 0x74 with value 0xffffffaf (-81 as an int) carries a
                                // bridge failure code that picks a message; code 8 shows nothing
                                // and unlisted codes use the generic fail_00 text.
                                if (i == 0x74) {
                                    //-81번 케이스 아니면 리턴
                                    if (i1 == 0xffffffaf) {
                                        BridgeOperationFailData bridgeOperationFailData = (BridgeOperationFailData) refobject;

                                        if (bridgeOperationFailData != null) {
                                            int err = bridgeOperationFailData.errorCode;
                                            int msgId = 0;

                                            switch (err) {
                                                case 2:
                                                    msgId = R.string.bridge_operation_fail_02;
                                                    break;
                                                case 3:
                                                    msgId = R.string.bridge_operation_fail_03;
                                                    break;
                                                case 4:
                                                    msgId = R.string.bridge_operation_fail_04;
                                                    break;
                                                case 5:
                                                    msgId = R.string.bridge_operation_fail_05;
                                                    break;
                                                case 6:
                                                    msgId = R.string.bridge_operation_fail_06;
                                                    break;
                                                case 7:
                                                    msgId = R.string.bridge_operation_fail_07;
                                                    break;

                                                case 8:
                                                    msgId = 0;
                                                    break;
                                                case 1:
                                                    msgId = R.string.bridge_operation_fail_01;
                                                    break;
                                                default:
                                                    msgId = R.string.bridge_operation_fail_00;
                                                    break;
                                            }

                                            if (msgId > 0) {
                                                hideProgress();
                                                CommonUI.createOkDialog(msgId, null).show(getFragmentManager(), "dinfo");
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onError(NetworkProtocolHandler networkProtocolHandler, int tid, int errorCode, int delay, String qrcode, Object refobject) {
                                hideProgress();
                                // A failed response clears the bridge-connection flag that
                                // connectToBridge set before the query.
                                if (bridgeConnection) {
                                    mData.setBridgeConnection(false);
                                }
                            }
                        }, "LockSt", data.tid, deviceId, null);
                    }
                }
            }

            @Override
            public boolean onError(int rscode, NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;

                // An expired token refreshes and then runs this query again through
                // mRequestNet11GetLockStatusCb with the same key and flag, returning true without
                // hiding progress.
                V2Res response = (V2Res) handler.m_res;
                if (response != null && response.isExpiredToken()) {
                    V2Handler.requestRefreshToken(mParentActivity, getFragmentManager(), mRequestNet11GetLockStatusCb, keyData, bridgeConnection);
                    return true;
                }
                hideProgress();
                if (bridgeConnection) {
                    mData.setBridgeConnection(false);
                }
                return false;
            }
        });

        showProgress();
        mDeviceCtrlHandler.request11GetLockStatus(keyData);
    }

    LockKeyGetHandler mLockKeyGetHandler;
    private LockKeysDeleteHandler mLockKeysDeleteHandler;
    private PushHandler mPushHandler;

    /**
     * These callbacks let V2Handler.requestRefreshToken run the failed request again with its
     * original arguments once a new token is in place.
     */
    private Callback mRequestNet11GetLockStatusCb = new Callback(this, "requestNet11GetLockStatus", KeyData.class, Boolean.class);
    private Callback mRequestLockKeysDeleteCb = new Callback(this, "requestLockKeysDelete", DialogInterface.class);
    private Callback mRequestModuleDeleteCb = new Callback(this, "requestModuleDelete", DeviceData.class);
    private Callback mRequestBridgeDeleteCb = new Callback(this, "requestBridgeDelete", GroupData.class, String.class, Integer.class, Boolean.class);
    private Callback mRequestBridgeLinkRegCb = new Callback(this, "requestBridgeLinkReg", String.class, String.class, String.class);

    /**
     * Deletes this device's key on the server, then locally. A 404, 417 or 424 response also
     * deletes locally, so a key already gone from the server still leaves the app.
     */
    public void requestLockKeysDelete(final DialogInterface dialog) {
        if (mLockKeysDeleteHandler != null) return;

        mLockKeysDeleteHandler = new LockKeysDeleteHandler(getParentActivity(), getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mLockKeysDeleteHandler = null;

                hideProgress();
                deleteKeyAndClose(dialog);
            }

            @Override
            public boolean onError(int rscode, NetworkProtocolHandler handler) {
                mLockKeysDeleteHandler = null;

                hideProgress();

                V2Res response = (V2Res) handler.m_res;
                if (response != null && response.isExpiredToken()) {
                    V2Handler.requestRefreshToken(mParentActivity, getFragmentManager(), mRequestLockKeysDeleteCb, dialog);
                    return true;
                }
                //-----------------------------------------------------------------------------------------
                // 404, 417, 424 응답이면 앱에서도 키를 삭제한다.
                //-----------------------------------------------------------------------------------------
                V2Res m_res = ((V2Res) handler.m_res);
                if (m_res != null) {
                    if (m_res.code != null && (m_res.code == 404 || m_res.code == 417 || m_res.code == 424)) {
                        deleteKeyAndClose(dialog);
                        return true;
                    }
                }

                return false;
            }
        });

        String moduleId = mData.keyData.module_bdaddr;
        showProgress();
        mLockKeysDeleteHandler.request(moduleId);
    }


    /**
     * Removes the favorite entry, the key, and the device from its group, deleting the group when
     * it becomes empty, then reports RESULT_OK to the parent. Example: a group with one device has
     * a count of 0 after removeDevice and is deleted.
     */
    private void deleteKeyAndClose(DialogInterface dialog) {
        try{
            String moduleAddress = mData.keyData.module_bdaddr;
            String groupId = mData.keyData.group_id;

            GroupManager.getInstance().removeFavorite(moduleAddress);
            GroupManager.getInstance().save();

            KeyManager.getInstance().deleteKey(mData.keyData.module_bdaddr);

            GroupData groupData = GroupManager.getInstance().getGroup(groupId);

            if (groupData != null ) {
                groupData.removeDevice(moduleAddress);
                if (groupData.getDeviceCount() == 0) {
                    GroupManager.getInstance().deleteGroup(groupId);
                }
            }

            mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);

        } catch (Exception e) {
            //nop
        }
        // Runs even when an exception stopped the local cleanup, so the dialog is always dismissed
        // and the screen closed.
        dialog.dismiss();
        closeFragment();
    }

    /**
     * Asks the server to start an RSSI test between lock and bridge. The returned tid becomes the
     * GetGATT step's poll arguments, and the queue starts with an 8000 ms first delay. A 417 or
     * 425 response shows the server's text and stops the run.
     */
    private void requestGetRSSI(final KeyData keyData, final String bridgeAddress, final String bridgeOwner) {
        if (mDeviceCtrlHandler != null) return;

        mDeviceCtrlHandler = new DeviceCtrlHandler(getParentActivity(), getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;

                if (handler.m_res != null && handler.m_res instanceof DeviceCtrlRes) {
                    DeviceCtrlData data = (DeviceCtrlData) handler.m_res.getData();
                    if (data != null && data.tid != null) {
                        // RSSI 체크 시작
                        //-------------------------------------------
                        String deviceId = keyData.module_bdaddr;
                        mOpGetGatt.setArgs("GetRSSI", data.tid, deviceId, null);
                        mAddModuleOperator.executeStepOps(8000);
                    }
                }
            }

            @Override
            public boolean onError(int rscode, NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                DeviceCtrlRes response = (DeviceCtrlRes) handler.m_res;
                if (response != null && response.isExpiredToken()) {
                    requestRefreshToken();

                }
                if (response != null && response.code != null && (response.code == 417 || response.code == 425)) {
                    CommonUI.createOkDialog(response.desc, null).show(getFragmentManager(), "derr");
                    if (mAddModuleOperator != null) {
                        mAddModuleOperator.stopStepOps();
                    }
                }
                return true;
            }
        });

        mDeviceCtrlHandler.requestGetRSSI(keyData, bridgeAddress);
    }

    private ModuleStatusGetHandler mModuleStatusHandler = null;

    /**
     * Step callback for SvcCheck. When the server's bridge id matches this bridge, the step
     * completes, the key is marked with registration status 3, the group's bridge address is
     * copied and the key is saved. Every other outcome except 404 polls again 3000 ms later.
     */
    public void requestModuleStatus() {
        if (mModuleStatusHandler != null) return;

        // Both addresses are normalized the same way, so the equalsIgnoreCase check against
        // brdg_id compares like with like.
        String bridgeAddress = NCrypto.normalizeMacAddress(mAddModuleBridgeAddress);
        String moduleAddress = NCrypto.normalizeMacAddress(mData.keyData.module_bdaddr);

        mModuleStatusHandler = new ModuleStatusGetHandler(getParentActivity(), getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mModuleStatusHandler = null;

                if (handler.m_res != null && handler.m_res instanceof ModuleStatusGetRes) {
                    ModuleStatusGetData data = (ModuleStatusGetData) handler.m_res.getData();
                    if (data != null) {
                        if (data.brdg_id != null && data.brdg_id.equalsIgnoreCase(bridgeAddress)) {
                            mOpModuleStatus.setComplete();
                            mData.keyData.bridge_reg_status = 3; // 브릿지 등록 되었음.

                            String groupId = mData.keyData.getGroupId();
                            GroupData group = GroupManager.getInstance().getGroup(groupId);

                            if (group != null) {
                                mData.keyData.bridge_bdaddr = group.getBridgeAddress();
                            }


                            KeyManager.getInstance().save();
                        }
                    }
                }

                mAddModuleOperator.executeStepOps(3000);
            }

            @Override
            public boolean onError(int rscode, NetworkProtocolHandler handler) {
                mModuleStatusHandler = null;

                ModuleStatusGetRes response = (ModuleStatusGetRes) handler.m_res;
                if (response != null) {
                    if (response.isExpiredToken()) {
                        requestRefreshToken();
                        return true;
                    }
                    // A 404 returns without calling executeStepOps, so the step stays pending
                    // until another call moves the queue.
                    if (response.code != null && response.code == 404) {
                        return false;
                    }
                }
                mAddModuleOperator.executeStepOps(3000);
                return true;
            }
        });

        mModuleStatusHandler.request(bridgeAddress, moduleAddress);
    }

    private ModulePreRegHandler mModulePreRegHandler = null;

    /**
     * Step callback for PreRegModule. Success completes the step, hands the key and bridge
     * addresses to the RegModule step and moves the queue on. An expired token refreshes without
     * moving the queue.
     */
    public void requestModulePreReg(final KeyData keyData) {
        if (mModulePreRegHandler != null) return;

        mModulePreRegHandler = new ModulePreRegHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mModulePreRegHandler = null;

                // Module Reg API 접속
                //-------------------------------------------
                mOpPreRegModule.setComplete();
                mOpRegModule.setArgs(mData.keyData, mAddModuleBridgeAddress, mAddModuleBridgeOwnerAddress);
                mAddModuleOperator.executeStepOps();
            }

            @Override
            public boolean onError(int rscode, NetworkProtocolHandler handler) {
                mModulePreRegHandler = null;

                ModuleRegRes response = (ModuleRegRes) handler.m_res;

                if (response != null && response.isExpiredToken()) {
                    requestRefreshToken();
                    return true;
                }
                if (response != null && response.code != null) {
                    if (response.code == 404) {
                        // 404 리젝션이면 최종 등록 안됨 처리한다
                        return false;
                    }
                }

                return true;
            }
        });
        String groupName = keyData.getGroupName();
        String moduleName = keyData.lock_name;
        mModulePreRegHandler.request(keyData, groupName, moduleName);
    }

    private ModuleRegHandler mModuleRegHandler = null;

    /**
     * Step callback for RegModule. On success it also settles which of the two mode-change steps
     * will run: when not connected over BLE the online 74C4 step is pre-completed, so the scan
     * step runs; when connected, the scan step is pre-completed and the online step gets its
     * arguments. A pre-completed step is removed without onStart or its callback ever running.
     */
    public void requestModuleReg(final KeyData keyData, final String bridgeAddress, final String bridgeOwner) {
        if (mModuleRegHandler != null) return;

        mModuleRegHandler = new ModuleRegHandler(getParentActivity(), getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mModuleRegHandler = null;

                mOpRegModule.setComplete();

                //-------------------------------------------
                // Ble 74C4 명령 요청
                //--------------------------------------
                if (mData.getDeviceConnectionState() != 2) {
                    mOpLockChangeRegModeOnline.setComplete();
                } else {
                    mOpLockChangeRegMode.setComplete();

                    String moduleId = mData.keyData.getDeviceMacAddress();
                    String groupId = mData.keyData.group_id;
                    GroupData group = GroupManager.getInstance().getGroup(groupId);
                    // The group and its bridge master key must exist here; the master key supplies
                    // the bridge address and counter key for the 74C4 command.
                    KeyData master = group.getBridgeMasterKeyData();

                    String bridgeAddress = master.bridge_bdaddr;
                    String counterKey = master.counter_keys;

                    mOpLockChangeRegModeOnline.setArgs(moduleId, bridgeAddress, counterKey);
                }
                mAddModuleOperator.executeStepOps();
            }

            @Override
            public boolean onError(int rscode, NetworkProtocolHandler handler) {
                mModuleRegHandler = null;

                ModuleRegRes response = (ModuleRegRes) handler.m_res;

                if (response != null && response.isExpiredToken()) {
                    requestRefreshToken();
                    return true;
                }
                if (response != null && response.code != null) {
                    if (response.code == 404) {
                        // 404 리젝션이면 최종 등록 안됨 처리한다
                        return false;
                    }
                }

                return true;
            }
        });
        mModuleRegHandler.request(keyData, bridgeAddress);
    }

    private ModuleDeleteHandler mModuleDeleteHandler = null;

    /**
     * Deletes the module's bridge registration on the server. On success it resets the
     * registration status, drops any bridge connection, removes the bridge timer listener and
     * tells the user. An expired token retries through mRequestModuleDeleteCb.
     */
    public void requestModuleDelete(final DeviceData deviceData) {
        if (mModuleDeleteHandler != null) return;

        mModuleDeleteHandler = new ModuleDeleteHandler(getParentActivity(), getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mModuleDeleteHandler = null;

                hideProgress();

                if (handler.m_res != null && handler.m_res instanceof ModuleDeleteRes) {
                    deviceData.initBridgeRegStatus();

                    if (deviceData.isBridgeConnection()) {
                        deviceData.setBridgeConnection(false);
                        updateStateUi(false, mData.getState());
                    }

                    BridgeConnectionManager.getInstance().deleteOnBridgeTimerListener(mBridgeConnectionListener);

                    OkDialogFragment dig = CommonUI.createOkDialog(R.string.ERROR_NOT_EXISTING_BRIDGE, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateStateUi();
                            dialog.dismiss();
                        }
                    });
                    try {
                        dig.show(getFragmentManager(), "dinfo");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            }

            @Override
            public boolean onError(int rscode, NetworkProtocolHandler handler) {
                mModuleDeleteHandler = null;

                ModuleDeleteRes response = (ModuleDeleteRes) handler.m_res;

                if (response != null && response.isExpiredToken()) {
                    V2Handler.requestRefreshToken(mParentActivity, getFragmentManager(), mRequestModuleDeleteCb, deviceData);
                    return true;
                }

                hideProgress();

                if (response != null && response.code != null) {
                    if (response.code == 404) {
                        return false;
                    }
                }
                return true;
            }
        });

        String moduleAddress = deviceData.keyData.module_bdaddr;
        String bridgeAddress = deviceData.keyData.bridge_bdaddr;
        showProgress();
        mModuleDeleteHandler.request(moduleAddress, bridgeAddress);
    }

    private ModuleDeleteForceHandler mModuleDeleteForceHandler = null;

    private void requestModuleDeleteForce(String moduleAddres, String bridgeAddres, int version) {
        if (mModuleDeleteForceHandler != null) return;

        mModuleDeleteForceHandler = new ModuleDeleteForceHandler(getParentActivity(), getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mModuleDeleteHandler = null;

                BridgeConnectionManager.getInstance().deleteOnBridgeTimerListener(mBridgeConnectionListener);
            }

            @Override
            public boolean onError(int rscode, NetworkProtocolHandler handler) {
                mModuleDeleteHandler = null;

                ModuleDeleteForceRes response = (ModuleDeleteForceRes) handler.m_res;

                if (response != null && response.code != null) {
                    if (response.code == 404) {
                        return false;
                    }
                }

                return true;
            }
        });

        mModuleDeleteForceHandler.request(moduleAddres, bridgeAddres);
    }

    private BridgeDeleteHandler mBridgeDeleteHandler = null;

    /**
     * 브릿지 삭제
     *
     * @param connAddres 브릿지 주소, 요청 전에 normalizeMacAddress 로 변환하여 사용한다.
     */
    public void requestBridgeDelete(final GroupData groupData, String connAddres, final Integer version, final Boolean showError) {
        // Deletes the group's bridge on the server, then clears the group's bridge info and this
        // device's registration status, drops any bridge connection and removes the bridge timer
        // listener. The dialog is shown only when showError is true. An expired token retries with
        // the same four arguments.
        if (mBridgeDeleteHandler != null) return;

        mBridgeDeleteHandler = new BridgeDeleteHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mBridgeDeleteHandler = null;

                hideProgress();

                if (groupData != null) {
                    groupData.deleteBridgeInfo();
                }

                mData.initBridgeRegStatus();

                if (mData.isBridgeConnection()) {
                    mData.setBridgeConnection(false);
                    updateStateUi(false, mData.getState());
                }

                BridgeConnectionManager.getInstance().deleteOnBridgeTimerListener(mBridgeConnectionListener);

                if (showError == true) {
                    OkDialogFragment dig = CommonUI.createOkDialog(R.string.ERROR_NOT_EXISTING_BRIDGE, null);
                    try {
                        dig.show(getFragmentManager(), "dinfo");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public boolean onError(int rscode, NetworkProtocolHandler handler) {
                mBridgeDeleteHandler = null;

                V2Res response = (V2Res) handler.m_res;

                if (response != null && response.isExpiredToken()) {
                    V2Handler.requestRefreshToken(mParentActivity, getFragmentManager(), mRequestBridgeDeleteCb, groupData, connAddres, version, showError);
                    return true;
                }

                hideProgress();

                return false;
            }
        });

        String bridgeAddress = NCrypto.normalizeMacAddress(connAddres);
        showProgress();
        mBridgeDeleteHandler.request(bridgeAddress, version);
    }

    /**
     * Pakage - Bridge Reg
     */
    public void requestBridgeLinkReg(String bridgeAddress, String groupName, String deviceName) {

        // Registers the device with its bridge link on the server. Success sets registration
        // status 4 and saves it. A 417 or 425 response resets the status and shows the server's
        // text. An expired token retries with the same arguments.
        if (mBridgeLinkRegHandler != null) return;

        mBridgeLinkRegHandler = new BridgeLinkRegHandler(getContext(), getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mBridgeLinkRegHandler = null;

                hideProgress();

                BridgeLinkRegRes response = (BridgeLinkRegRes) handler.m_res;

                if (response != null) {
                    // 최종 등록 성공
                    mData.keyData.bridge_reg_status = 4;
                    KeyManager.getInstance().save();

                    CommonUI.showToast(mParentActivity, R.string.registration_smart_hub_p8_bridge_toast);
                }
            }

            @Override
            public boolean onError(int rscode, NetworkProtocolHandler handler) {
                mBridgeLinkRegHandler = null;

                V2Res response = (V2Res) handler.m_res;

                if (response != null && response.isExpiredToken()) {
                    V2Handler.requestRefreshToken(mParentActivity, getFragmentManager(), mRequestBridgeLinkRegCb, bridgeAddress, groupName, deviceName);
                    return true;
                }

                hideProgress();

                if (response != null && response.code != null) {
                    if (response.code == 417 || response.code == 425) {
                        mData.initBridgeRegStatus();
                        CommonUI.createOkDialog(response.desc, null).show(getFragmentManager(), "derr");
                        return true;
                    }
                }

                return false;
            }
        });


        showProgress();
        mBridgeLinkRegHandler.request(mData.keyData, bridgeAddress, groupName, deviceName);
    }

    /**
     * Pakage - Bridge Del
     */
    private void requestBridgeLinkDelete(String moduleAddress, String bridgeAddres, final Boolean showError) {
        // Removes the device's bridge link on the server. Success clears the status to 0 and
        // bridge_owner, saves, drops any bridge connection and removes the timer listener. A 417,
        // 419 or 425 response is treated the same locally.
        if (mBridgeLinkDeleteHandler != null) return;

        mBridgeLinkDeleteHandler = new BridgeLinkDeleteHandler(getContext(), getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mBridgeLinkDeleteHandler = null;

                hideProgress();

                if (mData.isBridgeConnection()) {
                    mData.setBridgeConnection(false);
                    updateStateUi(false, mData.getState());
                }

                mData.keyData.bridge_reg_status = 0;
                mData.keyData.bridge_owner = false;
                KeyManager.getInstance().save();

                BridgeConnectionManager.getInstance().deleteOnBridgeTimerListener(mBridgeConnectionListener);

                if (showError == true) {
                    OkDialogFragment dig = CommonUI.createOkDialog(R.string.ERROR_NOT_EXISTING_BRIDGE, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateStateUi();

                            dialog.dismiss();
                        }
                    });
                    try {
                        dig.show(getFragmentManager(), "dinfo");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public boolean onError(int rscode, NetworkProtocolHandler handler) {
                mBridgeLinkDeleteHandler = null;
                hideProgress();

                BridgeLinkDeleteRes response = (BridgeLinkDeleteRes) handler.m_res;

                if (response != null && response.code != null) {

                    // These codes are handled as a link that is already gone, so the local status
                    // is reset as for a success.
                    if (response.code == 417 || response.code == 419 || response.code == 425) {
                        mData.keyData.bridge_reg_status = 0;
                        mData.keyData.bridge_owner = false;
                        KeyManager.getInstance().save();

                        if (showError == true) {
                            OkDialogFragment dig = CommonUI.createOkDialog(R.string.ERROR_NOT_EXISTING_BRIDGE, null);
                            dig.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    updateStateUi();
                                }
                            });
                            try {
                                dig.show(getFragmentManager(), "dinfo");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return true;
                        }
                    }
                }
                // Without an error dialog to show, true is returned; when showError is true and no
                // dialog was shown above, false is returned.
                return !showError;

            }
        });

        showProgress();
        mBridgeLinkDeleteHandler.request(bridgeAddres, moduleAddress);
    }

    /**
     * Reads the key's settings from the server. is_push_alert 1 sets pushAlert true and the button
     * unselected, and any other value, including null, sets it false and the button selected.
     * Errors keep the stored value.
     */
    private void requestLockKeyGet(String moduleAddress) {
        if (mLockKeyGetHandler != null) return;

        mLockKeyGetHandler = new LockKeyGetHandler(getContext(), getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mLockKeyGetHandler = null;

                if (handler != null && handler.m_res instanceof LockKeyGetRes) {
                    LockKeyGetData data = (LockKeyGetData) handler.m_res.getData();
                    if (data != null) {
                        String deviceId = mData.keyData.getDeviceId();
                        DeviceSettings settings = SmartLivingApplication.getSettings().getDeviceSettings(deviceId);

                        if (data.is_push_alert != null && data.is_push_alert == 1) {
                            if (settings != null) {
                                settings.pushAlert = true;
                                SmartLivingApplication.getSettings().setDeviceSettings(settings);
                            }

                            mRlButton03.setSelected(false);
                        } else {
                            if (settings != null) {
                                settings.pushAlert = false;
                                SmartLivingApplication.getSettings().setDeviceSettings(settings);
                            }

                            mRlButton03.setSelected(true);
                        }
                    }

                }

            }

            @Override
            public boolean onError(int rscode, NetworkProtocolHandler handler) {

                mLockKeyGetHandler = null;

                // 기존 정보 사용
                return true;
            }
        });
        mLockKeyGetHandler.request(moduleAddress);
    }


    /**
     * Sends the push on/off choice to the server, and only after success saves it and inverts the
     * button selection; this request has no in-flight guard, so each tap sends one.
     */
    private void reqeustPushEnable(String moduleId, boolean push) {

        mPushHandler = new PushHandler(getContext(), getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mPushHandler = null;

                String deviceId = mData.keyData.getDeviceId();
                DeviceSettings settings = SmartLivingApplication.getSettings().getDeviceSettings(deviceId);
                // Device settings must exist for this device when the server reply arrives.
                settings.pushAlert = push;
                SmartLivingApplication.getSettings().setDeviceSettings(settings);

                mRlButton03.setSelected(!push);
            }

            @Override
            public boolean onError(int rscode, NetworkProtocolHandler handler) {
                mPushHandler = null;

                return true;
            }

        });
        mPushHandler.request(moduleId, push);
    }

    //----------------------------
    // step operator code end
    //----------------------------

    public void initStepOperator(boolean connected) {
        try {
            // The screen is kept on for the whole run; every end path of the listener (onCompleted
            // for the last steps, onFinished, onError) clears the flag.
            mParentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Steps are fields of this fragment and keep state from any earlier run, so each one is
        // reset to NONE with count 0 before being queued. The order is GetGATT, PreRegModule,
        // RegModule, LockChangeModeOnline, LockChangeMode, SvcCheck.
        mAddModuleOperator = new StepOperator();
        mAddModuleOperator.setListener(mStepOperatorListener);

        // 실제 bridge 제어 동작 순서
        mOpGetGatt.state = StepOp.OpState.NONE;
        mOpGetGatt.count = 0;
        mAddModuleOperator.addStep(mOpGetGatt);

        mOpPreRegModule.state = StepOp.OpState.NONE;
        mOpPreRegModule.count = 0;
        mAddModuleOperator.addStep(mOpPreRegModule);

        mOpRegModule.state = StepOp.OpState.NONE;
        mOpRegModule.count = 0;
        mAddModuleOperator.addStep(mOpRegModule);

        // A leftover mode-change flag from an earlier run would make onDiscovered and scan results
        // ignore the lock, so it is cleared first.
        mModeChangeProcessing = false;
        mOpLockChangeRegModeOnline.state = StepOp.OpState.NONE;
        mOpLockChangeRegModeOnline.count = 0;
        mAddModuleOperator.addStep(mOpLockChangeRegModeOnline);

        mOpLockChangeRegMode.state = StepOp.OpState.NONE;
        mOpLockChangeRegMode.count = 0;
        mAddModuleOperator.addStep(mOpLockChangeRegMode);

        mOpModuleStatus.state = StepOp.OpState.NONE;
        mOpModuleStatus.count = 0;
        mAddModuleOperator.addStep(mOpModuleStatus);
    }

    /**
     * Runs the queue only when initStepOperator has built one.
     */
    public void startAddModuleOperator() {
        if (mAddModuleOperator != null) {
            mAddModuleOperator.executeStepOps();
        }
    }

    /**
     * Clears the shared queue's steps; the operator object itself stays.
     */
    public void endAddModuleOperator() {
        if (mAddModuleOperator != null) {
            mAddModuleOperator.clear();
        }
    }

    /**
     * Connects the step queue to the screen: progress, the BLE scan target and the keep-screen-on
     * flag.
     */
    StepOperatorListener mStepOperatorListener = new StepOperatorListener() {
        @Override
        public void onStart(StepOp op) {


            // show progress
            if (op.tag.equals(TAG_GET_GATT)) {
                showProgress();
            }

            if (op.tag.equals(TAG_PRE_REG_MODULE) || op.tag.equals(TAG_REG_MODULE) || op.tag.equals(TAG_LOCK_CHANGE_MODE) || op.tag.equals(TAG_LOCK_CHANGE_MODE_ONLINE)) {
                // mBleScanTarget names the current step for the BLE listeners, which use it to
                // decide whether a disconnect or scan stop should move the queue.
                mBleScanTarget = op.tag;
                mModeChangeProcessing = false;
                // 모드 변경 관련하여 등록하는 경우는 해당 단말을 스캔해야 하므로...
                // 스캔 안해도 되는 경우는 그냥 지워야 함.
            } else {
                mBleScanTarget = null;
            }
        }

        @Override
        public int onCompleted(final StepOp op) {
            if (op.tag.equals(TAG_REG_MODULE) || op.tag.equals(TAG_PRE_REG_MODULE) || op.tag.equals(TAG_LOCK_CHANGE_MODE) || op.tag.equals(TAG_LOCK_CHANGE_MODE_ONLINE)) {
                // These four steps return 1000, so the next step's first run waits 1000 ms; any
                // other completed step (GetGATT or SvcCheck) returns 0 and clears the
                // keep-screen-on flag.
                int delay = 1000;
                return delay;
            }

            // SvcCheck completes only when the server has confirmed the bridge, so it is the step
            // that shows the success toast.
            if (op.tag.equals(TAG_SVC_CHECK)) {
                hideProgress();
                CommonUI.showToast(mParentActivity, R.string.registration_smart_hub_p8_bridge_toast);
            }
            try {
                mParentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public void onFinished(StepOp op) {
            // A run whose step used up its retries ends here, hiding progress and letting the
            // screen turn off.
            hideProgress();
            try {
                mParentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(StepOp op, int errorCode) {
            hideProgress();
            try {
                mParentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Reconnects automatically when a scan sees this device's lock in normal mode, while no mode
     * change is running and the device is linked neither by BLE nor by bridge.
     */
    private BleDeviceManager.OnScanResultListener mBleScanResultListener = new BleDeviceManager.OnScanResultListener() {
        @Override
        public void onScanResult(BleAdvertisingData.Mode mode, int version, String deviceName, BluetoothDevice device) {
            if (BleAdvertisingData.Mode.isNormalMode(mode)) {
                // 스캔된 기기 중 현재 기기의 키가 있으면 자동 접속 시킨다.
                if (mModeChangeProcessing) {
                    return;
                }

                String addr = device.getAddress();

                String deviceId = NCrypto.normalizeMacAddress(addr);
                KeyData keyData = KeyManager.getInstance().getKeyWithAddress(deviceId);
                if (keyData == null) return;

                if (mData != null) {
                    // Only an advertisement whose normalized address matches this device's id
                    // updates refBleVersion and starts the connection.
                    if (!mData.isConnectedBle() && !mData.isBridgeConnection()) {
                        // Stored only from this device's own advertisement.
                        String bleDeviceId = NCrypto.normalizeMacAddress(addr);
                        if (mData.keyData.getDeviceId().equalsIgnoreCase(bleDeviceId)) {
                            mData.refBleVersion = version;

                            BleDeviceManager.getInstance().connectToNormalDevice(mBleConnectionListener, addr, version);
                        }
                    }
                }
            }
        }

        @Override
        public void onStartScan(List<ScanFilter> filters) {

        }

        @Override
        public void onStopScan() {
            // When a scan ends while a registration step is current, the queue runs again after
            // 2000 ms, which is how the LockChangeMode step is checked after its 7000 ms scan.
            if (mBleScanTarget != null) {
                mAddModuleOperator.executeStepOps(2000);
            }
        }

        @Override
        public void onScanFailed(int code) {
            hideProgress();
        }
    };

    /**
     * When the bridge connection timer expires, the bridge flag is cleared and the disconnected or
     * connecting panel is shown.
     */
    BridgeConnectionManager.OnBridgeTimerListener mBridgeConnectionListener = new BridgeConnectionManager.OnBridgeTimerListener() {
        @Override
        public void onBridgeConnectionTimeout(DeviceData deviceData) {
            deviceData.setBridgeConnection(false);
            updateStateUi(false, mData.getState());
        }
    };

    private static final void printLog(String text) {
    }

    /**
     * Registers the scan, connection and protocol listeners; the bridge timer listener is added
     * only for devices with a bridge, bridge link or bridge module.
     */
    private void addListener(String marker) {
        BleDeviceManager bleDM = BleDeviceManager.getInstance();
        bleDM.addOnScanResultListener(mBleScanResultListener);
        bleDM.addConnectionListener(mBleConnectionListener);
        BleDeviceManager.getInstance().addNProtocolNormalListener(mNProtocolNormalListener);

        boolean bridge = mData.hasBridge() || mData.hasBridgeLink() || mData.hasBridgeModule();
        if (bridge) {
            BridgeConnectionManager.getInstance().addOnBridgeTimerListener(mBridgeConnectionListener);
        }
    }

    private void removeListener(String marker) {
        BleDeviceManager bleDM = BleDeviceManager.getInstance();
        bleDM.removeOnScanResultListener(mBleScanResultListener);
        bleDM.removeConnectionListener(mBleConnectionListener);
        BleDeviceManager.getInstance().removeNProtocolNormalListener(mNProtocolNormalListener);

        // The bridge timer listener is always removed, whether or not addListener added it.
        BridgeConnectionManager.getInstance().deleteOnBridgeTimerListener(mBridgeConnectionListener);
    }

    /**
     * Time of the last connecting-panel tap or BLE connect start; the connecting panel ignores
     * taps less than 2000 ms after it.
     */
    long mDisconnectDelayTimestamp = 0;

    /**
     * Restarts the connecting drawable on every end, giving a loop until stopConnectingAnim
     * unregisters this callback.
     */
    Animatable2Compat.AnimationCallback mConnectingAnimCb = new Animatable2Compat.AnimationCallback() {
        @Override
        public void onAnimationEnd(Drawable drawable) {
            super.onAnimationEnd(drawable);
            mIvConnecting.post(new Runnable() {
                @Override
                public void run() {
                    ((Animatable) mAnimDoorConnecting).start();
                }
            });
        }
    };

    /**
     * Runs when a door or latch animation ends: it unregisters itself from both current drawables,
     * sets the bridge icons by door position and redraws the static images through updateStateUi.
     */
    Animatable2Compat.AnimationCallback mDoorAnimCb = new Animatable2Compat.AnimationCallback() {
        @Override
        public void onAnimationEnd(Drawable drawable) {
            super.onAnimationEnd(drawable);
            if (mAnimCurrDoor != null && mAnimCurrDoor instanceof Animatable2Compat) {
                ((Animatable2Compat) mAnimCurrDoor).unregisterAnimationCallback(mDoorAnimCb);

            }
            if (mAnimCurrLocker != null && mAnimCurrLocker instanceof Animatable2Compat) {
                ((Animatable2Compat) mAnimCurrLocker).unregisterAnimationCallback(mDoorAnimCb);
            }

            // The icons follow mData's state at the moment the animation ends, not the state that
            // started it.
            BleDeviceInfo.LockState newState = mData.getState();

            switch (newState) {
                case LS_DOOR_OPENED_LOCK:
                    mIvWifiOpen.setVisibility(View.VISIBLE);
                    mIvWifiClose.setVisibility(View.GONE);
                    break;
                case LS_DOOR_OPENED_UNLOCK:
                    mIvWifiOpen.setVisibility(View.VISIBLE);
                    mIvWifiClose.setVisibility(View.GONE);
                    break;
                case LS_DOOR_CLOSED_LOCK:
                    mIvWifiOpen.setVisibility(View.GONE);
                    mIvWifiClose.setVisibility(View.VISIBLE);
                    break;
                case LS_DOOR_CLOSED_UNLOCK:
                    mIvWifiOpen.setVisibility(View.GONE);
                    mIvWifiClose.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

            updateStateUi();
        }
    };
}
