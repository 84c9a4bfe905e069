/*
 * Shows the locks of one group as a list, connects to them over Bluetooth LE as they are found,
 * and keeps each row's connection and lock state current from protocol and bridge callbacks.
 * showFragment must set the group, parent and request code before the view is built, because
 * getContentView creates the adapter and then initData fills it from GroupManager and KeyManager.
 * addListener registers the scan, connection, protocol and bridge-timer listeners with shared
 * singletons, and onDestroy removes them. Those listeners change the DeviceData rows held by the
 * adapter and schedule delayed follow-up requests through CallbackHandler, which reach the public
 * request methods through their Callback fields.
 */
package com.alneza.smartliving.ui.main.home;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.SmartLivingService;
import com.alneza.smartliving.classes.CredentialInfo;
import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.CallbackHandler;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.common.DatabaseManager;
import com.alneza.smartliving.common.Utils;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.popup.FirmwareNotificationPopupFragment;
import com.alneza.smartliving.commonui.popup.OkDialogFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.group.GroupData;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.netprotocol.v2.BridgeConnectionManager;
import com.alneza.smartliving.netprotocol.v2.v2handler.BridgeStatusGetHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.DeviceCtrlHandler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.BridgeStatusGetData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.BridgeStatusGetRes;
import com.alneza.smartliving.nprotocol.BleAdvertisingData;
import com.alneza.smartliving.nprotocol.BleDeviceInfo;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.nprotocol.NCommand;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.NEvent;
import com.alneza.smartliving.nprotocol.NProtocolNormalDefaultListener;
import com.alneza.smartliving.nprotocol.pdu.AlarmReportData;
import com.alneza.smartliving.nprotocol.pdu.ConnectionData;
import com.alneza.smartliving.nprotocol.pdu.CredentialData;
import com.alneza.smartliving.nprotocol.pdu.GetTraceData;
import com.alneza.smartliving.nprotocol.pdu.PreEventData;
import com.alneza.smartliving.ui.main.event.EventFragment;
import com.alneza.smartliving.ui.main.event.EventHistoryData;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DeviceListFragment extends BaseFragment {
    private static final String TAG = "";
    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;

    /**
     * Child screens return these codes into onFragmentResult; one more code, 803, is handled there
     * by its literal value.
     */
    public static final int REQCODE_DEVICE_DETAIL = 201;
    public static final int REQCODE_DEVICE_EVENT = 202;
    public static final int REQCODE_DEVICE_SETTGINS = 801;
    public static final int REQCODE_KEY_INFO = 802;

    /**
     * Receives onFragmentResult with mRequestCode and RESULT_OK when this screen closes by the
     * back key, the app bar button, or because its group no longer exists.
     */
    private BaseFragment mParentFragment;
    private SwipeRefreshLayout mSrReflesh;
    private RecyclerView mRvDeviceList;
    public String mGroupName;
    private DeviceAdapter mAdptDevice;
    /**
     * Must be non-null before initData runs, since initData calls hasBridge and reads id on it
     * without a check.
     */
    public GroupData mGroup;

    /**
     * Each dialog field is set to null when its dialog is dismissed, so a non-null value means
     * that dialog is on screen or being shown.
     */
    FirmwareNotificationPopupFragment mFwNotificationDlg;
    OkDialogFragment mFwBridgeNotificationDlg;

    /**
     * Reuses an instance already registered under the class's simple name, if one exists, and sets
     * its fields before showing it. A null group throws here, because group.name is read.
     */
    public static void showFragment(BaseActivity activity, BaseFragment parent, int requestCode, GroupData group) {
        BaseFragment fragment = (DeviceListFragment) activity.getSupportFragmentManager().findFragmentByTag(DeviceListFragment.class.getSimpleName());
        if (fragment == null) {
            fragment = new DeviceListFragment();
        }
        fragment.mParentActivity = activity;
        ((DeviceListFragment)fragment).mParentFragment = parent;
        fragment.mRequestCode = requestCode;
        ((DeviceListFragment)fragment).mGroup = group;
        ((DeviceListFragment)fragment).mGroupName = group.name;
        BaseFragment.showFragment(activity, R.id.content_container, fragment, true);
    }

    @Override
    protected boolean isStaticFragment() {
        return true;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter is created before initData, which clears and fills it. It also gets
        // mBleConnectionListener, so the adapter and this fragment share one connection listener.
        View rootView = inflater.inflate(R.layout.fragment_main_home_device_list, null, false);

        mSrReflesh = rootView.findViewById(R.id.main_home_device_swipe_refresh);
        mSrReflesh.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        mSrReflesh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A scan starts only when there is at least one row, at least one row is
                // disconnected, Bluetooth is on and the GPS provider is enabled. Otherwise the
                // spinner is stopped here, because only onStopScan or onScanFailed would clear it
                // after a scan.
                if (mAdptDevice.getItemCount() > 0 && mAdptDevice.getDisconnectedItemCount() > 0 && BleDeviceManager.getInstance().checkBluetoothState()
                        && CommonInfo.isEnabledGpsProvider(mParentActivity)) {
                    startScan();
                } else {
                    mSrReflesh.setRefreshing(false);
                }
            }
        });

        mRvDeviceList = rootView.findViewById(R.id.main_home_device_list);
        mRvDeviceList.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdptDevice = new DeviceAdapter(mParentActivity, this, mGroupName, mBleConnectionListener);
        mRvDeviceList.setAdapter(mAdptDevice);

        initAppBar();
        initData();
        // Registers after initData, so callbacks cannot reach the adapter before it has its rows.
        addListener("cv");

        return rootView;
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Listeners are registered again each time a child screen returns.
        addListener("of");
        if (requestCode == REQCODE_DEVICE_DETAIL) {
            if (resultCode == Activity.RESULT_OK) {
                // The device detail screen can delete the group, so a missing group is reported to
                // the parent and this screen closes instead of being rebuilt.
                if (GroupManager.getInstance().getGroup(mGroup.id) == null) {
                    if (mRequestCode > 0) {
                        mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
                    }
                    closeFragment();
                    return;
                }
                initData();
            }
            notifyDataSetChanged();
            return;

        } else if (requestCode == REQCODE_DEVICE_EVENT) {
            if (resultCode == Activity.RESULT_OK) {
                notifyDataSetChanged();
            }
            // Event results skip the base handler, and the list is refreshed only on RESULT_OK.
            return ;

        } else if (requestCode == REQCODE_DEVICE_SETTGINS) {
            // Settings and key-info results refresh the list and then still reach the base handler
            // below.
            notifyDataSetChanged();

        } else if (requestCode == REQCODE_KEY_INFO) {
            notifyDataSetChanged();

        } else if (requestCode == 803) {
            if (resultCode == Activity.RESULT_OK) {
                // Code 803 rebuilds the rows only on RESULT_OK, but refreshes the list in either
                // case.
                initData();
            }
            notifyDataSetChanged();
            return;
        }
        super.onFragmentResult(requestCode, resultCode, data);
    }

    /**
     * Posts the refresh to the UI thread. Unlike notifyDeviceListDataSetChanged, it does not check
     * the adapter for null.
     */
    private void notifyDataSetChanged() {
        mParentActivity.runOnUiThread(new Runnable() {
            @Override public void run() {
                mAdptDevice.notifyDataSetChanged();
            }
        });
    }
    
    @Override
    public void onResume() {
        super.onResume();
        notifyDeviceListDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the addListener calls. addListener runs from several places, so whether
        // repeated adds pile up depends on the managers' add and remove methods.
        removeListener("od");
    }

    private void initAppBar() {
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.DARK);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);

        // The back button reports RESULT_OK to the parent before closing, the same as
        // onBackPressed.
        setAppBarLeftImage(AppBar.LeftImageType.BACK, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
                closeFragment();
            }
        });
        setAppBarTitle(mGroupName);
    }

    /**
     * Reloads groups and keys from storage, then rebuilds the rows. Each device id of the group
     * becomes a row only if KeyManager has a key for that address, and each row gets the
     * BleDeviceInfo cached for the key's MAC address. For example, a group with three ids where
     * one key was deleted gives two rows.
     */
    private void initData() {
        GroupManager.getInstance().load();
        KeyManager.getInstance().load();

        mAdptDevice.clearData();
        boolean hasNewFirmware = false;
        ArrayList<DeviceData> arrData = new ArrayList<>();
        if (mGroup != null && mGroup.devices != null && mGroup.devices.size() > 0) {
            for (int i = 0; i < mGroup.devices.size(); i++) {
                String tid = mGroup.devices.get(i);
                KeyData keyData = KeyManager.getInstance().getKeyWithAddress(tid);
                if (keyData != null) {
                    DeviceData deviceData = new DeviceData(keyData);
                    String addr = keyData.getDeviceMacAddress();

                    deviceData.binfo = BleDeviceManager.getInstance().getBleDeviceInfo(addr);
                    arrData.add(deviceData);
                    // One device with newer firmware is enough to show the firmware popup; if no
                    // device has it, any open popup is hidden.
                    hasNewFirmware |= deviceData.hasNewFirmware();
                }
            }
        }
        mAdptDevice.setData(arrData);
        mAdptDevice.notifyDataSetChanged();

        if (hasNewFirmware) {
            showFirmwareGuidePopup();

        } else {
            hideFirmwareGuidePopup();
        }

        // Asks the server for the bridge's status. Its reply can start a bridge firmware update.
        if (mGroup.hasBridge()) {
            requestBridgeStatus(mGroup.getBridgeAddress());
        }

        // Checked after GroupManager.load, so a group removed elsewhere closes this screen. It is
        // looked up by the id of this fragment's own GroupData.
        if (GroupManager.getInstance().getGroup(mGroup.id) == null) {
            if (mRequestCode > 0) {
                mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
            }
            closeFragment();
            return ;
        }
    }

    /**
     * Repeats initData's firmware check on fresh DeviceData objects, without touching the adapter.
     * It can only hide the firmware popup and never shows it.
     */
    private void checkFwUpdate() {
        boolean hasNewFirmware = false;
        if (mGroup != null && mGroup.devices != null && mGroup.devices.size() > 0) {
            for (int i = 0; i < mGroup.devices.size(); i++) {
                String tid = mGroup.devices.get(i);
                KeyData keyData = KeyManager.getInstance().getKeyWithAddress(tid);
                if (keyData != null) {
                    DeviceData deviceData = new DeviceData(keyData);
                    String addr = keyData.getDeviceMacAddress();

                    deviceData.binfo = BleDeviceManager.getInstance().getBleDeviceInfo(addr);
                    hasNewFirmware |= deviceData.hasNewFirmware();
                }
            }
        }
        if (!hasNewFirmware) {
            hideFirmwareGuidePopup();
        }
    }

    @Override
    public void onFocusChange(boolean isFocused) {
        super.onFocusChange(isFocused);
        if (isFocused) {
            addListener("fc");
            // When focus returns, listeners are re-registered and a scan is started after 500 ms
            // on the background handler, but only if some row is disconnected and Bluetooth is on.
            // The GPS check used by swipe refresh is not made here.
            if (mAdptDevice.getItemCount() > 0 && mAdptDevice.getDisconnectedItemCount() > 0
                    && BleDeviceManager.getInstance().checkBluetoothState()) {
                getBackgroundHandler().postDelayed(new Runnable() {
                    @Override public void run() {
                        // Listeners are registered again just before scanning, in case they were
                        // removed during the delay.
                        addListener("fc");
                        startScan();
                    }
                }, 500);
            }
            notifyDeviceListDataSetChanged();
        }
    }

    /**
     * Scans only for advertisements carrying that device name, in low-latency mode. When the
     * service is null nothing starts, so no onStopScan follows to clear the refresh spinner.
     */
    public void startScan() {
        if (getService() != null) {
            List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
            ScanFilter scanFilter = new ScanFilter.Builder().setDeviceName("iRe_PK").build();
            scanFilters.add(scanFilter);

            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            BleDeviceManager.getInstance().startLeScan(scanFilters, scanSettings, 7000L);
        }
    }

    /**
     * Protocol and scan callbacks call this from Bluetooth threads, so the refresh is posted to
     * the UI thread. The null check covers calls made before getContentView has created the
     * adapter.
     */
    public void notifyDeviceListDataSetChanged() {
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdptDevice != null) {
                    mAdptDevice.notifyDataSetChanged();
                }
            }
        });

    }

    /**
     * Removes any fragment found under the class's simple name and reuses the one held in
     * mFwNotificationDlg. It returns early when that dialog is already added, so repeated calls
     * from initData do not stack popups.
     */
    public void showFirmwareGuidePopup() {
        FragmentManager fm = mParentActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(FirmwareNotificationPopupFragment.class.getSimpleName());
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        if (mFwNotificationDlg == null) {
            mFwNotificationDlg = new FirmwareNotificationPopupFragment();
        }
        if (mFwNotificationDlg.isAdded()) {
            return ;
        }

        // Clearing the field on dismiss means the next call builds a new dialog instead of reusing
        // a dismissed one.
        mFwNotificationDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mFwNotificationDlg = null;
            }
        });
        mFwNotificationDlg.mParentActivity = mParentActivity;
        mFwNotificationDlg.show(getFragmentManager(), "FUD");

        // Running pending transactions at once makes isAdded true before the next call, so a quick
        // second call still returns early.
        try { getFragmentManager().executePendingTransactions(); } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * getDialog can be null before the dialog has been created; that exception, like any other
     * here, is caught so hiding cannot throw. dismissAllowingStateLoss lets it be called after the
     * activity has saved its state.
     */
    public void hideFirmwareGuidePopup() {
        try {
            if (mFwNotificationDlg != null && mFwNotificationDlg.getDialog().isShowing()) {
                mFwNotificationDlg.dismissAllowingStateLoss();
                mFwNotificationDlg = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Keeps at most one bridge guide dialog. The field is cleared when the dialog is dismissed or
     * when showing it throws, so a later call can show it again.
     */
    public void showFirmwareBridgeGuidePopup() {
        if (mFwBridgeNotificationDlg != null) {
            return ;
        }
        try {
            mFwBridgeNotificationDlg = CommonUI.createOkDialog(R.string.popup_sec_reg_bridge_guide_title, R.string.popup_sec_reg_bridge_guide_desc, null);
            mFwBridgeNotificationDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mFwBridgeNotificationDlg = null;
                }
            });
            FragmentManager fm = mParentActivity.getSupportFragmentManager();
            mFwBridgeNotificationDlg.show(fm, "dinfo");
        } catch (Exception e) {
            mFwBridgeNotificationDlg = null;
        }
    }

    /**
     * 테스트용 디버그 메시지 출력용
     */
    private void showDebugToast(final String msg) {
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonUI.showToast(mParentActivity, msg);
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Reports RESULT_OK to the parent before the base class handles the key.
        mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
        return super.onBackPressed();
    }

    /**
     * Returns the application-wide service; startScan checks it for null.
     */
    private SmartLivingService getService() {
        return SmartLivingApplication.getApp().getService();
    }

    /**
     * Ties to the method below by its name string and parameter types, so a rename or a change to
     * the parameters must be made in both places. The trailing arguments given to runLaterOnce
     * must match String and Boolean.
     */
    Callback mCbBle11GetLockStatus = new Callback(this, "requestBle11GetLockStatus", String.class, Boolean.class);
    /**
     * Asks the lock for its status and refreshes the list when a reply arrives. When
     * callLatestTrace is true it then asks for the latest trace record of the same connAddress.
     * Errors are ignored.
     */
    public void requestBle11GetLockStatus(final String connAddress, final Boolean callLatestTrace) {
        BleDeviceManager.getInstance().request11GetLockStatus(connAddress, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                address = NCrypto.normalizeMacAddress(address);
                DeviceData deviceData = mAdptDevice.getData(address);
                try {
                    notifyDeviceListDataSetChanged();
                } catch (Exception e) {
                }
                if (callLatestTrace != null && callLatestTrace) {
                    requestBle74B6LatestTraceData(connAddress);
                }
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {

            }
        });
    }

    Callback mCbBle74B8Disconnect = new Callback(this, "requestBle74B8Disconnect", String.class);
    public void requestBle74B8Disconnect(final String connAddress) {
        // Sends the disconnect command with no listener; the connection listener's onDisconnected
        // handles the result.
        BleDeviceManager.getInstance().reqeust74B8Disconnect(connAddress, null);
    }

    Callback mCbBle74B6LatestTraceData = new Callback(this, "requestBle74B6LatestTraceData", String.class);
    /**
     * Fetches the latest trace record and stores it as an event. The record is parsed into
     * LogData, turned into history data by EventFragment.parseLogData for this address's row, and
     * saved with the raw bytes as hex, the device id, the key slot and the event type.
     */
    public void requestBle74B6LatestTraceData(final String connAddress) {
        BleDeviceManager.getInstance().request74B6GetAllTraceData(connAddress, 4, 0, 0, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                if (data instanceof GetTraceData) {
                    GetTraceData traceData = (GetTraceData)data;
                    if (traceData != null) {
                        GetTraceData.LogData logData = GetTraceData.LogData.parse(traceData.logData);
                        if (logData != null) {
                            address = NCrypto.normalizeMacAddress(connAddress);
                            DeviceData deviceData = mAdptDevice.getData(address);
                            EventHistoryData histData = EventFragment.parseLogData(mParentActivity, deviceData, logData, null, null);

                            if (histData != null) {
                                try {
                                    // event log data 저장
                                    String traceLog = NCrypto.byteArrayToHexString(traceData.logData);
                                    String deviceId = deviceData.keyData.getDeviceId();
                                    int keyIndex = deviceData.keyData.keySlot;
                                    int eventTypeVal = histData.m_eEventType.v;
                                    // offlineUTC is in seconds and stored times are in
                                    // milliseconds; for example 1,600,000,000 becomes
                                    // 1,600,000,000,000. The 1000L keeps the product a long.
                                    long eventTime = logData.offlineUTC * 1000L;
                                    String contents = histData.getLogString();

                                    // A null deviceData, which happens when the address has no row
                                    // here, fails inside this try block and is caught, so no event
                                    // is saved.
                                    DatabaseManager.getInstance().insertEvent(deviceId, keyIndex, traceLog, eventTypeVal, eventTime, contents, null, null);
                                    notifyDeviceListDataSetChanged();
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {

            }
        });
    }

    Callback mCbBle7479GetLockProtocolVersion = new Callback(this, "requestBle7479GetLockProtocolVersion", String.class);
    /**
     * Requests the lock protocol version; no listener is passed, so any reply is handled
     * elsewhere.
     */
    public void requestBle7479GetLockProtocolVersion(final String connAddress) {
        BleDeviceManager.getInstance().request7479GetLockProtocolVersion(connAddress, null);
    }

    private NEvent.OnEventListener mNProtocolOnEventListener = new NEvent.OnEventListener() {
        @Override
        public void onData(String address, int cmdId, int value, String text, Object data) {
            address = NCrypto.normalizeMacAddress(address);
            DeviceData deviceData = mAdptDevice.getData(address);

            if (cmdId == NCommand.CMD_ID_74B6_GET_TRACE_RECORDS) {
                GetTraceData traceData = (GetTraceData)data;
            }
        }

        @Override
        public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
            // 오류 이벤트
        }
    };

    //////////////////////////////////////////////////////////////////////////////////
    private void addListener(String reason) {
        // Registers four listeners with the singleton managers. All four are field initializers,
        // so they exist before any lifecycle method can call this.
        BleDeviceManager bleMgr = BleDeviceManager.getInstance();
        bleMgr.addOnScanResultListener(mBleScanResultListener);
        bleMgr.addConnectionListener(mBleConnectionListener);
        BleDeviceManager.getInstance().addNProtocolNormalListener(mNProtocolNormalListener);
        BridgeConnectionManager.getInstance().addOnBridgeTimerListener(mBridgeConnectionListener);
    }

    /**
     * Mirrors addListener, removing the same four listener objects.
     */
    private void removeListener(String reason) {
        BleDeviceManager bleMgr = BleDeviceManager.getInstance();
        bleMgr.removeOnScanResultListener(mBleScanResultListener);
        bleMgr.removeConnectionListener(mBleConnectionListener);
        BleDeviceManager.getInstance().removeNProtocolNormalListener(mNProtocolNormalListener);
        BridgeConnectionManager.getInstance().deleteOnBridgeTimerListener(mBridgeConnectionListener);
    }

    private BleDeviceManager.OnScanResultListener mBleScanResultListener = new BleDeviceManager.OnScanResultListener() {
        @Override
        public void onStartScan(List<ScanFilter> scanFilter) {
        }

        // Ending a scan and a failed scan are handled the same way: the swipe spinner stops, the
        // adapter is told, and the list is refreshed.
        @Override
        public void onStopScan() {
            mSrReflesh.setRefreshing(false);
            mAdptDevice.onStopScan();
            notifyDeviceListDataSetChanged();
        }

        @Override
        public void onScanFailed(int errorCode) {
            mSrReflesh.setRefreshing(false);
            mAdptDevice.onStopScan();
            notifyDeviceListDataSetChanged();
        }

        @Override
        public void onScanResult(BleAdvertisingData.Mode mode, int moduleVersion, String deviceName, BluetoothDevice device) {
            // In normal mode, a device is connected only when it passes each check in turn: a key
            // exists for its MAC, the key belongs to this group, it has a row, it is connected
            // neither by BLE nor through the bridge, it is not already connecting, and its cached
            // info does not already show both connections up.
            if (BleAdvertisingData.Mode.isNormalMode(mode)) {
                String address = device.getAddress();
                String macAddress = NCrypto.normalizeMacAddress(address);

                KeyData keyData = KeyManager.getInstance().getKeyWithAddress(macAddress);
                if (keyData == null) {
                    return ;
                }

                if (mGroup == null || mGroup.id == null || !mGroup.id.equalsIgnoreCase(keyData.group_id)) {
                    return ;
                }

                DeviceData deviceData = mAdptDevice.getData(macAddress);
                if (deviceData == null) {
                    return ;
                }

                if (deviceData.isConnectedBle() || deviceData.isBridgeConnection()) {
                    return ;
                }
                // The advertised module version is recorded even if a connection attempt is
                // already under way.
                deviceData.refBleVersion = moduleVersion;

                if (deviceData.connecting) {
                    return ;
                }

                if (deviceData.binfo != null && deviceData.binfo.bluetoothConnectionSt && deviceData.binfo.nprotocolConnectionSt) {
                    if (deviceData.binfo != null && deviceData.binfo.bluetoothConnectionSt && deviceData.binfo.nprotocolConnectionSt) {
                        notifyDeviceListDataSetChanged();
                    }
                    return ;
                }

                // connecting is set before connectToNormalDevice, so another advertisement from
                // the same lock during the attempt stops at the connecting check above.
                deviceData.connecting = true;
                notifyDeviceListDataSetChanged();
                BleDeviceManager.getInstance().connectToNormalDevice(mBleConnectionListener, address, moduleVersion);

            } else if (BleAdvertisingData.Mode.isDoorBellMode(mode)) {
                // 벨 패턴으로 진동 발생
                Utils.vibrateForBell(getContext());

                // 벨 소리 발생
                Utils.playSound(getContext());

                OkDialogFragment dlg = CommonUI.createOkDialog("Someone pressing doorbell", null);
                dlg.show(getFragmentManager(), "bell");
            }
        }
    };


    // Normal mode connection listener
    private BleDeviceManager.ConnectionListener mBleConnectionListener = new BleDeviceManager.ConnectionListener() {
        @Override
        public void onConnected(BleDeviceInfo binfo) {
            // Devices the service handles for auto unlock are left alone by this screen.
            String address = binfo.getBleAddress();
            String macAddress = NCrypto.normalizeMacAddress(address);

            if (SmartLivingApplication.getApp().getService().hasAutoUnlock(macAddress)) {
                return ;
            }

            DeviceData deviceData = mAdptDevice.getData(macAddress);
            if (deviceData == null) {
                return ;
            }
            deviceData.setBridgeConnection(false);
            deviceData.binfo = binfo;

            // Marks the Bluetooth link up only for connections this screen started. connecting
            // stays true until the N-protocol link is also up, which
            // mNProtocolNormalListener.onConnected sets.
            if (deviceData.connecting) {
                binfo.bluetoothConnectionSt = true;
            }

            if (binfo.bluetoothConnectionSt && binfo.nprotocolConnectionSt) {
                deviceData.connecting = false;
            }
        }

        @Override
        public void onDisconnected(BleDeviceInfo binfo, int status, int newState) {
            // Falls back to deviceAddress when the BLE address is not available.
            String addr = binfo.getBleAddress();
            if (addr == null) {
                addr = binfo.deviceAddress;
            }

            addr = NCrypto.normalizeMacAddress(addr);

            DeviceData deviceData = mAdptDevice.getData(addr);
            if (deviceData == null) {
                return ;
            }
            // Clearing connecting and both link flags lets the next scan result for this lock
            // start a new connection.
            deviceData.connecting = false;
            binfo.bluetoothConnectionSt = false;
            binfo.nprotocolConnectionSt = false;

            notifyDeviceListDataSetChanged();
        }

        @Override
        public void onDisconnectedAll() {
            try {
                if(mAdptDevice != null ) {
                    mAdptDevice.onStopScan();
                }
            } catch ( Exception e) {
            }
        }

        @Override
        public void onConnectionFailed(BleDeviceInfo binfo, int status, int newState) {
            // Resets the row the same way onDisconnected does, but has no fallback to
            // deviceAddress.
            String addr = binfo.getBleAddress();
            addr = NCrypto.normalizeMacAddress(addr);

            DeviceData deviceData = mAdptDevice.getData(addr);
            if (deviceData == null) {
                return ;
            }
            deviceData.connecting = false;
            binfo.bluetoothConnectionSt = false;
            binfo.nprotocolConnectionSt = false;

            notifyDeviceListDataSetChanged();}

        @Override
        public void onDiscovered(BleDeviceInfo binfo) {
            // In normal mode, finds the characteristic with the fixed UUID inside the service with
            // the fixed UUID, keeps it as the write characteristic, and turns on notifications.
            // 00002902 is the standard Client Characteristic Configuration descriptor, so writing
            // ENABLE_NOTIFICATION_VALUE to it makes the lock send notifications.
            if (BleAdvertisingData.Mode.isNormalMode(binfo.mode)) {
                for (BluetoothGattService gattService : binfo.mGatt.getServices()) {
                    if ("687AFFE0-EC41-482E-87D9-D05230C28F42".equalsIgnoreCase(gattService.getUuid().toString())) {
                        for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                            if ("687AFFE1-EC41-482E-87D9-D05230C28F42".equalsIgnoreCase(gattCharacteristic.getUuid().toString())) {
                                binfo.deviceAddress = binfo.getBleAddress();
                                binfo.characteristicWrite = gattCharacteristic;

                                binfo.mGatt.setCharacteristicNotification(gattCharacteristic, true);
                                BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                if (descriptor != null) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                                    binfo.mGatt.writeDescriptor(descriptor);
                                    // This break leaves only the characteristic loop; the outer
                                    // loop keeps checking the remaining services. Without the
                                    // descriptor, notifications are enabled only on the phone side
                                    // and nothing is written.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Handles N-protocol events by code. A credential event whose type is BLE and whose slot
     * matches this phone's key slot starts a rescan. One code refreshes the list and fetches the
     * latest trace after 500 ms, another only refreshes it, and code 17 sets an Integer lock state
     * when the current state is unknown.
     */
    private BleDeviceManager.NProtocolNormalListener mNProtocolNormalListener = new NProtocolNormalDefaultListener() {
        @Override
        public void onEvent(BleDeviceInfo binfo, int eventCode, int eventParam, Object extras) {
            if (eventCode == 82) {
                CredentialData credData = (CredentialData)extras;
                if (credData != null) {
                    String address = binfo.deviceAddress;
                    String macAddress = NCrypto.normalizeMacAddress(address);
                    KeyData keyData = KeyManager.getInstance().getKeyWithAddress(macAddress);
                    if (keyData != null && credData.type == CredentialInfo.CredentialType.BLE.v && credData.slot == keyData.keySlot) {
                        startScan();
                    }
                }
            } else if (eventCode == 87) { // event 저장
                notifyDeviceListDataSetChanged();
                // latest trace
                CallbackHandler.getInstance().runLaterOnce(mCbBle74B6LatestTraceData, 500, binfo.deviceAddress);
            } else if (eventCode == 89) {
                notifyDeviceListDataSetChanged();
            } else if (eventCode == 17) {
                if (extras != null && extras instanceof Integer) {
                    if (BleDeviceInfo.LockState.LS_DOOR_UNKNOWN_STATE == binfo.getState()) {
                        binfo.setState((Integer)extras);
                    }
                }
                notifyDeviceListDataSetChanged();
            }
        }

        @Override
        public void onConnected(BleDeviceInfo binfo, ConnectionData connInfo) {
            String address = binfo.deviceAddress;
            String macAddress = NCrypto.normalizeMacAddress(address);
            if (SmartLivingApplication.getApp().getService().hasAutoUnlock(macAddress)) {
                return ;
            }

            checkFwUpdate();
            DeviceData deviceData = mAdptDevice.getData(macAddress);
            if (deviceData == null) {
                return ;
            }
            deviceData.binfo = binfo;
            deviceData.connecting = false;
            binfo.bluetoothConnectionSt = true;
            binfo.nprotocolConnectionSt = true;
            deviceData.setBridgeConnection(false);

            if (connInfo != null) {
                // Modes 1, 2 and 238 each show their own message. The lock is disconnected 2500 ms
                // after that message is dismissed, and the lock status step below is skipped.
                if (connInfo.mode == 1) {
                    final BleDeviceInfo fbinfo = binfo;
                    OkDialogFragment dlg = CommonUI.createOkDialog(R.string.firmware_popup_progress, null);
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            CallbackHandler.getInstance().runLaterOnce(mCbBle74B8Disconnect, 2500, fbinfo.deviceAddress);
                        }
                    });
                    dlg.show(getFragmentManager(), "fwinfo");
                    return ;

                } else if (connInfo.mode == 2) {
                    final BleDeviceInfo fbinfo = binfo;
                    OkDialogFragment dlg = CommonUI.createOkDialog(R.string.firmware_popup_recovery, null);
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            CallbackHandler.getInstance().runLaterOnce(mCbBle74B8Disconnect, 2500, fbinfo.deviceAddress);
                        }
                    });
                    dlg.show(getFragmentManager(), "fwinfo");
                    return ;

                } else if (connInfo.mode == 238) {
                    final BleDeviceInfo fbinfo = binfo;
                    OkDialogFragment dlg = CommonUI.createOkDialog(R.string.firmware_popup_error, null);
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            CallbackHandler.getInstance().runLaterOnce(mCbBle74B8Disconnect, 2500, fbinfo.deviceAddress);
                        }
                    });
                    dlg.show(getFragmentManager(), "fwinfo");
                    return ;
                }
            }

            // get lock state
            if (deviceData.keyData != null) {
                // Picks a follow-up by module_version. For example, 40 fetches the lock status
                // after 2500 ms and chains the trace request. 41 with no lock protocol version, or
                // version 0, asks for the version after 5500 ms on a Sec-version module and after
                // 4500 ms otherwise. A null module_version schedules nothing.
                if (deviceData.keyData.module_version != null && deviceData.keyData.module_version < 41) {
                    CallbackHandler.getInstance().runLaterOnce(mCbBle11GetLockStatus, 2500, binfo.deviceAddress, true);
                }
                if (deviceData.keyData.module_version != null && deviceData.keyData.module_version >= 41) {
                    if (deviceData.keyData.lockProtocolVersion == null || deviceData.keyData.lockProtocolVersion == 0) {
                        if (BleDeviceInfo.isSecVersion(binfo.moduleVersion, binfo.mode)) {
                            CallbackHandler.getInstance().runLaterOnce(mCbBle7479GetLockProtocolVersion, 5500, binfo.deviceAddress);
                        } else {
                            CallbackHandler.getInstance().runLaterOnce(mCbBle7479GetLockProtocolVersion, 4500, binfo.deviceAddress);
                        }
                    }
                }
            }
        }

        @Override
        public void onError(int error, BleDeviceInfo binfo, int taskType, int extras) {
            // Any protocol error only refreshes the list, so the rows show the current flags.
            notifyDeviceListDataSetChanged();
        }

        @Override
        public void onProgress(BleDeviceInfo binfo, int taskType, int progressPercent) {
            String address = binfo.deviceAddress;
            String macAddress = NCrypto.normalizeMacAddress(address);
            if (SmartLivingApplication.getApp().getService().hasAutoUnlock(macAddress)) {
                return ;
            }

            // Task type 56 schedules a lock status request 500 ms later, with the trace request
            // chained after it.
            if (taskType == 56) {
                CallbackHandler.getInstance().runLaterOnce(mCbBle11GetLockStatus, 500, binfo.deviceAddress, true);
            }

        }

        @Override
        public void onTraceData(BleDeviceInfo binfo, GetTraceData traceData) {
        }

        @Override
        public void onCompletedBridgeProvision(BleDeviceInfo binfo, int errorCode) {
        }

        @Override
        public void onPreEvent(BleDeviceInfo binfo, int tepcState, PreEventData preEventData) {
            // Calls the default handling first, then re-checks whether the firmware popup can be
            // hidden.
            super.onPreEvent(binfo, tepcState, preEventData);
            checkFwUpdate();
        }

        @Override
        public void onAlarmReportData(BleDeviceInfo binfo, AlarmReportData alarmData) {
            String address = binfo.deviceAddress;
            String macAddress = NCrypto.normalizeMacAddress(address);

            DeviceData deviceData = mAdptDevice.getData(macAddress);
            // The first group of alarm types only refreshes the list. The second also fetches the
            // latest trace record after 500 ms, so the alarm is stored as an event. Other types
            // are ignored.
            switch (alarmData.alarmType) {
                case 18:
                case 21:
                case 24:
                case 27:
                case 35:
                    notifyDeviceListDataSetChanged();
                    break;

                case 19:
                case 22:
                case 25:
                    notifyDeviceListDataSetChanged();
                    CallbackHandler.getInstance().runLaterOnce(mCbBle74B6LatestTraceData, 500, binfo.deviceAddress);
                    break;
            }
        }

        @Override
        public void onDeletedKey(BleDeviceInfo binfo, String message) {
            // Rebuilding may close this screen if the key removal left the group gone. The lock's
            // pre-message arrives on the Bluetooth thread, so the rebuild is posted to the UI thread.
            mParentActivity.runOnUiThread(new Runnable() {
                @Override public void run() { initData(); }
            });
        }
    };

    /**
     * Non-null while a bridge status request is in flight, which keeps a second request from
     * starting. Both result callbacks clear it.
     */
    private BridgeStatusGetHandler mBridgeStatusHandler = null;
    public void requestBridgeStatus(final String bridgeAddress) {
        if (mBridgeStatusHandler != null) {
            return ;
        }
        // A group without a bridge address makes no request.
        if (bridgeAddress == null) {
            return ;
        }
        mBridgeStatusHandler = new BridgeStatusGetHandler(getContext(), getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler task) {
                // Cleared first so that a later initData can query again even if handling this
                // reply fails.
                mBridgeStatusHandler = null;

                if (task.m_res != null && task.m_res instanceof BridgeStatusGetRes) {
                    BridgeStatusGetData data = (BridgeStatusGetData)task.m_res.getData();

                    if (data != null) {
                        if (data.brdg_fw_ver != null) {
                            // If the version string does not parse, fwVer stays 0, which counts as
                            // older than 30007. For example "30006" or an unparsable string shows
                            // the guide and starts the update, while "30007" does neither.
                            int fwVer = 0;
                            try { fwVer = Integer.parseInt(data.brdg_fw_ver); } catch (Exception e) { e.printStackTrace(); }

                            if (fwVer < 30007) {
                                showFirmwareBridgeGuidePopup();
                                // The update request gets no receiver, so its outcome is not
                                // observed here.
                                DeviceCtrlHandler deviceCtrlHandler = new DeviceCtrlHandler(getContext(), getFragmentManager(), null);
                                deviceCtrlHandler.requestFirmwareUpdateOperation(bridgeAddress, "30007",
                                        "https://downloads.example/firmwares/gbridge_00030007_191118_fota_20191121114235.bin");
                            }
                        }
                    }
                }
            }

            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler task) {
                // Every path returns true.
                mBridgeStatusHandler = null;
                BridgeStatusGetRes res = (BridgeStatusGetRes)task.m_res;

                if (res != null) {
                    if (res.isExpiredToken()) {
                        requestRefreshToken();
                        return true;
                    } else {
                        // For codes 417 and 425, the bridge registration status is reset on
                        // DeviceData objects built fresh from the keys rather than on the
                        // adapter's rows. GroupManager.sync follows.
                        if (res.code != null && (res.code == 417 || res.code == 425)) {
                            if (mGroup != null && mGroup.devices != null && mGroup.devices.size() > 0) {
                                for (int i = 0; i < mGroup.devices.size(); i++) {
                                    String tid = mGroup.devices.get(i);
                                    KeyData keyData = KeyManager.getInstance().getKeyWithAddress(tid);

                                    if (keyData != null) {
                                        DeviceData deviceData = new DeviceData(keyData);
                                        deviceData.initBridgeRegStatus();
                                    }
                                }
                            }
                            GroupManager.getInstance().sync();
                        }
                    }
                }
                return true;
            }
        });
        // The bridge address is normalized before the request, as device addresses are elsewhere
        // in this class.
        String address = NCrypto.normalizeMacAddress(bridgeAddress);
        mBridgeStatusHandler.request(address);
    }

    /**
     * When the bridge connection times out, the row is marked as connected neither by bridge nor
     * in progress, so a later scan result can connect it over BLE.
     */
    BridgeConnectionManager.OnBridgeTimerListener mBridgeConnectionListener = new BridgeConnectionManager.OnBridgeTimerListener() {
        @Override
        public void onBridgeConnectionTimeout(DeviceData deviceData) {
            deviceData.setBridgeConnection(false);
            deviceData.connecting = false;
            notifyDeviceListDataSetChanged();
        }
    };

    private static final void printLog(String log) {
    }

}
