/*
 * Renders one lock device as a list row and turns taps on it into Bluetooth or bridge requests.
 * The caller must set mData, mParentActivity and mOwnerFragment before initUI or any tap, since
 * the code uses them without null checks. initUI picks a display path from mData, and
 * startAnimation plays a door or lock transition whose end callbacks redraw the static state
 * through updateStateUi. Bridge requests are two-step: a DeviceCtrlHandler call returns a tid,
 * then the owner fragment waits for the device's reply. A lock operation chains into a status
 * query, which in turn fetches the latest module log, stores it through DatabaseManager and
 * refreshes the event line.
 */
package com.alneza.smartliving.ui.main.home;

import android.bluetooth.le.ScanResult;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.DatabaseManager;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.animation.LayoutAnimation;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.netprotocol.v2.BridgeConnectionManager;
import com.alneza.smartliving.netprotocol.v2.v2handler.DeviceCtrlHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.ModuleLogHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.V2Handler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ModuleLogData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ModuleLogRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.V2Res;
import com.alneza.smartliving.nprotocol.BleDeviceInfo.LockState;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.NEvent;
import com.alneza.smartliving.nprotocol.NMessage;
import com.alneza.smartliving.nprotocol.NMessageHelper;
import com.alneza.smartliving.nprotocol.ProductConsts;
import com.alneza.smartliving.nprotocol.pdu.BridgeOperationFailData;
import com.alneza.smartliving.nprotocol.pdu.GetTraceData;
import com.alneza.smartliving.ui.main.event.EventFragment;
import com.alneza.smartliving.ui.main.event.EventHistoryData;
import com.alneza.smartliving.ui.main.more.SmartlivingAppInfoFirmwareFragment;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

/**
 * Keeps direct references to the row's views and to preloaded animated drawables, so a recycled
 * holder can be rebound to another DeviceData just by assigning mData and calling initUI again.
 */
public class DeviceViewHolder extends RecyclerView.ViewHolder {
    private final boolean mDebug = false;
    private final boolean mShowLog = false;
    private final String TAG = "";

    /**
     * Non-null while a bridge device-control request (status query or lock operation) is
     * outstanding. Both request methods return at once while it is set, so a holder runs at most
     * one such request at a time. Each receiver callback clears it first thing.
     */
    private DeviceCtrlHandler mDeviceCtrlHandler;
    /**
     * Same guard for the module log fetch: set when the request is built, cleared in both receiver
     * callbacks, and a second fetch is skipped while it is non-null.
     */
    private ModuleLogHandler mModuleLogHandler;

    /**
     * Time of the last accepted tap on the connected area, 0 before the first one. Taps less than
     * 2000 ms after it are dropped. Dropped taps do not move it, so the window is measured from
     * the last accepted tap.
     */
    long mOperateDelayTimestamp = 0;
    /**
     * Set when a Bluetooth connect starts and when a cancel tap is accepted. connectToBle ignores
     * cancel taps within 2000 ms of it.
     */
    long mDisconnectDelayTimestamp = 0;

    /**
     * Request code handed to the firmware fragment when the update button is tapped.
     */
    public static final int REQCODE_FIRMWARE_UPDATE = 803;

    // Main activity
    public BaseActivity mParentActivity;
    /**
     * Supplies the background handler, the progress indicator, the fragment manager for dialogs
     * and the device-control reply polling used by the bridge requests.
     */
    public BaseFragment mOwnerFragment;
    /**
     * Optional: connectToBridge checks it for null before asking it to check the network.
     */
    public DeviceViewHolderCallback mCallback;
    /**
     * The device this row shows. The holder also writes to it: mLatestState, the connecting flag,
     * the bridge-connection flag and the lock state.
     */
    public DeviceData mData;

    /**
     * Given to BleDeviceManager.connectToNormalDevice as the connection listener; nothing in this
     * class assigns it.
     */
    public BleDeviceManager.ConnectionListener mNormalConnListener;

