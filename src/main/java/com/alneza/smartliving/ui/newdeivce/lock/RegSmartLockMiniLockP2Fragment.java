/*
 * Drives the second page of mini-lock registration, from a server ping through BLE discovery of a
 * lock in reg-pack mode to saving its key and group. Tapping next checks Bluetooth and GPS, pings
 * the server and, on success, shows a cancellable progress dialog, attaches the scan and
 * connection listeners, arms a 60 s timeout and starts a low-latency scan. A reg-pack
 * advertisement stops the scan and schedules a connect; on service discovery the notify
 * characteristic is enabled and the reg-pack listener takes over. Completion or error arrives on
 * that listener, which updates KeyManager and GroupManager, sends the module pre-registration
 * request and closes the page or finishes the activity. The flags mRegConnecting,
 * mRegBluetoothConnected, mRegReconnectTimestamp and the non-null mRegTimeoutTask (meaning
 * registration is running) are shared by all the callbacks, and onStop/onStart pause and restart
 * the scan.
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
 * Registration page whose listener fields are attached to and removed from the BleDeviceManager
 * singleton, so only one such page should hold them at a time.
 */
public class RegSmartLockMiniLockP2Fragment extends PageFragment {


    // 서버에서 disconnect 발생하더라도 1초는 대기
    private long mRegReconnectTimestamp = 0;

    /**
     * Set when a connect is scheduled for a reg-pack advertisement; while true, further
     * advertisements are ignored, and every disconnect, failure, discovery, completion or error
     * clears it.
     */
    private boolean mRegConnecting = false;
    /**
     * Set only by onConnected while a connect is pending, and cleared everywhere mRegConnecting
     * is.
     */
    private boolean mRegBluetoothConnected = false;

    /**
     * Non-null only while a pre-registration request is in flight; it blocks a second request
     * until the receiver clears it.
     */
    private ModulePreRegHandler mModulePreRegHandler;
    /**
     * Non-null only while a ping is in flight, so repeated taps on next start one ping at a time.
     */
    private PingHandler mPingHandler;

    // timeout 체크
    private TimerTask mRegTimeoutTask;

    // Registration that was in progress when the screen stopped, restarted in onStart
    private boolean mRegResumeScan = false;

    // Posts the delayed reg-pack connect on the main looper
    private final Handler mConnectHandler = new Handler();


    //================================================================================================================================================
    public static RegSmartLockMiniLockP2Fragment newInstance(BaseActivity parentActivity, RegSmartLockMiniLockFragment owner, int pageType, String pageImage) {

        // Parent references are stored straight on the fields, while page type and image go
        // through the arguments bundle built by getPageArgs.
        RegSmartLockMiniLockP2Fragment page = new RegSmartLockMiniLockP2Fragment();
        page.mParentActivity = parentActivity;
        page.mParentFragment = owner;
        page.setArguments(getPageArgs(pageType, pageImage));
        return page;
    }

    //================================================================================================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // fragment page layout
        View pageView = inflater.inflate(R.layout.registration_smart_lock_mini_lock_p2, container, false);

