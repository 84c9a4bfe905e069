/*
 * Third page of a hub-bridge registration flow. The user picks a group, a device in that group, a
 * Wi-Fi network and its password, and Next hands these to the parent RegSmartHubBridgeFragment.
 * initData preselects the first bridge-registration group from GroupManager and the first eligible
 * device in it. loadTmpData then replaces that choice with values the parent kept, each time the
 * page is selected. The SSID comes either from SelectWifiFragment through onFragmentResult or from
 * a connectivity broadcast receiver. That receiver is registered on page selection, dropped in
 * onPause and restored in onResume. Each change calls updateIndicator, which enables Next only
 * while isEnabledNext holds and the static mFocused flag is set.
 */
package com.alneza.smartliving.ui.newdeivce.hub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving.commonui.popup.OkDialogFragment;
import com.alneza.smartliving.commonui.view.ExEditText2;
import com.alneza.smartliving.commonui.view.ExTextView;
import com.alneza.smartliving.group.GroupData;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving.ui.main.home.SelectWifiFragment;
import com.alneza.smartliving3.R;

public class RegSmartHubBridgeP3Fragment extends PageFragment {
    /**
     * Request code handed to SelectWifiFragment; onFragmentResult matches it to read the chosen
     * network from the "selItem" extra.
     */
    public static final int REQCODE_SELECT_AP = 121;

    public RegSmartHubBridgeFragment mParentFragment;
    private LinearLayout mLlWifiBase;
    private TextView mTvApName;
    private ExEditText2 mEtWifiPasswd;

    /**
     * Static and shared by every instance, so another page can silence this one. P4 clears it on
     * selection, and onClickedNext clears it here. While it is false, updateIndicator does nothing
     * and the receiver shows neither of its dialogs.
     */
    public static boolean mFocused;

    /**
     * Guards against registering the receiver twice and against unregistering one that was never
     * registered.
     */
    private boolean registeredReceiver;
    /**
     * Set only when onPause drops a live registration, so onResume restores the receiver only in
     * that case and never before the page was first selected.
     */
    private boolean mReregisterOnResume;

    private GroupData mSelectedGroup;
    private DeviceData mSelectedDevice;
    /**
     * Stays null until a network is picked or reported. The receiver only fills it while it is
     * null or empty, so a later broadcast never overwrites a network picked in SelectWifiFragment.
     */
    public String mSelectedSsid;

    private ExTextView mTvGroup;
    private ExTextView mTvDevice;

    /**
     * The parent activity and fragment are set straight into fields. Only the page index and title
     * go into the arguments Bundle, through getPageArgs.
     */
    public static RegSmartHubBridgeP3Fragment newInstance(BaseActivity parentActivity,
                                                          RegSmartHubBridgeFragment parentFragment,
                                                          int pageIndex, String pageTitle) {
        RegSmartHubBridgeP3Fragment fragment = new RegSmartHubBridgeP3Fragment();
        fragment.mParentActivity = parentActivity;
        fragment.mParentFragment = parentFragment;

        Bundle args = PageFragment.getPageArgs(pageIndex, pageTitle);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.registration_smart_hub_bridge_p3, container, false);