    /**
     * Listener passed with Bluetooth lock-operation requests; neither callback takes any action.
     */
    NEvent.OnEventListener mOnEventListener = new NEvent.OnEventListener() {
        @Override
        public void onData(String address, int cmdId, int value, String text, Object data) {
        }

        @Override
        public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
        }
    };

    public View mVwRoot;
    public LinearLayout mLlDeviceRoot;
    public ImageView mIvBridge;
    public TextView mTvName;
    public TextView mTvEventUser;
    public TextView mTvEventDate;
    /**
     * The connected and disconnected frames are shown one at a time. The disconnected frame shows
     * either the disconnected image or the progress spinner, never both.
     */
    public FrameLayout mFlConnected;
    public FrameLayout mFlDisconnected;
    public ImageView mIvDisconnected;
    public ProgressBar mPbConnecting;

    /**
     * mFlFwScreen is the overlay toggled by initUI's posted task. mFlFwUpdate is the tappable
     * frame that updateStateUi shows in place of both state frames when new firmware exists.
     */
    public FrameLayout mFlFwScreen;
    public FrameLayout mFlFwUpdate;
    public ImageView mIvFwUpdateImage;

    /**
     * Layout params taken from the closed and opened template views. They serve only as margin
     * sources for placing mLlLockBase and as the start and end of its layout animation.
     */
    public FrameLayout.LayoutParams mLockClosedLayoutParams;
    public FrameLayout.LayoutParams mLockOpenedLayoutParams;

    public TextView mTvDoor;
    public TextView mTvLock;

    /**
     * Made INVISIBLE rather than GONE when door state is not supported, so the row keeps its
     * layout space.
     */
    public LinearLayout mLlDoorStateTextBase;

    public ImageButton mBtnFavorite;
    public Button mBtnEdit;
    public Button mBtnSettings;
    public Button mBtnEvents;
    public RelativeLayout mRlDoorIconBase;
    public ImageView mIvDoorIcon;
    /**
     * Background captured at construction, so initUI can restore it when a recycled holder moves
     * from a lever or mini lock to another model.
     */
    private Drawable mDefaultDoorIconBackground;

    /**
     * The drawables chosen by startAnimation for the transition in progress. The end callbacks
     * unregister themselves from these, so they must still point at the drawable that was started.
     */
    public Drawable mAnimCurrDoor;
    public Drawable mAnimCurrLocker;
    /**
     * mFwUpdateAnimationRunning stays true across the pause between firmware animation loops, when
     * isRunning() is false. That keeps the posted task from registering the callback a second
     * time.
     */
    public Drawable mAnimFwUpdate;
    private boolean mFwUpdateAnimationRunning = false;

    /**
     * Preloaded transitions. C2Open and O2Close are used when the door moves between closed and
     * opened. The CLock, CUnlock, OLock and OUnlock ones are used when the door stays put and only
     * the lock changes. LockerLock and LockerUnlock animate the separate lock icon.
     */
    public Drawable mAnimDoorC2Open;
    public Drawable mAnimDoorO2Close;
    public Drawable mAnimLockerLock;
    public Drawable mAnimLockerUnlock;
    public Drawable mAnimDoorCLock;
    public Drawable mAnimDoorCUnlock;
    public Drawable mAnimDoorOLock;
    public Drawable mAnimDoorOUnlock;

    /**
     * Builds the drawables once per holder so recycling reuses them, looks up every view, and
     * installs three click listeners. The listeners read mData at tap time, so they follow
     * whatever device is bound.
     */
    public DeviceViewHolder(View vwRoot) {
        super(vwRoot);

        // Each holder creates its own drawable objects, so an animation running in one row does
        // not share start and stop calls with another row.
        mAnimDoorC2Open = AnimatedVectorDrawableCompat.create(vwRoot.getContext(), R.drawable.avd_anim_s_cb_ob);
        mAnimDoorO2Close = AnimatedVectorDrawableCompat.create(vwRoot.getContext(), R.drawable.avd_anim_s_op_cp);
        mAnimLockerLock = AnimatedVectorDrawableCompat.create(vwRoot.getContext(), R.drawable.avd_anim_s_l);
        mAnimLockerUnlock = AnimatedVectorDrawableCompat.create(vwRoot.getContext(), R.drawable.avd_anim_s_ul);
        mAnimDoorCLock = AnimatedVectorDrawableCompat.create(vwRoot.getContext(), R.drawable.avd_anim_s_cb_cp);
        mAnimDoorCUnlock = AnimatedVectorDrawableCompat.create(vwRoot.getContext(), R.drawable.avd_anim_s_cp_cb);
        mAnimDoorOLock = AnimatedVectorDrawableCompat.create(vwRoot.getContext(), R.drawable.avd_anim_s_ob_op);
        mAnimDoorOUnlock = AnimatedVectorDrawableCompat.create(vwRoot.getContext(), R.drawable.avd_anim_s_op_ob);

        mVwRoot = vwRoot;
        mLlDeviceRoot = (LinearLayout) mVwRoot.findViewById(R.id.device_item_base);
        mIvBridge = (ImageView) mVwRoot.findViewById(R.id.device_item_bridge);
        mTvName = (TextView) mVwRoot.findViewById(R.id.device_item_name);

        mTvEventUser = (TextView) mVwRoot.findViewById(R.id.device_item_event_user);
        mTvEventDate = (TextView) mVwRoot.findViewById(R.id.device_item_event_date);

        mFlConnected = (FrameLayout) mVwRoot.findViewById(R.id.home_device_item_connected);
        mFlDisconnected = (FrameLayout) mVwRoot.findViewById(R.id.home_device_item_disconnected);

        mIvDisconnected = (ImageView) mVwRoot.findViewById(R.id.home_device_item_disconnected_image);
        mPbConnecting = (ProgressBar) mVwRoot.findViewById(R.id.home_device_item_connecting);

        mFlFwScreen = (FrameLayout) mVwRoot.findViewById(R.id.home_device_item_fw_update_screen);
        mFlFwUpdate = (FrameLayout) mVwRoot.findViewById(R.id.home_device_item_fw_update);
        mIvFwUpdateImage = (ImageView) mVwRoot.findViewById(R.id.home_device_item_fw_update_image);

        // The firmware drawable is attached once here. initUI only starts or stops it.
        mAnimFwUpdate = AnimatedVectorDrawableCompat.create(vwRoot.getContext(), R.drawable.avd_anim_fw_update_68);
        mIvFwUpdateImage.setImageDrawable(mAnimFwUpdate);

        mIvDoor = (ImageView) mVwRoot.findViewById(R.id.home_device_item_door_state_image);

        mLlLockBase = (LinearLayout) mVwRoot.findViewById(R.id.home_device_item_lock_state_base);
        // Only the margins of these params are read later; the closed and opened base views
        // themselves are never moved by this class.
        mLockClosedLayoutParams = (FrameLayout.LayoutParams) ((LinearLayout) mVwRoot.findViewById(R.id.home_device_item_closed_base)).getLayoutParams();
        mLockOpenedLayoutParams = (FrameLayout.LayoutParams) ((LinearLayout) mVwRoot.findViewById(R.id.home_device_item_opened_base)).getLayoutParams();

        mIvLock = (ImageView) mVwRoot.findViewById(R.id.home_device_item_lock_state_image);
        mTvDoor = (TextView) mVwRoot.findViewById(R.id.home_device_item_door_state_text);
        mTvLock = (TextView) mVwRoot.findViewById(R.id.home_device_item_lock_state_text);

        mLlDoorStateTextBase = (LinearLayout) mVwRoot.findViewById(R.id.home_device_item_door_state_text_base);

        mIvBridgeOpened = (ImageView) mVwRoot.findViewById(R.id.home_device_item_opened_bridge);
        mIvBridgeClosed = (ImageView) mVwRoot.findViewById(R.id.home_device_item_closed_bridge);

        mBtnFavorite = (ImageButton) mVwRoot.findViewById(R.id.home_device_item_favorite);
        mBtnEdit = (Button) mVwRoot.findViewById(R.id.home_device_item_edit);
        mBtnSettings = (Button) mVwRoot.findViewById(R.id.home_device_item_settings);
        mBtnEvents = (Button) mVwRoot.findViewById(R.id.home_device_item_events);
        mRlDoorIconBase = (RelativeLayout) mVwRoot.findViewById(R.id.device_item_icon_base);
        mIvDoorIcon = (ImageView) mVwRoot.findViewById(R.id.device_item_icon);
        // Must be read before initUI sets any model-specific background, or the lever or mini
        // image would be captured as the default.
        mDefaultDoorIconBackground = mRlDoorIconBase.getBackground();

        mFlConnected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounce example: a tap at 10000 ms is accepted. One at 11500 is dropped (1500 <
                // 2000). One at 12100 is accepted and becomes the new reference.
                long now = System.currentTimeMillis();
                if (mOperateDelayTimestamp > 0 && now - mOperateDelayTimestamp < 2000) {
                    return;
                }

                mOperateDelayTimestamp = now;

                // The current state decides the argument: both locked states pass false and both
                // unlocked states pass true, on both the bridge and the Bluetooth path.
                LockState currState = mData.getState();
                String macAddress = mData.keyData.getDeviceMacAddress();
                if ((currState == LockState.LS_DOOR_CLOSED_LOCK) || (currState == LockState.LS_DOOR_OPENED_LOCK)) {
                    // A bridge connection sends the command through the server. Otherwise the
                    // command goes over Bluetooth using the device MAC address.
                    if (mData.isBridgeConnection()) {
                        requestNet10LockOperation(mData, false);
                    } else {
                        boolean req10LockOper = BleDeviceManager.getInstance().request10LockOperation(macAddress, false, mOnEventListener);
                        // If the Bluetooth request could not be started, the row is redrawn as not
                        // connected with its current state.
                        if (!req10LockOper) {
                            updateStateUi(false, currState);
                        }
                    }
                } else if ((currState == LockState.LS_DOOR_CLOSED_UNLOCK) || (currState == LockState.LS_DOOR_OPENED_UNLOCK)) {
                    if (mData.isBridgeConnection()) {
                        requestNet10LockOperation(mData, true);
                    } else {
                        boolean req10LockOper = BleDeviceManager.getInstance().request10LockOperation(macAddress, true, mOnEventListener);
                        if (!req10LockOper) {
                            updateStateUi(false, currState);
                        }
                    }
                } else {
                    // Unknown or other states send no command and only redraw the row as not
                    // connected.
                    updateStateUi(false, currState);
                }
            }
        });

        mFlDisconnected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Devices with any kind of bridge try Bluetooth first with a 2000 ms scan for
                // their MAC. A hit connects over Bluetooth, and a scan failure or timeout falls
                // back to the bridge. With Bluetooth off they go straight to the bridge. Devices
                // without a bridge can only use Bluetooth, or get the turn-on prompt.
                if (mData.hasBridge() || mData.hasBridgeLink() || mData.hasBridgeModule()) {
                    if (BleDeviceManager.getInstance().checkBluetoothState()) {
                        // The spinner appears before the scan starts, so it covers the whole scan
                        // window.
                        showConnectingStateUi();

                        final String macAddress = mData.keyData.getDeviceMacAddress();
                        BleDeviceManager.getInstance().scanForLockList(macAddress, 2000L, new BleDeviceManager.OnScanForDeviceResultListener() {
                            @Override
                            public void onScanResult(ScanResult result) {
                                DeviceViewHolder.this.connectToBle();
                            }

                            @Override
                            public void onScanFailed(int errorCode) {
                                // The spinner is cleared before falling back. The bridge status
                                // request then shows the fragment's own progress indicator.
                                DeviceViewHolder.this.hideConnectingStateUi();
                                DeviceViewHolder.this.connectToBridge();
                            }

                            @Override
                            public void onScanTimeout() {
                                DeviceViewHolder.this.hideConnectingStateUi();
                                DeviceViewHolder.this.connectToBridge();
                            }
                        });
                    } else {
                        connectToBridge();
                    }
                } else {
                    if (BleDeviceManager.getInstance().checkBluetoothState()) {
                        DeviceViewHolder.this.connectToBle();
                    } else {
                        BleDeviceManager.getInstance().showBluetoothTurnOnPopup();
                    }
                }
            }
        });

        mFlFwUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the firmware fragment with mOwnerFragment in both fragment arguments and
                // REQCODE_FIRMWARE_UPDATE as the request code.
                SmartlivingAppInfoFirmwareFragment.showFragment(mParentActivity, mOwnerFragment, mOwnerFragment, REQCODE_FIRMWARE_UPDATE);
            }
        });
    }

    /**
     * Call after mData is assigned. Sets the model background, then takes one display path: new
     * firmware, bridge-connected, Bluetooth-connected, or disconnected. Finally posts the firmware
     * animation toggle to the owner fragment's background handler.
     */
    public void initUI() {
        // Any exception from the product checks or the background calls is swallowed and leaves
        // the background as it was.
        try {
            boolean isLeverLock = ProductConsts.isLeverLock(mData.keyData.lock_info);
            boolean isMiniLock = ProductConsts.isMiniLock(mData.keyData.lock_info);
            if (isLeverLock) {
                mRlDoorIconBase.setBackgroundResource(R.drawable.abata_lever_lock);
            } else if (isMiniLock) {
                mRlDoorIconBase.setBackgroundResource(R.drawable.abata_mini2_lock);
            } else {
                // Restores the captured default, so a recycled row does not keep a lever or mini
                // background from a previous device.
                mRlDoorIconBase.setBackground(mDefaultDoorIconBackground);
            }
        } catch (Exception e) {
            // nothing
        }

        // New firmware wins over every connection state: updateStateUi then shows only the update
        // frame.
        if (mData.hasNewFirmware()) {
            updateStateUi(false, mData.getState());
        } else if (mData.isBridgeConnection()) {
            // connected by bridge
            if (mData.getState() == LockState.LS_DOOR_UNKNOWN_STATE) {
                // An unknown state over the bridge is drawn with connected false, which shows the
                // spinner or the disconnected image depending on mData.connecting.
                updateStateUi(false, mData.getState());
            } else {
                mFlDisconnected.setVisibility(View.GONE);
                mFlConnected.setVisibility(View.VISIBLE);

                // Animates from the last state drawn as connected to the current one. The
                // animation end callbacks then draw the static state.
                startAnimation(mData.mLatestState, mData.getState());
            }
        } else if (mData.isConnectedBle()) {
            // connected by bluetooth
            hideConnectingStateUi();
            // Bridge badges are hidden because they only apply to bridge connections.
            mFlDisconnected.setVisibility(View.GONE);
            mFlConnected.setVisibility(View.VISIBLE);
            mIvBridgeClosed.setVisibility(View.GONE);
            mIvBridgeOpened.setVisibility(View.GONE);

            final LockState currState = mData.getState();
            if (currState == LockState.LS_DOOR_UNKNOWN_STATE) {
                // With an unknown state over Bluetooth, the spinner stays up until
                // requestBle11GetLockStatus gets an answer or fails.
                showConnectingStateUi();
                requestBle11GetLockStatus(mData.keyData.getDeviceMacAddress());
            } else {
                mFlDisconnected.setVisibility(View.GONE);
                mFlConnected.setVisibility(View.VISIBLE);

                startAnimation(mData.mLatestState, currState);
            }
        } else {
            // Neither connection: drawn as not connected.
            updateStateUi(false, mData.getState());
        }

        // Runs on the fragment's background handler and starts or stops the looping firmware
        // animation to match mData.hasNewFirmware(), showing or hiding the overlay with it.
        mOwnerFragment.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mData.hasNewFirmware()) {
                    if (mAnimFwUpdate != null && mAnimFwUpdate instanceof Animatable2Compat) {
                        // Both checks are needed. isRunning() is false during the 1600 ms pause
                        // between loops, and only the flag stops a second start and a duplicate
                        // callback registration then.
                        if (!((Animatable) mAnimFwUpdate).isRunning() && !mFwUpdateAnimationRunning) {
                            mFwUpdateAnimationRunning = true;
                            ((Animatable2Compat) mAnimFwUpdate).registerAnimationCallback(mAnimCalllback);
                            ((Animatable) mAnimFwUpdate).start();
                        }
                    }

                    mFlFwScreen.setVisibility(View.VISIBLE);
                } else {
                    if (mAnimFwUpdate != null && mAnimFwUpdate instanceof Animatable2Compat) {
                        // Stops and unregisters only while a loop is actually running, clearing
                        // the flag at the same time.
                        if (((Animatable) mAnimFwUpdate).isRunning()) {
                            mFwUpdateAnimationRunning = false;
                            ((Animatable2Compat) mAnimFwUpdate).unregisterAnimationCallback(mAnimCalllback);
                            ((Animatable) mAnimFwUpdate).stop();
                        }
                    }

                    mFlFwScreen.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Loops the firmware animation with a gap. Each time it ends, a restart is posted on
     * mIvFwUpdateImage 1600 ms later. For example, an end at 5000 ms restarts at 6600 ms.
     */
    Animatable2Compat.AnimationCallback mAnimCalllback = new Animatable2Compat.AnimationCallback() {
        @Override
        public void onAnimationEnd(Drawable drawable) {
            super.onAnimationEnd(drawable);

            mIvFwUpdateImage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((Animatable) mAnimFwUpdate).start();
                }
            }, 1600);
        }
    };

    public void onBind() {
    }

    public void onUnbind() {
    }

    /**
     * When the door animation ends, it unregisters itself so the reused drawable does not collect
     * duplicate callbacks. It then draws the static state, passing connected as true only when
     * getDeviceConnectionState() returns 2.
     */
    Animatable2Compat.AnimationCallback mDoorAnimCb = new Animatable2Compat.AnimationCallback() {
        @Override
        public void onAnimationStart(Drawable drawable) {
            super.onAnimationStart(drawable);
        }

        @Override
        public void onAnimationEnd(Drawable drawable) {
            super.onAnimationEnd(drawable);

            if (mAnimCurrDoor != null && mAnimCurrDoor instanceof Animatable2Compat) {
                ((Animatable2Compat) mAnimCurrDoor).unregisterAnimationCallback(mDoorAnimCb);
            }

            updateStateUi(mData.getDeviceConnectionState() == 2, mData.getState());
        }
    };

    /**
     * Same as the door callback, but for the lock icon. If both animations ran, each end redraws
     * from the same mData, and the later call leaves the same result.
     */
    Animatable2Compat.AnimationCallback mLockAnimCb = new Animatable2Compat.AnimationCallback() {
        @Override
        public void onAnimationStart(Drawable drawable) {
            super.onAnimationStart(drawable);
        }

        @Override
        public void onAnimationEnd(Drawable drawable) {
            super.onAnimationEnd(drawable);

            if (mAnimCurrLocker != null && mAnimCurrLocker instanceof Animatable2Compat) {
                ((Animatable2Compat) mAnimCurrLocker).unregisterAnimationCallback(mLockAnimCb);
            }

            updateStateUi(mData.getDeviceConnectionState() == 2, mData.getState());
        }
    };

    /**
     * Chooses door and lock animations from the last and current states and starts them; the end
     * callbacks draw the final static state. Example: CLOSED_LOCK to CLOSED_UNLOCK has no door
     * move, so the lock icon gets LockerUnlock and the door falls back to DoorCUnlock. Example:
     * CLOSED_LOCK to OPENED_LOCK gives DoorC2Open plus a lock-base layout animation, and no lock
     * icon animation.
     */
    public void startAnimation(LockState last, LockState curr) {
        final LayoutAnimation layoutAnimation;
        // Without door-state support no door-move animation is chosen, though the lock section
        // below may still pick a same-door lock or unlock animation.
        if (mData.isSupportDoorState()) {
            // set door image
            if ((last == LockState.LS_DOOR_CLOSED_LOCK) || (last == LockState.LS_DOOR_CLOSED_UNLOCK)) {
                if ((curr == LockState.LS_DOOR_OPENED_LOCK) || (curr == LockState.LS_DOOR_OPENED_UNLOCK)) {
                    mAnimCurrDoor = mAnimDoorC2Open;
                    // Snaps the lock base to the closed margins first, so the layout animation
                    // starts from a known position whatever the recycled view last showed.
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mLlLockBase.getLayoutParams();
                    layoutParams.topMargin = mLockClosedLayoutParams.topMargin;
                    layoutParams.leftMargin = mLockClosedLayoutParams.leftMargin;
                    layoutParams.bottomMargin = mLockClosedLayoutParams.bottomMargin;
                    layoutParams.rightMargin = mLockClosedLayoutParams.rightMargin;
                    mLlLockBase.setLayoutParams(layoutParams);

                    layoutAnimation = new LayoutAnimation();
                    layoutAnimation.setTarget(mLlLockBase, mLockClosedLayoutParams, mLockOpenedLayoutParams);
                } else {
                    mAnimCurrDoor = null;
                    layoutAnimation = null;
                }
            } else if ((last == LockState.LS_DOOR_OPENED_LOCK) || (last == LockState.LS_DOOR_OPENED_UNLOCK)) {
                if ((curr == LockState.LS_DOOR_CLOSED_LOCK) || (curr == LockState.LS_DOOR_CLOSED_UNLOCK)) {
                    mAnimCurrDoor = mAnimDoorO2Close;
                    // Mirror of the closed-to-opened case: start from the opened margins and
                    // animate toward the closed ones.
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mLlLockBase.getLayoutParams();
                    layoutParams.topMargin = mLockOpenedLayoutParams.topMargin;
                    layoutParams.leftMargin = mLockOpenedLayoutParams.leftMargin;
                    layoutParams.bottomMargin = mLockOpenedLayoutParams.bottomMargin;
                    layoutParams.rightMargin = mLockOpenedLayoutParams.rightMargin;
                    mLlLockBase.setLayoutParams(layoutParams);

                    layoutAnimation = new LayoutAnimation();
                    layoutAnimation.setTarget(mLlLockBase, mLockOpenedLayoutParams, mLockClosedLayoutParams);
                } else {
                    mAnimCurrDoor = null;
                    layoutAnimation = null;
                }
            } else {
                if ((curr == LockState.LS_DOOR_OPENED_LOCK) || (curr == LockState.LS_DOOR_OPENED_UNLOCK)) {
                    mAnimCurrDoor = mAnimDoorC2Open;
                } else if ((curr == LockState.LS_DOOR_CLOSED_LOCK) || (last == LockState.LS_DOOR_CLOSED_UNLOCK)) {
                    mAnimCurrDoor = mAnimDoorO2Close;
                } else {
                    mAnimCurrDoor = null;
                }
                layoutAnimation = null;
            }
        } else {
            mAnimCurrDoor = null;
            layoutAnimation = null;
        }

        // set lock image
        if ((last == LockState.LS_DOOR_CLOSED_LOCK) || (last == LockState.LS_DOOR_OPENED_LOCK)) {
            if ((curr == LockState.LS_DOOR_CLOSED_UNLOCK) || (curr == LockState.LS_DOOR_OPENED_UNLOCK)) {
                mAnimCurrLocker = mAnimLockerUnlock;

                // The door drawable falls back to a lock or unlock transition only when the door
                // did not move and no door animation was chosen above; mixed pairs get none here.
                if (mAnimCurrDoor == null) {
                    if (last == LockState.LS_DOOR_CLOSED_LOCK && curr == LockState.LS_DOOR_CLOSED_UNLOCK) {
                        mAnimCurrDoor = mAnimDoorCUnlock;
                    } else if (last == LockState.LS_DOOR_OPENED_LOCK && curr == LockState.LS_DOOR_OPENED_UNLOCK) {
                        mAnimCurrDoor = mAnimDoorOUnlock;
                    }
                }
            } else {
                mAnimCurrLocker = null;
            }
        } else if ((last == LockState.LS_DOOR_CLOSED_UNLOCK) || (last == LockState.LS_DOOR_OPENED_UNLOCK)) {
            if ((curr == LockState.LS_DOOR_CLOSED_LOCK) || (curr == LockState.LS_DOOR_OPENED_LOCK)) {
                mAnimCurrLocker = mAnimLockerLock;

                if (mAnimCurrDoor == null) {
                    if (last == LockState.LS_DOOR_CLOSED_UNLOCK && curr == LockState.LS_DOOR_CLOSED_LOCK) {
                        mAnimCurrDoor = mAnimDoorCLock;
                    } else if (last == LockState.LS_DOOR_OPENED_UNLOCK && curr == LockState.LS_DOOR_OPENED_LOCK) {
                        mAnimCurrDoor = mAnimDoorOLock;
                    }
                }
            } else {
                mAnimCurrLocker = null;
            }
        } else {
            // When the last state is neither locked nor unlocked, for example unknown on first
            // display, nothing animates. The static state is drawn directly and the method
            // returns.
            updateStateUi(mData.getDeviceConnectionState() == 2, mData.getState());
            return;
        }

        // Starts only if this drawable is not already running, so repeated calls do not restart it
        // mid-way. The drawable is set on the view and the callback is registered before start(),
        // so the end is always caught.
        if (mAnimCurrDoor != null && mAnimCurrDoor instanceof Animatable2Compat) {
            if (!((Animatable) mAnimCurrDoor).isRunning()) {
                mIvDoor.setImageDrawable(mAnimCurrDoor);
                ((Animatable2Compat) mAnimCurrDoor).registerAnimationCallback(mDoorAnimCb);

                ((Animatable) mAnimCurrDoor).start();
                // The lock-base layout animation runs only together with a door animation that
                // actually starts.
                if (layoutAnimation != null)
                    layoutAnimation.start();
            }
        }

        if (mAnimCurrLocker != null && mAnimCurrLocker instanceof Animatable2Compat) {
            if (!((Animatable) mAnimCurrLocker).isRunning()) {
                mIvLock.setImageDrawable(mAnimCurrLocker);
                ((Animatable2Compat) mAnimCurrLocker).registerAnimationCallback(mLockAnimCb);

                ((Animatable) mAnimCurrLocker).start();
            }
        }
    }

    /**
     * Assigned in the constructor. mLlLockBase is repositioned between the closed and opened
     * margins as the door state changes.
     */
    public ImageView mIvBridgeOpened;
    public ImageView mIvBridgeClosed;
    public ImageView mIvDoor;
    public ImageView mIvLock;
    public LinearLayout mLlLockBase;

    /**
     * Draws the static row. New firmware shows only the update frame. Connected with a known state
     * draws the door, lock and badges. Connected with an unknown state shows the spinner. Not
     * connected shows the spinner or the disconnected image, depending on mData.connecting.
     */
    private void updateStateUi(boolean connected, LockState latestState) {
        if (mData.hasNewFirmware()) {
            mFlFwUpdate.setVisibility(View.VISIBLE);
            mFlDisconnected.setVisibility(View.GONE);
            mFlConnected.setVisibility(View.GONE);
        } else {
            mFlFwUpdate.setVisibility(View.GONE);
            // Hidden with INVISIBLE, so the row keeps its height whether door state is supported
            // or not.
            mLlDoorStateTextBase.setVisibility(mData.isSupportDoorState() ? View.VISIBLE : View.INVISIBLE);
            if (connected) {
                if (latestState == LockState.LS_DOOR_UNKNOWN_STATE) {
                    showConnectingStateUi();
                } else {
                    // Recorded only here, so mLatestState is always the last state actually drawn
                    // as connected, and the next startAnimation starts from it.
                    mData.mLatestState = latestState;

                    mFlDisconnected.setVisibility(View.GONE);
                    mFlConnected.setVisibility(View.VISIBLE);
                    if ((latestState == LockState.LS_DOOR_CLOSED_LOCK) || (latestState == LockState.LS_DOOR_CLOSED_UNLOCK)) {
                        if (latestState == LockState.LS_DOOR_CLOSED_LOCK)
                            mIvDoor.setImageResource(R.drawable.vd_vector_s_cp);
                        else
                            mIvDoor.setImageResource(R.drawable.vd_vector_s_cb);

                        mTvDoor.setText(R.string.device_state_desc_closed2);

                        // Copies only the four margins onto mLlLockBase's own params, keeping its
                        // size and gravity, then reapplies them so the layout updates.
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mLlLockBase.getLayoutParams();
                        layoutParams.topMargin = mLockClosedLayoutParams.topMargin;
                        layoutParams.leftMargin = mLockClosedLayoutParams.leftMargin;
                        layoutParams.bottomMargin = mLockClosedLayoutParams.bottomMargin;
                        layoutParams.rightMargin = mLockClosedLayoutParams.rightMargin;
                        mLlLockBase.setLayoutParams(layoutParams);

                        // The bridge badge matches the door position and appears only over a
                        // bridge connection.
                        if (mData.isBridgeConnection()) {
                            mIvBridgeOpened.setVisibility(View.GONE);
                            mIvBridgeClosed.setVisibility(View.VISIBLE);
                        } else {
                            mIvBridgeClosed.setVisibility(View.GONE);
                            mIvBridgeOpened.setVisibility(View.GONE);
                        }
                    } else if ((latestState == LockState.LS_DOOR_OPENED_LOCK) || (latestState == LockState.LS_DOOR_OPENED_UNLOCK)) {
                        if (mData.isBridgeConnection()) {
                            mIvBridgeOpened.setVisibility(View.VISIBLE);
                            mIvBridgeClosed.setVisibility(View.GONE);
                        } else {
                            mIvBridgeClosed.setVisibility(View.GONE);
                            mIvBridgeOpened.setVisibility(View.GONE);
                        }

                        if (latestState == LockState.LS_DOOR_OPENED_LOCK)
                            mIvDoor.setImageResource(R.drawable.vd_vector_s_op);
                        else
                            mIvDoor.setImageResource(R.drawable.vd_vector_s_ob);

                        mTvDoor.setText(R.string.device_state_desc_opened2);

                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mLlLockBase.getLayoutParams();
                        layoutParams.topMargin = mLockOpenedLayoutParams.topMargin;
                        layoutParams.leftMargin = mLockOpenedLayoutParams.leftMargin;
                        layoutParams.bottomMargin = mLockOpenedLayoutParams.bottomMargin;
                        layoutParams.rightMargin = mLockOpenedLayoutParams.rightMargin;
                        mLlLockBase.setLayoutParams(layoutParams);

                        if (mData.isBridgeConnection()) {
                            mIvBridgeOpened.setVisibility(View.VISIBLE);
                            mIvBridgeClosed.setVisibility(View.GONE);
                        } else {
                            mIvBridgeClosed.setVisibility(View.GONE);
                            mIvBridgeOpened.setVisibility(View.GONE);
                        }
                    }

                    // The lock icon and text follow the locked or unlocked half of the state. A
                    // state outside these four leaves the previous icon and text in place.
                    if ((latestState == LockState.LS_DOOR_CLOSED_LOCK) || (latestState == LockState.LS_DOOR_OPENED_LOCK)) {
                        mIvLock.setImageResource(R.drawable.v01_vd_vector_locked);
                        mTvLock.setText(R.string.device_state_locked2);
                    } else if ((latestState == LockState.LS_DOOR_CLOSED_UNLOCK) || (latestState == LockState.LS_DOOR_OPENED_UNLOCK)) {
                        mIvLock.setImageResource(R.drawable.v02_vd_vector);
                        mTvLock.setText(R.string.device_state_unlocked2);
                    }
                }
            } else {
                // The not-connected look depends only on mData.connecting: spinner while a connect
                // is in progress, disconnected image otherwise.
                if (mData.connecting) {
                    showConnectingStateUi();
                } else {
                    hideConnectingStateUi();
                }
            }
        }
    }

    /**
     * Fills the event line from the device's last stored event. The user text is the user name,
     * else the referenced user name, else empty; it is joined to the group as "group / user".
     * Example: a null group becomes "" and user U1 gives " / U1". The date is set only when a time
     * string exists.
     */
    public void updateLatestLog() {
        try {
            String groupName = mData.keyData.getGroupName();
            if (groupName == null)
                groupName = "";

            // With no stored event, only the group name is shown.
            EventHistoryData lastLog = EventFragment.getLastLog(mParentActivity, mData);
            if (lastLog != null) {
                String refUserName;
                if (lastLog.m_strUserName != null && lastLog.m_strUserName.length() > 0)
                    refUserName = lastLog.m_strUserName;
                else if (lastLog.m_strRefUserName != null && lastLog.m_strRefUserName.length() > 0)
                    refUserName = lastLog.m_strRefUserName;
                else
                    refUserName = "";

                if (refUserName != null && refUserName.length() > 0)
                    mTvEventUser.setText(groupName + " / " + refUserName);
                else
                    mTvEventUser.setText(groupName);

                if (lastLog.m_strTime != null && lastLog.m_strTime.length() > 0)
                    mTvEventDate.setText(lastLog.m_strTime);
            } else {
                mTvEventUser.setText(groupName);
            }
        } catch (Exception e) {
            // nothing
        }
    }

    /**
     * Posts to the UI thread, so scan and connection callbacks on other threads can call it; on
     * the UI thread itself, Activity.runOnUiThread runs it immediately. Shows the disconnected
     * frame with the spinner in place of the image.
     */
    public void showConnectingStateUi() {
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFlConnected.setVisibility(View.GONE);
                mFlDisconnected.setVisibility(View.VISIBLE);
                mIvDisconnected.setVisibility(View.GONE);
                mPbConnecting.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Same frames as the connecting state, but with the disconnected image in place of the
     * spinner. Both methods keep the connected frame hidden.
     */
    public void hideConnectingStateUi() {
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFlConnected.setVisibility(View.GONE);
                mFlDisconnected.setVisibility(View.VISIBLE);
                mIvDisconnected.setVisibility(View.VISIBLE);
                mPbConnecting.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Asks the callback to check the network, using the bridge address as SSID and the device id
     * as password, and skips this if either is null. Then it marks the device as bridge-connected
     * and queries the lock status with connect true. A failed query clears the bridge flag again.
     */
    public void connectToBridge() {
        if (mCallback != null) {
            String SSID = mData.getBridgeAddress();
            String pw = mData.keyData.getDeviceId();

            if (SSID != null && pw != null)
                mCallback.checkNetworkConnection(SSID, pw);
        }

        mData.setBridgeConnection(true);
        requestNet11GetLockStatus(mData, true);
    }

    /**
     * Acts as a toggle. When getDeviceConnectionState() returns 2, it only redraws as connected.
     * When not yet connecting, it starts a Bluetooth connect. When already connecting, it cancels.
     * Example: a tap at 0 ms starts, a tap at 1500 ms is ignored, and a tap at 2500 ms
     * disconnects.
     */
    public void connectToBle() {
        if (mData.getDeviceConnectionState() == 2) {
            updateStateUi(true, mData.getState());
        } else {
            if (!mData.connecting) {
                // The flag is set before the connect call, so a second tap while the connect is in
                // flight takes the cancel branch.
                mData.connecting = true;

                showConnectingStateUi();

                mDisconnectDelayTimestamp = System.currentTimeMillis();

                String macAddress = mData.keyData.getDeviceMacAddress();

                // refBleVersion takes precedence. A value of 0 falls back to the module version
                // stored with the key.
                Integer moduleNum = mData.refBleVersion;
                if (moduleNum == 0)
                    moduleNum = mData.keyData.module_version;

                // A null module version skips the connect. Any failure to start resets the flag
                // and swaps the spinner back for the disconnected image.
                boolean connectingBle = moduleNum != null && BleDeviceManager.getInstance().connectToNormalDevice(mNormalConnListener, macAddress, moduleNum);
                if (!connectingBle) {
                    mData.connecting = false;
                    hideConnectingStateUi();
                }
            } else {
                long now = System.currentTimeMillis();
                if (mDisconnectDelayTimestamp > 0 && now - mDisconnectDelayTimestamp < 2000) {
                    return;
                }
                mDisconnectDelayTimestamp = now;

                String macAddress = mData.keyData.getDeviceMacAddress();
                // The cancel path disconnects by MAC and resets the flag, whatever the connection
                // had reached.
                BleDeviceManager.getInstance().disconnectFromDevice(macAddress);

                mData.connecting = false;
                hideConnectingStateUi();
            }
        }
    }

    /**
     * Queries the lock state over Bluetooth. On data, and only without new firmware, it runs on
     * the UI thread and animates from mLatestState to the new state. On an error, or if the
     * request cannot be sent, it draws the not-connected state.
     */
    public void requestBle11GetLockStatus(String macAddress) {
        boolean reqSuccess = BleDeviceManager.getInstance().request11GetLockStatus(macAddress, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, final int value, String text, final Object data) {
                if (!mData.hasNewFirmware()) {
                    mParentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The state already held in mData wins. The integer in the reply is
                            // decoded only while mData still reports unknown.
                            LockState newState = mData.getState();
                            if (newState == LockState.LS_DOOR_UNKNOWN_STATE) {
                                if (data != null && data instanceof Integer) {
                                    Integer iState = (Integer) data;
                                    newState = LockState.getCode(iState);
                                }
                            }

                            startAnimation(mData.mLatestState, newState);
                        }
                    });
                }
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
                mParentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateStateUi(false, mData.getState());
                    }
                });
            }
        });

        if (!reqSuccess) {
            updateStateUi(false, mData.getState());
        }
    }

    /**
     * Queries the lock state through the bridge. With connect true, it stores and draws the
     * result, starts the bridge connection timer and fetches the latest log. With connect false,
     * used after a lock operation, it animates only while the bridge timer for this device is
     * active. In both cases it then fetches the log.
     */
    public void requestNet11GetLockStatus(final DeviceData deviceData, final Boolean connect) {
        if (mDeviceCtrlHandler != null)
            return;

        // Resets the device's timeout counter for this new request.
        deviceData.timeoutCount = 0;

        NetworkProtocolHandlerReceiver devCtrlHandlerRcv = new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                // Cleared before anything else, so the reply polling below, and any request
                // chained from it, can start a new device-control request.
                mDeviceCtrlHandler = null;

                if (handler.m_res == null)
                    return;

                if (handler.m_res instanceof DeviceCtrlRes) {
                    // The module address is the target used when waiting for the device's reply to
                    // this tid.
                    final String macAddress = deviceData.keyData.module_bdaddr;
                    DeviceCtrlData devCtrlData = (DeviceCtrlData) handler.m_res.getData();

                    if (devCtrlData != null && devCtrlData.tid != null) {
                        NMessageHelper.OnEventListener devCtrlListener = new NMessageHelper.OnEventListener() {
                            @Override
                            public void onData(NetworkProtocolHandler handler, int dest, int lockState, String dataTime, Object readObj) {
                                mOwnerFragment.hideProgress();

                                // Success process
                                if (connect) {
                                    LockState newLockState = LockState.getCode(lockState);

                                    mData.setState(newLockState);

                                    // An unknown state is stored, but drawn as not connected.
                                    if (newLockState != LockState.LS_DOOR_UNKNOWN_STATE)
                                        updateStateUi(true, newLockState);
                                    else {
                                        updateStateUi(false, newLockState);
                                    }

                                    // grant a bridge connection
                                    BridgeConnectionManager.getInstance().startBridgeConnectionTimer(deviceData);

                                    requestNetModuleLatestLog(deviceData);
                                } else {
                                    LockState newLockState = LockState.getCode(lockState);

                                    // Without an active bridge timer the row is drawn as not
                                    // connected, even though the new state is stored only in the
                                    // timer branch.
                                    if (BridgeConnectionManager.getInstance().hasTimerTask(deviceData)) {
                                        mData.setState(newLockState);

                                        if (newLockState != LockState.LS_DOOR_UNKNOWN_STATE) {
                                            mFlDisconnected.setVisibility(View.GONE);
                                            mFlConnected.setVisibility(View.VISIBLE);

                                            startAnimation(mData.mLatestState, newLockState);
                                        } else {
                                            updateStateUi(false, newLockState);
                                        }
                                    } else {
                                        updateStateUi(false, newLockState);
                                    }

                                    requestNetModuleLatestLog(deviceData);
                                }
                            }

                            @Override
                            public void onEvent(NetworkProtocolHandler handler, int destModule, int eventType, Object obj) {
                                // bridge operation failure event
                                if (destModule == 116
                                        && eventType == -81) {
                                    final BridgeOperationFailData bridgeOperFailData = (BridgeOperationFailData) obj;
                                    if (bridgeOperFailData != null) {
                                        int titleResId = R.string.bridge_operation_fail_00;
                                        switch (bridgeOperFailData.errorCode) {
                                            case 1:
                                                titleResId = R.string.bridge_operation_fail_01;
                                                break;
                                            case 2:
                                                titleResId = R.string.bridge_operation_fail_02;
                                                break;
                                            case 3:
                                                titleResId = R.string.bridge_operation_fail_03;
                                                break;
                                            case 4:
                                                titleResId = R.string.bridge_operation_fail_04;
                                                break;
                                            case 5:
                                                titleResId = R.string.bridge_operation_fail_05;
                                                break;
                                            case 6:
                                                titleResId = R.string.bridge_operation_fail_06;
                                                break;
                                            case 7:
                                                titleResId = R.string.bridge_operation_fail_07;
                                                break;
                                            case 8:
                                                titleResId = 0;
                                                break;
                                            default:
                                                titleResId = R.string.bridge_operation_fail_00;
                                                break;
                                        }

                                        if (titleResId > 0) {
                                            mOwnerFragment.hideProgress();

                                            CommonUI.createOkDialog(titleResId, null).show(mOwnerFragment.getFragmentManager(), "dinfo");
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onError(NetworkProtocolHandler handler, int dest, int errorCode, int errorSubcode, String dataTime, Object errorObj) {
                                // A device error clears the bridge flag only on the connect path;
                                // after a lock operation the flag stays.
                                mOwnerFragment.hideProgress();

                                if (connect) {
                                    deviceData.setBridgeConnection(false);
                                }
                            }
                        };

                        mOwnerFragment.requestFirstDeviceCtrlGetResponse(devCtrlListener, "LockSt", devCtrlData.tid, macAddress, null);
                    }
                }
            }

            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;

                V2Res res = (V2Res) handler.m_res;
                if (res != null && res.isExpiredToken()) {
                    V2Handler.requestRefreshToken(mParentActivity, mOwnerFragment.getFragmentManager(), mRequestNet11GetLockStatusCb, deviceData, connect);
                    return true;
                }

                mOwnerFragment.hideProgress();

                if (connect) {
                    deviceData.setBridgeConnection(false);

                    updateStateUi(false, mData.getState());
                }

                if (res != null) {
                    if (res.code != null && (res.code == 417 || res.code == 425)) {
                        deviceData.initBridgeRegStatus();
                        GroupManager.getInstance().sync();

                        CommonUI.createOkDialog(R.string.ERROR_NOT_EXISTING_BRIDGE, null)
                                .show(mOwnerFragment.getFragmentManager(), "dinfo");

                        return true;
                    }
                }

                return false;
            }
        };

        // The handler is stored before the request is sent, so any call that arrives before a
        // reply is rejected by the guard at the top.
        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, mOwnerFragment.getFragmentManager(), devCtrlHandlerRcv);
        mOwnerFragment.showProgress();
        mDeviceCtrlHandler.request11GetLockStatus(deviceData.keyData);
    }

    /**
     * Passed to V2Handler.requestRefreshToken together with the original arguments. Each refers to
     * its method by name and parameter types, so these strings must keep matching the method
     * declarations.
     */
    private Callback mRequestNet11GetLockStatusCb = new Callback(this, "requestNet11GetLockStatus", new Class[]{DeviceData.class, Boolean.class});
    private Callback mRequestNet10LockOperationCb = new Callback(this, "requestNet10LockOperation", new Class[]{DeviceData.class, Boolean.class});

    /**
     * Sends a lock or unlock command through the bridge, in the same two steps as the status
     * query, with "LockOp" in place of "LockSt". When the device confirms, it chains a status
     * query with connect false so the row animates to the new state. A device error only hides the
     * progress.
     */
    public void requestNet10LockOperation(final DeviceData deviceData, final Boolean lockopen) {
        if (mDeviceCtrlHandler != null)
            return;

        deviceData.timeoutCount = 0;

        NetworkProtocolHandlerReceiver devCtrlHandlerRcv = new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;

                if (handler.m_res == null)
                    return;

                if (handler.m_res instanceof DeviceCtrlRes) {
                    final String macAddress = deviceData.keyData.module_bdaddr;
                    DeviceCtrlData devCtrlData = (DeviceCtrlData) handler.m_res.getData();

                    if (devCtrlData != null && devCtrlData.tid != null) {
                        NMessageHelper.OnEventListener devCtrlListener = new NMessageHelper.OnEventListener() {
                            @Override
                            public void onData(NetworkProtocolHandler handler, int dest, int lockState, String dataTime, Object readObj) {
                                // This chained query is possible only because the guard handler
                                // was cleared at the top of onResultOk.
                                requestNet11GetLockStatus(deviceData, false);
                            }

                            @Override
                            public void onError(NetworkProtocolHandler handler, int dest, int errorCode, int errorSubcode, String dataTime, Object errorObj) {
                                mOwnerFragment.hideProgress();
                            }
                        };

                        mOwnerFragment.requestFirstDeviceCtrlGetResponse(devCtrlListener, "LockOp", devCtrlData.tid, macAddress, null);
                    }
                }
            }

            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler handler) {
                // Unlike the status query, a plain error here only hides progress and leaves the
                // bridge flag and the row untouched.
                mDeviceCtrlHandler = null;

                V2Res res = (V2Res) handler.m_res;
                if (res != null && res.isExpiredToken()) {
                    V2Handler.requestRefreshToken(mParentActivity, mOwnerFragment.getFragmentManager(), mRequestNet10LockOperationCb, deviceData, lockopen);
                    return true;
                }

                mOwnerFragment.hideProgress();
                return false;
            }
        };

        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, mOwnerFragment.getFragmentManager(), devCtrlHandlerRcv);
        mOwnerFragment.showProgress();
        mDeviceCtrlHandler.request10LockOperation(deviceData.keyData, lockopen);
    }

    /**
     * Fetches one module log entry (page 0, size 1) for the normalized bridge address. Each entry
     * is decoded from hex into an NMessage, then into trace and log data, turned into an event and
     * stored with DatabaseManager. After that, updateLatestLog rereads the stored events to
     * refresh the row.
     */
    private void requestNetModuleLatestLog(DeviceData deviceData) {
        if (mModuleLogHandler != null)
            return;

        NetworkProtocolHandlerReceiver moduleLogHandlerRcv = new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mModuleLogHandler = null;

                if (handler.m_res == null)
                    return;

                if (handler.m_res instanceof ModuleLogRes) {
                    ModuleLogRes moduleLogRes = (ModuleLogRes) handler.m_res;
                    if (moduleLogRes.data != null && moduleLogRes.data.length > 0) {
                        for (ModuleLogData moduleLogData : moduleLogRes.data) {
                            String name = moduleLogData.user_name;
                            String profileImgUrl = moduleLogData.profile_img_url;
                            String msgText = moduleLogData.msg_text;

                            // An entry whose hex value does not convert is skipped. Any exception
                            // while decoding or storing one entry is swallowed, and the loop goes
                            // on to the next.
                            byte[] rawData = NCrypto.hexStringToByteArray(moduleLogData.event_value);

                            if (rawData != null) {
                                try {
                                    NMessage nMsg = new NMessage();
                                    nMsg.decode(rawData);

                                    GetTraceData getTraceData = GetTraceData.parse(nMsg.data);
                                    GetTraceData.LogData log = GetTraceData.LogData.parse(getTraceData.logData);
                                    if (log != null) {
                                        EventHistoryData eventHistoryData = EventFragment.parseLogData(mParentActivity, deviceData, log, name, profileImgUrl);
                                        if (eventHistoryData != null) {

                                            // The raw log bytes are stored re-encoded as hex
                                            // together with the parsed type, time and text, keyed
                                            // by device id and key slot.
                                            String encLogStr = NCrypto.byteArrayToHexString(getTraceData.logData);

                                            String bleAddress = deviceData.keyData.getDeviceId();
                                            int bleSlotIndex = deviceData.keyData.keySlot;

                                            int eventType = eventHistoryData.m_eEventType.v;

                                            // Seconds to milliseconds: 1000 s becomes 1,000,000
                                            // ms. The long literal makes the product long even if
                                            // offlineUTC is an int.
                                            long logTime = log.offlineUTC * 1000L;
                                            String descText = eventHistoryData.getLogString();

                                            DatabaseManager.getInstance().updateEvent(
                                                    bleAddress, bleSlotIndex, encLogStr, eventType, logTime, descText,
                                                    name, profileImgUrl);
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }

                        // The event line is refreshed only when the reply carried at least one
                        // entry.
                        updateLatestLog();
                    }
                }
            }

            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler handler) {
                // Errors only clear the guard, so the next status reply can try the fetch again.
                mModuleLogHandler = null;

                return false;
            }
        };

        mModuleLogHandler = new ModuleLogHandler(mParentActivity, mOwnerFragment.getFragmentManager(), moduleLogHandlerRcv);
        String bridgeAddress = NCrypto.normalizeMacAddress(deviceData.keyData.module_bdaddr);

        // With page 0 and page size 1, only the most recent entry is requested.
        int page = 0;
        int pageSize = 1;
        mModuleLogHandler.request(bridgeAddress, page, pageSize);
    }

    private final void printLog(String msg) {
    }

    private final void printLogV(String msg) {
    }

    private void printLogFile(String msg) {
    }
}
