/*
 * Reads, edits and saves one user code for a device, then loads that user's schedule status and
 * the device's schedule slot data. Each request has two paths, chosen by isBridgeConnection:
 * direct BLE calls through BleDeviceManager, or network calls through DeviceCtrlHandler whose
 * answer is then polled by transaction id through CallbackHandler. When the view is built, the
 * read chain runs get code (15), then schedule status (5F), and then schedule slots (64) only
 * while the static mScheduleSupportSlot is still null. Save sends add (12) when the switch is on
 * and delete (13) when it is off. All network requests share the one mDeviceCtrlHandler field, so
 * a new request is dropped while another is pending.
 */
package com.alneza.smartliving.ui.main.deviceset;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.CallbackHandler;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.commonui.view.ExEditText2;
import com.alneza.smartliving.commonui.view.NumberKeyboard;
import com.alneza.smartliving.netprotocol.v2.v2handler.DeviceCtrlHandler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlRes;
import com.alneza.smartliving.nprotocol.BleDeviceInfo;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.nprotocol.NEvent;
import com.alneza.smartliving.nprotocol.NMessageHelper;
import com.alneza.smartliving.nprotocol.NProtocolNormalDefaultListener;
import com.alneza.smartliving.nprotocol.pdu.AlarmReportData;
import com.alneza.smartliving.nprotocol.pdu.GetUserScheduleData;
import com.alneza.smartliving.nprotocol.pdu.UserCodeData;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.nio.charset.StandardCharsets;

public class DeviceSetPasswdUserFragment extends DeviceSetCredentialBaseFragment {
    private static final String TAG = "";
    private static final boolean mDebug = false ;
    private static final boolean mShowLog = false ;

    /**
     * Request code that onFragmentResult matches to recognise the result coming back from the
     * schedule fragment.
     */
    private final static int REQ_CODE_SCHEDULE_PASSWD_USER = 9101;
    /**
     * Slot number passed to the network add, delete and get requests; the BLE calls pass the
     * literal 1 in the same position.
     */
    private final static int NORMAL_SLOT = 1;

    /**
     * Passed on unchanged to the schedule fragment when the schedule row is tapped.
     */
    public BaseFragment mRootFragment;
    /**
     * Supplies keyData (MAC address, module_bdaddr) and the connection type for every request;
     * showFragment sets it before the view is built, and getContentView dereferences it through
     * initData.
     */
    DeviceData mDevice;
    private LinearLayout mLlUseBase;
    private SwitchCompat mSwUsePasswd;
    private LinearLayout mLlSettingsBase;
    private ExEditText2 mEtUserPasswd;
    private EditText mEtUserPasswdWidget;
    private LinearLayout mLlScheduleBase;
    private TextView mTvScheduleStatus;
    private LinearLayout mLlScheduleInfoBase;
    private TextView mTvScheduleInfoText;
    private TextView mTvScheduleInfoTime;

    private TextView mTvShare;
    private NumberKeyboard mKeyboard;
    private DeviceCtrlHandler mDeviceCtrlHandler;
    /**
     * Min and max code lengths from the caller: the max caps the input field, and the min gates
     * the save button and the share link.
     */
    int mMinPincodeLen;
    int mMaxPincodeLen;
    /**
     * User id sent with every schedule status request and handed to the schedule fragment.
     */
    private String USER_ID="0001";

    /**
     * Set to true by any switch change or by a duplicate-code alarm, and cleared right after save
     * is pressed; together with the entered text it decides whether save is enabled.
     */
    private boolean mCanSave = false;
    /**
     * Holds the user status from the last code read; both delete paths set it to 1.
     */
    int mStatus;
    /**
     * Last code known to be on the device: null until a read or an add succeeds, and the empty
     * string after a delete.
     */
    String mUserCode;
    /**
     * Schedule type taken from the status bits (1, 2 or 4); updateScheduleUI maps it to a label,
     * and it is passed to the schedule fragment.
     */
    int mScheduleType = NORMAL_SLOT;
    /**
     * This is static, so slot data fetched once is kept until initData clears it for a new view.
     * Both status paths skip the 64 request once it is set.
     */
    static GetUserScheduleData mScheduleSupportSlot;

