/*
 * Runs the second page of lever-lock registration. Once Bluetooth and the GPS provider are on and
 * a server ping succeeds, it scans for reg-pack advertisers, connects to the first usable hit,
 * enables notifications on one GATT characteristic, and hands the exchange to a reg-pack listener.
 * Three listener fields on the shared BleDeviceManager pass control between these phases and share
 * the mRegConnecting flag and the reconnect timestamp. A 60-second timer bounds the attempt;
 * onStop pauses it and onStart resumes it. On completion, or on error 301 with an ungrouped key,
 * the stored key gets the owner fragment's pending fields, is saved into its group and is sent to
 * ModulePreRegHandler.
 */
package com.alneza.smartliving.ui.newdeivce.lock;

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
import com.alneza.smartliving.nprotocol.ProductConsts;
import com.alneza.smartliving.nprotocol.pdu.PreEventData;
import com.alneza.smartliving.ui.newdeivce.doorlock.NewDeviceCacheData;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The pending device type, name, group id and model code live on the owning fragment (see
 * getOwnerFragment). The listeners are fields so that addListener and removeListener add and
 * remove the same instances.
 */
public class RegSmartLockLeverLockP2Fragment extends PageFragment {
    /**
     * Time of the last disconnect, failed connect or discovery pass. A new reg-pack scan hit is
     * ignored until at least 1000 ms after it.
     */
    private long mRegReconnectTimestamp = 0;
    /**
     * True from the moment a scan hit schedules a connect until discovery, disconnect, failure or
     * a terminal registration event. While true, further scan hits cannot schedule a second
     * connect.
     */
    private boolean mRegConnecting = false;
    /**
     * Set only when onConnected arrives while a connect is pending, and reset on every path that
     * resets mRegConnecting.
     */
    private boolean mRegBluetoothConnected = false;
    /**
     * Non-null exactly while the 60-second registration timeout is armed. onStop and
     * onDisconnectedAll read that as "registration in progress".
     */
    private TimerTask mRegTimeoutTask;

    // Registration that was in progress when the screen stopped, restarted in onStart
    private boolean mRegResumeScan = false;

    // Posts the delayed reg-pack connect on the main looper
    private final Handler mConnectHandler = new Handler();

    /**
     * Non-null while a ping request is outstanding, so reqeustPing returns early instead of
     * starting a second one.
     */
    private PingHandler mPingHandler;
    /**
     * Non-null while a pre-registration request is outstanding; requestModulePreReg returns early
     * while it is set.
     */
    private ModulePreRegHandler mModulePreRegHandler;


    /**
     * The activity and parent fragment are assigned directly as fields; only the page index and
     * title go into the arguments bundle.
     */
    public static RegSmartLockLeverLockP2Fragment newInstance(BaseActivity parentActivity, RegSmartLockLeverLockFragment parentFragment, int pageIdx, String pageTitle) {
        RegSmartLockLeverLockP2Fragment fragment = new RegSmartLockLeverLockP2Fragment();
        fragment.mParentActivity = parentActivity;
        fragment.mParentFragment = parentFragment;
        Bundle args = getPageArgs(pageIdx, pageTitle);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.registration_smart_lock_lever_lock_p2, container, false);
        // Fixes the owner's pending type to the lever-lock code. A null or empty pending name is
        // replaced with the default lever-lock name, so later key updates have a name to copy.
        getOwnerFragment().mTmpDeivceType = ProductConsts.LockType.SMART_LEVER_LOCK.v;
        if( getOwnerFragment().mTmpDeviceName == null || getOwnerFragment().mTmpDeviceName.length() == 0 ) {
            getOwnerFragment().mTmpDeviceName = getString(R.string.default_lever_lock_name);
        }

