/*
 * Displays the I_BUTTON credentials registered on a lock and lets the user add one or delete one
 * or all of them. showFragment fills the fragment's fields before its view exists, then
 * getContentView builds the list and app bar, and initData loads the slot list. Over BLE the list
 * comes from BleDeviceManager. Through a bridge it comes from a server request that returns a
 * transaction id, which is then polled for the result. Each load turns the occupied slot numbers
 * into sorted CredentialInfo rows, adding the names and images stored locally under a
 * type-plus-slot key. Adding puts the lock into an add mode with a 25-second timeout, and lock
 * events 82 and 83 trigger a reload; deletes go over BLE or the server, then update the adapter
 * and the stored map.
 */
package com.alneza.smartliving.ui.main.deviceset;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.classes.CredentialInfo;
import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.CallbackHandler;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.common.TimerTaskHandler;
import com.alneza.smartliving.common.Utils;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.popup.OkCancelDialogFragment;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

public class DeviceSetKeyManagementSemiconductorFragment extends DeviceSetCredentialBaseFragment {

    private final static boolean mShowLog = false;
    private final static String TAG = "";
    private static final boolean mDebug = false;

    /**
     * Set by showFragment and read from getContentView onward, so it must be assigned before the
     * view is inflated; its isBridgeConnection result chooses between the BLE and server paths
     * throughout.
     */
    public DeviceData mDevice;

    private KeyManagementAdapter mAdptCredential;
    private RecyclerView mRvSemiconductorList;

    private LinearLayout mLlNewKey;

    private LinearLayout mLlEmpty;

    KeyManagementGuideDialogFragment mNewSemiconductorDlg;

    /**
     * Rows built from the last slot response, sorted by ascending slot; getNewSlot depends on that
     * order. It is null until the first response arrives, and updateEmptyUI treats null the same
     * as empty.
     */
    private List<CredentialInfo> mLstCredential;

    /**
     * Slot capacity reported by the last response; it stays 0 until then, and getNewSlot searches
     * only this many slots.
     */
    private int mNumOfSupported = 0;

    /**
     * NORMAL makes the right app bar button delete all slots at once; ADVANCE makes it toggle an
     * edit mode in which one selected slot is deleted. ADVANCE also makes the add request name an
     * explicit free slot.
     */
    private SettingsData.LockOperationMode mLockOpMode = SettingsData.LockOperationMode.NORMAL;

    private OkCancelDialogFragment mDlgDelete;

    /**
     * Locally persisted names and image files per credential, keyed by the two-digit type code
     * followed by the two-digit slot, as built with "%02d%02d". It is loaded in initData and
     * written back after every delete.
     */
    private Map<String, CommonInfo.CredentialMapInfo> mMapCredentialMapInfo;

    /**
     * Holds the last CredentialListData received over BLE; the bridge path does not update it.
     */
    private CredentialListData mCredentialList;
    private TextView mTvGuide;
    private TextView mTvGuideLink;

    public BaseFragment mRootFragment;

    /**
     * Pending add-mode timeout; it is non-null only while a timeout is armed and not yet fired or
     * cancelled.
     */
    private TimerTask mAddSemiconductorTimerTask;
    /**
     * Built with this fragment and the name requestBle74B1GetRegisteredCredentials. It is
     * scheduled through CallbackHandler 500 ms after the add mode is switched off, so the list
     * reloads.
     */
    Callback mCbGetSemiconductorCredential = new Callback(this, "requestBle74B1GetRegisteredCredentials");

    /**
     * Doubles as the in-flight flag for server requests: each server request method returns at
     * once while it is non-null, and every result or error path sets it back to null.
     */
    private DeviceCtrlHandler mDeviceCtrlHandler;

