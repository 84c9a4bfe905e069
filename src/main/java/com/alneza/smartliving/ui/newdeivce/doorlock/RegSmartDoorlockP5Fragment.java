/*
 * Runs the Bluetooth stage of smart door lock registration. After Bluetooth and GPS checks and a
 * server ping, it scans for a lock advertising in a registration mode, connects to it, turns on
 * notifications on the lock's registration characteristic, and then reacts to the registration
 * protocol's events. The shared flags mRegConnecting and mRegReconnectTimestamp gate scan results
 * so that only one connection attempt runs at a time; disconnects, failures and errors reset them.
 * A 60-second TimerTask limits the whole attempt, and while it is non-null it also marks a
 * registration as active for onStop and onDisconnectedAll. On success the lock's KeyData takes the
 * owner fragment's pending name, group and model, is saved with its group, and the pager moves
 * forward; on errors a dialog opens, and closing it closes the fragment or finishes the activity.
 */
package com.alneza.smartliving.ui.newdeivce.doorlock;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.common.TimerTaskHandler;
import com.alneza.smartliving.common.Utils;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving.commonui.popup.OkDialogFragment;
import com.alneza.smartliving.group.GroupData;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.netprotocol.v2.v2handler.ModulePreRegHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.PingHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.V2Handler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.V2Res;
import com.alneza.smartliving.nprotocol.BleAdvertisingData;
import com.alneza.smartliving.nprotocol.BleDeviceInfo;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.pdu.PreEventData;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.UUID;

/**
 * A page of the registration pager; getOwnerFragment casts mParentFragment to
 * RegSmartDoorlockFragment to read the pending device name, type, group and model that were chosen
 * on earlier pages.
 */
public class RegSmartDoorlockP5Fragment extends PageFragment {
    /**
     * Kept so onStop can dismiss an error dialog that is still showing; each error case in onError
     * replaces it.
     */
    OkDialogFragment mErrorMessageDlg;
    /**
     * Non-null only while a pre-registration request is in flight; requestModulePreReg returns
     * early in that state, and both result callbacks set it back to null.
     */
    private ModulePreRegHandler mModulePreRegHandler;
    /**
     * Non-null while a ping is in flight, so repeated Next clicks do not start a second ping; both
     * result callbacks clear it.
     */
    private PingHandler mPingHandler;