        mTvGroup = view.findViewById(R.id.registration_bridge_select_group);
        mTvGroup.setTitle(R.string.COMPONENT_TITLE_54_10);
        mTvGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGroupListBottomSheetDialog(mSelectedGroup);
            }
        });

        mTvDevice = view.findViewById(R.id.registration_bridge_select_device);
        mTvDevice.setTitle(R.string.COMPONENT_TITLE_54_12);
        mTvDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeviceListBottomSheetDialog(mSelectedGroup, mSelectedDevice);
            }
        });

        mLlWifiBase = view.findViewById(R.id.registration_bridge_select_wifi_base);
        mLlWifiBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Wi-Fi picker opens only when the location provider is on; otherwise a toast
                // is shown and nothing else happens.
                if (!CommonInfo.isEnabledGpsProvider(mParentActivity)) {
                    CommonUI.showToast(mParentActivity, R.string.DIALOG_TITLE_1_3);
                    return;
                }

                // select ap
                String curApName = mTvApName.getText().toString();
                // Passes the label's current name so the picker can mark it, and passes
                // mParentFragment with REQCODE_SELECT_AP so the chosen entry comes back under that
                // code.
                SelectWifiFragment.showFragment(
                        mParentFragment.getParentActivity(),
                        R.id.other_fragment,
                        mParentFragment,
                        REQCODE_SELECT_AP,
                        curApName);
            }
        });

        mTvApName = view.findViewById(R.id.registration_bridge_select_wifi_name);

        mEtWifiPasswd = view.findViewById(R.id.registration_bridge_select_wifi_passwd);

        // Each keystroke re-evaluates Next, because isEnabledNext requires a non-blank password.
        mEtWifiPasswd.addTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateIndicator();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initData();
    }

    /**
     * Leaves both selections untouched if GroupManager has no bridge-registration group. Otherwise
     * it scans the group's device addresses in order and stops at the first one that passes every
     * filter below. If none passes, mSelectedDevice keeps its earlier value.
     */
    private void initData() {
        mSelectedGroup = GroupManager.getInstance().getFirstBridgeRegGroup();
        if (mSelectedGroup == null) {
            return;
        }

        if (mTvGroup != null) {
            mTvGroup.setText(mSelectedGroup.name);
        }

        for (String sc : mSelectedGroup.devices) {
            KeyData keyData = KeyManager.getInstance().getKeyWithAddress(sc);
            if (keyData == null) {
                continue;
            }

            //현재 스마트 허브일 경우 패스
            if (keyData.bridge_owner) {
                continue;
            }

            //현재 브리지 등록
            if (keyData.bridge_reg_status == 2 || keyData.bridge_reg_status == 3 || keyData.bridge_reg_status == 4) {
                continue;
            }

            //메뉴얼Ver5.0 이전버전일 경우 패스
            if (keyData.module_version < 50) {
                continue;
            }

            //키 슬롯이 없거나 지원하지 않는 모델일 경우 패스
            if (keyData.keySlot == null || keyData.keySlot == 0
                    || keyData.moduleProductId.equals("0030")
            ) {
                continue;
            }

            DeviceData deviceData = new DeviceData(keyData);
            String devMacAddr = keyData.getDeviceMacAddress();
            // Attaches the BLE device info looked up by the key's device MAC address, so the
            // DeviceData carries both records.
            deviceData.binfo = BleDeviceManager.getInstance().getBleDeviceInfo(devMacAddr);
            mSelectedDevice = deviceData;
            break;
        }

        if (mSelectedDevice != null && mTvDevice != null) {
            mTvDevice.setText(mSelectedDevice.getDeviceName());
        }
    }

    /**
     * The group id the parent kept is resolved through GroupManager; an id it no longer knows sets
     * mSelectedGroup to null and leaves the device alone. With a valid group, the parent's
     * temporary device is taken as-is, so a null there clears the current device. Without a kept
     * id, the selections from initData remain.
     */
    private void loadTmpData() {
        String tmpSelectedGroupId = mParentFragment.mTmpSelectedGroupId;
        if (tmpSelectedGroupId != null) {
            mSelectedGroup = GroupManager.getInstance().getGroup(tmpSelectedGroupId);
            if (mTvGroup != null && mSelectedGroup != null)
                mTvGroup.setText(mSelectedGroup.name);

            if (mSelectedGroup != null) {
                DeviceData tmpSelectedDevice = mParentFragment.mTmpSelectedDevice;
                mSelectedDevice = tmpSelectedDevice;
                if (tmpSelectedDevice != null) {
                    if (mTvDevice != null)
                        mTvDevice.setText(mSelectedDevice.getDeviceName());
                }
            }
        }

        // Runs whether or not a group id was kept, so the parent's temporary AP name and password
        // are always emptied when this page is selected.
        mParentFragment.mTmpApName = "";
        mParentFragment.mTmpApPasswd = "";
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQCODE_SELECT_AP:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // A RESULT_OK reply without the "selItem" extra sets mSelectedSsid to null
                        // but leaves the old label. Next then stays disabled until a network is
                        // chosen again.
                        mSelectedSsid = data.getStringExtra("selItem");
                        if (mSelectedSsid != null) {
                            mTvApName.setText(mSelectedSsid);
                        }
                        updateIndicator();
                    }
                }
                break;
            default:
                super.onFragmentResult(requestCode, resultCode, data);
                break;
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        try {
            // The flags flip before the unregister call, so even if it throws, the swallowed
            // exception still leaves the receiver marked for re-registration.
            if (mParentActivity != null && registeredReceiver) {
                registeredReceiver = false;
                mReregisterOnResume = true;
                mParentActivity.unregisterReceiver(mNetworkBcastReceiver);
            }
        } catch (Exception e) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mReregisterOnResume) {
            mReregisterOnResume = false;
            registerNetworkReceiver();
        }
    }

    /**
     * Skips registration when no activity is set or the receiver is already registered. From API
     * 33 (TIRAMISU) the overload with an explicit exported flag is used; older releases use the
     * two-argument form. A thrown exception leaves registeredReceiver false, so a later call
     * retries.
     */
    private void registerNetworkReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            if (mParentActivity != null && !registeredReceiver) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    mParentActivity.registerReceiver(mNetworkBcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
                } else {
                    mParentActivity.registerReceiver(mNetworkBcastReceiver, intentFilter);
                }
                registeredReceiver = true;
            }
        } catch (Exception ignored) { }
    }

    /**
     * mFocused is set first because updateIndicator returns early without it. loadTmpData runs
     * before updateIndicator so Next reflects the restored selection. A disabled location provider
     * only warns here and does not block the page.
     */
    @Override
    public void onPageSelected(int index) {
        mFocused = true;

        loadTmpData();

        updateIndicator();

        if (!CommonInfo.isEnabledGpsProvider(mParentActivity)) {
            CommonUI.showToast(mParentActivity, R.string.DIALOG_TITLE_1_3);
        }

        registerNetworkReceiver();
    }

    private BroadcastReceiver mNetworkBcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Example: with no SSID chosen, the page focused and "HomeNet" connected on 5 GHz, the
            // guide dialog shows and the label is cleared without storing anything. On 2.4 GHz the
            // second branch stores and shows "HomeNet".
            String newSsid  = CommonInfo.getConnectedSSID(context);
            // The first branch needs mFocused, but the second does not. An unfocused page
            // therefore still adopts the connected SSID, and a null newSsid there stores null.
            if (mSelectedSsid == null && mFocused && newSsid != null && newSsid.length() > 0
                    && CommonInfo.is5gWifi(context)) {
                // 5G 망에 접속된 경우 안내
                CommonUI.createOkDialog(R.string.bridge_wifi_select_guide, null)
                        .show(mParentActivity.getSupportFragmentManager(), "dinfo");

                mTvApName.setText("");
            } else if (mSelectedSsid == null || mSelectedSsid.length() == 0) {
                // unknown ssid 는 선택된 ssid 로 저장하지 않음
                if ("<unknown ssid>".equals(newSsid)) {
                    mTvApName.setText(newSsid);
                } else {
                    mSelectedSsid = newSsid;
                    mTvApName.setText(mSelectedSsid);
                }
            }

            // Runs after both branches so Next tracks any SSID just adopted; updateIndicator
            // itself ignores the call when unfocused.
            updateIndicator();

            // 네트워크가 접속되지 않은 정보 표시
            if (!CommonInfo.isConnnectedWifi(context) && mFocused) {
                if (newSsid == null || newSsid.length() == 0) {
                    CommonUI.createOkDialog(R.string.DIALOG_TEXT_54_17, null)
                            .show(mParentActivity.getSupportFragmentManager(), "dinfo");
                }
            }
        }
    };

    /**
     * Requires a group, a device, a non-empty SSID and a password that is non-empty after
     * trimming, so a password of only spaces keeps Next disabled. It reads mEtWifiPasswd directly,
     * so the view must already be created.
     */
    @Override
    public boolean isEnabledNext() {
        String wifiPasswd = mEtWifiPasswd.getInputText().trim();
        if (mSelectedGroup != null && mSelectedDevice != null
                && mSelectedSsid != null && !mSelectedSsid.isEmpty()
                && !wifiPasswd.isEmpty()) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onClickedNext() {
        if (!isEnabledNext()) {
            return false;
        }

        if (mEtWifiPasswd != null) {
            mEtWifiPasswd.hideKeyboard();
        }

        // The label text, not mSelectedSsid, is sent as the AP name, and an empty label blocks
        // Next even when isEnabledNext passed. The password is sent trimmed.
        String apName = mTvApName.getText().toString();
        String cmdWifiPasswd = mEtWifiPasswd.getInputText().trim();

        if (apName == null || apName.length() == 0) {
            return false;
        }

        mParentFragment.setRegBridgeInfoP3(mSelectedGroup.id, mSelectedDevice, apName, cmdWifiPasswd);

        // Cleared only after the data reaches the parent, so a refused Next keeps this page
        // focused.
        mFocused = false;
        return true;
    }

    /**
     * The first argument is always true; the second carries the result of isEnabledNext.
     */
    private void updateIndicator() {
        if (!mFocused) {
            return;
        }

        if (isEnabledNext()) {
            if (mParentFragment != null) {
                mParentFragment.updateIndicatorState(true, true);
            }
        } else {
            if (mParentFragment != null) {
                mParentFragment.updateIndicatorState(true, false);
            }
        }
    }

    /**
     * Picking a different group id clears the device, since it belonged to the old group. No
     * clearing happens when there was no previous group. A null pick sets mSelectedGroup to null
     * but leaves the label and indicator unchanged.
     */
    GroupListBottomSheetDialog.OnClickMenuListener mOnClickGroupMenuListener = new GroupListBottomSheetDialog.OnClickMenuListener() {
        @Override
        public void onClickMenu(int position, Object data) {
            GroupData group = (GroupData) data;

            // 이전 그룹과 달라지면 선택된 디바이스 초기화
            if (mSelectedGroup != null && group != null
                    && !mSelectedGroup.id.equals(group.id)) {
                mSelectedDevice = null;
                mTvDevice.setText("");
            }

            mSelectedGroup = group;

            if (mSelectedGroup != null) {
                mTvGroup.setText(mSelectedGroup.name);

                updateIndicator();
            }
        }
    };

    DeviceListBottomSheetDialog.OnClickMenuListener mOnClickDeivceMenuListener = new DeviceListBottomSheetDialog.OnClickMenuListener() {
        @Override
        public void onCliickMenu(int position, Object data) {
            // Non-DeviceData picks are ignored, so the current device stays.
            if (data != null && data instanceof DeviceData) {
                DeviceData deviceData = (DeviceData) data;
                try {
                    // A device with product id "0030" is refused with a dialog and the previous
                    // device is kept. If the check itself throws, the exception is printed and the
                    // device is still accepted.
                    if (deviceData.keyData.moduleProductId.equals("0030")) {
                        OkDialogFragment okdf = CommonUI.createOkDialog(R.string.popup_error_reg_pack_not_supported_model, null);
                        okdf.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {

                            }
                        });
                        try {
                            okdf.show(getFragmentManager(), "derr");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mSelectedDevice = deviceData;

                if (mSelectedDevice != null) {
                    mTvDevice.setText(mSelectedDevice.getDeviceName());

                    updateIndicator();
                }
            }
        }
    };

    //홈 선택 BottomSheetDialog를 보여준다.
    private void showGroupListBottomSheetDialog(GroupData selectedGroup) {
        // Opens with the current group marked; the choice comes back through
        // mOnClickGroupMenuListener.
        new GroupListBottomSheetDialog(getActivity(),
                selectedGroup,
                mOnClickGroupMenuListener).show();

    }

    private void showDeviceListBottomSheetDialog(GroupData group, DeviceData selectedDevice) {
        // The device list is scoped to a group, so tapping the device field before any group is
        // chosen does nothing.
        if (group != null) {
            new DeviceListBottomSheetDialog(getActivity(),
                    group,
                    selectedDevice,
                    mOnClickDeivceMenuListener).show();
        }
    }
}
