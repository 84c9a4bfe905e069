/*
 * Shows the card credentials registered on a lock and lets the user add or delete them, either
 * directly over Bluetooth or through a bridge connection over the network. getContentView builds
 * the view, loads the stored name and image map for the device, then requests the occupied slot
 * list. Each reply is merged with that map into a slot-sorted list and handed to the adapter.
 * Adding a card sends a start-mode request, arms a 25-second timer, and waits for a device event
 * that closes the guide dialog and re-reads the list. A delete goes through a confirmation popup
 * and a Bluetooth or network request; on success deletedCredential updates the adapter, the stored
 * map and the image files.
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
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * Card-type credential screen built on DeviceSetCredentialBaseFragment. The add-mode flag, the
 * guide dialog and the timeout task are shared by dialog handlers, device events and request
 * callbacks, and each exit path resets them together.
 */
public class DeviceSetKeyManagementCardFragment extends DeviceSetCredentialBaseFragment {
    private static final String TAG = "";
    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;

    private TextView mTvGuide;
    private TextView mTvGuideLink;

    private RecyclerView mRvCardList;
    private KeyManagementAdapter mAdptCredential;
    private LinearLayout mLlEmpty;
    private LinearLayout mLlNewKey;

    /**
     * Guide dialog for adding a card. It is non-null only while shown; the cancel button, the
     * dismiss listener and hideNewCardKeyGuideDialog all set it back to null, so event and error
     * callbacks check it before use.
     */
    KeyManagementGuideDialogFragment mNewCardDlg;
    /**
     * Delete confirmation popup. It is non-null while shown, and showDeletePopup uses it to avoid
     * opening a second popup on top of the first.
     */
    private OkCancelDialogFragment mDlgDelete;

    /**
     * Carries this fragment and the name of requestBle74B1GetRegisteredCredentials; it is
     * scheduled with runLaterOnce 500 ms after add mode is stopped, so the slot list is read
     * again.
     */
    Callback mCbGetCardCredential = new Callback(this, "requestBle74B1GetRegisteredCredentials");
    /**
     * Locally stored names and image files, keyed by a two-digit type followed by a two-digit
     * slot; for example a type value of 2 and slot 5 give "0205". If it is null, initData closes
     * the screen before any request is sent.
     */
    private Map<String, CommonInfo.CredentialMapInfo> mMapCredentialMapInfo;
    /**
     * Last Bluetooth list reply; only its numOfSupported is read from this field.
     */
    private CredentialListData mCredentialList;
    /**
     * Slot-sorted credentials from the latest reply. It stays null until the first reply, and
     * updateEmptyUI and getNewSlot treat null the same as empty.
     */
    private List<CredentialInfo> mLstCredential;

    public BaseFragment mRootFragment;
    public DeviceData mDevice;

    /**
     * Pending add-card timeout task; non-null from a successful start reply until it fires or is
     * cancelled.
     */
    private TimerTask mAddCardTimerTask;
    /**
     * Non-null while a network request is in flight. Both network request methods return early
     * when it is set, so only one runs at a time, and every callback clears it.
     */
    private DeviceCtrlHandler mDeviceCtrlHandler;

    /**
     * Slot capacity reported by the last list reply. It is 0 until a reply arrives, so a non-empty
     * list with capacity 0 makes getNewSlot report no free slot.
     */
    private int mNumOfSupported = 0;
    /**
     * NORMAL makes the right app-bar button delete every slot (255) and starts add mode with slot
     * 0xff; ADVANCE uses an edit mode for deleting one selected slot and asks the device to add
     * into a specific free slot.
     */
    private SettingsData.LockOperationMode mLockOpMode = SettingsData.LockOperationMode.NORMAL;

    private static final void printLog(String msg) {
        SmartLivingApplication.printLog(TAG, msg);
    }

    /**
     * Reuses a fragment already registered under the tag, or creates one, and assigns its fields
     * directly. getContentView reads mDevice and mLockOpMode, so these assignments happen before
     * BaseFragment.showFragment attaches it.
     */
    public static void showFragment(BaseActivity parentActivity, BaseFragment rootFragment, BaseFragment parentFragment, int requestCode, SettingsData.LockOperationMode lockOpMode, DeviceData dev) {
        DeviceSetKeyManagementCardFragment fragment = (DeviceSetKeyManagementCardFragment) parentActivity.getSupportFragmentManager().findFragmentByTag("DeviceSetKeyManagementCardFragment");

        if (fragment == null)
            fragment = new DeviceSetKeyManagementCardFragment();

        fragment.mParentActivity = parentActivity;
        fragment.mRootFragment = rootFragment;
        fragment.mParentFragment = parentFragment;
        fragment.mRequestCode = requestCode;
        fragment.mLockOpMode = lockOpMode;
        fragment.mDevice = dev;

        BaseFragment.showFragment(parentActivity, R.id.top_content_container, fragment, false, 1);
    }