        return root;
    }


    /**
     * Called from the timer thread, so the dialog is posted to the UI thread. Dismissing it resets
     * the connection flags and closes the parent fragment. An exception from show() is only
     * logged.
     */
    private void onRegTimeout() {
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OkDialogFragment dlg = CommonUI.createOkDialog(mParentActivity.getString(R.string.DIALOG_CONTENTS_21_8_TITLE), mParentActivity.getString(R.string.DIALOG_CONTENTS_21_8), null);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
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

    @Override
    public boolean onClickedNext() {
        if( BleDeviceManager.getInstance().checkBluetoothState() == false ) {
            CommonUI.showToast(mParentActivity, R.string.DIALOG_TITLE_1_2);
            return false;
        }

        if( CommonInfo.isEnabledGpsProvider(mParentActivity) == false ) {
            CommonUI.showToast(mParentActivity, R.string.DIALOG_TITLE_1_3);
            return false;
        }

        reqeustPing();
        return false;
    }

    /**
     * Called only from the ping success callback. Cancelling the progress dialog stops the timeout
     * and the scan, then closes the parent fragment. Listeners are registered before the scan
     * starts so that the first scan result has a receiver.
     */
    private void startRegProcess() {
        showRegProgress(R.string.STATUS_PROGRESS_62_10, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stopTimeout();
                stopScan();
                dialog.dismiss();
                mParentFragment.closeFragment();
            }
        });

        addListener();
        startTimeout();
        startScan();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resumes a registration that onStop interrupted: listeners, a fresh 60 s timeout and a
        // new scan. The progress dialog is not shown again.
        if (mRegResumeScan) {
            mRegResumeScan = false;
            addListener();
            startTimeout();
            startScan();
        }
    }

    @Override
    public void onStop() {
        // Abandons any pending connect: the flags are cleared, listeners are detached and the
        // delayed connect Runnable is removed. The scan is stopped only when a timeout was armed,
        // meaning registration was active.
        super.onStop();

        mRegConnecting = false;
        mRegBluetoothConnected = false;
        hideProgress();
        // Must be read before stopTimeout below, which nulls mRegTimeoutTask.
        mRegResumeScan = mRegTimeoutTask != null;
        stopTimeout();

        removeListener();
        if (mRegResumeScan)
            stopScan();
        mConnectHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * The cast assumes newInstance was given a RegSmartLockLeverLockFragment, which holds the
     * pending type, name, group id and model code.
     */
    private RegSmartLockLeverLockFragment getOwnerFragment() {
        return (RegSmartLockLeverLockFragment)mParentFragment;
    }

    //
    // Timeout Timer
    //
    private void startTimeout() {
        // Cancelling any previous task first keeps at most one timeout scheduled. The timer calls
        // onRegTimeout after 60000 ms.
        stopTimeout();
        mRegTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                onRegTimeout();
            }
        };

        TimerTaskHandler.getTimer().schedule(mRegTimeoutTask, 60000);
    }

    /**
     * Nulling the field is what marks registration as inactive for onStop and onDisconnectedAll.
     */
    private void stopTimeout() {
        if (mRegTimeoutTask != null) {
            mRegTimeoutTask.cancel();
            mRegTimeoutTask = null;
        }
    }


    //
    // Scan Process
    //
    private void startScan() {
        // Filters on the advertised name only; the mode check in onScanResult decides which hits
        // are used. The 55000L passed to startLeScan is 5000 ms less than the 60000 ms
        // registration timeout.
        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        ScanFilter filter = new ScanFilter.Builder().setDeviceName("iRe_PK").build();
        filters.add(filter);

        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        BleDeviceManager.getInstance().startLeScan(filters, settings, 55000L);
    }

    private void stopScan() {
        BleDeviceManager.getInstance().stopLeScan();
    }

    private BleDeviceManager.OnScanResultListener mBleScanResultListener = new BleDeviceManager.OnScanResultListener() {

        @Override
        public void onStartScan(List<ScanFilter> filters) {
        }

        @Override
        public void onScanResult(BleAdvertisingData.Mode mode, int version, String deviceName, BluetoothDevice device) {
            // Only reg-pack advertisements matter. The scan stops on the first such hit, even when
            // the connect is then skipped.
            if (BleAdvertisingData.Mode.isRegPackMode(mode)) {
                BleDeviceManager.getInstance().stopScan();

                long now = System.currentTimeMillis();
                // Debounce example: with mRegReconnectTimestamp at 10000 and a hit at 10400, 400 <
                // 1000, so the hit is dropped; a hit at 11000 passes. The flag blocks a second hit
                // while a connect is already scheduled.
                if( mRegConnecting == false && now - mRegReconnectTimestamp >= 1000) {
                    mRegConnecting = true;
                    final String connAddress = device.getAddress();
                    final int moduleVersion = version;

                    // Connect after a short delay once the scan has been stopped.
                    mConnectHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BleDeviceManager.getInstance().connectToRegPackDevice(connAddress, moduleVersion);
                        }
                    }, 600);
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan only hides the progress. The timeout task stays armed and later ends
            // the flow through onRegTimeout.
            hideRegProgress();
        }

        @Override
        public void onStopScan() {
        }
    };


    //
    // Connection
    //
    private BleDeviceManager.ConnectionListener mBleConnectionListener = new BleDeviceManager.ConnectionListener() {

        @Override
        public void onConnected(BleDeviceInfo di) {
            // Connections that were not started by this page (flag false) leave the state
            // unchanged.
            if (mRegConnecting) {
                mRegBluetoothConnected = true;
            }
        }

        @Override
        public void onDiscovered(BleDeviceInfo di) {
            // Walks every service for the fixed service UUID and its fixed characteristic. On a
            // match it swaps in this page's reg-pack listener, fills in the device info (lock type
            // from the owner, address, write characteristic) and turns on notifications.
            if (BleAdvertisingData.Mode.isRegPackMode(di.mode)) {
                List<BluetoothGattService> serviceList = di.mGatt.getServices();
                if (serviceList != null && serviceList.size() > 0) {
                    for (BluetoothGattService service : serviceList) {
                        if ("687AFFE0-EC41-482E-87D9-D05230C28F42".equalsIgnoreCase(service.getUuid().toString())) {
                            List<BluetoothGattCharacteristic> list = service.getCharacteristics();
                            for (BluetoothGattCharacteristic c : list) {
                                if ("687AFFE1-EC41-482E-87D9-D05230C28F42".equalsIgnoreCase(c.getUuid().toString())) {
                                    BleDeviceManager.getInstance().removeAllNProtocolRegPackListener();
                                    BleDeviceManager.getInstance().addNProtocolRegPackListener(mRegPackListener);
                                    di.lockType = getOwnerFragment().mTmpDeivceType;
                                    di.deviceAddress = di.getBleAddress();
                                    di.characteristicWrite = c;

                                    di.mGatt.setCharacteristicNotification(c, true);
                                    // 00002902 is the standard Client Characteristic Configuration
                                    // Descriptor; writing ENABLE_NOTIFICATION_VALUE to it enables
                                    // notifications on the peripheral. If the descriptor is
                                    // absent, nothing is written and stopScan is not called.
                                    BluetoothGattDescriptor d = c.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                    if (d != null) {
                                        stopScan();
                                        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        di.mGatt.writeDescriptor(d);
                                        // This break leaves only the characteristic loop; the
                                        // outer service loop keeps iterating.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // Runs after every reg-pack discovery, matched or not, so the flags reset and the
                // 1000 ms reconnect window restarts here. Further progress arrives through
                // mRegPackListener.
                mRegConnecting = false;
                mRegBluetoothConnected = false;
                mRegReconnectTimestamp = System.currentTimeMillis();
            }
        }

        @Override
        public void onDisconnected(BleDeviceInfo di, int gattStatus, int newState) {
            // Clears the connection state and restarts the 1000 ms reconnect window. The
            // registration timeout keeps running.
            mRegConnecting = false;
            mRegBluetoothConnected = false;
            mRegReconnectTimestamp = System.currentTimeMillis();

            hideProgress();
        }


        @Override
        public void onDisconnectedAll() {
            // Losing all connections also cancels the registration timeout and, while
            // registration is in progress, ends it.
            boolean regActive = mRegTimeoutTask != null;
            // regActive is read above because this call nulls the task it depends on.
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
        public void onConnectionFailed(BleDeviceInfo di, int gattStatus, int newState) {
            // Resets the same state as onDisconnected but leaves the progress indicator as it is.
            mRegConnecting = false;
            mRegBluetoothConnected = false;
            mRegReconnectTimestamp = System.currentTimeMillis();
        }
    };


    //
    // Lock Event
    //
    BleDeviceManager.NProtocolRegPackListener mRegPackListener = new BleDeviceManager.NProtocolRegPackListener() {

        @Override
        public void onProgress(BleDeviceInfo binfo, int event, int obj) {

        }

        @Override
        public void onPreEvent(final BleDeviceInfo binfo, final int msgId, PreEventData data) {
            // Message ids 6 and 22 end registration with the popup_ble_full dialog; other
            // pre-events are ignored. The flags, progress, timeout and parent fragment are cleaned
            // up only when the dialog is dismissed.
            if (msgId == 6 || msgId == 22) {
                OkDialogFragment dlg = CommonUI.createOkDialog(mParentActivity.getString(R.string.popup_ble_full), null);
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
                try {
                    dlg.show(getFragmentManager(), "dinfo");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // On success, the stored key for the normalized address is typed, renamed, moved to the
        // pending group and saved. The device is then disconnected and server pre-registration is
        // requested. 5000 ms later the activity finishes with RESULT_OK.
        @Override
        public void onCompleted(BleDeviceInfo binfo) {
            // (record lock key state)
            mRegConnecting = false;
            mRegBluetoothConnected = false;
            hideProgress();

            stopTimeout();

            // Both the key lookup and the later disconnect use the normalized form of the address.
            String deviceAddress = NCrypto.normalizeMacAddress(binfo.deviceAddress);
            KeyData key = KeyManager.getInstance().getKeyWithAddress(deviceAddress);

            if( key != null ) {
                String tmp = key.getGroupId();
                // The device is removed from its old group only when that old id is non-null and
                // differs from the pending group id. If the ids match, the removal is skipped and
                // addDevice below runs on the same group.
                if( tmp != null && tmp.equals(getOwnerFragment().mTmpGroupId) == false ) {
                    GroupManager.getInstance().removeDeviceFromGroup(tmp, deviceAddress);
                }

                key.lock_type = ProductConsts.LockType.SMART_LEVER_LOCK.v;
                key.lock_name = getOwnerFragment().mTmpDeviceName;
                key.group_id = getOwnerFragment().mTmpGroupId;
                key.lockModelCode = getOwnerFragment().mTmpModelCode;
                KeyManager.getInstance().save();

                GroupData group = GroupManager.getInstance().getGroup(key.group_id);
                group.addDevice(key.module_bdaddr);
                GroupManager.getInstance().save();
            }
            // The disconnect happens whether or not a stored key was found.
            BleDeviceManager.getInstance().disconnectFromDevice(deviceAddress);

            if (key != null) {
                String groupName = GroupManager.getInstance().getGroup(key.getGroupId()).name;
                String keyName = key.lock_name;
                requestModulePreReg(key, groupName, keyName);
            }

            // (show success process)
            TimerTaskHandler.getTimer().schedule(new TimerTask() {
                // Runs on the shared timer thread 5000 ms after completion, whether or not the
                // pre-registration request has answered.
                @Override
                public void run() {
                    mParentActivity.setResult(Activity.RESULT_OK, null);
                    mParentActivity.finish();
                }
            }, 5000);
        }

        @Override
        public void onError(final int errorCode, BleDeviceInfo binfo, int errorSubCode, int moduleErrorCode) {
            mRegConnecting = false;
            mRegBluetoothConnected = false;
            hideRegProgress();
            hideProgress();

            stopTimeout();


            // binfo is not final, so this final copy lets the 301 dismiss listener read the device
            // address after onError returns.
            final BleDeviceInfo fbinfo = binfo;
            if( errorCode == 101) {
                OkDialogFragment dlg = CommonUI.createOkDialog(mParentActivity.getString(R.string.popup_error_001), null);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        hideRegProgress();
                        mParentFragment.closeFragment();
                    }
                });
                try {
                    dlg.show(getFragmentManager(), "dinfo");
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } else {
                switch( errorCode ) {
                    // 301 is the only error that can still save the key: a stored key with no
                    // group id, or with a group that no longer exists, gets the pending fields,
                    // the cached profile photo, a group and a pre-registration request. A key that
                    // already has a valid group is left unchanged.
                    case 301:
                        OkDialogFragment dlg = CommonUI.createOkDialog(mParentActivity.getString(R.string.popup_error_reg_pack_002), null);
                        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                hideRegProgress();
                                try {
                                    String deviceAddress = NCrypto.normalizeMacAddress(fbinfo.deviceAddress);
                                    KeyData key = KeyManager.getInstance().getKeyWithAddress(deviceAddress);
                                    if( key != null ) {
                                        String groupId = key.getGroupId();
                                        Intent i = new Intent();
                                        i.putExtra("tab", 0);
                                        i.putExtra("gid", groupId);
                                        mParentActivity.setResult(Activity.RESULT_OK, i);
                                    }
                                } catch(Exception e) {
                                }
                                // Runs even when the lookup throws; the empty catch only skips
                                // setting the result. With no key, no result intent is set before
                                // finishing.
                                mParentActivity.finish();
                            }
                        });

                        String deviceAddress = NCrypto.normalizeMacAddress(binfo.deviceAddress);
                        KeyData key = KeyManager.getInstance().getKeyWithAddress(deviceAddress);
                        if( key != null ) {
                            if( key.group_id == null || GroupManager.getInstance().getGroup(key.group_id) == null ) {

                                key.lock_type = ProductConsts.LockType.SMART_LEVER_LOCK.v;
                                key.lock_name = getOwnerFragment().mTmpDeviceName;
                                key.group_id = getOwnerFragment().mTmpGroupId;
                                key.lockModelCode = getOwnerFragment().mTmpModelCode;

                                try {
                                    Context ctx = mParentActivity.getApplicationContext();
                                    // The cached photo is moved to the image directory under the
                                    // key's device id. On any exception it is logged and keyIcon
                                    // keeps its previous value.
                                    String imageFile = CommonInfo.getImagePath(ctx) + "/"+ key.getDeviceId();
                                    key.keyIcon = Utils.moveFile(NewDeviceCacheData.getInstance().mProfileTempPhotoPath, imageFile);
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }

                                // The cached new-device data is cleared whether or not the photo
                                // move succeeded.
                                NewDeviceCacheData.getInstance().clearData();
                                KeyManager.getInstance().save();

                                GroupData group = GroupManager.getInstance().getGroup(key.group_id);
                                group.addDevice(key.module_bdaddr);
                                GroupManager.getInstance().save();

                                String groupName = group.name;
                                String keyName = key.lock_name;
                                requestModulePreReg(key, groupName, keyName);
                            }
                        }

                        try {
                            dlg.show(getFragmentManager(), "dinfo");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // 302 and 303 share the same title and differ only in the description; both
                    // close the parent fragment on dismiss.
                    case 302:
                        dlg = CommonUI.createOkDialog(R.string.popup_error_reg_pack_001, R.string.popup_error_reg_pack_001_desc, null);
                        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                hideRegProgress();
                                mParentFragment.closeFragment();
                            }
                        });
                        try {
                            dlg.show(getFragmentManager(), "dinfo");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 303:
                        dlg = CommonUI.createOkDialog(R.string.popup_error_reg_pack_001, R.string.popup_error_reg_pack_not_supported_model, null);
                        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                hideRegProgress();
                                mParentFragment.closeFragment();
                            }
                        });
                        try {

                            dlg.show(getFragmentManager(), "dinfo");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Any other code, including codes not listed here, gets the generic error
                    // dialog.
                    default:
                        dlg = CommonUI.createOkDialog(mParentActivity.getString(R.string.popup_error_000), null);
                        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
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
            }
        }
    };

    /**
     * Removes every listener of each kind from the shared manager, not only this page's, before
     * adding this page's scan and connection listeners. The reg-pack listener is added later in
     * onDiscovered, once the characteristic is found.
     */
    private void addListener() {
        BleDeviceManager mgr = BleDeviceManager.getInstance();
        mgr.removeAllOnScanResultListener();
        mgr.removeAllConnectionListener();
        mgr.removeAllNProtocolRegPackListener();
        mgr.addOnScanResultListener(mBleScanResultListener);
        mgr.addConnectionListener(mBleConnectionListener);
    }

    /**
     * Removes only this page's three listener instances, leaving any others registered.
     */
    private void removeListener() {
        BleDeviceManager mgr = BleDeviceManager.getInstance();

        mgr.removeOnScanResultListener(mBleScanResultListener);
        mgr.removeConnectionListener(mBleConnectionListener);
        mgr.removeNProtocolRegPackListener(mRegPackListener);
    }


    /**
     * Guarded by mPingHandler, so repeated Next taps start only one request. Success clears the
     * guard and starts registration. On error the guard is cleared and a dialog is shown: code 7
     * gets the network-error text and any other code the server-failure text.
     */
    public void reqeustPing() {
        if( mPingHandler != null ) {
            return;
        }

        mPingHandler = new PingHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mPingHandler = null;
                startRegProcess();
            }

            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler h) {
                mPingHandler = null;
                try {
                    if (errorCode == 7) {
                        CommonUI.createOkDialog(R.string.lock_reg_popup_title, R.string.excepton_str_reg_network_error, R.string.ok, null).show(getFragmentManager(), "dinfo");
                    } else {
                        CommonUI.createOkDialog(R.string.lock_reg_popup_title, R.string.server_fail, R.string.ok, null).show(getFragmentManager(), "dinfo");
                    }
                } catch(Exception e) { }
                return true;
            }
        });
        mPingHandler.request();
    }

    /**
     * Names requestModulePreReg with its three parameter types, so that token refresh can repeat
     * the same call with the same arguments.
     */
    public Callback mRequestModulePreRegCb = new Callback(this, "requestModulePreReg", KeyData.class, String.class, String.class);
    /**
     * One request at a time. On success the key's standaloneNotificationSetting is set and saved.
     * On an expired-token response the token is refreshed and the call retried through
     * mRequestModulePreRegCb, and progress stays shown; other errors hide progress and return
     * false.
     */
    public void requestModulePreReg(final KeyData key, final String gropName, final String keyName) {
        if( mModulePreRegHandler != null ) {
            return;
        }

        mModulePreRegHandler = new ModulePreRegHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {

            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mModulePreRegHandler = null;
                hideProgress();

                if( key != null ) {
                    key.standaloneNotificationSetting = true;
                    KeyManager.getInstance().save();
                }
            }

            @Override
            public boolean onError(int i, NetworkProtocolHandler h) {
                mModulePreRegHandler = null;
                // The null check covers an error with no response object; the cast assumes a V2
                // response.
                V2Res res = (V2Res)h.m_res;
                if( res != null && res.isExpiredToken() ) {
                    // access token 만료 -> 다시 받아서 저장하도록 한다.
                    V2Handler.requestRefreshToken(mParentActivity, getFragmentManager(), mRequestModulePreRegCb, key, gropName, keyName);
                    return true;
                }
                hideProgress();
                return false;
            }
        });
        // Progress is shown before the request and hidden on success or on any error other than an
        // expired token.
        showProgress();
        mModulePreRegHandler.request(key, gropName, keyName);
    }
}