    /**
     * Sets the parent references straight on the new instance and stores page and title as
     * arguments through getPageArgs.
     */
    public static RegSmartDoorlockP5Fragment newInstance(BaseActivity parentActivity, RegSmartDoorlockFragment parentFragment, int page, String title) {
        RegSmartDoorlockP5Fragment f = new RegSmartDoorlockP5Fragment();
        f.mParentActivity = parentActivity;
        f.mParentFragment = parentFragment;
        f.setArguments(getPageArgs(page, title));
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.registration_smart_doorlock_p5, container, false);
        initData();
        return root;
    }

    /**
     * Receives scan results only after addListener has registered it, and acts only on the two
     * registration advertising modes.
     */
    private BleDeviceManager.OnScanResultListener mBleScanResultListener = new BleDeviceManager.OnScanResultListener() {
        @Override
        public void onStartScan(List<ScanFilter> filters) {

        }

        @Override
        public void onStopScan() {

        }

        @Override
        public void onScanResult(final BleAdvertisingData.Mode mode, final int moduleVersion, String deviceName, final BluetoothDevice device) {
            if (mode == BleAdvertisingData.Mode.ADV_MODE_REG_PACK) {
                // A reconnect gap of 1000 ms is measured from the last disconnect or failure. For
                // example, a disconnect at t=10000 followed by an advert at t=10500 gives 500 <
                // 1000, so the advert is ignored; an advert at t=11000 is accepted.
                final long _TIME_RECONNECT_ = 1000;
                long currentTimestamp = System.currentTimeMillis();
                if (mRegConnecting == false && currentTimestamp - mRegReconnectTimestamp >= _TIME_RECONNECT_) {
                    mRegConnecting = true;
                    BleDeviceManager.getInstance().stopScan();

                    final String connAddress = device.getAddress();
                    // The connect call runs 600 ms after the scan stops. mRegConnecting is already
                    // true, so any adverts that arrive during the wait are dropped.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BleDeviceManager.getInstance().connectToRegPackDevice(connAddress, moduleVersion);
                        }
                    }, 600);
                }
            } else if(mode == BleAdvertisingData.Mode.ADV_MODE_SEC_REG_PACK) {
                final long _TIME_RECONNECT_ = 1000;
                long currentTimestamp = System.currentTimeMillis();
                if (mRegConnecting == false && currentTimestamp - mRegReconnectTimestamp >= _TIME_RECONNECT_) {
                    mRegConnecting = true;
                    BleDeviceManager.getInstance().stopScan();

                    final String connAddress = device.getAddress();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The secure registration mode passes its advertising mode on to the
                            // connect call; the plain mode calls the overload without it.
                            BleDeviceManager.getInstance().connectToRegPackDevice(mode, connAddress, moduleVersion);
                        }
                    }, 600);
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Only the progress is hidden here. The 60-second timeout stays scheduled and will
            // still raise the timeout dialog.
            hideRegProgress();
        }
    };

    private boolean mIsEnabledNext = false;

    /**
     * Time of the last disconnect, failed connection or failed discovery; scan results within 1000
     * ms of it are ignored.
     */
    private long mRegReconnectTimestamp = 0;
    /**
     * Set when an advert is accepted. It blocks further connects until a disconnect, failure,
     * error, completion, timeout dismissal, cancel or onStop clears it.
     */
    private boolean mRegConnecting = false;
    private boolean mRegBluetoothConnected = false;

    private BleDeviceManager.ConnectionListener mBleConnectionListener = new BleDeviceManager.ConnectionListener() {
        @Override
        public void onConnected(BleDeviceInfo device) {
        	// mRegBluetoothConnected is set only when this connection came from an accepted
        	// registration advert.
        	device.bluetoothConnectionSt = true;
            if(mRegConnecting == true) {
                mRegBluetoothConnected = true;
            }
        }

        @Override
        public void onDisconnected(BleDeviceInfo device, int status, int newState) {
            // Besides clearing both flags, the timestamp starts the 1000 ms gap before a new
            // advert can trigger another connect.
            mRegConnecting = false;
            mRegBluetoothConnected = false;
            mRegReconnectTimestamp = System.currentTimeMillis();

            hideProgress();
        }

        @Override
        public void onDisconnectedAll() {
            // While registration is in progress, losing all connections ends it.
            boolean regActive = mRegTimeoutTask != null;
            // regActive has to be read before stopTimeout, because stopTimeout sets
            // mRegTimeoutTask to null.
            stopTimeout();
            mRegConnecting = false;
            mRegBluetoothConnected = false;
            mRegReconnectTimestamp = System.currentTimeMillis();
            if (regActive) {
                hideRegProgress();
                mParentFragment.closeFragment();
            }
        }

        @Override
        public void onConnectionFailed(BleDeviceInfo device, int status, int newState) {
            // Same reset as a disconnect, but the progress is left showing so the 60-second
            // timeout can still end the attempt.
            mRegConnecting = false;
            mRegBluetoothConnected = false;
            mRegReconnectTimestamp = System.currentTimeMillis();
        }

        @Override
        public void onDiscovered(BleDeviceInfo device) {
            // Devices discovered in any mode other than registration are ignored and leave the
            // flags untouched.
            if(BleAdvertisingData.Mode.isRegPackMode(device.mode)) {
                List<BluetoothGattService> services = device.mGatt.getServices();
                if(services != null && services.size() > 0) {
                    for (BluetoothGattService service : services) {
                        // The lock's registration service and its characteristic are matched by
                        // UUID string, ignoring case.
                        if("687AFFE0-EC41-482E-87D9-D05230C28F42".equalsIgnoreCase(service.getUuid().toString())) {
                            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                                if("687AFFE1-EC41-482E-87D9-D05230C28F42".equalsIgnoreCase(characteristic.getUuid().toString())) {
                                    // Removing all first leaves exactly one registration-protocol
                                    // listener on the shared manager before this fragment's
                                    // listener is added.
                                    BleDeviceManager.getInstance().removeAllNProtocolRegPackListener();
                                    BleDeviceManager.getInstance().addNProtocolRegPackListener(mRegPackListener);

                                    // These fields prepare the device record for the registration
                                    // protocol: lock type from the owner fragment, address, and
                                    // the characteristic used for writes.
                                    device.lockType = getOwnerFragment().mTmpDeivceType;
                                    device.deviceAddress = device.getBleAddress();
                                    device.characteristicWrite = characteristic;
                                    // On Android, setCharacteristicNotification only enables
                                    // delivery on the phone side. Writing
                                    // ENABLE_NOTIFICATION_VALUE to the descriptor below asks the
                                    // lock itself to send notifications.
                                    device.mGatt.setCharacteristicNotification(characteristic, true);
                                    // Client Characteristic Configuration descriptor
                                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                    if(descriptor != null) {
                                        stopScan();
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        device.mGatt.writeDescriptor(descriptor);
                                        // Returning here skips the reset below. The attempt stays
                                        // marked as connecting while the registration protocol
                                        // takes over.
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }

                // Reached when the service, characteristic or descriptor is not found. The flags
                // and the gap are reset so a later advert can retry the connection.
                mRegConnecting = false;
                mRegBluetoothConnected = false;
                mRegReconnectTimestamp = System.currentTimeMillis();
            }
        }
    };

    /**
     * Registered only from onDiscovered, once the registration characteristic has been found and
     * set up.
     */
    BleDeviceManager.NProtocolRegPackListener mRegPackListener = new BleDeviceManager.NProtocolRegPackListener() {
        @Override
        public void onProgress(BleDeviceInfo device, int total, int current) {

        }

        @Override
        public void onPreEvent(final BleDeviceInfo deviceInfo, int eventCode, PreEventData eventData) {
            // Event codes 6 and 22 both show the same capacity message. Closing it clears the
            // flags, the progress and the timeout, then closes the fragment.
            if(eventCode == 6 || eventCode == 22) {
                OkDialogFragment dlg = CommonUI.createOkDialog(R.string.popup_ble_full, null);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mRegConnecting = false;
                        mRegBluetoothConnected = false;
                        hideRegProgress();
                        stopTimeout();

                        mParentFragment.closeFragment();
                    }
                });

                // show is wrapped so that a failure, such as showing after the fragment's state
                // has been saved, is printed instead of crashing.
                try {
                    dlg.show(getFragmentManager(), "dinfo");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onError(int event, final BleDeviceInfo deviceInfo, int protocol, int result) {
            // Every error first clears the flags, both progress indicators and the timeout, before
            // choosing a dialog.
            mRegConnecting = false;
            mRegBluetoothConnected = false;
            hideRegProgress();
            hideProgress();
            stopTimeout();

            switch (event) {
                // Event 101 shows the same text as the default case, but closing it only closes
                // the fragment instead of finishing the activity.
                case 101:
                    mErrorMessageDlg = CommonUI.createOkDialog(R.string.DIALOG_CONTENTS_21_5_1, null);
                    mErrorMessageDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mParentFragment.closeFragment();
                        }
                    });

                    try {
                        mErrorMessageDlg.show(getFragmentManager(), "derr");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 303:
                    mErrorMessageDlg = CommonUI.createOkDialog(R.string.popup_error_reg_pack_not_supported_model, null);
                    mErrorMessageDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mParentFragment.closeFragment();
                        }
                    });

                    try {
                        mErrorMessageDlg.show(getFragmentManager(), "derr");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Event 301 finishes the activity when its dialog closes, and before that it can
                // adopt the lock's existing key.
                case 301:
                    mErrorMessageDlg = CommonUI.createOkDialog(R.string.popup_error_reg_pack_002, null);
                    mErrorMessageDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // If a key exists for the normalized address, the activity returns
                            // RESULT_OK with tab 0 and that key's group id. Exceptions are
                            // swallowed, and the activity is finished either way.
                            try {
                                String lockAddress = NCrypto.normalizeMacAddress(deviceInfo.deviceAddress);
                                KeyData keyData = KeyManager.getInstance().getKeyWithAddress(lockAddress);
                                if(keyData != null) {
                                    String groupId = keyData.getGroupId();
                                    Intent intent = new Intent();
                                    intent.putExtra("tab", 0);
                                    intent.putExtra("gid", groupId);
                                    mParentActivity.setResult(Activity.RESULT_OK, intent);
                                }

                            } catch(Exception e) {

                            }
                            mParentActivity.finish();
                        }
                    });

                    // The key is adopted only when it has no group id or its group no longer
                    // exists; a key that is already in a live group is left unchanged.
                    String lockAddress = NCrypto.normalizeMacAddress(deviceInfo.deviceAddress);
                    KeyData keyData = KeyManager.getInstance().getKeyWithAddress(lockAddress);
                    if(keyData != null && (keyData.group_id == null || GroupManager.getInstance().getGroup(keyData.group_id) == null)) {
                        keyData.lock_name = getOwnerFragment().mTmpDeviceName;
                        keyData.group_id = getOwnerFragment().mTmpGroupId;
                        keyData.lockModelCode = getOwnerFragment().mTmpModelCode;
                        try {
                            Context appContext = mParentActivity.getApplicationContext();
                            // The temporary profile photo is moved to the image directory under
                            // the key's device id. If the move fails, keyIcon keeps its previous
                            // value.
                            String pictureFilePath = Utils.moveFile(NewDeviceCacheData.getInstance().mProfileTempPhotoPath, CommonInfo.getImagePath(appContext) + "/" + keyData.getDeviceId());
                            keyData.keyIcon = pictureFilePath;

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        NewDeviceCacheData.getInstance().clearData();
                        KeyManager.getInstance().save();

                        // Looked up again after group_id has been replaced with the pending group,
                        // so the device is added to the newly chosen group.
                        GroupData groupData = GroupManager.getInstance().getGroup(keyData.group_id);
                        groupData.addDevice(keyData.module_bdaddr);
                        GroupManager.getInstance().save();

                        String groupName = groupData.name;
                        String deviceName = keyData.lock_name;

                        // The server-side pre-registration is requested only on this adoption
                        // path; the error dialog opens right after it either way.
                        requestModulePreReg(keyData, groupName, deviceName);
                    }

                    try {
                        mErrorMessageDlg.show(getFragmentManager(), "derr");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 302:
                    mErrorMessageDlg = CommonUI.createOkDialog(R.string.DIALOG_CONTENTS_21_5_3, null);
                    mErrorMessageDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mParentFragment.closeFragment();
                        }
                    });

                    try {
                        mErrorMessageDlg.show(getFragmentManager(), "derr");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Any unlisted event finishes the whole activity when its dialog closes.
                default:
                    mErrorMessageDlg = CommonUI.createOkDialog(R.string.DIALOG_CONTENTS_21_5_1, null);
                    mErrorMessageDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mParentActivity.finish();
                        }
                    });

                    try {
                        mErrorMessageDlg.show(getFragmentManager(), "derr");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        @Override
        public void onCompleted(BleDeviceInfo device) {
            // Registration finished on the lock; the flags, the progress and the timeout are
            // cleared before the key is updated.
            mRegConnecting = false;
            mRegBluetoothConnected = false;
            hideRegProgress();
            stopTimeout();

            String address = NCrypto.normalizeMacAddress(device.deviceAddress);
            KeyData keyData = KeyManager.getInstance().getKeyWithAddress(address);
            if(keyData != null) {
                String orgGroupId = keyData.getGroupId();
                // If the key was in another group, it is removed from that group first. For
                // example, an original group "A" with pending group "B" removes the key from "A",
                // then adds it to "B" below; if both are "B", nothing is removed.
                if(orgGroupId != null && orgGroupId.equals(getOwnerFragment().mTmpGroupId) == false) {
                    GroupManager.getInstance().removeDeviceFromGroup(orgGroupId, address);
                }

                keyData.lock_name = getOwnerFragment().mTmpDeviceName;
                keyData.group_id = getOwnerFragment().mTmpGroupId;
                keyData.lockModelCode = getOwnerFragment().mTmpModelCode;

                try {
                    Context appContext = mParentActivity.getApplicationContext();
                    String pictureFilePath = Utils.moveFile(NewDeviceCacheData.getInstance().mProfileTempPhotoPath, CommonInfo.getImagePath(appContext) + "/" + keyData.getDeviceId());
                    keyData.keyIcon = pictureFilePath;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                NewDeviceCacheData.getInstance().clearData();
                KeyManager.getInstance().save();

                GroupData groupData = GroupManager.getInstance().getGroup(keyData.group_id);
                groupData.addDevice(keyData.module_bdaddr);
                GroupManager.getInstance().save();

                // The saved key is handed to the owner fragment for the following pages.
                getOwnerFragment().mNewKeyData = keyData;
            }
            // The device is disconnected whether or not a key was found for its address.
            BleDeviceManager.getInstance().disconnectFromDevice(address);

            // The pager is moved forward here, not by the Next click.
            getOwnerFragment().setCurrentItemPage(mPage+1);
            mIsEnabledNext = true;
        }
    };

    /**
     * Names requestModulePreReg and its three parameter types for the token-refresh retry, so
     * renaming that method or changing its parameters must be mirrored here.
     */
    private Callback mRequestModulePreRegCb = new Callback(this, "requestModulePreReg", KeyData.class, String.class, String.class);

    /**
     * Sends the lock's group name and device name to the server. On success the key is flagged
     * with standaloneNotificationSetting and saved again.
     */
    public void requestModulePreReg(final KeyData keyData, String groupName, String deviceName) {
        if(mModulePreRegHandler != null) {
            return;
        }
        mModulePreRegHandler = new ModulePreRegHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler protocolHandler) {
                mModulePreRegHandler = null;
                hideProgress();
                if (keyData != null) {
                    keyData.standaloneNotificationSetting = true;
                    KeyManager.getInstance().save();
                }
            }

            @Override
            public boolean onError(int retCode, NetworkProtocolHandler protocolHandler) {
                mModulePreRegHandler = null;
                V2Res res = (V2Res)protocolHandler.m_res;
                // With an expired token, the handler has already been cleared, so the retry that
                // runs through mRequestModulePreRegCb after the refresh can start a new request.
                // The progress is left showing for that retry.
                if(res != null && res.isExpiredToken()) {
                    V2Handler.requestRefreshToken(mParentActivity, getFragmentManager(), mRequestModulePreRegCb, keyData, groupName, deviceName);
                    return true;
                }

                hideProgress();
                return true;
            }
        });

        // The progress opens before the request and is hidden on success or on an error other than
        // an expired token.
        showProgress();
        mModulePreRegHandler.request(keyData, groupName, deviceName);
    }

    private void onRegTimeout() {
        // The TimerTask runs on the timer's thread, so the dialog is built and shown on the UI
        // thread.
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OkDialogFragment dlg = CommonUI.createOkDialog(R.string.DIALOG_CONTENTS_21_8_TITLE, R.string.DIALOG_CONTENTS_21_8, null);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Closing the timeout dialog clears the flags and the registration
                        // progress, then closes the fragment; the timeout task itself has already
                        // run.
                        mRegConnecting = false;
                        mRegBluetoothConnected = false;
                        hideRegProgress();

                        mParentFragment.closeFragment();
                    }
                });
                try {
                    dlg.show(getFragmentManager(), "dinfo");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initData() {
    }

    @Override
    public boolean onClickedNext() {
        // Bluetooth must be on and the GPS provider enabled; otherwise a toast appears and nothing
        // else happens.
        if(BleDeviceManager.getInstance().checkBluetoothState() == false) {
            CommonUI.showToast(mParentActivity, R.string.DIALOG_TITLE_1_2);
            return false;
        }

        if(CommonInfo.isEnabledGpsProvider(mParentActivity) == false) {
            CommonUI.showToast(mParentActivity, R.string.DIALOG_TITLE_1_3);
            return false;
        }

        reqeustPing();

        // Every path returns false. Moving to the next page happens only in onCompleted, after the
        // ping, scan and registration succeed.
        return false;
    }

    private void startRegProcess() {
        // Cancelling the progress stops the timeout and the scan, dismisses the dialog and closes
        // the fragment.
        showRegProgress(R.string.PROGRESS_TEXT_21_5, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mRegConnecting = false;
                mRegBluetoothConnected = false;

                stopTimeout();
                stopScan();

                dialog.dismiss();

                mParentFragment.closeFragment();
            }
        });
        // Listeners are registered before the timeout and the scan start, so no early scan result
        // is missed.
        addListener("reg-os");
        startTimeout();
        startScan();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A registration that onStop interrupted gets its listeners, a fresh 60-second timeout and
        // a new scan. The progress dialog is not reopened here.
        if (mRegResumeScan) {
            mRegResumeScan = false;
            addListener("reg-os");
            startTimeout();
            startScan();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The error dialog is dismissed on stop so that its dismiss listener does not close or
        // finish anything after the user returns.
        if(mErrorMessageDlg != null && mErrorMessageDlg.isShowing()) {
            try {
                mErrorMessageDlg.dismiss();
            } catch (Exception e) {

            }
            mErrorMessageDlg = null;
        }

        // Stopping the fragment abandons any connection attempt in progress: flags, progress,
        // timeout and listeners are all cleared. A registration in progress also has its scan
        // stopped, and onStart starts it again.
        mRegConnecting = false;
        mRegBluetoothConnected = false;

        hideProgress();
        // This is captured before stopTimeout clears mRegTimeoutTask; a non-null task means a
        // registration was running.
        mRegResumeScan = mRegTimeoutTask != null;
        stopTimeout();
        if (mRegResumeScan)
            stopScan();
        // Only this fragment's three listeners are removed; any other listeners on the manager
        // stay.
        removeListener("reg-os");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Assumes mParentFragment was a RegSmartDoorlockFragment when newInstance was called; any
     * other type fails this cast.
     */
    private RegSmartDoorlockFragment getOwnerFragment() {
        return (RegSmartDoorlockFragment)mParentFragment;
    }

    /**
     * Non-null from startTimeout until it is cancelled; it doubles as the flag for an active
     * registration.
     */
    private TimerTask mRegTimeoutTask;

    // Registration that was in progress when the screen stopped, restarted in onStart
    private boolean mRegResumeScan = false;

    private void startTimeout() {
        // Any pending timeout is cancelled first, so only one timeout task can be scheduled at a
        // time.
        stopTimeout();
        mRegTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                onRegTimeout();
            }
        };
        // 60 000 ms, which is longer than the 55 000 ms scan, so a scan that ends without finding
        // a lock still ends in the timeout dialog.
        TimerTaskHandler.getTimer().schedule(mRegTimeoutTask, 60 * 1000);
    }

    private void stopTimeout() {
        if(mRegTimeoutTask != null) {
            mRegTimeoutTask.cancel();
            mRegTimeoutTask = null;
        }
    }

    private void startScan() {
        List<ScanFilter> filters = new ArrayList<>();

        ScanFilter.Builder builder = new ScanFilter.Builder();
        // The filter matches devices advertising under this name, but it is not the one passed to
        // startLeScan.
        builder.setDeviceName("iRe_PK");

        filters.add(builder.build());
        // Low-latency mode scans as often as possible, trading battery for a quicker find.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // the scan itself runs without filters
        BleDeviceManager.getInstance().startLeScan(null, settings, 55 * 1000);
    }

    private void stopScan() {
        BleDeviceManager.getInstance().stopLeScan();
    }

    private void addListener(String tag) {
        BleDeviceManager manager = BleDeviceManager.getInstance();
        // Clears every listener of all four kinds on the shared singleton manager, then adds only
        // the scan and connection listeners; the registration-protocol listener is added later, in
        // onDiscovered.
        manager.removeAllOnScanResultListener();
        manager.removeAllConnectionListener();
        manager.removeAllNProtocolRegPackListener();
        manager.removeAllNProtocolNormalListener();

        manager.addOnScanResultListener(mBleScanResultListener);
        manager.addConnectionListener(mBleConnectionListener);
    }

    private void removeListener(String tag) {
        BleDeviceManager manager = BleDeviceManager.getInstance();
        manager.removeOnScanResultListener(mBleScanResultListener);
        manager.removeConnectionListener(mBleConnectionListener);
        manager.removeNProtocolRegPackListener(mRegPackListener);
    }

    public void reqeustPing() {
        if(mPingHandler != null) {
            return ;
        }
        // A successful ping is what starts the registration scan. On failure the handler is
        // cleared, so the next Next click can ping again.
        mPingHandler = new PingHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler protocolHandler) {
                mPingHandler = null;
                startRegProcess();
            }

            @Override
            public boolean onError(int retCode, NetworkProtocolHandler protocolHandler) {
                mPingHandler = null;
                // Return code 7 shows the network error text; every other code shows the server
                // failure text. Each dialog opens only while a FragmentManager is attached.
                if (retCode == 7) {
                    if(getFragmentManager() != null) {
                        OkDialogFragment dlg = CommonUI.createOkDialog(R.string.lock_reg_popup_title, R.string.excepton_str_reg_network_error, R.string.ok, null);
                        dlg.show(getFragmentManager(), "dinfo");
                    }
                } else {
                    if(getFragmentManager() != null) {
                        OkDialogFragment dlg = CommonUI.createOkDialog(R.string.lock_reg_popup_title, R.string.server_fail, R.string.ok, null);
                        dlg.show(getFragmentManager(), "dinfo");
                    }
                }
                // Returns true in both branches, after this callback has shown its own dialog.
                return true;
            }
        });
        mPingHandler.request();
    }
}