    /**
     * Reuses an instance already registered under this tag, otherwise creates one. Either way,
     * every field is overwritten with the new arguments before display, so a reused fragment shows
     * the new device and mode.
     */
    public static void showFragment(BaseActivity parentActivity, BaseFragment rootFragment, BaseFragment parentFragment, int requestCode, SettingsData.LockOperationMode lockOpMode, DeviceData device) {
        DeviceSetKeyManagementSemiconductorFragment fragment = (DeviceSetKeyManagementSemiconductorFragment) parentActivity.getSupportFragmentManager().findFragmentByTag("DeviceSetKeyManagementSemiconductorFragment");
        if (fragment == null) {
            fragment = new DeviceSetKeyManagementSemiconductorFragment();
        }

        fragment.mParentActivity = parentActivity;
        fragment.mRootFragment = rootFragment;
        fragment.mParentFragment = parentFragment;
        fragment.mRequestCode = requestCode;
        fragment.mLockOpMode = lockOpMode;
        fragment.mDevice = device;

        showFragment(parentActivity, R.id.top_content_container, fragment, false, 1);

    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up here and the adapter is created from mDevice and mLockOpMode. Both
        // must already be set by showFragment.
        View v = inflater.inflate(R.layout.device_set_key_management_semiconductor, null, false);

        mTvGuide = v.findViewById(R.id.device_set_key_management_semiconductor_guide);
        mTvGuideLink = v.findViewById(R.id.device_set_key_management_semiconductor_link);
        mTvGuideLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mLlNewKey = v.findViewById(R.id.device_set_key_management_semiconductor_add_base);
        // Adding is refused while the device is reached through a bridge, because registration
        // relies on BLE commands.
        mLlNewKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDevice.isBridgeConnection()) {
                    // 브릿지에 연결된 경우 편집을 막는다.
                    mParentFragment.showBridgeBlockPopup();
                } else {
                    showNewSemiconductorKeyGuideDialog();
                }
            }
        });

        mLlEmpty = v.findViewById(R.id.device_set_key_management_semiconductor_empty_base);

        mRvSemiconductorList = v.findViewById(R.id.device_set_key_management_semiconductor_list);
        mRvSemiconductorList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is tied to the I_BUTTON type and the current lock mode; mIsEditMode and the
        // selected item are read from it later by the app bar handlers.
        mAdptCredential = new KeyManagementAdapter(mParentActivity, mParentFragment, this, mDevice, mLockOpMode, CredentialInfo.CredentialType.I_BUTTON);
        mRvSemiconductorList.setAdapter(mAdptCredential);

        // App bar and empty state are set up before initData, because initData may close the
        // fragment or start a request whose response updates these views.
        initAppBar();
        initUI();
        initData();

        return v;
    }

    @Override
    protected boolean isStaticFragment() {
        return true;
    }

    private void initAppBar() {
        // AppBar Visible
        setVisibleAppBar(true);

        // AppBar Theme
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);

        // AppBar L1 Button Title Text
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE_TEXT);

        // AppBar Left Image
        setAppBarLeftImage(AppBar.LeftImageType.BACK, mOnClickAppBarLeft);

        // The right button's label follows the lock mode: NORMAL offers a direct delete-all, while
        // other modes offer entering edit mode.
        if (mLockOpMode == SettingsData.LockOperationMode.NORMAL) {
            setAppBarRightText(R.string.delete_all, mOnClickAppBarRight);
        } else {
            setAppBarRightText(R.string.edit, mOnClickAppBarRight);
        }

        // The right button stays disabled until a load returns at least one credential, so
        // delete-all or edit cannot start on an empty or unknown list.
        setAppBarRightTextEnabled(false);

        // AppBar Title
        setAppBarTitle(getString(R.string.APP_BAR_TITLE_40_1));

        setVisibleAppBarShadow(true);
    }

    private void initUI() {
        // The return value is ignored; the call is made only for its side effect before the first
        // postDelayed in the event listener uses the handler.
        getBackgroundHandler();

        updateEmptyUI();
    }

    /**
     * Leaves edit mode, rebuilds the normal app bar and enables the right button only when the
     * adapter has rows. For example, after the last credential is deleted, getItemCount is 0 and
     * the button stays disabled.
     */
    public void initializeNormalModeAppBar(){
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE_TEXT);
        setAppBarLeftImage(AppBar.LeftImageType.BACK, mOnClickAppBarLeft);

        if (mLockOpMode == SettingsData.LockOperationMode.NORMAL) {
            setAppBarRightText(R.string.delete_all, mOnClickAppBarRight);
        } else {
            setAppBarRightText(R.string.edit, mOnClickAppBarRight);
        }

        boolean enabled = false;
        if (mAdptCredential != null) {
            mAdptCredential.mIsEditMode = false;
            mAdptCredential.notifyDataSetChanged();
            enabled = mAdptCredential.getItemCount() > 0;
        }
        setAppBarRightTextEnabled(enabled);
    }

    /**
     * Switches the adapter into selection mode and replaces the back arrow with a cancel text. In
     * ADVANCE the right button reads delete (one selected slot), otherwise delete all.
     */
    public void changeEditModeAppBar(){
        mAdptCredential.mIsEditMode = true;
        mAdptCredential.notifyDataSetChanged();

        setAppBarType(AppBar.AppBarType.L1_TEXT_TITLE_TEXT);
        setAppBarLeftText(R.string.cancel, mOnClickAppBarLeft);

        if(mLockOpMode == SettingsData.LockOperationMode.ADVANCE){
            setAppBarRightText(R.string.delete, mOnClickAppBarRight);
        }else{
            setAppBarRightText(R.string.delete_all, mOnClickAppBarRight);
        }
    }

    private void initData() {
        // Without a stored credential map the screen cannot label rows or record deletes, so a
        // null result closes the fragment before any request is sent.
        mMapCredentialMapInfo = CommonInfo.getCredentialMapInfo(mParentActivity, mDevice.keyData.module_bdaddr, CredentialInfo.CredentialType.I_BUTTON.v);
        if (mMapCredentialMapInfo == null) {
            closeFragment();
            return;
        }

        if (mDevice.isBridgeConnection()) {
            // 브릿지에 연결된 상태에서는 서버에 데이터 요청
            requestNet74B1GetRegisteredCredentials();
        } else {
            // The BLE listener is registered before the first request so lock events are not
            // missed. onStart registers it as well, and onStop removes it.
            BleDeviceManager.getInstance().addNProtocolNormalListener(mNProtocolNormalListener);
            requestBle74B1GetRegisteredCredentials();
        }

        mSettingMode = false;
    }

    private void updateEmptyUI() {
        // Both null and a zero-size list count as empty, which hides the RecyclerView and shows
        // the empty placeholder.
        boolean isEmpty = (mLstCredential == null || mLstCredential.size() <= 0);
        if (isEmpty) {
            mLlEmpty.setVisibility(View.VISIBLE);
            mRvSemiconductorList.setVisibility(View.GONE);
        } else {
            mLlEmpty.setVisibility(View.GONE);
            mRvSemiconductorList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onBackPressed() {
        // The parent is told RESULT_OK only when it passed a positive request code.
        if (mRequestCode > 0) {
            mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
        }
        return super.onBackPressed();
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Request code 5011 is handled here by redrawing the list on RESULT_OK; every other code
        // goes to the base class.
        if (requestCode == 5011) {
            if (resultCode == Activity.RESULT_OK) {
                mAdptCredential.notifyDataSetChanged();
            }
            return;
        }
        super.onFragmentResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bridge-connected devices receive data from the server, so the BLE listener is attached
        // only for direct connections.
        if (!mDevice.isBridgeConnection()) {
            BleDeviceManager.getInstance().addNProtocolNormalListener(mNProtocolNormalListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The timeout is cancelled and the add dialog closed before the listener is removed, so
        // neither can fire into a stopped fragment.
        cancelSemiconductorTimerTask();
        hideNewSemiconductorKeyGuideDialog();

        BleDeviceManager.getInstance().removeNProtocolNormalListener(mNProtocolNormalListener);
    }

    private BleDeviceManager.NProtocolNormalListener mNProtocolNormalListener = new NProtocolNormalDefaultListener() {
        @Override
        public void onEvent(BleDeviceInfo bleDeviceInfo, int nEvent, int flags, Object msg) {
            // Event 82 ends the add flow: the dialog is dismissed, the timeout cancelled and the
            // add-mode flag cleared. The list is then reloaded on the background handler after 200
            // ms.
            if (nEvent == 82) {
                if (mNewSemiconductorDlg != null) {
                    mNewSemiconductorDlg.dismiss();
                }
                cancelSemiconductorTimerTask();
                mSettingMode = false;
                // 자격증명 정보 로딩
                getBackgroundHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestBle74B1GetRegisteredCredentials();
                    }
                }, 200);
            } else if (nEvent == 83) {
                getBackgroundHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestBle74B1GetRegisteredCredentials();
                    }
                }, 200);
            }
        }

        @Override
        public void onConnected(BleDeviceInfo bleDeviceInfo, ConnectionData connectionData) {

        }

        @Override
        public void onError(int errorCode, BleDeviceInfo bleDeviceInfo, int nCommand, int nError) {

        }

        @Override
        public void onAlarmReportData(BleDeviceInfo bleDeviceInfo, AlarmReportData alarmReportData) {

        }

        @Override
        public void onDeletedKey(BleDeviceInfo bleDeviceInfo, String bdAddrDeletedKeys) {

        }

        @Override
        public void onTraceData(BleDeviceInfo bleDeviceInfo, GetTraceData traceData) {

        }

        @Override
        public void onProgress(BleDeviceInfo bleDeviceInfo, int nProgressType, int nProgress) {

        }
    };

    private void showNewSemiconductorKeyGuideDialog() {
        // A getNewSlot result of 0 means every supported slot is taken, so an OK-only message is
        // shown instead of the guide dialog.
        if (getNewSlot() == 0) {
            CommonUI.createOkDialog(R.string.credential_message_06, null).show(getFragmentManager(), "dinfo");
            return;
        }
        mNewSemiconductorDlg = new KeyManagementGuideDialogFragment();
        mNewSemiconductorDlg.setTitle(R.string.DIALOG_TITLE_40_9);
        mNewSemiconductorDlg.setImage(R.drawable.guideimg_semiconductorkey_anim_list);
        mNewSemiconductorDlg.setMessage(R.string.DIALOG_CONTENTS_40_10);

        mNewSemiconductorDlg.setOkControl(R.string.start, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start request is sent only when add mode is not already active. The OK
                // control is disabled until the request fails, which re-enables it.
                if (!mSettingMode) {
                    mNewSemiconductorDlg.enableOkControl(false);
                    requestBle74B4ChangeToAddUserCredentialMode(true);
                }
            }
        });

        mNewSemiconductorDlg.setCancelControl(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only when the lock actually entered add mode is the timeout cancelled and a stop
                // request (mode 255) sent; the flag and dialog reference are then cleared either
                // way.
                if (mSettingMode) {
                    cancelSemiconductorTimerTask();
                    requestBle74B4ChangeToAddUserCredentialMode(false);
                }
                mSettingMode = false;
                mNewSemiconductorDlg.dismiss();
                mNewSemiconductorDlg = null;
            }
        });

        mNewSemiconductorDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Covers dismissals that do not go through the cancel control, such as the timeout
                // or event 82. A stop request is sent only if add mode is still marked active at
                // that moment.
                if (mSettingMode) {
                    cancelSemiconductorTimerTask();
                    requestBle74B4ChangeToAddUserCredentialMode(false);
                }
                mSettingMode = false;
                mNewSemiconductorDlg = null;

            }
        });

        mNewSemiconductorDlg.show(getFragmentManager(), "KeyManagementGuideDialogFragment");
    }

    private void hideNewSemiconductorKeyGuideDialog() {
        // Exceptions are swallowed because getDialog may return null or the dialog may already be
        // gone while the fragment is stopping.
        try {
            if (mNewSemiconductorDlg != null && mNewSemiconductorDlg.isAdded()) {
                mNewSemiconductorDlg.getDialog().cancel();
                mNewSemiconductorDlg = null;
            }
        } catch (Exception e) {
        }
    }

    public Settings getSettings() {
        return SmartLivingApplication.getApp().getSettings();
    }

    private void notifyDataSetChanged() {
        // Responses arrive on non-UI threads, so the empty-state toggle and adapter refresh are
        // moved to the UI thread together.
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateEmptyUI();
                mAdptCredential.notifyDataSetChanged();
            }
        });
    }

    private void showDeletePopup(final int slot) {
        // Guards against stacking a second confirmation while one is already showing.
        if (mDlgDelete != null && mDlgDelete.getDialog() != null && mDlgDelete.getDialog().isShowing()) {
            // 이미 표시 중인 다이얼로그가 있다.
            return;
        }
        // Slot 255 stands for every slot and picks the delete-all message; any other slot picks
        // the single-delete message.
        OkCancelDialogFragment dlg = CommonUI.createOkCancelDialog(-1, (slot == 255) ? R.string.DIALOG_CONTENTS_40_3_1 : R.string.DIALOG_CONTENTS_40_3_2, R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // For a single slot the adapter must still have a selected row when OK is pressed;
                // deleting all does not need a selection.
                if (mAdptCredential.getSelectedItemIndex() == -1 && slot != 255) {
                    CommonUI.showToast(mParentActivity, R.string.credential_message_01);
                } else {
                    if (mDevice.isBridgeConnection()) {
                        requestNet51DeleteUserCredential(slot);
                    } else {
                        requestBle51DeleteUserCredential(slot);
                    }
                }
                mDlgDelete.dismiss();
            }
        }, R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDlgDelete.dismiss();
            }
        }, true);
        mDlgDelete = dlg;
        try {
            dlg.show(getFragmentManager(), "dinfo");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the sorted list against slot numbers 1..mNumOfSupported and returns the first number
     * whose position has a higher slot. For example, slots [1,2,4] with 5 supported: position 0
     * has 1<=1, position 1 has 2<=2, position 2 has 4>3, so 3 is returned. Slots [1,2,3] with 3
     * supported return 0, meaning no free slot. An empty or null list returns 1 without checking
     * mNumOfSupported.
     */
    public int getNewSlot() {
        if (mLstCredential == null || mLstCredential.size() <= 0) {
            return 1;
        }
        for (int i = 0; i < mNumOfSupported; i++) {
            int s = i + 1;
            // Positions past the end of the list have no occupied entry, so the loop falls through
            // and returns that slot number. For example, slots [1,2] with 4 supported return 3.
            if (i < mLstCredential.size()) {
                CredentialInfo ci = mLstCredential.get(i);
                if (ci != null && ci.slot <= s) {
                    continue;
                }
            }
            return s;
        }
        return 0;
    }

    /**
     * Called after the lock or server confirms a delete; the adapter and stored map are then
     * brought in line with it on the UI thread.
     */
    public void deletedCredential(final int slot){
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The selected index is read before any row is removed. The single-slot branch
                // deletes the row at this index, so the selection must still point at the slot
                // that was deleted.
                int index = mAdptCredential.getSelectedItemIndex();
                if (slot == 255) {
                    mAdptCredential.deleteAllData();
                    // Every stored image file is deleted before the map is cleared, so no file
                    // outlives its entry; the empty map is then persisted for this lock address.
                    Set<Map.Entry<String, CommonInfo.CredentialMapInfo>> set = mMapCredentialMapInfo.entrySet();
                    Iterator i = set.iterator();
                    while (i.hasNext()) {
                        Map.Entry<String, CommonInfo.CredentialMapInfo> me = (Map.Entry<String, CommonInfo.CredentialMapInfo>) i.next();
                        CommonInfo.CredentialMapInfo info = me.getValue();
                        if (info != null && info.imageName != null && info.imageName.length() > 0) {
                            Utils.deleteFile(info.imageName);
                        }
                    }
                    mMapCredentialMapInfo.clear();
                    CommonInfo.setCredentialMapInfo(mParentActivity, mDevice.keyData.module_bdaddr, CredentialInfo.CredentialType.I_BUTTON.v, mMapCredentialMapInfo);
                    CommonUI.showToast(mParentActivity, R.string.credential_message_77);
                } else {
                    mAdptCredential.deleteData(index);

                    // Builds the same type-plus-slot key used when loading, so the name and image
                    // of exactly this slot are dropped and the map is saved again.
                    String key = String.format("%02d%02d", CredentialInfo.CredentialType.I_BUTTON.v, slot);
                    CommonInfo.CredentialMapInfo info = mMapCredentialMapInfo.get(key);
                    if (info != null && info.imageName != null && info.imageName.length() > 0) {
                        Utils.deleteFile(info.imageName);
                    }
                    mMapCredentialMapInfo.remove(key);
                    CommonInfo.setCredentialMapInfo(mParentActivity, mDevice.keyData.module_bdaddr, CredentialInfo.CredentialType.I_BUTTON.v, mMapCredentialMapInfo);
                    String message = getString(R.string.credential_message_78, slot);
                    CommonUI.showToast(mParentActivity, message);
                }
                // Restores the normal app bar in both branches, which also ends edit mode and
                // disables the right button if no rows remain.
                initializeNormalModeAppBar();
            }
        });
    }

    /**
     * Asks the lock over BLE for the I_BUTTON slots. onData replaces the whole list, while onError
     * leaves the current list and views as they are.
     */
    public void requestBle74B1GetRegisteredCredentials() {
        String bdAddr = mDevice.keyData.getDeviceMacAddress();
        int type = CredentialInfo.CredentialType.I_BUTTON.v;
        BleDeviceManager.getInstance().request74B1GetRegisteredCredentials(bdAddr, type, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                if (data instanceof CredentialListData) {
                    CredentialListData list = (CredentialListData) data;
                    mCredentialList = list;
                    if (list != null) {
                        mNumOfSupported = mCredentialList.numOfSupported;
                        // Each occupied slot number becomes a row; a stored name and image are
                        // attached when the map has an entry for the type-plus-slot key. Rows
                        // without an entry keep no name.
                        if (list.numOfOccupied != null && list.numOfOccupied.size() > 0) {
                            mLstCredential = new ArrayList<>();
                            for (int s : list.numOfOccupied) {
                                CredentialInfo info = new CredentialInfo(CredentialInfo.CredentialType.getCode(type), s);
                                String key = String.format("%02d%02d", type, s);
                                CommonInfo.CredentialMapInfo info2 = mMapCredentialMapInfo.get(key);
                                if (info2 != null) {
                                    info.name = info2.name;
                                    info.imageUrl = info2.imageName;
                                }
                                mLstCredential.add(info);
                            }
                            // Sorting by slot is required because getNewSlot compares list
                            // positions with slot numbers.
                            Collections.sort(mLstCredential, new Comparator<CredentialInfo>() {
                                @Override
                                public int compare(CredentialInfo o1, CredentialInfo o2) {
                                    return Integer.compare(o1.slot, o2.slot);
                                }
                            });
                            mAdptCredential.setData(mLstCredential);
                            notifyDataSetChanged();

                            // The capacity is copied into a final local so the UI-thread Runnable
                            // can use it. A value of 0 falls back to the guide text without a
                            // number.
                            final int numOfSupported = list != null ? list.numOfSupported : 0;
                            mParentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (numOfSupported != 0) {
                                        String guide = getString(R.string.GUIDE_TEXT_40_4_num, numOfSupported);
                                        mTvGuide.setText(guide);
                                    } else {
                                        mTvGuide.setText(R.string.GUIDE_TEXT_40_4);
                                    }

                                    // The right button is enabled only outside edit mode, so a
                                    // reload during selection keeps the edit-mode app bar as it
                                    // is.
                                    if (!mAdptCredential.mIsEditMode) {
                                        setAppBarRightTextEnabled(true);
                                    }
                                }
                            });
                        } else {
                            // With no occupied slots the list becomes empty rather than null,
                            // which still shows the empty placeholder; the right button is not
                            // enabled on this path.
                            mLstCredential = new ArrayList<>();
                            mAdptCredential.setData(mLstCredential);
                            notifyDataSetChanged();
                            final int numOfSupported = list != null ? list.numOfSupported : 0;
                            mParentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (numOfSupported != 0) {
                                        String guide = getString(R.string.GUIDE_TEXT_40_4_num, numOfSupported);
                                        mTvGuide.setText(guide);
                                    } else {
                                        mTvGuide.setText(R.string.GUIDE_TEXT_40_4);
                                    }
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {

            }
        });
    }

    private boolean mSettingMode = false;

    /**
     * Switches the lock into or out of I_BUTTON add mode: start sends mode 0 and stop sends mode
     * 255. Slot 255 is sent except in ADVANCE, where the first free slot from getNewSlot is named
     * instead.
     */
    public void requestBle74B4ChangeToAddUserCredentialMode(final boolean start){
        String bdAddr = mDevice.keyData.getDeviceMacAddress();
        int type = CredentialInfo.CredentialType.I_BUTTON.v;
        int slot = 255;
        if (mLockOpMode == SettingsData.LockOperationMode.ADVANCE) {
            slot = getNewSlot();
            // With no free slot the request is not sent, and an OK-only message is shown instead.
            if(slot == 0){
                CommonUI.createOkDialog(R.string.credential_message_06, null).show(getFragmentManager(), "dinfo");
                return;
            }
        }

        int mode = start ? 0 : 255;
        BleDeviceManager.getInstance().request74B4ChangeToAddUserCredentialMode(bdAddr, type, slot, mode, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                // The add-mode flag follows what the lock confirmed. Start arms the timeout; stop
                // reloads the list 500 ms later, since the add mode may have left a new credential
                // behind.
                mSettingMode = start;
                if(start){
                    setSemiconductorTimerTask();
                }else{
                    CallbackHandler.getInstance().runLaterOnce(mCbGetSemiconductorCredential, 500);
                }
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
                // A failed start or stop clears the flag and re-enables the OK control so the user
                // can try again.
                mSettingMode = false;
                if (mNewSemiconductorDlg != null) {
                    mNewSemiconductorDlg.enableOkControl(true);
                }
            }
        });
    }

    /**
     * Arms a one-shot timeout of 25 * 1000 = 25000 ms on the shared Timer. It fires on the timer
     * thread, so the timeout handling is posted to the UI thread.
     */
    private void setSemiconductorTimerTask() {
        mAddSemiconductorTimerTask = new TimerTask() {
            @Override
            public void run() {
                mParentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onAddSemiconductorTimeout();
                        // Cleared after firing so that cancelSemiconductorTimerTask does not act
                        // on a task that has already run.
                        mAddSemiconductorTimerTask = null;
                    }
                });
            }
        };
        TimerTaskHandler.getTimer().schedule(mAddSemiconductorTimerTask, 25 * 1000);
    }

    /**
     * Safe to call repeatedly: it does nothing when no timeout is armed, and it clears the field
     * after cancelling.
     */
    private void cancelSemiconductorTimerTask() {
        if (mAddSemiconductorTimerTask != null) {
            mAddSemiconductorTimerTask.cancel();
            mAddSemiconductorTimerTask = null;
        }
    }

    private void onAddSemiconductorTimeout() {
        // The flag is cleared before the dialog is cancelled, so the dismiss listener sees add
        // mode as inactive and sends no stop request to the lock.
        mSettingMode = false;
        if (mNewSemiconductorDlg != null) {
            try {
                mNewSemiconductorDlg.getDialog().cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes one slot, or every slot when slot is 255, over BLE. Only a success response updates
     * the list and stored map; errors change nothing.
     */
    public void requestBle51DeleteUserCredential(final int slot) {
        String bdAddr = mDevice.keyData.getDeviceMacAddress();
        int type = CredentialInfo.CredentialType.I_BUTTON.v;
        BleDeviceManager.getInstance().request51DeleteUserCredential(bdAddr, type, slot, new NEvent.OnEventListener() {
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
     * Server-side load for bridge-connected devices, done in two steps. The first response carries
     * a transaction id; 500 ms later the result for that id is fetched under the "74B1Op"
     * operation.
     */
    public void requestNet74B1GetRegisteredCredentials() {
        if (mDeviceCtrlHandler != null) {
            return;
        }
        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler networkProtocolHandler) {
                mDeviceCtrlHandler = null;
                // A response of the wrong type, or a missing or "0" transaction id, ends the
                // request with only the progress hidden and the fragment left open.
                if (networkProtocolHandler.m_res == null || !(networkProtocolHandler.m_res instanceof DeviceCtrlRes)) {
                    hideProgress();
                    return;
                }
                String module_bdaddr = mDevice.keyData.module_bdaddr;
                DeviceCtrlData res = (DeviceCtrlData) networkProtocolHandler.m_res.getData();
                if (res == null || res.tid == null || res.tid.equals("0")) {
                    hideProgress();
                    return;
                }
                // The polled result is parsed like the BLE one, but with the GUIDE_TEXT_36_2
                // strings for the guide. Any non-list result or error closes the fragment.
                CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500, new NMessageHelper.OnEventListener() {
                    @Override
                    public void onData(NetworkProtocolHandler networkProtocolHandler, int request, int msg, String a, Object data) {
                        mDeviceCtrlHandler = null;
                        hideProgress();
                        if (data instanceof CredentialListData) {
                            CredentialListData list = (CredentialListData) data;
                            if (list != null) {
                                mNumOfSupported = list.numOfSupported;
                                if (list.numOfOccupied != null && list.numOfOccupied.size() > 0) {
                                    mLstCredential = new ArrayList<>();
                                    for (Integer s : list.numOfOccupied) {
                                        CredentialInfo info = new CredentialInfo(CredentialInfo.CredentialType.I_BUTTON, s);
                                        String key = String.format("%02d%02d", CredentialInfo.CredentialType.I_BUTTON.v, s);
                                        CommonInfo.CredentialMapInfo info2 = mMapCredentialMapInfo.get(key);
                                        if (info2 != null) {
                                            info.name = info2.name;
                                            info.imageUrl = info2.imageName;
                                        }
                                        mLstCredential.add(info);
                                    }
                                    Collections.sort(mLstCredential, new Comparator<CredentialInfo>() {
                                        @Override
                                        public int compare(CredentialInfo o1, CredentialInfo o2) {
                                            return Integer.compare(o1.slot, o2.slot);
                                        }
                                    });
                                    mAdptCredential.setData(mLstCredential);
                                    notifyDataSetChanged();
                                    final int numOfSupported = (list != null) ? list.numOfSupported : 0;
                                    mParentActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (numOfSupported != 0) {
                                                String guide = getString(R.string.GUIDE_TEXT_36_2_num, numOfSupported);
                                                mTvGuide.setText(guide);
                                            }
                                            if (!mAdptCredential.mIsEditMode) {
                                                setAppBarRightTextEnabled(true);
                                            }
                                        }
                                    });
                                } else {
                                    final int numOfSupported = (list != null) ? list.numOfSupported : 0;
                                    mParentActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (numOfSupported != 0) {
                                                String guide = getString(R.string.GUIDE_TEXT_36_2_num, numOfSupported);
                                                mTvGuide.setText(guide);
                                            } else {
                                                mTvGuide.setText(R.string.GUIDE_TEXT_36_2);
                                            }
                                        }
                                    });
                                }
                                // A non-null list returns here; every other case reaches
                                // closeFragment below.
                                return;
                            }
                        }
                        closeFragment();
                    }

                    @Override
                    public void onError(NetworkProtocolHandler networkProtocolHandler, int i, int i1, int i2, String s, Object o) {
                        mDeviceCtrlHandler = null;
                        hideProgress();
                        closeFragment();
                    }
                }, "74B1Op", res.tid, module_bdaddr, networkProtocolHandler);
            }

            @Override
            public boolean onError(int code, NetworkProtocolHandler networkProtocolHandler) {
                // A failure of the first step hides the progress and closes the whole screen.
                mDeviceCtrlHandler = null;
                hideProgress();
                closeFragment();
                return false;
            }
        });
        showProgress();
        int nameCode = CredentialInfo.CredentialType.I_BUTTON.v;
        mDeviceCtrlHandler.request74B1GetRegisteredCredentials(mDevice.keyData, nameCode);
    }

    /**
     * Server-side delete for bridge-connected devices, also done in two steps. The delete is
     * confirmed by polling the "5100Op" result for the returned transaction id.
     */
    public void requestNet51DeleteUserCredential(final int slot) {
        if (mDeviceCtrlHandler != null) {
            return;
        }
        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler networkProtocolHandler) {
                mDeviceCtrlHandler = null;
                if (networkProtocolHandler.m_res == null || !(networkProtocolHandler.m_res instanceof DeviceCtrlRes)) {
                    return;
                }
                String module_bdaddr = mDevice.keyData.module_bdaddr;
                DeviceCtrlData res = (DeviceCtrlData) networkProtocolHandler.m_res.getData();
                if (res == null || res.tid == null || res.tid.equals("0")) {
                    return;
                }
                CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500, new NMessageHelper.OnEventListener() {
                    @Override
                    public void onData(NetworkProtocolHandler networkProtocolHandler, int request, int msg, String a, Object data) {
                        // Any polled success is treated as a completed delete, whatever the data
                        // holds; deletedCredential then updates the list for this slot.
                        mDeviceCtrlHandler = null;
                        hideProgress();
                        deletedCredential(slot);
                    }

                    @Override
                    public void onError(NetworkProtocolHandler networkProtocolHandler, int i, int i1, int i2, String s, Object o) {
                        // A failed poll only hides the progress, so the list stays unchanged and
                        // the screen stays open.
                        mDeviceCtrlHandler = null;
                        hideProgress();
                    }
                }, "5100Op", res.tid, module_bdaddr, null);
            }

            @Override
            public boolean onError(int code, NetworkProtocolHandler networkProtocolHandler) {
                mDeviceCtrlHandler = null;
                hideProgress();
                closeFragment();
                return false;
            }
        });
        showProgress();
        int codeType = CredentialInfo.CredentialType.I_BUTTON.v;
        mDeviceCtrlHandler.request51DeleteUserCredential(mDevice.keyData, codeType, slot);
    }

    private static final void printLog(String log) {
    }
    
    /**
     * In edit mode, the left button leaves selection mode and clears the selection instead of
     * leaving the screen. Otherwise it reports RESULT_OK to the parent and closes, without
     * checking the request code the way onBackPressed does.
     */
    View.OnClickListener mOnClickAppBarLeft = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAdptCredential.mIsEditMode) {
                // 선택삭제모드 해지
                initializeNormalModeAppBar();
                mAdptCredential.initSelectedItem();
            } else {
                // 이전 화면으로 돌아간다.
                if (mParentFragment != null) {
                    mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
                }
                closeFragment();
            }
        }
    };

    View.OnClickListener mOnClickAppBarRight = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           // NORMAL mode always asks to delete all slots (255). Other modes enter edit mode on the
           // first press, then delete the selected row's slot on the next press, or show a toast
           // if nothing is selected.
           if(mLockOpMode == SettingsData.LockOperationMode.NORMAL){
               showDeletePopup(255);
           }else{
               if (!mAdptCredential.mIsEditMode) {
                   changeEditModeAppBar();
               } else {
                   if (mAdptCredential.getSelectedItemIndex() != -1) {
                       int slot = mAdptCredential.getSelectedSlot();
                       showDeletePopup(slot);
                   } else {
                       CommonUI.showToast(mParentActivity, R.string.credential_message_01);
                   }
               }
           }
        }
    };
}
