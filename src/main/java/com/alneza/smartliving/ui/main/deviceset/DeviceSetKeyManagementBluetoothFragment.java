/*
 * Lists the Bluetooth credentials registered on a lock and lets the user delete one. The path
 * depends on mDevice.isBridgeConnection(): a direct connection talks to the lock over Bluetooth,
 * and a bridge connection sends network requests. showFragment configures an instance, and
 * getContentView builds the list and app bar and then calls initData, which loads the locally
 * stored name and image map and requests the occupied slots. Each reply becomes CredentialInfo
 * rows, merged with that map by a type-plus-slot key and sorted by slot. In ADVANCE lock mode the
 * right app bar button toggles edit mode and leads to a delete prompt, and deletedCredential then
 * updates the rows, the image files and the stored map.
 */
package com.alneza.smartliving.ui.main.deviceset;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.classes.CredentialInfo;
import com.alneza.smartliving.common.CallbackHandler;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.common.Utils;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.popup.OkCancelDialogFragment;
import com.alneza.smartliving.commonui.popup.OkDialogFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.netprotocol.v2.v2handler.DeviceCtrlHandler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlRes;
import com.alneza.smartliving.nprotocol.BleDeviceInfo;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.nprotocol.NEvent;
import com.alneza.smartliving.nprotocol.NMessageHelper;
import com.alneza.smartliving.nprotocol.NProtocolNormalDefaultListener;
import com.alneza.smartliving.nprotocol.pdu.AlarmReportData;
import com.alneza.smartliving.nprotocol.pdu.ConnectionData;
import com.alneza.smartliving.nprotocol.pdu.CredentialListData;
import com.alneza.smartliving.nprotocol.pdu.GetTraceData;
import com.alneza.smartliving.nprotocol.pdu.SettingsData;
import com.alneza.smartliving.settings.Settings;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class DeviceSetKeyManagementBluetoothFragment extends DeviceSetCredentialBaseFragment {
    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;
    /**
     * The tag is an empty string unless mShowLog is true, so with logging off printLog passes an
     * empty tag.
     */
    private static final String TAG = mShowLog? DeviceSetKeyManagementBluetoothFragment.class.getSimpleName(): "";
    private static final void printLog(String message) { SmartLivingApplication.printLog(TAG, message); }
    /**
     * Number of slots the lock reported as supported in the latest list reply; it stays 0 until a
     * reply arrives.
     */
    private int mNumOfSupported = 0;
    /**
     * Chooses the app bar layout and guide text: only ADVANCE mode gets the Edit/Delete button,
     * and NORMAL mode replaces the layout's guide string.
     */
    private SettingsData.LockOperationMode mLockOpMode = SettingsData.LockOperationMode.NORMAL;
    /**
     * Must be set before the view is built. Its keyData supplies the MAC address for Bluetooth
     * requests, the module address that keys the stored map, and keySlot, the one slot this screen
     * refuses to delete.
     */
    public DeviceData mDevice;
    public BaseFragment mRootFragment;

    private KeyManagementAdapter mAdptCredential;
    private RecyclerView mRvBluetoothList;
    private TextView mTvGuide;
    private TextView mTvGuideLink;
    /**
     * Rebuilt as a new list on every non-empty list reply and passed to the adapter, so it holds
     * only the most recent occupied slots.
     */
    private List<CredentialInfo> mLstCredential;
    /**
     * Non-null only while a bridge request awaits its first reply; both network request methods
     * return at once while it is set, so an overlapping request is dropped rather than queued.
     */
    private DeviceCtrlHandler mDeviceCtrlHandler;

    /**
     * Reuses a fragment already registered under this tag, so a repeated call reconfigures that
     * instance instead of adding a second one. All fields are assigned before
     * BaseFragment.showFragment attaches it, because getContentView reads mLockOpMode and mDevice.
     */
    public static void showFragment(BaseActivity parentActivity, BaseFragment rootFragment, BaseFragment parentFragment, int requestCode, SettingsData.LockOperationMode lockOpMode,
                                    DeviceData device) {
        DeviceSetKeyManagementBluetoothFragment f = (DeviceSetKeyManagementBluetoothFragment) parentActivity.getSupportFragmentManager().findFragmentByTag("DeviceSetKeyManagementBluetoothFragment");
        if (f == null) f = new DeviceSetKeyManagementBluetoothFragment();
        f.mParentActivity = parentActivity;
        f.mRootFragment = rootFragment;
        f.mParentFragment = parentFragment;
        f.mRequestCode = requestCode;
        f.mLockOpMode = lockOpMode;
        f.mDevice = device;
        BaseFragment.showFragment(parentActivity, R.id.top_content_container, f, false, 1);
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.device_set_key_management_bluetooth, null, false);
        mTvGuide = root.findViewById(R.id.device_set_key_management_bluetooth_guide);
        // In any other mode the guide text from the layout stays as it is.
        if (mLockOpMode == SettingsData.LockOperationMode.NORMAL) mTvGuide.setText(R.string.GUIDE_TEXT_35_2);
        mTvGuideLink = root.findViewById(R.id.device_set_key_management_bluetooth_link);
        mTvGuideLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        mRvBluetoothList = root.findViewById(R.id.device_set_key_management_bluetooth_list);
        mRvBluetoothList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is given the BLE type and lock mode, and it holds the edit flag and the
        // selection that both app bar handlers read.
        mAdptCredential = new KeyManagementAdapter(mParentActivity, mParentFragment, this, mDevice, mLockOpMode, CredentialInfo.CredentialType.BLE);
        mRvBluetoothList.setAdapter(mAdptCredential);
        initAppBar();
        // initData runs after the adapter exists, because list replies call setData on it.
        initData();
        return root;
    }

    private void initAppBar() {
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        // Edit starts disabled and is enabled only when a list reply contains at least one
        // occupied slot.
        if (mLockOpMode == SettingsData.LockOperationMode.ADVANCE) {
            setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE_TEXT);
            setAppBarRightText(R.string.edit, mOnClickAppBarRight);
            setAppBarRightTextEnabled(false);
        } else {
            setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);
        }
        setAppBarLeftImage(AppBar.LeftImageType.BACK, mOnClickAppBarLeft);
        setAppBarTitle(getString(R.string.APP_BAR_TITLE_34_1));
        setVisibleAppBarShadow(true);
    }

    View.OnClickListener mOnClickAppBarLeft = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // In edit mode the left button acts as Cancel: it returns to normal mode and clears
            // the selection. Otherwise it is Back, which reports RESULT_OK to the parent only when
            // the request code is positive and then closes.
            if (mLockOpMode == SettingsData.LockOperationMode.ADVANCE && mAdptCredential.mIsEditMode) {
                initializeNormalModeAppBar();
                mAdptCredential.initSelectedItem();
            } else {
                if (mRequestCode > 0) mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
                closeFragment();
            }
        }
    };

    View.OnClickListener mOnClickAppBarRight = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The right button means Edit outside edit mode and Delete inside it.
            if (!mAdptCredential.mIsEditMode) {
                changeEditModeAppBar();
            } else {
                if (mAdptCredential.getSelectedItemIndex() != -1) {
                    int slot = mAdptCredential.getSelectedSlot();
                    // A selected slot equal to this device's keySlot is refused with a toast, so
                    // the credential this app itself uses cannot be deleted here.
                    if (slot == mDevice.keyData.keySlot) {
                        CommonUI.showToast(mParentActivity, R.string.credential_message_08);
                        return;
                    }
                    showDeletePopup(slot);
                } else {
                    // With nothing selected, an OK dialog explains that instead of showing the
                    // delete prompt.
                    final OkDialogFragment f = CommonUI.createOkDialog(R.string.credential_message_01, null);
                    try {
                        f.show(getFragmentManager(), "dinfo");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Kept so that a second tap while the prompt is open does nothing; both dialog buttons reset
     * it to null.
     */
    private OkCancelDialogFragment mDlgDelete;
    private void showDeletePopup(final int slot) {
        // Returns early when a previous prompt is still showing, so prompts never stack.
        if (mDlgDelete != null && mDlgDelete.getDialog() != null && mDlgDelete.getDialog().isShowing()) return;
        mDlgDelete = CommonUI.createOkCancelDialog(R.string.DIALOG_TITLE_35_12, R.string.DIALOG_CONTENTS_35_12_1, R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The selection is checked again when OK is pressed, because it may have changed
                // since the prompt opened; slot 0xFF bypasses this check. Otherwise the bridge or
                // the direct Bluetooth path performs the delete.
                if (mAdptCredential.getSelectedItemIndex() == -1 && slot != 0xFF) {
                    CommonUI.showToast(mParentActivity, R.string.credential_message_01);
                } else if (mDevice.isBridgeConnection()) {
                    requestNet51DeleteUserCredential(slot);
                } else {
                    requestBle51DeleteUserCredential(slot);
                }
                // The dialog is dismissed on every branch, including when only the no-selection
                // toast was shown.
                mDlgDelete.dismiss();
                mDlgDelete = null;
            }
        }, R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDlgDelete.dismiss();
                mDlgDelete = null;
            }
        }, true);
        try {
            mDlgDelete.show(getFragmentManager(), "dinfo");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the success callbacks of both delete paths, which may not run on the main thread,
     * so all work is posted to the UI thread. For a single slot it removes the adapter row at the
     * current selection, not the row matching the slot, so the selection must still point at that
     * slot when the reply arrives.
     */
    public void deletedCredential(final int slot) {
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int index = mAdptCredential.getSelectedItemIndex();
                // slot 0xFF stands for all credentials
                if (slot == 0xFF) {
                    mAdptCredential.deleteAllData();
                    // Before the map is emptied, the image file of each stored entry is deleted;
                    // entries with a null or empty image name are skipped.
                    for (CommonInfo.CredentialMapInfo info : mMapCredentialMapInfo.values()) {
                        if (info == null || info.imageName == null || info.imageName.length() <= 0) {
                            continue;
                        }
                        Utils.deleteFile(info.imageName);
                    }
                    mMapCredentialMapInfo.clear();
                    // The emptied map is saved under the module address and the BLE type, so later
                    // loads find no names or images.
                    CommonInfo.setCredentialMapInfo(mParentActivity, mDevice.keyData.module_bdaddr, CredentialInfo.CredentialType.BLE.v, mMapCredentialMapInfo);
                    CommonUI.showToast(mParentActivity, R.string.credential_message_79);
                } else {
                    mAdptCredential.deleteData(index);
                    // The key is the type and then the slot, each as two zero-padded digits: a
                    // type value of 3 and slot 7 give "0307". It matches the key built from list
                    // replies, so the lookup finds the same entry.
                    String slotKey = String.format("%02d%02d", CredentialInfo.CredentialType.BLE.v, slot);
                    CommonInfo.CredentialMapInfo mapInfo = mMapCredentialMapInfo.get(slotKey);
                    if (mapInfo != null && mapInfo.imageName != null && mapInfo.imageName.length() > 0) {
                        Utils.deleteFile(mapInfo.imageName);
                    }
                    mMapCredentialMapInfo.remove(slotKey);
                    CommonInfo.setCredentialMapInfo(mParentActivity, mDevice.keyData.module_bdaddr, CredentialInfo.CredentialType.BLE.v, mMapCredentialMapInfo);
                    // The slot number is formatted into the confirmation text.
                    String msg = getString(R.string.credential_message_82, slot);
                    CommonUI.showToast(mParentActivity, msg);
                }
                // Leaves edit mode afterwards; Edit stays enabled only if rows remain.
                initializeNormalModeAppBar();
            }
        });
    }

    /**
     * Stored display names and image file names for this device's BLE credentials, keyed by the
     * type-plus-slot string. It is loaded once in initData, read on every list reply and written
     * back after each deletion.
     */
    private Map<String, CommonInfo.CredentialMapInfo> mMapCredentialMapInfo;
    public void initData() {
        mMapCredentialMapInfo = CommonInfo.getCredentialMapInfo(mParentActivity, mDevice.keyData.module_bdaddr, CredentialInfo.CredentialType.BLE.v);
        // A null map closes the screen before any request is sent, since every list reply looks
        // slots up in it.
        if (mMapCredentialMapInfo == null) {
            closeFragment();
            return;
        }
        if (mDevice.isBridgeConnection()) {
            requestNet74B1GetRegisteredCredentials();
        } else {
            // The listener is registered here as well as in onStart, so Bluetooth events are
            // already handled when the first request goes out.
            BleDeviceManager.getInstance().addNProtocolNormalListener(mNProtocolNormalListener);
            requestBle74B1GetRegisteredCredentials();
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Only request code 5011 is handled here: on RESULT_OK the adapter rebinds its rows, and
        // every other code goes to the base class.
        if (requestCode == 5011) {
            if (resultCode == Activity.RESULT_OK) {
                mAdptCredential.notifyDataSetChanged();
            }
        } else {
            super.onFragmentResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only direct connections need the Bluetooth listener, because bridge replies arrive
        // through DeviceCtrlHandler; onStop removes it in both cases.
        if (!mDevice.isBridgeConnection()) {
            BleDeviceManager.getInstance().addNProtocolNormalListener(mNProtocolNormalListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        BleDeviceManager.getInstance().removeNProtocolNormalListener(mNProtocolNormalListener);
    }

    /**
     * Only onEvent does any work: events 82 and 83 each request the occupied slot list again, so
     * the rows are reloaded from the lock. All other callbacks are empty.
     */
    private BleDeviceManager.NProtocolNormalListener mNProtocolNormalListener = new NProtocolNormalDefaultListener() {
        @Override
        public void onConnected(BleDeviceInfo deviceInfo, ConnectionData data) { }

        @Override
        public void onEvent(BleDeviceInfo deviceInfo, int eventId, int arg, Object data) {
            if (eventId == 82) {
                requestBle74B1GetRegisteredCredentials();
            } else if (eventId == 83) {
                requestBle74B1GetRegisteredCredentials();
            }
        }

        @Override
        public void onProgress(BleDeviceInfo bleDeviceInfo, int progress, int opcode) { }

        @Override
        public void onError(int error, BleDeviceInfo bleDeviceInfo, int err, int arg) { }

        @Override
        public void onTraceData(BleDeviceInfo deviceInfo, GetTraceData data) { }

        @Override
        public void onAlarmReportData(BleDeviceInfo deviceInfo, AlarmReportData data) { }

        @Override
        public void onDeletedKey(BleDeviceInfo bleDeviceInfo, String mac) { }

        @Override
        public void onCompletedBridgeProvision(BleDeviceInfo bleDeviceInfo, int hubDevices) { }
    };

    /**
     * Returns the application-wide settings object, not one owned by this screen.
     */
    public Settings getSettings() {
        return SmartLivingApplication.getApp().getSettings();
    }

    /**
     * Last list reply received over Bluetooth; the bridge path does not store its reply here.
     */
    private CredentialListData mCredentialList;
    /**
     * Posts the rebind to the UI thread, because it is called from request callbacks.
     */
    private void notifyDataSetChanged() {
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdptCredential.notifyDataSetChanged();
            }
        });
    }

    /**
     * Clears the adapter's edit flag and rebinds. Edit is enabled only when the adapter has rows,
     * and it stays disabled when there is no adapter yet.
     */
    public void initializeNormalModeAppBar() {
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE_TEXT);
        setAppBarLeftImage(AppBar.LeftImageType.BACK, mOnClickAppBarLeft);
        setAppBarRightText(R.string.edit, mOnClickAppBarRight);
        boolean enabled = false;
        if (mAdptCredential != null) {
            mAdptCredential.mIsEditMode = false;
            mAdptCredential.notifyDataSetChanged();
            enabled = mAdptCredential.getItemCount() > 0;
        }
        setAppBarRightTextEnabled(enabled);
    }

    /**
     * The adapter's edit flag is set and the rows rebound before the bar switches to Cancel and
     * Delete, so the rows and the bar change together.
     */
    public void changeEditModeAppBar() {
        mAdptCredential.mIsEditMode = true;
        mAdptCredential.notifyDataSetChanged();
        setAppBarType(AppBar.AppBarType.L1_TEXT_TITLE_TEXT);
        setAppBarLeftText(R.string.cancel, mOnClickAppBarLeft);
        setAppBarRightText(R.string.delete, mOnClickAppBarRight);
    }

    /**
     * Requests the occupied BLE slots directly over Bluetooth. Each slot becomes a CredentialInfo,
     * named from the stored map when an entry exists, and the rows are sorted ascending: occupied
     * slots [5, 2, 9] are shown as 2, 5, 9. onError does nothing, so the rows keep their previous
     * contents.
     */
    public void requestBle74B1GetRegisteredCredentials() {
        final String deviceMacAddress = mDevice.keyData.getDeviceMacAddress();
        final int credentialType = CredentialInfo.CredentialType.BLE.v;
        BleDeviceManager.getInstance().request74B1GetRegisteredCredentials(deviceMacAddress, credentialType, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object result) {
                if (result instanceof CredentialListData) {
                    CredentialListData data = (CredentialListData) result;
                    mCredentialList = data;
                    if (mCredentialList != null) {
                        mNumOfSupported = mCredentialList.numOfSupported;
                        // With a null or empty occupied list, the rows are cleared and Edit is
                        // disabled outside edit mode.
                        if(mCredentialList.numOfOccupied!=null && mCredentialList.numOfOccupied.size()>0) {
                            mLstCredential = new ArrayList<>();
                            for(int slot : mCredentialList.numOfOccupied) {
                                CredentialInfo credential = new CredentialInfo(CredentialInfo.CredentialType.getCode(credentialType), slot);
                                String slotKey = String.format("%02d%02d", credentialType, slot);
                                // A slot with no stored entry keeps CredentialInfo's default name
                                // and image.
                                CommonInfo.CredentialMapInfo mapInfo = mMapCredentialMapInfo.get(slotKey);
                                if (mapInfo != null) {
                                    credential.name = mapInfo.name;
                                    credential.imageUrl = mapInfo.imageName;
                                }
                                mLstCredential.add(credential);
                            }
                            Collections.sort(mLstCredential, new Comparator<CredentialInfo>() {
                                @Override
                                public int compare(CredentialInfo o1, CredentialInfo o2) {
                                    return Integer.compare(o1.slot, o2.slot);
                                }
                            });
                            mAdptCredential.setData(mLstCredential);
                            notifyDataSetChanged();
                            // In edit mode the right button is Delete, so its enabled state is
                            // left alone.
                            if (!mAdptCredential.mIsEditMode) {
                                runOnUiThreadSetAppBarRightTextEnabled(true);
                            }
                        } else {
                            mLstCredential = new ArrayList<>();
                            mAdptCredential.setData(mLstCredential);
                            notifyDataSetChanged();
                            if (!mAdptCredential.mIsEditMode) {
                                runOnUiThreadSetAppBarRightTextEnabled(false);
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

    /**
     * Deletes one slot over Bluetooth. Any data reply calls deletedCredential, which updates the
     * rows and the stored map locally instead of reloading the list from the lock.
     */
    public void requestBle51DeleteUserCredential(final int slot) {
        final String deviceMacAddress = mDevice.keyData.getDeviceMacAddress();
        final int credentialType = CredentialInfo.CredentialType.BLE.v;
        BleDeviceManager.getInstance().request51DeleteUserCredential(deviceMacAddress, credentialType, slot, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                deletedCredential(slot);
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {

            }
        });
    }

    /**
     * Works in two steps through the bridge: DeviceCtrlHandler sends the request, and a reply
     * carrying a tid other than "0" schedules a follow-up through CallbackHandler.runLaterOnce
     * after 500 ms, which delivers the CredentialListData. The progress indicator stays up from
     * the send until a final callback. A reply without a usable tid only hides the progress.
     */
    public void requestNet74B1GetRegisteredCredentials() {
        if (mDeviceCtrlHandler != null) return;
        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                // Cleared on the first reply, so the guard no longer blocks further bridge
                // requests while the follow-up is still pending.
                mDeviceCtrlHandler = null;
                if (handler.m_res != null && (handler.m_res instanceof DeviceCtrlRes)) {
                    final String moduleBdAddr = mDevice.keyData.module_bdaddr;
                    DeviceCtrlData deviceCtrlData = (DeviceCtrlData)handler.m_res.getData();
                    if (deviceCtrlData != null && deviceCtrlData.tid != null && !deviceCtrlData.tid.equals("0")) {
                        CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500L, new NMessageHelper.OnEventListener() {
                            @Override
                            public void onData(final NetworkProtocolHandler handler, int arg0, int arg1, String address, Object result) {
                                mDeviceCtrlHandler = null;
                                hideProgress();
                                if (result instanceof CredentialListData) {
                                    CredentialListData data = (CredentialListData)result;
                                    // A result that is not a CredentialListData closes the screen;
                                    // a list with no occupied slots leaves the rows and the Edit
                                    // button unchanged.
                                    if (data != null) {
                                        mNumOfSupported = data.numOfSupported;
                                        if (data.numOfOccupied != null && data.numOfOccupied.size() > 0) {
                                            mLstCredential = new ArrayList<>();
                                            for (int slot : data.numOfOccupied) {
                                                // The rows are built and sorted the same way as in
                                                // the Bluetooth path, so the display does not depend
                                                // on the connection type.
                                                CredentialInfo credential = new CredentialInfo(CredentialInfo.CredentialType.BLE, slot);
                                                String slotKey = String.format("%02d%02d", CredentialInfo.CredentialType.BLE.v, slot);
                                                CommonInfo.CredentialMapInfo mapInfo = mMapCredentialMapInfo.get(slotKey);
                                                if (mapInfo != null) {
                                                    credential.name = mapInfo.name;
                                                    credential.imageUrl = mapInfo.imageName;
                                                }
                                                mLstCredential.add(credential);
                                            }
                                            Collections.sort(mLstCredential, new Comparator<CredentialInfo>() {
                                                @Override
                                                public int compare(CredentialInfo o1, CredentialInfo o2) {
                                                    return Integer.compare(o1.slot, o2.slot);
                                                }
                                            });
                                            mAdptCredential.setData(mLstCredential);
                                            notifyDataSetChanged();
                                            if (!mAdptCredential.mIsEditMode) {
                                                runOnUiThreadSetAppBarRightTextEnabled(true);
                                            }
                                        }
                                    } else {
                                        closeFragment();
                                    }
                                } else {
                                    closeFragment();
                                }
                            }

                            @Override
                            public void onError(NetworkProtocolHandler handler, int arg0, int arg1, int errorCode, String address, Object result) {
                                // A failed follow-up closes the screen, as a failed first request
                                // does.
                                mDeviceCtrlHandler = null;
                                hideProgress();
                                closeFragment();
                            }
                        }, "74B1Op", deviceCtrlData.tid, moduleBdAddr, handler);
                        return;
                    }
                }
                hideProgress();
            }

            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                hideProgress();
                closeFragment();
                return false;
            }
        });
        // Progress is shown before the request is sent, and the callbacks above hide it.
        showProgress();
        int type = CredentialInfo.CredentialType.BLE.v;
        mDeviceCtrlHandler.request74B1GetRegisteredCredentials(mDevice.keyData, type);
    }

    /**
     * Deletes one slot through the bridge with the same two-step pattern, using the "5100Op"
     * follow-up. Only a successful follow-up calls deletedCredential; a follow-up error hides the
     * progress and leaves the rows, and a failed first request closes the screen.
     */
    public void requestNet51DeleteUserCredential(final int slot) {
        if (mDeviceCtrlHandler != null) return;
        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                if (handler.m_res != null && (handler.m_res instanceof DeviceCtrlRes)) {
                    final String moduleBdAddr = mDevice.keyData.module_bdaddr;
                    DeviceCtrlData deviceCtrlData = (DeviceCtrlData)handler.m_res.getData();
                    if (deviceCtrlData != null && deviceCtrlData.tid != null && !deviceCtrlData.tid.equals("0")) {
                        CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500L, new NMessageHelper.OnEventListener() {
                            @Override
                            public void onData(final NetworkProtocolHandler handler, int arg0, int arg1, String address, Object result) {
                                mDeviceCtrlHandler = null;
                                hideProgress();
                                deletedCredential(slot);
                            }

                            @Override
                            public void onError(NetworkProtocolHandler handler, int arg0, int arg1, int errorCode, String address, Object result) {
                                mDeviceCtrlHandler = null;
                                hideProgress();
                            }
                        }, "5100Op", deviceCtrlData.tid, moduleBdAddr, null);
                        return;
                    }
                }
                hideProgress();
            }

            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                hideProgress();
                closeFragment();
                return false;
            }
        });
        showProgress();
        int type = CredentialInfo.CredentialType.BLE.v;
        mDeviceCtrlHandler.request51DeleteUserCredential(mDevice.keyData, type, slot);
    }

    /**
     * Reports true for BaseFragment's isStaticFragment query.
     */
    @Override
    protected boolean isStaticFragment() { return true; }
}