        // The pending device type and name live on the owner fragment, so later steps such as
        // onCompleted read them from there.
        getOwnerFragment().mTmpDeivceType = ProductConsts.LockType.SMART_MINI_LOCK.v;
        // A null or empty name is replaced with the default mini-lock name, and a name the user
        // already entered is kept.
        if (getOwnerFragment().mTmpDeviceName == null || getOwnerFragment().mTmpDeviceName.length() == 0) {
            getOwnerFragment().mTmpDeviceName = getString(R.string.default_mini_lock_name);
        }
        return pageView;

    }

    //================================================================================================================================================
    private void onRegTimeout() {
        // The timeout fires on the shared Timer thread, so the dialog must be built and shown on
        // the UI thread.
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OkDialogFragment dinfo = CommonUI.createOkDialog(mParentActivity.getString(R.string.DIALOG_CONTENTS_21_8_TITLE), mParentActivity.getString(R.string.DIALOG_CONTENTS_21_8), null);
                dinfo.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Resetting state only when the dialog is dismissed keeps the progress
                        // visible behind the dialog until the user confirms.
                        mRegConnecting = false;
                        mRegBluetoothConnected = false;
                        hideRegProgress();
                        mParentFragment.closeFragment();
                    }
                });

                try {
                    // DialogFragment.show can throw once the fragment manager has saved its state,
                    // so the failure is only logged.
                    dinfo.show(getFragmentManager(), "dinfo");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onClickedNext() {

        // Registration needs both Bluetooth on and the location provider enabled, since BLE scan
        // results need location on Android; either missing stops here with a toast.
        if (BleDeviceManager.getInstance().checkBluetoothState() == false) {
            CommonUI.showToast(mParentActivity, R.string.DIALOG_TITLE_1_2);
            return false;
        }

        if (CommonInfo.isEnabledGpsProvider(mParentActivity) == false) {
            CommonUI.showToast(mParentActivity, R.string.DIALOG_TITLE_1_3);
            return false;
        }

        // Registration itself starts only from the ping's success callback, so false is returned
        // on every path here.
        reqeustPing();
        return false;
    }

    private void startRegProcess() {

        // Cancelling the progress dialog stops the timeout and scan before closing the page, so
        // neither can fire after it is gone.
        showRegProgress(R.string.STATUS_PROGRESS_62_30, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                stopTimeout();
                stopScan();
                dlg.dismiss();
                mParentFragment.closeFragment();
            }
        });

        // Listeners are attached before the scan so no early scan result is missed, and the
        // timeout is armed before scanning so it covers the whole attempt.
        addListener();
        startTimeout();
        startScan();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set by onStop only when a timeout task was running, i.e. registration was in progress;
        // resuming re-attaches listeners and gives a fresh 60 s timeout.
        if (mRegResumeScan) {
            mRegResumeScan = false;
            addListener();
            startTimeout();
            startScan();
        }
    }

    //================================================================================================================================================
    @Override
    public void onStop() {
        super.onStop();

        // All connection state is dropped on stop, so after onStart a new advertisement is needed
        // before any connect.
        mRegConnecting = false;
        mRegBluetoothConnected = false;
        hideProgress();
        // Must be read before stopTimeout, which nulls mRegTimeoutTask.
        mRegResumeScan = mRegTimeoutTask != null;
        stopTimeout();
        removeListener();
        // The scan is stopped only if registration was active, leaving scans owned by other
        // screens alone.
        if (mRegResumeScan)
            stopScan();
        // Drops a connect still waiting in its 600 ms delay, so no connection starts while the
        // page is stopped.
        mConnectHandler.removeCallbacksAndMessages(null);
    }

    //================================================================================================================================================
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //================================================================================================================================================
    private RegSmartLockMiniLockFragment getOwnerFragment() {
        return (RegSmartLockMiniLockFragment) mParentFragment;
    }


    /* ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
     *
     *  Timeout 관련
     *
     * ----------------------------------------------------------------------------------------------------------
     */
    private void startTimeout() {
        // Cancelling first keeps at most one timeout pending, so calling this again restarts the
        // 60 s window rather than adding a second timer.
        stopTimeout();

        mRegTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                onRegTimeout();
            }
        };
        // Scheduled on the shared Timer in milliseconds: 60000 ms is 60 s after the scan starts.
        TimerTaskHandler.getTimer().schedule(mRegTimeoutTask, 60000);
    }
    private void stopTimeout() {
        // Cancelling and nulling together matter because the rest of the page treats a non-null
        // task as registration in progress.
        if (mRegTimeoutTask != null) {
            mRegTimeoutTask.cancel();
            mRegTimeoutTask = null;
        }
    }

    private void startScan() {

        List<ScanFilter> bleStartScanFilters = new ArrayList<ScanFilter>();
        ScanFilter scanFilter = (new ScanFilter.Builder()).build();
        bleStartScanFilters.add(scanFilter);

        ScanSettings bleScanSettings = (new ScanSettings.Builder()).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        // Scans in low-latency mode without a filter, so every advertisement reaches onScanResult
        // and is filtered there by mode.
        BleDeviceManager.getInstance().startLeScan(null/*filters*/, bleScanSettings, 55000L);
    }

    //================================================================================================================================================
    private void stopScan() {
        BleDeviceManager.getInstance().stopLeScan();
    }

    private void addListener() {
        BleDeviceManager manager = BleDeviceManager.getInstance();
        // Clearing every scan, connection and reg-pack listener on the singleton first means only
        // this page's listeners receive events; the reg-pack listener is added later, in
        // onDiscovered.
        manager.removeAllOnScanResultListener();
        manager.removeAllConnectionListener();
        manager.removeAllNProtocolRegPackListener();
        manager.addOnScanResultListener(mBleScanResultListener);
        manager.addConnectionListener(mBleConnectionListener);
    }

    private void removeListener() {
        BleDeviceManager manager = BleDeviceManager.getInstance();
        manager.removeOnScanResultListener(mBleScanResultListener);
        manager.removeConnectionListener(mBleConnectionListener);
        // Removes only this page's listeners, unlike addListener, which clears all of them.
        manager.removeNProtocolRegPackListener(mRegPackListener);
    }

    //================================================================================================================================================
    private BleDeviceManager.OnScanResultListener mBleScanResultListener = new BleDeviceManager.OnScanResultListener() {
        @Override
        public void onStartScan(List<ScanFilter> filters) {

        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan only hides the progress; the timeout stays armed and still ends the
            // attempt.
            hideRegProgress();
        }

        @Override
        public void onScanResult(BleAdvertisingData.Mode mode, int version, String deviceName, BluetoothDevice device) {

            if (BleAdvertisingData.Mode.isRegPackMode(mode)) {

                // Any reg-pack advertisement stops the scan, even when a connect is already
                // pending or the 1 s guard rejects it.
                BleDeviceManager.getInstance().stopScan();
                long now = System.currentTimeMillis();
                if (mRegConnecting == false) {
                    // Enforces a gap of at least 1000 ms since the last disconnect or failure;
                    // e.g. a disconnect at t=10000 ms and an advertisement at t=10600 ms gives 600
                    // < 1000, so no connect is scheduled.
                    if (now - mRegReconnectTimestamp >= 1000) {
                        mRegConnecting = true;
                        // Address and version are copied into finals so the delayed Runnable can
                        // capture them; mRegConnecting is already true, so advertisements during
                        // the 600 ms wait are ignored.
                        final String connAddress = device.getAddress();
                        final int moduleVersion = version;
                        // The connect is posted on the fragment's handler so it can be cancelled
                        // when the screen stops.
                        mConnectHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BleDeviceManager.getInstance().connectToRegPackDevice(connAddress, moduleVersion);
                            }
                        }, 600);
                    }
                }
            }
        }

        @Override
        public void onStopScan() { }
    };
    
    //================================================================================================================================================
    private BleDeviceManager.ConnectionListener mBleConnectionListener = new BleDeviceManager.ConnectionListener() {
        @Override
        public void onConnected(BleDeviceInfo device) {
            // Only connections this page asked for count; a connect event with no pending request
            // leaves the flag false.
            if (mRegConnecting) {
                mRegBluetoothConnected = true;
            }

        }

        @Override
        public void onDisconnected(BleDeviceInfo device, int status, int newState) {

            // Stamping the time arms the 1 s guard in onScanResult against reconnecting straight
            // away.
            mRegConnecting = false;
            mRegBluetoothConnected = false;
            mRegReconnectTimestamp = System.currentTimeMillis();

            // Only the general progress is hidden here; the registration progress dialog and the
            // timeout stay in place.
            hideProgress();
        }

        @Override
        public void onDisconnectedAll() {

            // Losing all connections cancels the timeout and, while registration is in progress,
            // ends it, so no timeout dialog follows.
            boolean regActive = mRegTimeoutTask != null;
            // Stopping the timeout here is why the timeout dialog cannot appear after all
            // connections drop.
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

            // No dialog is shown on failure; the timeout still running is what ends the attempt if
            // no retry succeeds.
            mRegConnecting = false;
            mRegBluetoothConnected = false;
            mRegReconnectTimestamp = System.currentTimeMillis();

        }

        @Override
        public void onDiscovered(BleDeviceInfo device) {

            // Discovery on devices not advertising reg-pack mode is ignored, and those devices
            // keep the connecting flags unchanged.
            if (!BleAdvertisingData.Mode.isRegPackMode(device.mode)) {
                return ;
            }
            // Walks the GATT services for the registration service and its characteristic;
            // UUID.toString yields lowercase, hence equalsIgnoreCase against the uppercase
            // constants.
            List<BluetoothGattService> gattServices = device.mGatt.getServices();
            if (gattServices != null && gattServices.size() > 0) {
                for (BluetoothGattService service : gattServices) {
                    // Every service with this UUID is searched; the break below exits only the
                    // characteristic loop.
                    if ("687AFFE0-EC41-482E-87D9-D05230C28F42".equalsIgnoreCase(service.getUuid().toString())) {

                        List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();
                        for (BluetoothGattCharacteristic c : gattCharacteristics) {
                            if ("687AFFE1-EC41-482E-87D9-D05230C28F42".equalsIgnoreCase(c.getUuid().toString())) {

                                // 이전 NProtocol 등록 리스너를 모두 제거
                                final BleDeviceManager manager = BleDeviceManager.getInstance();
                                // Exactly one reg-pack listener is kept, so results from an
                                // earlier attempt cannot reach a stale listener.
                                manager.removeAllNProtocolRegPackListener();
                                manager.addNProtocolRegPackListener(mRegPackListener);

                                // 디바이스 정보에 등록할 장치의 타입 저장
                                device.lockType = getOwnerFragment().mTmpDeivceType;
                                // deviceAddress is what onCompleted and onError later normalize to
                                // find the KeyData.
                                device.deviceAddress = device.getBleAddress();

                                // The same characteristic both receives notifications and is used
                                // for writes.
                                device.characteristicWrite = c;
                                // This only enables delivery of notifications on the phone side;
                                // the peripheral starts sending them after the CCCD write below.
                                device.mGatt.setCharacteristicNotification(c, true);

                                // 실제 notification enable
                                BluetoothGattDescriptor descriptor = c.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                // 0x2902 is the standard Client Characteristic Configuration
                                // descriptor; without it nothing is written and the scan keeps
                                // running.
                                if (descriptor != null) {
                                    stopScan();
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    device.mGatt.writeDescriptor(descriptor);
                                    // Writing ENABLE_NOTIFICATION_VALUE to the CCCD turns
                                    // notifications on at the lock, after which BleDeviceManager
                                    // reports through mRegPackListener.
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // The connecting state is reset whether or not the characteristic was found, so a new
            // advertisement may be handled after the 1 s guard.
            mRegConnecting = false;
            mRegBluetoothConnected = false;
            mRegReconnectTimestamp = System.currentTimeMillis();
        }
    };


    /* ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
     *
     *  BLE 연결관련
     *
     * ----------------------------------------------------------------------------------------------------------
     */
    // 등록 절차의 결과를 받는 리스너
    BleDeviceManager.NProtocolRegPackListener mRegPackListener = new BleDeviceManager.NProtocolRegPackListener() {

        @Override
        public void onProgress(BleDeviceInfo device, int command, int progress) {

        }

        @Override
        public void onCompleted(BleDeviceInfo device) {

            // Stopping the timeout first keeps the timeout dialog from appearing over the success
            // path.
            mRegConnecting = false;
            mRegBluetoothConnected = false;
            hideProgress();
            stopTimeout();

            // Keys are looked up by normalized MAC address; with no key, nothing is saved and no
            // pre-registration is sent, but the activity still finishes.
            String address = NCrypto.normalizeMacAddress(device.deviceAddress);
            KeyData key = KeyManager.getInstance().getKeyWithAddress(address);
            if (key != null) {
                // key 정보 저장
                String old_gid = key.getGroupId();
                // A key already in another group is removed from it first, so the device does not
                // remain in two groups.
                if (old_gid != null && !old_gid.equals(getOwnerFragment().mTmpGroupId))	{ // 기존 그룹과 신규 그룹이 다른 경우
                    GroupManager.getInstance().removeDeviceFromGroup(old_gid, address);
                }

                // Type, name, group and model code come from the pending values collected by the
                // owner fragment's pages.
                key.lock_type = ProductConsts.LockType.SMART_MINI_LOCK.v;
                key.lock_name = getOwnerFragment().mTmpDeviceName;
                key.group_id = getOwnerFragment().mTmpGroupId;
                key.lockModelCode = getOwnerFragment().mTmpModelCode;

                // The key is saved before the group is updated, so the group's device entry refers
                // to an already stored key.
                KeyManager.getInstance().save();

                // 그룹에 추가 후 그룹 저장
                GroupData group = GroupManager.getInstance().getGroup(key.group_id);
                // The group is looked up by the new group id, and the key's module_bdaddr, not the
                // normalized lookup address, is what gets added.
                group.addDevice(key.module_bdaddr);
                GroupManager.getInstance().save();
            }

            // disconnect
            BleDeviceManager.getInstance().disconnectFromDevice(address);

            // The group name is read again from GroupManager after the save so the
            // pre-registration request carries the stored name.
            if (key != null) {
                String groupName = GroupManager.getInstance().getGroup(key.getGroupId()).name;
                String deviceName = key.lock_name;

                // Runs while the 5 s wait below counts down, giving the server request time before
                // the activity finishes.
                requestModulePreReg(key, groupName, deviceName);
            }

            // 5초 대기
            TimerTaskHandler.getTimer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread and always reports RESULT_OK with no data, whether
                    // or not a key was found.
                    mParentActivity.setResult(Activity.RESULT_OK, null);
                    mParentActivity.finish();
                }
            }, 1000 * 5);
        }

        @Override
        public void onError(int errorCode, BleDeviceInfo device, int command, int subCode) {

            // Every error first clears state, hides both progress views and stops the timeout, so
            // only the error dialog remains.
            mRegConnecting = false;
            mRegBluetoothConnected = false;
            hideRegProgress();
            hideProgress();
            stopTimeout();

            // Each known code gets its own dialog; every branch except 301 closes this page on
            // dismiss, while 301 finishes the whole activity.
            switch (errorCode) {
                // 101 shows a general error message and closes the page.
                case 101:
                    // Error
                    OkDialogFragment dinfo = CommonUI.createOkDialog(mParentActivity.getString(R.string.popup_error_001), null);
                    dinfo.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            hideRegProgress();
                            mParentFragment.closeFragment();
                        }
                    });
                    try {
                        dinfo.show(getFragmentManager(), "dinfo");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // 301 means the device is already registered: the key is completed locally if
                // needed, then dismissing returns to the group page.
                case 301:
                    // 기등록된 장치 정보를 불러와서 그룹페이지로 이동
                    OkDialogFragment dinfo3 = CommonUI.createOkDialog(mParentActivity.getString(R.string.popup_error_reg_pack_002), null);
                    dinfo3.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            hideRegProgress();

                            try {
                                // The key is looked up again at dismiss time so the group id
                                // reflects any group assigned in the block below; the lookup is
                                // wrapped so any failure still reaches finish.
                                String address = NCrypto.normalizeMacAddress(device.deviceAddress);
                                KeyData key = KeyManager.getInstance().getKeyWithAddress(address);
                                if (key != null) {
                                    String groupId = key.getGroupId();

                                    Intent intent = new Intent();
                                    intent.putExtra("tab", 0);
                                    intent.putExtra("gid", groupId);
                                    mParentActivity.setResult(Activity.RESULT_OK, intent);
                                }
                            } catch (Exception e) {
                            }
                            mParentActivity.finish();
                        }
                    });

                    // Runs before the dialog is shown, so the key and group are saved whether or
                    // not the user dismisses it.
                    String address = NCrypto.normalizeMacAddress(device.deviceAddress);
                    KeyData key = KeyManager.getInstance().getKeyWithAddress(address);
                    if (key != null) {

                        // An existing key with a valid group is left untouched; only a missing
                        // group id or one with no stored group gets the pending values.
                        if (key.group_id == null || GroupManager.getInstance().getGroup(key.group_id) == null) {

                            // 그룹id가 없거나 유효하지 않은 그룹id 의 경우에만 저장한다
                            key.lock_type = ProductConsts.LockType.SMART_MINI_LOCK.v;
                            key.lock_name = getOwnerFragment().mTmpDeviceName;
                            key.group_id = getOwnerFragment().mTmpGroupId;
                            key.lockModelCode = getOwnerFragment().mTmpModelCode;

                            // Profile Photo가 있다면 move
                            try {
                                // The temporary profile photo is moved into the image folder under
                                // the device id; a failed move is only logged and does not stop
                                // saving.
                                Context context = mParentActivity.getApplicationContext();
                                String destlocation = CommonInfo.getImagePath(context) + "/" + key.getDeviceId();
                                key.keyIcon = Utils.moveFile(NewDeviceCacheData.getInstance().mProfileTempPhotoPath, destlocation);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The cache is cleared even if the photo move failed, so leftover data
                            // cannot leak into the next registration.
                            NewDeviceCacheData.getInstance().clearData();

                            KeyManager.getInstance().save();
                            // 그룹에 추가 후 그룹 저장
                            GroupData group = GroupManager.getInstance().getGroup(key.group_id);
                            // Same order as onCompleted: key saved first, then the device added to
                            // its group and the groups saved.
                            group.addDevice(key.module_bdaddr);
                            GroupManager.getInstance().save();

                            // Module Pre Reg
                            String groupName = group.name;
                            String deviceName = key.lock_name;
                            // Pre-registration goes out only when local data was filled in here,
                            // not for an already grouped key.
                            requestModulePreReg(key, groupName, deviceName);
                        }
                    }

                    // Shown after the saves; if showing throws, the error is logged and the saved
                    // data stays.
                    try {
                        dinfo3.show(getFragmentManager(), "dinfo");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                // 302 and 303 share a title and differ only in the description, then close the
                // page on dismiss.
                case 302:
                    OkDialogFragment dinfo5 = CommonUI.createOkDialog(R.string.popup_error_reg_pack_001_2, R.string.popup_error_reg_pack_001_desc, null);
                    dinfo5.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            hideRegProgress();
                            mParentFragment.closeFragment();
                        }
                    });
                    try {
                        dinfo5.show(getFragmentManager(), "dinfo");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // 303 uses the not-supported-model description.
                case 303:
                    OkDialogFragment dinfo6 = CommonUI.createOkDialog(R.string.popup_error_reg_pack_001_2, R.string.popup_error_reg_pack_not_supported_model, null);
                    dinfo6.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            hideRegProgress();
                            mParentFragment.closeFragment();
                        }
                    });
                    try {
                        dinfo6.show(getFragmentManager(), "dinfo");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Any other code gets the generic error message and closes the page.
                default:
                    // Error
                    OkDialogFragment dinfo0 = CommonUI.createOkDialog(mParentActivity.getString(R.string.popup_error_000), null);
                    dinfo0.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            hideRegProgress();
                            mParentFragment.closeFragment();
                        }
                    });
                    try {
                        dinfo0.show(getFragmentManager(), "dinfo");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }

        @Override
        public void onPreEvent(BleDeviceInfo device, int errorCode, PreEventData data) {

            // Only these two codes show the popup_ble_full dialog; every other pre-event code is
            // ignored and registration continues.
            if (errorCode == 0x06 ||
                errorCode == 0x16) {
                OkDialogFragment dg = CommonUI.createOkDialog(mParentActivity.getString(R.string.popup_ble_full), null);
                dg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        // State is reset and the timeout stopped only on dismiss, so the timeout
                        // can still fire while this dialog is open.
                        mRegConnecting = false;
                        mRegBluetoothConnected = false;

                        hideRegProgress();
                        stopTimeout();
                        mParentFragment.closeFragment();
                    }
                });
                try {
                    dg.show(getFragmentManager(), "dinfo");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

//================================================================================================================================================
// API - Pre Registration
//================================================================================================================================================
    public Callback mRequestModulePreRegCb = new Callback(this, "requestModulePreReg", KeyData.class, String.class, String.class);
    /**
     * The Callback names this method and its three parameter types as strings, so renaming it or
     * changing its parameters needs the Callback updated to match.
     */
    public void requestModulePreReg(final KeyData key, final String newGroup, final String newName) {

        // A request already in flight makes further calls return at once without queueing them.
        if (mModulePreRegHandler != null) {
            return ;
        }

        // The handler is built with this page's fragment manager and a receiver that clears the
        // in-flight field on both outcomes.
        mModulePreRegHandler = new ModulePreRegHandler(
                mParentActivity,
                getFragmentManager(),
                new NetworkProtocolHandlerReceiver() {

                    @Override
                    public void onResultOk(NetworkProtocolHandler handler) {

                        // Clearing the in-flight field first lets a later call run again.
                        mModulePreRegHandler = null;
                        hideProgress();

                        // Success turns on the key's standalone notification setting and saves it;
                        // a null key skips this.
                        if (key != null) {
                            key.standaloneNotificationSetting = true;
                            KeyManager.getInstance().save();
                        }
                    }

                    @Override
                    public boolean onError(int statusCode, NetworkProtocolHandler handler) {

                        mModulePreRegHandler = null;

                        // m_res is cast to V2Res to check for an expired token; a null response
                        // counts as a plain error.
                        V2Res res = (V2Res)handler.m_res;
                        if (res != null && res.isExpiredToken()) {
                            // The field is already null, so when the refresh completes and the
                            // Callback replays this method with the same key, group and name, the
                            // guard does not block it.
                            V2Handler.requestRefreshToken(mParentActivity, getFragmentManager(), mRequestModulePreRegCb, key, newGroup, newName);
                            return true;
                        }
                        // Progress stays up on the refresh path and is hidden only when the error
                        // is final.
                        hideProgress();
                        return false;
                    }
                });

        showProgress();

        mModulePreRegHandler.request(key, newGroup, newName);
    }

//================================================================================================================================================
// API - Ping
//================================================================================================================================================
    public void reqeustPing() {

        // Repeated taps on next while a ping is pending return here, so only one registration can
        // start per ping.
        if (mPingHandler != null) {
            return ;
        }
        // The ping confirms the server is reachable before any BLE work; the receiver clears
        // mPingHandler on both outcomes so the user can tap again.
        mPingHandler = new PingHandler(
            mParentActivity,
            getFragmentManager(),
            new NetworkProtocolHandlerReceiver() {

                @Override
                public void onResultOk(NetworkProtocolHandler handler) {
                    mPingHandler = null;

                    // Registration (progress, listeners, timeout, scan) starts only after a
                    // successful ping.
                    startRegProcess();
                }

                @Override
                public boolean onError(int statusCode, NetworkProtocolHandler handler) {

                    mPingHandler = null;

                    // Status 7 shows the network error text; any other status shows the server
                    // failure text.
                    if (statusCode == 7) {
                        CommonUI.createOkDialog(R.string.lock_reg_popup_title, R.string.excepton_str_reg_network_error, R.string.ok, null).show(getFragmentManager(), "dinfo");
                    } else {
                        CommonUI.createOkDialog(R.string.lock_reg_popup_title, R.string.server_fail, R.string.ok, null).show(getFragmentManager(), "dinfo");
                    }
                    // Every ping error returns true after its dialog is shown.
                    return true;
                }
            }
        );
        // The request is sent after the field is set, so the guard already holds while the ping
        // runs.
        mPingHandler.request();
    }
}