    /**
     * Reuses the instance already registered under the tag, or creates one, and overwrites its
     * fields on every call, so a reused instance picks up the new device and bounds; these fields
     * must be set before BaseFragment.showFragment, because getContentView reads them.
     */
    public static void showFragment(BaseActivity parentActivity, BaseFragment rootFragment, BaseFragment parentFragment, int requestCode, DeviceData device, int minPincodeLen, int maxPincodeLen) {
        DeviceSetPasswdUserFragment f = (DeviceSetPasswdUserFragment)parentActivity.getSupportFragmentManager().findFragmentByTag("DeviceSetPasswdUserFragment");
        if ( f == null )
            f = new DeviceSetPasswdUserFragment() ;
        f.mParentActivity = parentActivity ;
        f.mRootFragment = rootFragment;
        f.mParentFragment = parentFragment ;
        f.mRequestCode = requestCode ;
        f.mDevice = device;
        f.mMinPincodeLen = minPincodeLen;
        f.mMaxPincodeLen = maxPincodeLen;
        BaseFragment.showFragment(parentActivity, R.id.top_content_container, f, false, 1) ;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.device_set_passwd_user, null) ;

        mLlUseBase = (LinearLayout) view.findViewById(R.id.device_set_passwd_user_use_base);
        // Tapping the whole row toggles the switch; setChecked fires onCheckedChanged below
        // whenever the state actually changes, so that listener also runs.
        mLlUseBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSwUsePasswd.isChecked()) {
                    mSwUsePasswd.setChecked(false);
                    mTvShare.setVisibility(View.GONE);
                    mEtUserPasswdWidget.setText("");
                } else {
                    mSwUsePasswd.setChecked(true);
                    // The share link comes back only if an existing code already reaches the
                    // minimum length, e.g. with min 4 a stored "12345" shows it and "" does not.
                    if (mUserCode != null && mUserCode.length() >= mMinPincodeLen) {
                        mTvShare.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        mSwUsePasswd = (SwitchCompat) view.findViewById(R.id.device_set_passwd_user_use_switch);
        // Runs both for user taps and for setChecked calls from updateUI, so a code read that
        // flips the switch from off to on also sets mCanSave and shows the settings block.
        mSwUsePasswd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!b) {
                    // updateUI(false) turns the switch off and writes mUserCode into the field, so
                    // the text is cleared afterwards to leave the field empty.
                    updateUI(b, false);
                    mEtUserPasswdWidget.setText("");
                } else {
                    if (mUserCode != null && mUserCode.length() >= mMinPincodeLen) {
                        mTvShare.setVisibility(View.VISIBLE);
                    }
                }
                // The OR with true always leaves mCanSave true, so any switch change can enable
                // save.
                mCanSave = true | mCanSave;
                updateSaveState();
                setVisibleScedule(b);
            }
        });

        mLlSettingsBase = (LinearLayout) view.findViewById(R.id.device_set_passwd_user_settings_base);
        mEtUserPasswd = (ExEditText2) view.findViewById(R.id.device_set_passwd_user_settings_passwd);
        mEtUserPasswdWidget = mEtUserPasswd.getEditTextWidget();
        // Caps typed input at the caller's maximum length.
        mEtUserPasswd.setInputMaxLength(mMaxPincodeLen);
        // Suppresses the system keyboard; digits come only from NumberKeyboard through
        // mUserPasswdOnKeyboardActionListener.
        mEtUserPasswdWidget.setShowSoftInputOnFocus(false);
        mEtUserPasswdWidget.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // A new keyboard is created on every focus gain and replaces the previous
                    // reference.
                    mKeyboard = NumberKeyboard.create(getParentActivity(), mUserPasswdOnKeyboardActionListener);
                    mKeyboard.show(getParentActivity().getWindow().getDecorView().getRootView());
                } else {
                    if (mKeyboard != null) {
                        mKeyboard.dismiss();
                    }
                }
            }
        });
        // Hides any system IME, and reopens the custom keyboard only if one was already created
        // and is now dismissed; the first keyboard always comes from the focus listener.
        mEtUserPasswdWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getParentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEtUserPasswdWidget.getWindowToken(), 0);
                if (mKeyboard != null && !mKeyboard.isShowing()) {
                    mKeyboard = NumberKeyboard.create(getParentActivity(), mUserPasswdOnKeyboardActionListener);
                    mKeyboard.show(getParentActivity().getWindow().getDecorView().getRootView());
                }
            }
        });

        // Every text change, including keypad input and setInputText from updateUI, re-evaluates
        // whether save is enabled.
        mEtUserPasswdWidget.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveState();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        mLlScheduleBase = (LinearLayout) view.findViewById(R.id.device_set_passwd_user_schedule_base);
        mLlScheduleBase.setVisibility(View.GONE);
        mLlScheduleBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping does nothing until a 64 response has stored the slot data.
                if (mScheduleSupportSlot != null) {
                    DeviceSetPasswdScheduleFragment.showFragment(getParentActivity(), mRootFragment, DeviceSetPasswdUserFragment.this, REQ_CODE_SCHEDULE_PASSWD_USER, 7, mScheduleType, mDevice, USER_ID, mScheduleSupportSlot);
                }
            }
        });
        mTvScheduleStatus = (TextView) view.findViewById(R.id.device_set_passwd_user_schedule_status);
        mLlScheduleInfoBase = (LinearLayout) view.findViewById(R.id.device_set_passwd_user_schedule_info);
        mTvScheduleInfoText = (TextView) view.findViewById(R.id.device_set_passwd_user_schedule_info_text);
        mTvScheduleInfoTime = (TextView) view.findViewById(R.id.device_set_passwd_user_schedule_info_time);

        mTvShare = (TextView) view.findViewById(R.id.device_set_passwd_user_share);

        getBackgroundHandler();

        initAppBar() ;
        initData() ;
        initUI() ;

        // The listener is added on every view creation and on resume, and removed in onStop.
        BleDeviceManager.getInstance().addNProtocolNormalListener(mNProtocolNormalListener) ;
        return view ;
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQ_CODE_SCHEDULE_PASSWD_USER) {
            if (resultCode == Activity.RESULT_OK) {

                getBackgroundHandler().postDelayed(new Runnable () {
                    @Override
                    public void run () {
                        String module_bdaddr = mDevice.keyData.getDeviceMacAddress();
                        if (mDevice.isBridgeConnection()) {
                            // The network call returns without doing anything if another
                            // DeviceCtrlHandler request is still pending.
                            requestNet5FGetUserScheduleStatus(USER_ID);
                        } else {
                            requestBle5FGetUserScheduleStatus(module_bdaddr, USER_ID);
                        }
                    }
                }, 300);
            }
        }
        super.onFragmentResult(requestCode, resultCode, intent);
    }

    //region override fun
    @Override
    public void onStop() {
        super.onStop() ;
        BleDeviceManager.getInstance().removeNProtocolNormalListener(mNProtocolNormalListener) ;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        BleDeviceManager.getInstance().addNProtocolNormalListener(mNProtocolNormalListener) ;
    }
    //endregion

    @Override
    protected boolean isStaticFragment() {
        return true;
    }

    //region private fun
    private void initAppBar() {
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE_TEXT);
        setAppBarLeftImage(AppBar.LeftImageType.BACK, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back always reports RESULT_OK to the parent, whether or not anything was saved.
                if (mParentFragment != null) {
                    mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
                }
                closeFragment();
            }
        });
        setAppBarTitle(getString(R.string.APP_BAR_TITLE_29_1));
        setVisibleAppBarShadow(true);
        setAppBarRightText(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String module_bdaddr = mDevice.keyData.getDeviceMacAddress();

                // Switch on means write the typed code; switch off means delete the code in the
                // slot.
                if (mSwUsePasswd.isChecked()) {
                    // The code is sent exactly as typed; the minimum length is enforced only
                    // through the save button's enabled state.
                    String userCode = mEtUserPasswdWidget.getText().toString();
                    if (mDevice.isBridgeConnection()) {
                        requestNet12AddOneUserCode(userCode);
                    } else {
                        requestBle12AddOneUserCode(module_bdaddr, userCode);
                    }
                } else {
                    if (mDevice.isBridgeConnection()) {
                        requestNet13DeleteOneUserCode();
                    } else {
                        requestBle13DeleteOneUserCode(module_bdaddr);
                    }
                }
                // Cleared as soon as the request is sent, before any reply, so save stays disabled
                // until the next switch change or duplicate alarm.
                mCanSave = false;
                updateSaveState();
            }
        });
        // Starts disabled; only updateSaveState and the delete callbacks change it afterwards.
        setAppBarRightTextEnabled(false);
    }

    private void initData() {
        // Clears the static slot cache, so each new view fetches the 64 slot data again.
        mScheduleSupportSlot = null;
        if (mDevice.isBridgeConnection()) {
            requestNet15GetOneUserCode();
        } else {
            String module_bdaddr = mDevice.keyData.getDeviceMacAddress();
            requestBle15GetOneUserCode(module_bdaddr);
        }
    }

    private void initUI() {
        // Uses the parent fragment's resources, so mParentFragment must be set before the view is
        // built.
        String hint = mParentFragment.getString(R.string.HINT_TEXT_28_X1, mMinPincodeLen, mMaxPincodeLen);
        mEtUserPasswd.setInputHint(hint);

        // Also runs on every focus regain through onFocusChange, which blanks the schedule label
        // until the next status reply rewrites it.
        mTvScheduleStatus.setText("");
        mLlScheduleInfoBase.setVisibility(View.GONE);
        mTvScheduleInfoText.setText("");
        mTvScheduleInfoTime.setText("");
        mTvShare.setVisibility(View.GONE);
    }

    private void setVisibleScedule(boolean b) {
        if (b) {
            mLlSettingsBase.setVisibility(View.VISIBLE);
        } else {
            mLlSettingsBase.setVisibility(View.GONE);
        }
    }

    /**
     * Enabled in two cases: the entered text reaches the minimum and mCanSave is set, or some code
     * is known (mUserCode non-null) and the switch is off, which means a delete is pending. With
     * min 4, typing "123" fails the first test; then, with the switch on, the second test also
     * fails and save stays off.
     */
    private void updateSaveState () {
        String passwd = mEtUserPasswd.getInputText().toString();
        if (passwd != null && passwd.length() >= mMinPincodeLen && mCanSave == true) {
            setAppBarRightTextEnabled(true);
        } else if (mUserCode != null && mSwUsePasswd.isChecked() != true) {
            setAppBarRightTextEnabled(true);
        } else {
            setAppBarRightTextEnabled(false);
        }
    }
    //endregion

    @Override
    public void onFocusChange(boolean b) {
        super.onFocusChange(b);
        if (b == true) {
            initUI();
        }
    }


    //region ui fun
    private void updateUI(final boolean set, boolean force) {
        getParentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Fires onCheckedChanged only when the checked state changes.
                mSwUsePasswd.setChecked(set);
                setVisibleScedule(set);

                String passwd = mUserCode;
                // Writing mUserCode into the field also triggers the text watcher and thus
                // updateSaveState.
                mEtUserPasswd.setInputText(passwd);
                // Here the share link needs a code of at least 4 characters, compared with
                // mMinPincodeLen in the listeners above.
                if (set && mUserCode != null && mUserCode.length() >= 4) {
                    mTvShare.setVisibility(View.VISIBLE);
                } else {
                    mTvShare.setVisibility(View.GONE);
                }
                // The listener is replaced on every update; it builds the message at click time
                // from the account name (empty if missing) and the current mUserCode, then sends
                // it through the SMS helper.
                mTvShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String sendString = "";
                        AccountData accountData = CommonInfo.getAccountData(mParentActivity);
                        String owner = "";
                        if (accountData != null && accountData.name != null) {
                            owner = accountData.name;
                        }

                        sendString = getString(R.string.pincode_share_03, owner, mUserCode);
                        CommonUI.sendSMS(mParentActivity, null, sendString);

                    }
                });
            }
        });
    }

    private void updateAppBarRightEnabled(final boolean enable) {
        getParentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setAppBarRightTextEnabled(enable);
            }
        });
    }

    private void updateScheduleUI() {
        getParentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int reseId = 0;
                // Maps 4 to the period label and 2 to the repeat label; any other type, including
                // 1, shows the always label.
                if (mScheduleType == 4) {
                    reseId = R.string.period_use;
                } else if (mScheduleType == 2) {
                    reseId = R.string.repeat_day;
                } else {
                    reseId = R.string.always;
                }
                mTvScheduleStatus.setText(reseId);
            }
        });
    }
    //endregion

    private void showToast(final String msg) {
        getParentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonUI.showToast(getParentActivity(), msg);
            }
        });
    }

    //region ble request
    public void requestBle12AddOneUserCode(String module_bdaddr, final String userCode) {
        // Sends slot 1 with the typed code; on success the code is stored locally and shown with
        // the switch on.
        boolean r = BleDeviceManager.getInstance().request12AddOneUserCode(module_bdaddr, 1, 1, userCode, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                mUserCode = userCode;
                updateUI(true, true);
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
                onBleError(errorCode);
            }
        });
        // A false return means the request was not issued; it is handed to onDisconnected instead
        // of waiting for a callback.
        if (r == false) {
            onDisconnected(module_bdaddr);
        }
    }

    public void requestBle13DeleteOneUserCode(String connAddress) {
        // On success the local code becomes the empty string, the switch turns off and save is
        // disabled.
        boolean r = BleDeviceManager.getInstance().request13DeleteUserCode(connAddress, 1, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                mUserCode = "";
                mStatus = 1;
                updateUI(false, false);
                updateAppBarRightEnabled(false);
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
                onBleError(errorCode);
            }
        });
        if (r == false) {
            onDisconnected(connAddress);
        }
    }

    public void requestBle15GetOneUserCode(final String connAddress) {
        // On success the code bytes are decoded as US-ASCII and shown with the switch on; in every
        // case the schedule status is requested 300 ms later.
        boolean r = BleDeviceManager.getInstance().request15GetOneUserCode(connAddress, 1, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                if (data instanceof UserCodeData) {
                    UserCodeData ucd = (UserCodeData) data;
                    if (ucd != null) {
                        mStatus = ucd.userStatus;
                        mUserCode = new String(ucd.userCode, StandardCharsets.US_ASCII);
                        updateUI(true, false);
                    } else {
                        updateUI(false, false);
                    }
                }

                getBackgroundHandler().postDelayed(new Runnable () {
                    @Override
                    public void run () {
                        requestBle5FGetUserScheduleStatus(connAddress, USER_ID);
                    }
                }, 300);
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
                // A failed read reports result code 1 to the parent, which differs from
                // Activity.RESULT_OK (-1), and closes this screen.
                if (mParentFragment != null) {
                    mParentFragment.onFragmentResult(mRequestCode, 1, null);
                }
                closeFragment();
            }
        });
        if (!r) onDisconnected(connAddress) ;

    }

    public void requestBle5FGetUserScheduleStatus(final String connAddress, final String userId) {
        boolean r = BleDeviceManager.getInstance().request5FGetUserScheduleStatus(connAddress, userId, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                // Bits are tested from high to low and the first match wins: 0xC0 has 0x80 set,
                // giving type 2; 0x40 gives 4; 0x20 alone keeps the previous type; 0 gives 1.
                int index = value;

                if ((index & 0x80) == 128) {
                    mScheduleType = 2;
                } else if ((index & 0x40) == 64) {
                    mScheduleType = 4;
                } else if ((index & 0x20) == 32) {
                } else {
                    mScheduleType = 1;
                }

                updateScheduleUI();

                // Slot data is fetched only once per view, because initData resets the static
                // cache.
                if (mScheduleSupportSlot == null) {
                    requestBle64GetUserSchedules(connAddress);
                }

            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
            }
        });
        if (!r) onDisconnected(connAddress) ;
    }

    public void requestBle64GetUserSchedules(final String connAddress) {
        boolean r = BleDeviceManager.getInstance().request64GetUserSchedules(connAddress, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                if ( data instanceof GetUserScheduleData ) {
                    // Stored in the static field that the schedule row needs before it can open
                    // the schedule fragment.
                    mScheduleSupportSlot = (GetUserScheduleData) data;
                }
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
            }
        });
        if (!r) onDisconnected(connAddress) ;
    }
    //endregion

    //region ble event listener
    private void onBleError(int code) {

    }
    private void onDisconnected(String connAddress) {

    }
    //endregion

    //region ctrl request
    public void requestNet12AddOneUserCode(final String userCode) {
        if (mDeviceCtrlHandler != null) return;
        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public boolean onError(int code, NetworkProtocolHandler handler) {
                // Clearing the field on every outcome is what allows the next network request to
                // start.
                mDeviceCtrlHandler = null;
                hideProgress();
                return false;
            }

            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                if (handler.m_res == null || (handler.m_res instanceof DeviceCtrlRes) == false) {
                    hideProgress();
                    return;
                }
                final String module_bdaddr = mDevice.keyData.module_bdaddr;
                DeviceCtrlRes res = (DeviceCtrlRes)handler.m_res;
                DeviceCtrlData data = (DeviceCtrlData)res.getData();
                // Without a transaction id there is nothing to poll, so progress is hidden and the
                // UI is left as it was.
                if (data != null && data.tid != null) {
                    CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500, new NMessageHelper.OnEventListener() {
                        @Override
                        public void onData(NetworkProtocolHandler handler, int code, int method, String tid, Object data) {
                            hideProgress();
                            // Same local update as the BLE add: keep the typed code and show the
                            // switch on.
                            mUserCode = userCode;
                            updateUI(true, true);
                        }
                        @Override
                        public void onError(NetworkProtocolHandler handler, int protocol_error, int method, int conn_error, String tid, Object data) {
                            hideProgress();
                            onNetError(method);
                        }
                    }, "1200Op", data.tid, module_bdaddr, null);
                } else {
                    hideProgress();
                }
            }
        });
        showProgress();
        mDeviceCtrlHandler.request12AddOneUserCode(mDevice.keyData, NORMAL_SLOT, 1, userCode);
    }

    /**
     * Network delete; a successful poll applies the same local reset as the BLE delete.
     */
    public void requestNet13DeleteOneUserCode() {
        if (mDeviceCtrlHandler != null) return;
        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public boolean onError(int code, NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                hideProgress();
                return false;
            }

            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                if (handler.m_res == null || (handler.m_res instanceof DeviceCtrlRes) == false) {
                    hideProgress();
                    return;
                }
                final String module_bdaddr = mDevice.keyData.module_bdaddr;
                DeviceCtrlRes res = (DeviceCtrlRes)handler.m_res;
                DeviceCtrlData data = (DeviceCtrlData)res.getData();
                if (data != null && data.tid != null) {
                    CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500, new NMessageHelper.OnEventListener() {
                        @Override
                        public void onData(NetworkProtocolHandler handler, int code, int method, String tid, Object data) {
                            hideProgress();
                            mUserCode = "";
                            mStatus = 1;
                            updateUI(false, false);
                            updateAppBarRightEnabled(false);
                        }
                        @Override
                        public void onError(NetworkProtocolHandler handler, int protocol_error, int method, int conn_error, String tid, Object data) {
                            hideProgress();
                            onNetError(method);
                        }
                    }, "1300Op", data.tid, module_bdaddr, null);

                } else {
                    hideProgress();
                }
            }
        });
        showProgress();
        mDeviceCtrlHandler.request13DeleteUserCode(mDevice.keyData, NORMAL_SLOT);
    }

    /**
     * Network read of the code. Unlike the other requests, it still goes on to the schedule status
     * request when the response is missing or has no transaction id, so the schedule label loads
     * anyway.
     */
    public void requestNet15GetOneUserCode() {
        if (mDeviceCtrlHandler != null) return;
        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {

            @Override
            public boolean onError(int code, NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                hideProgress();
                return false;
            }

            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                // The field must be null before the requestNet5F calls below, because that method
                // returns early while a handler is set.
                mDeviceCtrlHandler = null;
                if (handler.m_res == null || (handler.m_res instanceof DeviceCtrlRes) == false) {
                    requestNet5FGetUserScheduleStatus(USER_ID);
                    hideProgress();
                    return;
                }
                final String module_bdaddr = mDevice.keyData.module_bdaddr;
                DeviceCtrlRes res = (DeviceCtrlRes) handler.m_res;
                DeviceCtrlData data = (DeviceCtrlData) res.getData();
                if (data != null && data.tid != null) {
                    CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500, new NMessageHelper.OnEventListener() {
                        @Override
                        public void onData(NetworkProtocolHandler handler, int code, int method, String tid, Object data) {
                            if (data instanceof UserCodeData) {
                                UserCodeData ucd = (UserCodeData) data;
                                if (ucd != null) {
                                    mStatus = ucd.userStatus;
                                    // Same decoding as the BLE path: the raw code bytes are read
                                    // as US-ASCII text.
                                    mUserCode = new String(ucd.userCode, StandardCharsets.US_ASCII);

                                    updateUI(true, false);
                                } else {
                                    updateUI(false, false);
                                }
                            }

                            requestNet5FGetUserScheduleStatus(USER_ID);

                            hideProgress();
                        }

                        @Override
                        public void onError(NetworkProtocolHandler handler, int protocol_error, int method, int conn_error, String tid, Object data) {
                            hideProgress();

                            // A failed poll closes the screen with result code 1, as the BLE read
                            // does.
                            if (mParentFragment != null) {
                                mParentFragment.onFragmentResult(mRequestCode, 1, null);
                            }
                            closeFragment();
                        }
                    }, "1500Op", data.tid, module_bdaddr, null);

                } else {
                    requestNet5FGetUserScheduleStatus(USER_ID);
                    hideProgress();
                }
            }
        });
        showProgress();
        mDeviceCtrlHandler.request15GetOneUserCode(mDevice.keyData, NORMAL_SLOT);
    }

    /**
     * Reads the schedule status; the poll callback takes the status bits from its method argument,
     * not from data.
     */
    public void requestNet5FGetUserScheduleStatus(String userId) {
        if (mDeviceCtrlHandler != null) return;
        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public boolean onError(int code, NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                hideProgress();
                return false;
            }

            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                if (handler.m_res == null || (handler.m_res instanceof DeviceCtrlRes) == false) {
                    hideProgress();
                    return;
                }
                final String module_bdaddr = mDevice.keyData.module_bdaddr;
                DeviceCtrlRes res = (DeviceCtrlRes)handler.m_res;
                DeviceCtrlData data = (DeviceCtrlData)res.getData();
                if (data != null && data.tid != null) {
                    CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500, new NMessageHelper.OnEventListener() {
                        @Override
                        public void onData(NetworkProtocolHandler handler, int code, int method, String tid, Object data) {
                            // Same bit priority as the BLE path: 0x80 gives 2, then 0x40 gives 4,
                            // 0x20 alone keeps the previous type, and anything else gives 1.
                            if ((method & 0x80) == 128) {
                                mScheduleType = 2;
                            } else if ((method & 0x40) == 64) {
                                mScheduleType = 4;
                            } else if ((method & 0x20) == 32) {
                            } else {
                                mScheduleType = 1;
                            }

                            updateScheduleUI();

                            if (mScheduleSupportSlot == null) {
                                // The progress indicator stays up here, and the 64 request or its
                                // listener hides it.
                                requestNet64GetUserSchedules();
                            } else {
                                hideProgress();
                            }
                        }
                        @Override
                        public void onError(NetworkProtocolHandler handler, int protocol_error, int method, int conn_error, String tid, Object data) {
                            hideProgress();
                        }
                    }, "5F00Op", data.tid, module_bdaddr, null);

                } else {
                    hideProgress();
                }
            }
        });
        showProgress();
        mDeviceCtrlHandler.request5FGetUserScheduleStatus(mDevice.keyData, userId);
    }

    /**
     * Reads the schedule slot data, which the schedule row needs before it opens.
     */
    public void requestNet64GetUserSchedules() {
        if (mDeviceCtrlHandler != null)
            return;
        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public boolean onError(int code, NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                hideProgress();

                return false;
            }

            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                if (handler.m_res == null || (handler.m_res instanceof DeviceCtrlRes) == false) {
                    hideProgress();
                    return;
                }
                final String module_bdaddr = mDevice.keyData.module_bdaddr;
                DeviceCtrlRes res = (DeviceCtrlRes) handler.m_res;
                DeviceCtrlData data = (DeviceCtrlData) res.getData();
                if (data != null) {
                    if (data.msg != null && data.msg.control != null && data.msg.control.length > 0) {
                        // The response already carries the schedule value; otherwise poll by tid
                        String value = data.msg.control[0].value;
                        if (value != null && value.length() > 0) {
                            // The inline value is parsed by NMessageHelper and delivered to the
                            // same listener that the polling path uses.
                            NMessageHelper.onNetData(handler, module_bdaddr, value, m64GetUserSchedulesListener);
                        } else {
                            hideProgress();
                        }
                    } else if (data.tid != null && !data.tid.equals("0")) {
                        CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500, m64GetUserSchedulesListener, "6400Op", data.tid, module_bdaddr, null);
                    } else {
                        hideProgress();
                    }
                }
            }
        });

        showProgress();
        mDeviceCtrlHandler.request64GetUserSchedules(mDevice.keyData);
    }

    private void onNetError(int code) {
    }
    //endregion

    //region keypad
    NumberKeyboard.OnKeyboardActionListener mUserPasswdOnKeyboardActionListener = new NumberKeyboard.OnKeyboardActionListener() {
        @Override
        public void onFinish(int state) {
            if (mKeyboard != null) {
                mKeyboard.dismiss();
            }
        }
        @Override
        public void onProcess(int val) {
            // -5 is the delete key
            if (val == -5) {
                String text = mEtUserPasswdWidget.getText().toString();
                // Delete on an empty field is ignored.
                if (text.length() <= 0) {return;}
                text = text.substring(0, text.length() - 1);
                mEtUserPasswdWidget.setText(text);
                mEtUserPasswdWidget.setSelection(text.length());
            } else {
                // Any other key value is appended as a character; the text is read back after
                // setText so the cursor goes to the end of what the field actually holds.
                String text = mEtUserPasswdWidget.getText().toString() + Character.toString((char)val);
                mEtUserPasswdWidget.setText(text);
                text = mEtUserPasswdWidget.getText().toString();
                mEtUserPasswdWidget.setSelection(text.length());
            }
        }
    };
    //endregion

    //region event listener
    private BleDeviceManager.NProtocolNormalListener mNProtocolNormalListener = new NProtocolNormalDefaultListener() {
        @Override
        public void onEvent(BleDeviceInfo deviceInfo, int what, int arg, Object arg2) {
            super.onEvent(deviceInfo, what, arg, arg2);

            getParentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An event whose what value is 49 shows a toast.
                    if (what == 49) {
                        showToast("핀코드가 추가되었습니다.");
                    }
                }
            });
        }

        @Override
        public void onAlarmReportData(BleDeviceInfo deviceInfo, final AlarmReportData alarmData) {
            super.onAlarmReportData(deviceInfo, alarmData);

            getParentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Alarm type 113 shows a toast, enables save again so another code can be
                    // entered, and hides the share link.
                    if (alarmData.alarmType == 113) {
                        int code = alarmData.alarmLevle;
                        showToast("핀코드가 중복되었습니다.");
                        mCanSave = true;
                        updateSaveState();
                        mTvShare.setVisibility(View.GONE);
                    }
                }
            });
        }
    };
    //endregion

    //region network listener
    NMessageHelper.OnEventListener m64GetUserSchedulesListener = new NMessageHelper.OnEventListener() {
        @Override
        public void onError(NetworkProtocolHandler handler, int protocol_error, int method, int conn_error, String tid, Object data) {
            hideProgress();

        }
        @Override
        public void onData(NetworkProtocolHandler handler, int method, int conn_error, String tid, Object obj) {
            hideProgress();

            if ( obj instanceof GetUserScheduleData ) {
                mScheduleSupportSlot = (GetUserScheduleData) obj;
            }
        }
    };
    //endregion
}