    @Override
    protected boolean isStaticFragment() {
        return super.isStaticFragment();
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the base fragment places the returned view.
        View root = inflater.inflate(R.layout.device_set_key_management_card, null, false);

        mTvGuide = (TextView) root.findViewById(R.id.device_set_key_management_card_guide);
        mTvGuideLink = (TextView) root.findViewById(R.id.device_set_key_management_card_link);
        mTvGuideLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            }
        });

        mLlNewKey = (LinearLayout) root.findViewById(R.id.device_set_key_management_card_add_base);
        mLlNewKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding a card is blocked on bridge connections; the parent fragment shows the
                // blocking popup instead of the guide dialog.
                if (mDevice.isBridgeConnection())
                    mParentFragment.showBridgeBlockPopup();
                else
                    showNewCardKeyGuideDialog();
            }
        });

        mLlEmpty = (LinearLayout) root.findViewById(R.id.device_set_key_management_card_empty_base);

        mRvCardList = (RecyclerView) root.findViewById(R.id.device_set_key_management_card_list);
        mRvCardList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is created before initData runs, so the first list reply can call setData on
        // it.
        mAdptCredential = new KeyManagementAdapter(mParentActivity, mParentFragment, this, mDevice, mLockOpMode, CredentialInfo.CredentialType.CARD);
        mRvCardList.setAdapter(mAdptCredential);

        // The order matters: initAppBar disables the right button, initUI shows the empty panel
        // because the list is still null, and initData starts the request whose reply fills the
        // list and enables the button.
        initAppBar();
        initUI();
        initData();

        return root;
    }

    /**
     * The right button text depends on the lock mode. The button starts disabled and is enabled
     * only after a reply reports at least one occupied slot.
     */
    private void initAppBar() {
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE_TEXT);
        setAppBarLeftImage(AppBar.LeftImageType.BACK, mOnClickAppBarLeft);
        if (mLockOpMode == SettingsData.LockOperationMode.NORMAL)
            setAppBarRightText(R.string.delete_all, mOnClickAppBarRight);
        else
            setAppBarRightText(R.string.edit, mOnClickAppBarRight);
        setAppBarRightTextEnabled(false);
        setAppBarTitle(getString(R.string.APP_BAR_TITLE_38_1));
        setVisibleAppBarShadow(true);
    }

    private void initUI() {
        getBackgroundHandler();
        updateEmptyUI();
    }

    private void initData() {
        // The map is loaded for this device address and the card type value. A null map closes the
        // screen at once, and no listener is registered and no request is sent.
        mMapCredentialMapInfo = CommonInfo.getCredentialMapInfo(mParentActivity, mDevice.keyData.module_bdaddr, CredentialInfo.CredentialType.CARD.v);
        if (mMapCredentialMapInfo == null) {
            closeFragment();
            return;
        }

        // Bridged devices are queried through the network handler. Direct devices first get the
        // Bluetooth listener registered so that add and delete events are received, and then the
        // list request is sent.
        if (mDevice.isBridgeConnection())
            requestNet74B1GetRegisteredCredentials();
        else {
            BleDeviceManager.getInstance().addNProtocolNormalListener(mNProtocolNormalListener);
            requestBle74B1GetRegisteredCredentials();
        }
        // The screen starts outside add mode even if an earlier instance of this reused fragment
        // left the flag set.
        mSettingMode = false;
    }

    private void updateEmptyUI() {
        // A null or empty list shows the empty panel and hides the list; any element shows the
        // list.
        boolean isEmpty = mLstCredential == null || mLstCredential != null && mLstCredential.size() <= 0;
        if (isEmpty) {
            mLlEmpty.setVisibility(View.VISIBLE);
            mRvCardList.setVisibility(View.GONE);
        } else {
            mLlEmpty.setVisibility(View.GONE);
            mRvCardList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When opened with a positive request code, reports RESULT_OK to the parent before the normal
     * back handling, matching the app-bar back button.
     */
    @Override
    public boolean onBackPressed() {
        if (mRequestCode > 0)
            mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);

        return super.onBackPressed();
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // For request code 5011, a RESULT_OK only redraws the adapter rows; every other code goes
        // to the base class.
        switch (requestCode) {
            case 5011:
                if (resultCode == Activity.RESULT_OK)
                    mAdptCredential.notifyDataSetChanged();
                break;
            default:
                super.onFragmentResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The Bluetooth listener is only needed for direct connections; bridged devices get their
        // data through network callbacks.
        if (!mDevice.isBridgeConnection()) {
            BleDeviceManager.getInstance().addNProtocolNormalListener(mNProtocolNormalListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the screen cancels the add timeout, closes any guide dialog and removes the
        // listener. Removal happens whatever the connection type.
        cancelCardTimerTask();
        hideNewCardKeyGuideDialog();
        BleDeviceManager.getInstance().removeNProtocolNormalListener(mNProtocolNormalListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only onEvent acts; the other callbacks are empty so their events are ignored here.
     */
    private BleDeviceManager.NProtocolNormalListener mNProtocolNormalListener = new NProtocolNormalDefaultListener() {
        @Override
        public void onAlarmReportData(BleDeviceInfo bleDeviceInfo, AlarmReportData alarmReportData) {

        }

        @Override
        public void onTraceData(BleDeviceInfo bleDeviceInfo, GetTraceData getTraceData) {

        }

        @Override
        public void onConnected(BleDeviceInfo bleDeviceInfo, ConnectionData connectionData) {

        }

        @Override
        public void onError(int msg, BleDeviceInfo bleDeviceInfo, int arg1, int arg2) {

        }

        @Override
        public void onDeletedKey(BleDeviceInfo bleDeviceInfo, String s) {

        }

        @Override
        public void onEvent(BleDeviceInfo bleDeviceInfo, int msg, int arg1, Object obj) {
            // Event 82 closes the guide dialog, cancels the timeout, leaves add mode and re-reads
            // the list. Event 83 only re-reads the list. Both re-reads are posted 200 ms later on
            // the background handler, and any other event value is ignored.
            switch (msg) {
                case 82:
                    if (mNewCardDlg != null) mNewCardDlg.dismiss();
                    cancelCardTimerTask();
                    mSettingMode = false;
                    getBackgroundHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestBle74B1GetRegisteredCredentials();
                        }
                    }, 200);
                    break;

                case 83:
                    getBackgroundHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestBle74B1GetRegisteredCredentials();
                        }

                    }, 200);
                    break;
            }
        }

        @Override
        public void onProgress(BleDeviceInfo bleDeviceInfo, int i, int i1) {

        }
    };


    /**
     * getNewSlot returning 0 means every supported slot is occupied. In that case a message is
     * shown and no guide dialog is created, whatever the lock mode.
     */
    private void showNewCardKeyGuideDialog() {
        if (getNewSlot() == 0) {
            CommonUI.createOkDialog(R.string.credential_message_06, null).show(getFragmentManager(), "dinfo");
            return;
        }

        mNewCardDlg = new KeyManagementGuideDialogFragment();
        mNewCardDlg.setTitle(R.string.DIALOG_TITLE_38_9);
        mNewCardDlg.setImage(R.drawable.guideimg_cardkey_anim_list);
        mNewCardDlg.setMessage(R.string.DIALOG_CONTENTS_38_10);

        // The start button is disabled before the request so a second tap cannot send another
        // start. Only the error callback enables it again, and the mSettingMode check skips the
        // request once add mode is active.
        mNewCardDlg.setOkControl(R.string.start, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mSettingMode) {
                    mNewCardDlg.enableOkControl(false);
                    requestBle74B4ChangeToAddUserCredentialMode(true);
                }
            }
        });

        // If add mode was entered, cancelling stops the timeout and sends the stop request. The
        // flag and the dialog reference are reset either way.
        mNewCardDlg.setCancelControl(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSettingMode) {
                    cancelCardTimerTask();
                    requestBle74B4ChangeToAddUserCredentialMode(false);
                }
                mSettingMode = false;
                mNewCardDlg.dismiss();
                mNewCardDlg = null;
            }
        });

        // Dismissal by other routes, such as a device event or the timeout, takes the same stop
        // path when add mode is still active.
        mNewCardDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (mSettingMode) {
                    cancelCardTimerTask();
                    requestBle74B4ChangeToAddUserCredentialMode(false);
                }
                mSettingMode = false;
                mNewCardDlg = null;
            }
        });

        mNewCardDlg.show(getFragmentManager(), "KeyManagementGuideDialogFragment");
    }

    /**
     * Any exception from cancelling, such as getDialog returning null, is swallowed, and in that
     * case the reference is left as it was.
     */
    private void hideNewCardKeyGuideDialog() {
        try {
            if (mNewCardDlg != null && mNewCardDlg.isAdded()) {
                mNewCardDlg.getDialog().cancel();
                mNewCardDlg = null;
            }
        } catch (Exception ignored) {
        }
    }

    public Settings getSettings() {
        return SmartLivingApplication.getApp().getSettings();
    }

    /**
     * True from a successful start reply until a stop reply, a request error, the timeout, event
     * 82 or a dialog close resets it.
     */
    private boolean mSettingMode = false;


    /**
     * Posted to the UI thread so reply callbacks can call it. The empty panel is updated first,
     * then the adapter redraws.
     */
    private void notifyDataSetChanged() {
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateEmptyUI();
                mAdptCredential.notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns without doing anything while a confirmation popup is already showing. Slot 0xff
     * selects the delete-all message, and any other slot selects the single-slot message.
     */
    private void showDeletePopup(int slot) {
        if (mDlgDelete != null && mDlgDelete.getDialog() != null && mDlgDelete.getDialog().isShowing())
            return;

        mDlgDelete = CommonUI.createOkCancelDialog(
                slot == 0xff ? R.string.DIALOG_CONTENTS_39_9_2 : R.string.DIALOG_CONTENTS_39_9_1,
                -1,
                R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A single-slot delete with no row selected shows a toast and sends
                        // nothing. A delete-all (0xff) does not need a selection.
                        if (mAdptCredential.getSelectedItemIndex() == -1 && slot != 0xff)
                            CommonUI.showToast(mParentActivity, R.string.credential_message_01);
                        else {
                            // The delete request follows the connection type, as the list request
                            // does. The popup is dismissed in every case.
                            if (mDevice.isBridgeConnection())
                                requestNet51DeleteUserCredential(slot);
                            else
                                requestBle51DeleteUserCredential(slot);
                        }
                        mDlgDelete.dismiss();
                        mDlgDelete = null;
                    }
                },
                R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDlgDelete.dismiss();
                        mDlgDelete = null;
                    }
                }, true);

        // Exceptions from showing the popup are logged, and the popup simply does not appear.
        try {
            mDlgDelete.show(getFragmentManager(), "dinfo");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the lowest free slot number, counting from 1, or 0 when none of the supported slots
     * is free. It compares list positions with slot numbers, so it relies on the list being sorted
     * by slot. For example, with capacity 5 and slots [1,2,4], index 2 holds slot 4, which is
     * greater than 3, so it returns 3. With capacity 5 and [1,2,3], index 3 is past the end, so it
     * returns 4. With capacity 3 and [1,2,3], the loop ends and it returns 0.
     */
    public int getNewSlot() {
        // An empty or missing list gives slot 1 even before any capacity is known.
        if (mLstCredential == null || (mLstCredential != null && mLstCredential.size() <= 0))
            return 1;

        for (int i = 0; i < mNumOfSupported; i++) {
            final int EMPTY_SLOT = i + 1;
            if (i >= mLstCredential.size())
                return EMPTY_SLOT;

            CredentialInfo info = mLstCredential.get(i);
            if (info == null)
                return EMPTY_SLOT;

            if (info.slot > EMPTY_SLOT)
                return EMPTY_SLOT;
        }
        return 0;
    }

    /**
     * Leaves edit mode and restores the back button and the mode-dependent right text. The right
     * button is enabled only when the adapter has at least one row.
     */
    public void initializeNormalModeAppBar() {
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE_TEXT);
        setAppBarLeftImage(AppBar.LeftImageType.BACK, mOnClickAppBarLeft);
        if (mLockOpMode == SettingsData.LockOperationMode.NORMAL)
            setAppBarRightText(R.string.delete_all, mOnClickAppBarRight);
        else
            setAppBarRightText(R.string.edit, mOnClickAppBarRight);

        boolean isEnableRight = false;
        if (mAdptCredential != null) {
            mAdptCredential.mIsEditMode = false;
            mAdptCredential.notifyDataSetChanged();
            isEnableRight = mAdptCredential.getItemCount() > 0;
        }
        setAppBarRightTextEnabled(isEnableRight);
    }

    /**
     * Switches the adapter to edit mode so rows can be selected. The left button becomes Cancel,
     * and in ADVANCE mode the right button deletes the selected slot.
     */
    public void changeEditModeAppBar() {
        mAdptCredential.mIsEditMode = true;
        mAdptCredential.notifyDataSetChanged();

        setAppBarType(AppBar.AppBarType.L1_TEXT_TITLE_TEXT);
        setAppBarLeftText(R.string.cancel, mOnClickAppBarLeft);
        if (mLockOpMode == SettingsData.LockOperationMode.ADVANCE)
            setAppBarRightText(R.string.delete, mOnClickAppBarRight);
        else
            setAppBarRightText(R.string.delete_all, mOnClickAppBarRight);
    }

    /**
     * In edit mode, the left button leaves edit mode and clears the selection. Otherwise it
     * reports RESULT_OK to the parent, as onBackPressed does, and closes the screen.
     */
    View.OnClickListener mOnClickAppBarLeft = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mAdptCredential.mIsEditMode) {
                initializeNormalModeAppBar();
                mAdptCredential.initSelectedItem();
            } else {
                if (mRequestCode > 0)
                    mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
                closeFragment();
            }
        }
    };

    /**
     * In NORMAL mode the right button opens the delete-all popup with slot 255. In other modes the
     * first tap enters edit mode, and a later tap deletes the selected slot or shows a toast if
     * nothing is selected.
     */
    View.OnClickListener mOnClickAppBarRight = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mLockOpMode == SettingsData.LockOperationMode.NORMAL)
                showDeletePopup(255);
            else {
                if (!mAdptCredential.mIsEditMode)
                    changeEditModeAppBar();
                else {
                    if (mAdptCredential.getSelectedItemIndex() != -1) {
                        final int slot = mAdptCredential.getSelectedSlot();
                        showDeletePopup(slot);
                    } else
                        CommonUI.showToast(mParentActivity, R.string.credential_message_01);
                }
            }
        }
    };

    /**
     * Applies a confirmed deletion on the UI thread. Slot 255 clears every adapter row, deletes
     * every stored image file and saves an empty map. Any other slot removes the adapter row at
     * the current selection and the map entry and image file for that slot. Both paths save the
     * map for this device address and card type, and end in normal mode.
     */
    public void deletedCredential(final int slot) {
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The selected index is read before any row is removed. The single-slot branch
                // removes the row at this index and does not look it up by slot number.
                int selectedItemIndex = mAdptCredential.getSelectedItemIndex();
                if (slot == 255) {

                    mAdptCredential.deleteAllData();
                    for (CommonInfo.CredentialMapInfo info : mMapCredentialMapInfo.values()) {
                        if (info != null && info.imageName != null && info.imageName.length() > 0)
                            Utils.deleteFile(info.imageName);
                    }
                    mMapCredentialMapInfo.clear();
                    CommonInfo.setCredentialMapInfo(mParentActivity, mDevice.keyData.module_bdaddr, CredentialInfo.CredentialType.CARD.v, mMapCredentialMapInfo);

                    CommonUI.showToast(mParentActivity, R.string.credential_message_73);
                } else {
                    mAdptCredential.deleteData(selectedItemIndex);

                    // Builds the same type-and-slot key used when the list is merged; for example
                    // a type value of 2 and slot 12 give "0212".
                    final String map_key = String.format("%02d%02d", CredentialInfo.CredentialType.CARD.v, slot);
                    CommonInfo.CredentialMapInfo info = mMapCredentialMapInfo.get(map_key);
                    if (info != null && info.imageName != null && info.imageName.length() > 0)
                        Utils.deleteFile(info.imageName);

                    mMapCredentialMapInfo.remove(map_key);

                    CommonInfo.setCredentialMapInfo(mParentActivity, mDevice.keyData.module_bdaddr, CredentialInfo.CredentialType.CARD.v, mMapCredentialMapInfo);

                    // The toast text is formatted with the deleted slot number.
                    String msg = getString(R.string.credential_message_74, slot);
                    CommonUI.showToast(mParentActivity, msg);
                }
                initializeNormalModeAppBar();
            }
        });
    }

    /**
     * Asks the device for the occupied card slots. Each occupied slot becomes a CredentialInfo
     * with its stored name and image, the list is sorted by slot and handed to the adapter, and
     * the guide text shows the capacity. Errors are ignored, so the screen keeps its previous
     * state.
     */
    public void requestBle74B1GetRegisteredCredentials() {
        final String bleMacAddress = mDevice.keyData.getDeviceMacAddress();
        final int type = CredentialInfo.CredentialType.CARD.v;
        BleDeviceManager.getInstance().request74B1GetRegisteredCredentials(bleMacAddress, type, new NEvent.OnEventListener() {

            @Override
            public void onData(String address, int cmdId, int value, String arg2, Object data) {
                if (data instanceof CredentialListData) {
                    CredentialListData devData = (CredentialListData) data;
                    mCredentialList = devData;

                    // Capacity is kept for getNewSlot, which needs it to find a free slot.
                    if (mCredentialList != null)
                        mNumOfSupported = mCredentialList.numOfSupported;

                    // The occupied list is rebuilt from scratch, so slots that are no longer
                    // reported disappear from the screen.
                    if(devData.numOfOccupied!=null && devData.numOfOccupied.size()>0) {
                        mLstCredential = new ArrayList<CredentialInfo>();
                        for (int slot : devData.numOfOccupied) {
                            CredentialInfo info = new CredentialInfo(CredentialInfo.CredentialType.getCode(type), slot);

                            final String map_key = String.format("%02d%02d", type, slot);
                            CommonInfo.CredentialMapInfo mapInfo = mMapCredentialMapInfo.get(map_key);
                            if (mapInfo != null) {
                                info.name = mapInfo.name;
                                info.imageUrl = mapInfo.imageName;
                            }
                            mLstCredential.add(info);
                        }
                        // Sorting matters because getNewSlot compares list positions with slot
                        // numbers.
                        Collections.sort(mLstCredential, new Comparator<CredentialInfo>() {
                            @Override
                            public int compare(CredentialInfo a, CredentialInfo b) {
                                return Integer.compare(a.slot, b.slot);
                            }
                        });

                        mAdptCredential.setData(mLstCredential);
                        notifyDataSetChanged();

                        // devData is already known to be non-null here. A capacity of 0 shows the
                        // guide text without a number.
                        final int numOfSupported = devData != null ? devData.numOfSupported : 0;
                        mParentActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (numOfSupported != 0) {
                                    String text = getString(R.string.GUIDE_TEXT_38_4_num, numOfSupported);
                                    mTvGuide.setText(text);
                                } else
                                    mTvGuide.setText(R.string.GUIDE_TEXT_38_4);

                                // The right button is enabled only outside edit mode, so an
                                // incoming reply does not change the edit-mode buttons.
                                if (!mAdptCredential.mIsEditMode)
                                    setAppBarRightTextEnabled(true);
                            }
                        });
                    } else {
                        // With no occupied slots, an empty list replaces the old one, so the empty
                        // panel shows and the right button is disabled.
                        mLstCredential = new ArrayList<CredentialInfo>();
                        mAdptCredential.setData(mLstCredential);
                        notifyDataSetChanged();
                        final int numOfSupported = devData != null ? devData.numOfSupported : 0;
                        mParentActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (numOfSupported != 0) {
                                    String text = getString(R.string.GUIDE_TEXT_38_4_num, numOfSupported);
                                    mTvGuide.setText(text);
                                } else
                                    mTvGuide.setText(R.string.GUIDE_TEXT_38_4);
                                setAppBarRightTextEnabled(false);
                            }
                        });

                    }
                }
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
            }
        });
    }

    /**
     * Arms a 25-second (1000 × 25 ms) timeout on the shared timer. The task runs on the timer
     * thread and moves to the UI thread before touching the dialog.
     */
    private void setCardTimerTask() {
        mAddCardTimerTask = new TimerTask() {
            @Override
            public void run() {
                mParentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onAddCardTimeout();
                        // Clearing the field after the task has fired means a later
                        // cancelCardTimerTask does not act on a spent task.
                        mAddCardTimerTask = null;
                    }
                });
            }
        };
        TimerTaskHandler.getTimer().schedule(mAddCardTimerTask, 1000 * 25);
    }

    /**
     * It does nothing when no timeout is pending, so stop paths can call it unconditionally.
     */
    private void cancelCardTimerTask() {
        if (mAddCardTimerTask != null) {
            mAddCardTimerTask.cancel();
            mAddCardTimerTask = null;
        }
    }

    /**
     * The flag is cleared before the dialog is cancelled, so any dismiss handling that checks
     * mSettingMode skips the stop request. Errors from cancelling are logged.
     */
    private void onAddCardTimeout() {
        mSettingMode = false;
        if(mNewCardDlg != null) {
            try {
                mNewCardDlg.getDialog().cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mode 0 starts add mode and 0xff stops it. The slot is 0xff in NORMAL mode; in ADVANCE mode
     * it is the next free slot, and with none free, a message is shown and nothing is sent, for a
     * stop request as well.
     */
    public void requestBle74B4ChangeToAddUserCredentialMode(final boolean start) {
        String bleMacAddress = mDevice.keyData.getDeviceMacAddress();
        int type = CredentialInfo.CredentialType.CARD.v;

        int slot = 0xff;
        if (mLockOpMode == SettingsData.LockOperationMode.ADVANCE) {
            slot = getNewSlot();
            if (slot == 0) {
                CommonUI.createOkDialog(R.string.credential_message_06, null).show(getFragmentManager(), "dinfo");
                return;
            }
        }
        final int mode = start ? 0 : 0xff;
        BleDeviceManager.getInstance().request74B4ChangeToAddUserCredentialMode(bleMacAddress, type, slot, mode, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                // Add mode becomes active only after the device accepts the start. A start reply
                // arms the timeout, and a stop reply schedules the list re-read 500 ms later.
                mSettingMode = start;
                if (start)
                    setCardTimerTask();
                else {
                    CallbackHandler.getInstance().runLaterOnce(mCbGetCardCredential, 500);
                }
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
                // On failure the flag is cleared, and the start button is enabled again if the
                // dialog is still open so the user can retry.
                mSettingMode = false;
                // The guide dialog may already be closed when the stop request fails
                if (mNewCardDlg != null)
                    mNewCardDlg.enableOkControl(true);
            }
        });
    }

    /**
     * Sends a delete for one card slot, or for all slots with 255. Only a data reply updates the
     * screen through deletedCredential; errors change nothing.
     */
    public void requestBle51DeleteUserCredential(final int slot) {
        String bleMacAddress = mDevice.keyData.getDeviceMacAddress();
        int type = CredentialInfo.CredentialType.CARD.v;

        BleDeviceManager.getInstance().request51DeleteUserCredential(bleMacAddress, type, slot, new NEvent.OnEventListener() {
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
     * Network version of the list request, done in two steps. The first reply carries a
     * transaction id; when that id is present and not "0", mCbRequestDeviceCtrlGetResponse polls
     * for the "74B1Op" result 500 ms later. A CredentialListData result is merged as in the
     * Bluetooth path, and any error or other result closes the screen.
     */
    public void requestNet74B1GetRegisteredCredentials() {
        // A request already in flight makes this call return without doing anything.
        if(mDeviceCtrlHandler!=null) return;
        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {

            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                hideProgress();
                closeFragment();
                return false;
            }

            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                if (handler.m_res != null && handler.m_res instanceof DeviceCtrlRes) {
                    final String bdAddr = mDevice.keyData.module_bdaddr;
                    DeviceCtrlData devData = (DeviceCtrlData) handler.m_res.getData();
                    // A missing id, or an id of "0", only hides the progress indicator, and no
                    // list is read.
                    if (devData != null && devData.tid != null && !devData.tid.equals("0")) {
                        CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500, new NMessageHelper.OnEventListener() {
                            @Override
                            public void onData(NetworkProtocolHandler handler, int msg, int arg1, String arg2, Object tag) {
                                mDeviceCtrlHandler = null;
                                hideProgress();
                                if (tag instanceof CredentialListData) {
                                    CredentialListData devData = (CredentialListData) tag;
                                    // Capacity is kept here as well, so getNewSlot works for
                                    // bridged devices too.
                                    mNumOfSupported = devData.numOfSupported;

                                    if(devData != null && devData.numOfOccupied!=null && devData.numOfOccupied.size()>0) {
                                        mLstCredential = new ArrayList<CredentialInfo>();
                                        for (int slot : devData.numOfOccupied) {
                                            CredentialInfo info = new CredentialInfo(CredentialInfo.CredentialType.CARD, slot);

                                            final String map_key = String.format("%02d%02d", CredentialInfo.CredentialType.CARD.v, slot);
                                            CommonInfo.CredentialMapInfo mapInfo = mMapCredentialMapInfo.get(map_key);
                                            if (mapInfo != null) {
                                                info.name = mapInfo.name;
                                                info.imageUrl = mapInfo.imageName;
                                            }
                                            mLstCredential.add(info);
                                        }
                                        Collections.sort(mLstCredential, new Comparator<CredentialInfo>() {
                                            @Override
                                            public int compare(CredentialInfo a, CredentialInfo b) {
                                                return Integer.compare(a.slot, b.slot);
                                            }
                                        });

                                        mAdptCredential.setData(mLstCredential);
                                        notifyDataSetChanged();

                                        final int numOfSupported = devData != null ? devData.numOfSupported : 0;
                                        mParentActivity.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                // Here a capacity of 0 leaves the guide text
                                                // unchanged.
                                                if (numOfSupported != 0) {
                                                    String text = getString(R.string.GUIDE_TEXT_38_4_num, numOfSupported);
                                                    mTvGuide.setText(text);
                                                }

                                                if (!mAdptCredential.mIsEditMode)
                                                    setAppBarRightTextEnabled(true);
                                            }
                                        });
                                    } else {
                                        // With no occupied slots only the guide text is updated;
                                        // the list and the adapter keep their previous contents.
                                        final int numOfSupported = devData != null ? devData.numOfSupported : 0;
                                        mParentActivity.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (numOfSupported != 0) {
                                                    String text = getString(R.string.GUIDE_TEXT_38_4_num, numOfSupported);
                                                    mTvGuide.setText(text);
                                                } else
                                                    mTvGuide.setText(R.string.GUIDE_TEXT_38_4);
                                            }
                                        });
                                    }
                                } else
                                    closeFragment();
                            }

                            // A failed poll clears the in-flight handler, hides progress and
                            // closes the screen.
                            @Override
                            public void onError(NetworkProtocolHandler handler, int msg, int arg1, int arg2, String s, Object obj) {
                                mDeviceCtrlHandler = null;
                                hideProgress();
                                closeFragment();
                            }
                        }, "74B1Op", devData.tid, bdAddr, handler);
                    } else
                        hideProgress();
                }
            }
        });

        // Progress is shown after the handler is created and stays until one of its callbacks
        // hides it.
        showProgress();

        final int type = CredentialInfo.CredentialType.CARD.v;
        mDeviceCtrlHandler.request74B1GetRegisteredCredentials(mDevice.keyData, type);
    }

    /**
     * Network version of the delete, using the same transaction-id polling with "5100Op". A
     * successful poll applies the deletion through deletedCredential. An error on the first step
     * closes the screen, while a failed poll only hides progress.
     */
    public void requestNet51DeleteUserCredential(final int slot) {
        if(mDeviceCtrlHandler!=null) return;
        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {

            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                hideProgress();
                closeFragment();
                return false;
            }

            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                if (handler.m_res != null && handler.m_res instanceof DeviceCtrlRes) {
                    final String bdAddr = mDevice.keyData.module_bdaddr;
                    DeviceCtrlData devData = (DeviceCtrlData) handler.m_res.getData();
                    if (devData != null && devData.tid != null && !devData.tid.equals("0")) {
                        CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500, new NMessageHelper.OnEventListener() {
                            @Override
                            public void onData(NetworkProtocolHandler handler, int msg, int arg1, String arg2, Object tag) {
                                mDeviceCtrlHandler = null;
                                hideProgress();
                                // The same deletedCredential is used as for Bluetooth, so slot 255
                                // clears everything and any other slot removes the selected row.
                                deletedCredential(slot);
                            }

                            @Override
                            public void onError(NetworkProtocolHandler handler, int msg, int arg1, int arg2, String s, Object obj) {
                                // The list and stored map stay unchanged when the poll fails.
                                mDeviceCtrlHandler = null;
                                hideProgress();
                            }
                        }, "5100Op", devData.tid, bdAddr, null);
                    } else
                        hideProgress();
                }
            }
        });

        showProgress();

        final int type = CredentialInfo.CredentialType.CARD.v;
        mDeviceCtrlHandler.request51DeleteUserCredential(mDevice.keyData, type, slot);
    }

}
