/*
 * Lets the user turn one PIN code slot on a lock on or off, type the code on a custom number
 * keypad, save or delete it, share it by SMS, and see the slot's schedule. showFragment sets the
 * device, length limits and parent before the view is built. getContentView then wires the views,
 * and initData reads the current code. The read goes over BLE through BleDeviceManager, or, for
 * bridge connections, through DeviceCtrlHandler followed by a delayed response poll. A read that
 * finds a code in use chains a schedule-status query and, while the static schedule cache is
 * empty, a schedule-list query. Results land in fields such as mUserCode, mUseCredential and
 * mScheduleType, which the main-thread UI updates and the back button read.
 */
package com.alneza.smartliving.ui.main.deviceset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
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
import com.alneza.smartliving.nprotocol.pdu.SettingsData;
import com.alneza.smartliving.nprotocol.pdu.UserCodeData;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.nio.charset.StandardCharsets;

public class DeviceSetPasswdOneTimeFragment extends DeviceSetCredentialBaseFragment{
    private static final boolean mDebug = false;
    private static final String TAG = mDebug ? DeviceSetPasswdOneTimeFragment.class.getSimpleName() : "";
    private static final boolean mShowLog = false;

    /**
     * Passed on unchanged as the root when the schedule screen is opened from the schedule row.
     */
    public BaseFragment mRootFragment;
    /**
     * Chooses the transport (bridge network or BLE) and supplies the MAC address and keyData for
     * every request. showFragment must set it before the view is built, because initData reads it
     * at once.
     */
    DeviceData mDevice;

    private LinearLayout mLlUseBase;
    private SwitchCompat mSwUsePasswd;
    private LinearLayout mLlSettingsBase;
    private ExEditText2 mEtOneTimePasswd;
    private EditText mEtOneTimePasswdWidget;
    private LinearLayout mLlScheduleBase;
    private TextView mTvScheduleStatus;
    private LinearLayout mLlScheduleInfoBase;
    private TextView mTvScheduleInfoText;
    private TextView mTvScheduleInfoTime;
    private TextView mTvShare;

    /**
     * User id sent with schedule-status queries and handed to the schedule screen.
     */
    private String USER_ID = "00F0";
    /**
     * Set true by any switch toggle and by the duplicate-code alarm, and set false right after
     * save is pressed. updateSaveState enables save through its first rule only while this is
     * true.
     */
    private boolean mCanSave = false;
    /**
     * Holds the userStatus from the last successful read, or 1 after a successful delete.
     */
    int mStatus;
    /**
     * The minimum code length also becomes the input field's maximum length in getContentView. A
     * code that enables save is therefore exactly this long; for example, with 6 the field takes
     * six digits and save unlocks at the sixth.
     */
    int mMinPincodeLen;
    int mMaxPincodeLen;
    /**
     * True after a successful read or add, and false after a delete. It is returned to the parent
     * as the "state" extra when going back.
     */
    private boolean mUseCredential = false;
    /**
     * Schedule kind derived from the status flags: 2 repeat, 4 period, 1 always, 0 until a status
     * arrives. updateScheduleUI shows 2 and 4 as their own labels and every other value as
     * "always". The value is also passed to the schedule screen.
     */
    int mScheduleType = 0;
    private SettingsData.LockOperationMode mLockOpMode = SettingsData.LockOperationMode.NORMAL;

    /**
     * Slot number used by the add, delete and read requests on both the BLE and network paths.
     */
    private static final int NORMAL_SLOT = 240;
    /**
     * Non-null while a network request is in flight. Each requestNet* method returns at once while
     * it is set, so only one network call runs at a time. Every callback clears it first, which
     * lets a callback start the next request in a chain.
     */
    private DeviceCtrlHandler mDeviceCtrlHandler;
    /**
     * A new keypad is created each time the field gains focus. The click handler reuses it only to
     * reshow it.
     */
    private NumberKeyboard mKeyboard;
    /**
     * Last code known to be on the device. It is null until the first read, and becomes "" after a
     * delete, a failed add or a duplicate-code alarm. Share visibility, save enabling and the back
     * result all test it.
     */
    String mUserCode;
    private int mNumOfSupported = 0;
    /**
     * Static, so every instance of this fragment shares it and it outlives this screen.
     * showFragment resets it. Once a 0x64 response has stored a value, later status queries skip
     * that fetch.
     */
    static GetUserScheduleData mScheduleSupportSlot;

    /**
     * Request code for the schedule screen. Its RESULT_OK triggers a fresh schedule-status query
     * in onFragmentResult.
     */
    final private static int REQ_CODE_SCHEDULE_PASSWD_ONE_TIME = 9103;

    /**
     * Entry point for this screen. It reuses an instance already registered under the class's
     * simple name, otherwise creates one, and sets its fields directly rather than through
     * arguments. All of these must be in place before getContentView runs.
     */
    public static void showFragment(BaseActivity activity,
                                    BaseFragment rootFragment, BaseFragment fragment,
                                    int requestCode, SettingsData.LockOperationMode lockOpMode,
                                    DeviceData deviceData, int min, int max) {
        DeviceSetPasswdOneTimeFragment f = (DeviceSetPasswdOneTimeFragment)activity.getSupportFragmentManager()
                .findFragmentByTag(DeviceSetPasswdOneTimeFragment.class.getSimpleName());
        if (f == null) {
            f = new DeviceSetPasswdOneTimeFragment();
        }
        f.mParentActivity = activity;
        f.mRootFragment = rootFragment;
        f.mParentFragment = fragment;
        f.mRequestCode = requestCode;
        f.mLockOpMode = lockOpMode;
        f.mDevice = deviceData;
        // Clearing the shared cache makes the next schedule-status reply fetch the schedule list
        // again for this device.
        mScheduleSupportSlot = null;
        f.mMinPincodeLen = min;
        f.mMaxPincodeLen = max;
        BaseFragment.showFragment(activity, R.id.top_content_container, f, false, 1);
    }

    @Override
    protected boolean isStaticFragment() {

        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.device_set_passwd_one_time, null, false);
        mLlUseBase = (LinearLayout)v.findViewById(R.id.device_set_passwd_one_time_use_base);
        // Tapping the row flips the switch, which also fires the checked-change listener below.
        // Turning it off additionally hides share and empties the field. Turning it on shows share
        // only if a stored code has at least the minimum length.
        mLlUseBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSwUsePasswd.isChecked()) {
                    mSwUsePasswd.setChecked(false);
                    mTvShare.setVisibility(View.GONE);
                    mEtOneTimePasswdWidget.setText("");
                } else {
                    mSwUsePasswd.setChecked(true);
                    if (mUserCode != null && mUserCode.length() >= mMinPincodeLen) {
                        mTvShare.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        mSwUsePasswd = (SwitchCompat)v.findViewById(R.id.device_set_passwd_one_time_use_switch);
        // Turning the switch off calls updateUI(false). On the main thread runOnUiThread runs it
        // inline, so the field is first filled with mUserCode and then emptied on the next line.
        // Either direction then marks save as allowed and shows or hides the settings block.
        mSwUsePasswd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (mDebug) printLog("onCheckedChanged() isChecked="+isChecked);
                if (isChecked != true) {
                    updateUI(isChecked, false);
                    mEtOneTimePasswdWidget.setText("");
                } else {
                    if (mUserCode != null && mUserCode.length() >= mMinPincodeLen) {
                        mTvShare.setVisibility(View.VISIBLE);
                    }
                }
                mCanSave = true;
                updateSaveState();
                setVisibleScedule(isChecked);
            }
        });
        mLlSettingsBase = (LinearLayout) v.findViewById(R.id.device_set_passwd_one_time_settings_base);

        mEtOneTimePasswd = (ExEditText2)v.findViewById(R.id.device_set_passwd_one_time_settings_passwd);

        mEtOneTimePasswdWidget = mEtOneTimePasswd.getEditTextWidget();
        // The input cap is the minimum length, not the maximum, so entered codes are never longer
        // than mMinPincodeLen.
        mEtOneTimePasswd.setInputMaxLength(mMinPincodeLen);
        // The system keyboard is suppressed; digits come from NumberKeyboard through
        // mUserPasswdOnKeyboardActionListener instead.
        mEtOneTimePasswdWidget.setShowSoftInputOnFocus(false);
        // Gaining focus builds and shows a fresh keypad over the activity's root view. Losing
        // focus dismisses whichever keypad was last created.
        mEtOneTimePasswdWidget.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (mDebug) printLog("onFocusChange() hasFocus="+hasFocus);
                if (hasFocus == true) {
                    mKeyboard = NumberKeyboard.create(getParentActivity(),
                            mUserPasswdOnKeyboardActionListener);
                    mKeyboard.show(getParentActivity().getWindow()
                            .getDecorView().getRootView());
                } else {
                    if(mKeyboard != null) {
                        mKeyboard.dismiss();
                    }
                }
            }
        });

        // A tap hides any system keyboard. It reshows the keypad only if one already exists and is
        // hidden, since the first keypad comes from the focus listener.
        mEtOneTimePasswdWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getParentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEtOneTimePasswdWidget.getWindowToken(), 0);
                if (mKeyboard != null && !mKeyboard.isShowing()) {
                    mKeyboard = NumberKeyboard.create(getParentActivity(),
                            mUserPasswdOnKeyboardActionListener);
                    mKeyboard.show(getParentActivity().getWindow()
                            .getDecorView().getRootView());
                }
            }
        });

        mEtOneTimePasswdWidget.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every edit, including the keypad's setText calls, re-checks whether save should
                // be enabled.
                updateSaveState();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mLlScheduleBase = (LinearLayout) v.findViewById(R.id.device_set_passwd_one_time_schedule_base);
        // The schedule row starts hidden.
        mLlScheduleBase.setVisibility(View.GONE);
        mLlScheduleBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the schedule screen needs the cached schedule list, so taps do nothing
                // until a 0x64 reply has filled mScheduleSupportSlot.
                if (mScheduleSupportSlot != null) {
                    DeviceSetPasswdScheduleFragment.showFragment(getParentActivity(), mRootFragment, DeviceSetPasswdOneTimeFragment.this
                            , REQ_CODE_SCHEDULE_PASSWD_ONE_TIME
                            , 5
                            , mScheduleType
                            ,mDevice, USER_ID, mScheduleSupportSlot);
                }
            }
        });
        mTvScheduleStatus = (TextView) v.findViewById(R.id.device_set_passwd_one_time_schedule_status);
        mLlScheduleInfoBase = (LinearLayout) v.findViewById(R.id.device_set_passwd_one_time_schedule_info);
        mTvScheduleInfoText = (TextView) v.findViewById(R.id.device_set_passwd_one_time_schedule_info_text);
        mTvScheduleInfoTime = (TextView) v.findViewById(R.id.device_set_passwd_one_time_schedule_info_time);
        mTvShare = (TextView) v.findViewById(R.id.device_set_passwd_one_time_share);

        getBackgroundHandler();
        initAppBar();
        initData();
        initUI();
        // Registered when the view is built and again in onResume, and removed in onStop.
        BleDeviceManager.getInstance().addNProtocolNormalListener(mNProtocolNormalListener);
        return v;
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CODE_SCHEDULE_PASSWD_ONE_TIME) {
            if (resultCode == Activity.RESULT_OK) {
                getBackgroundHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String connAddr = mDevice.keyData.getDeviceMacAddress();
                        if (mDevice.isBridgeConnection()) {
                            requestNet5FGetUserScheduleStatus(USER_ID);
                        } else {
                            requestBle5FGetUserScheduleStatus(connAddr, USER_ID);
                        }
                    }
                }, 300);
            }
        }
        super.onFragmentResult(requestCode, resultCode, data);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the registration in onResume, so N-protocol events stop reaching this screen
        // while it is stopped.
        BleDeviceManager.getInstance().removeNProtocolNormalListener(mNProtocolNormalListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        BleDeviceManager.getInstance().addNProtocolNormalListener(mNProtocolNormalListener);
    }

    private void initAppBar() {
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE_TEXT);
        // Going back reports RESULT_OK only when a non-empty code is known and the switch is on;
        // otherwise it reports 0. For example, code "1234" with the switch off gives 0 with state
        // still true if no delete has run. The screen closes in both cases.
        setAppBarLeftImage(AppBar.LeftImageType.BACK, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mParentFragment != null) {
                    Intent data = new Intent();
                    data.putExtra("state", mUseCredential);
                    int resultCode = 0;
                    if (mUserCode != null && mUserCode.length() > 0 && mSwUsePasswd.isChecked()) {
                        resultCode = Activity.RESULT_OK;
                    }
                    mParentFragment.onFragmentResult(mRequestCode, resultCode, data);
                }
                closeFragment();
            }
        });
        setAppBarTitle(getString(R.string.APP_BAR_TITLE_32_1));
        setVisibleAppBarShadow(true);
        // Save adds the typed code while the switch is on and deletes the slot while it is off,
        // then clears mCanSave. After a delete press, save stays enabled through updateSaveState's
        // second rule until the delete reply disables it.
        setAppBarRightText(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String connAddr = mDevice.keyData.getDeviceMacAddress();
                if (mSwUsePasswd.isChecked()) {
                    String passwd = mEtOneTimePasswdWidget.getText().toString();
                    if (mDevice.isBridgeConnection()) {
                        requestNet12AddOneUserCode(passwd);
                    } else {
                        requestBle12AddOneUserCode(connAddr, passwd);
                    }
                } else {
                    if (mDevice.isBridgeConnection()) {
                        requestNet13DeleteOneUserCode();
                    } else {
                        requestBle13DeleteOneUserCode(connAddr);
                    }
                }

                mCanSave = false;
                updateSaveState();
            }
        });
        // Save starts disabled; updateSaveState and the delete reply change it from here on.
        setAppBarRightTextEnabled(false);
    }

    /**
     * Reads the code in NORMAL_SLOT over the network for bridge connections, otherwise over BLE at
     * the key's MAC address.
     */
    private void initData() {
        if (mDevice.isBridgeConnection()) {
            requestNet15GetOneUserCode();
        } else {
            requestBle15GetOneUserCode(mDevice.keyData.getDeviceMacAddress());
        }
    }

    private void initUI() {
        // The hint is formatted with the minimum length using the parent fragment's resources, so
        // mParentFragment must be set by now.
        String hint = mParentFragment.getString(R.string.HINT_TEXT_28_X2, mMinPincodeLen);
        mEtOneTimePasswd.setInputHint(hint);
        mTvScheduleStatus.setText("");
        mLlScheduleInfoBase.setVisibility(View.GONE);
        mTvScheduleInfoText.setText("");
        mTvScheduleInfoTime.setText("");
        mTvShare.setVisibility(View.GONE);
    }

    private void setVisibleScedule(boolean visible) {
        mLlSettingsBase.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Save is enabled when the field holds at least the minimum number of characters and mCanSave
     * is set. Otherwise it is enabled when a code has been read and the switch is off, so a delete
     * can be sent. Example with minimum 4: "123" fails the first rule; then it is enabled only if
     * mUserCode is non-null and the switch is off.
     */
    private void updateSaveState() {
        String text = mEtOneTimePasswd.getInputText().toString();
        if (text != null && text.length() >= mMinPincodeLen && mCanSave) {
            setAppBarRightTextEnabled(true);
        } else {
            if (mUserCode != null && mSwUsePasswd.isChecked() != true) {
                setAppBarRightTextEnabled(true);
            } else {
                setAppBarRightTextEnabled(false);
            }
        }
    }
    @Override
    public void onFocusChange(boolean isFocused) {
        if (mDebug) printLog("onFocusChange()");
        super.onFocusChange(isFocused);
    }

    /**
     * Feeds keypad keys into the code field. Finish dismisses the keypad, delete removes one
     * character, and any other keycode is appended as a character.
     */
    NumberKeyboard.OnKeyboardActionListener mUserPasswdOnKeyboardActionListener = new  NumberKeyboard.OnKeyboardActionListener() {
        @Override
        public void onFinish(int action) {
            if(mKeyboard != null) {
                mKeyboard.dismiss();
            }
        }

        @Override
        public void onProcess(int keycode) {
            if(keycode == Keyboard.KEYCODE_DELETE) {
                String passwd = mEtOneTimePasswdWidget.getText().toString();
                // Deleting from an empty field does nothing.
                if(passwd.length() <= 0) {
                    return;
                }
                passwd = passwd.substring(0, passwd.length()-1);
                mEtOneTimePasswdWidget.setText(passwd);
                mEtOneTimePasswdWidget.setSelection(passwd.length());
            } else {
                String passwd = mEtOneTimePasswdWidget.getText().toString() + Character.toString((char)keycode);
                mEtOneTimePasswdWidget.setText(passwd);
                // The text is read back after setText, so the cursor lands at the real end even if
                // the widget's length cap shortened it.
                passwd = mEtOneTimePasswdWidget.getText().toString();
                mEtOneTimePasswdWidget.setSelection(passwd.length());
            }
        }
    };

    /**
     * Applies the credential state on the main thread, because BLE and network callbacks may
     * arrive on other threads. setChecked fires the checked-change listener when the state
     * changes, so a reply that flips the switch also sets mCanSave.
     */
    private void updateUI(boolean checked, boolean isDialog) {
        getParentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSwUsePasswd.setChecked(checked);
                setVisibleScedule(checked);
                mEtOneTimePasswd.setInputText(mUserCode);
                // Share appears only when the switch is on and the code has at least 4 characters.
                // This threshold is fixed and does not use mMinPincodeLen.
                mTvShare.setVisibility(checked && mUserCode != null && mUserCode.length() >= 4 ? View.VISIBLE : View.GONE);
                mTvShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The SMS text combines the account name ("" when there is no account or
                        // name) with the current code, and the send call is given a null
                        // recipient.
                        AccountData accountData = CommonInfo.getAccountData(mParentActivity);
                        String name = "";
                        if (accountData != null && accountData.name != null) {
                            name = accountData.name;
                        }
                        String content = getString(R.string.pincode_share_02, name, mUserCode);
                        CommonUI.sendSMS(mParentActivity, null, content);
                    }
                });
            }
        });
    }

    private void updateAppBarRightEnabled(boolean isEnable) {
        // Used from device callbacks, so the enable state is posted to the main thread.
        getParentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setAppBarRightTextEnabled(isEnable);
            }
        });
    }

    private void updateScheduleUI() {
        getParentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int res;
                // Example: a status with the 0x80 bit sets type 2, which shows repeat_day with the
                // info text visible. Type 4 shows period_use with the info text hidden. Any other
                // type hides the info block and shows "always".
                switch (mScheduleType) {
                    case 4: {
                        mLlScheduleInfoBase.setVisibility(View.VISIBLE);
                        mTvScheduleInfoText.setVisibility(View.GONE);

                        res = R.string.period_use;
                    } break;
                    case 2: {
                        mLlScheduleInfoBase.setVisibility(View.VISIBLE);
                        mTvScheduleInfoText.setVisibility(View.VISIBLE);

                        res = R.string.repeat_day;
                    } break;
                    default: {
                        mLlScheduleInfoBase.setVisibility(View.GONE);
                        res = R.string.always;
                    } break;
                }
                mTvScheduleStatus.setText(res);
            }
        });
    }

    private void showToast(final String msg) {
        getParentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonUI.showToast(getParentActivity(), msg);
            }
        });
    }

    //=========================================================================
    // BLE
    //=========================================================================

    public void requestBle12AddOneUserCode(final String connAddr, final String passwd) {
        // Adds passwd to NORMAL_SLOT; the 1 passed before it is sent as given. A false return
        // means the request was not sent and goes to onDisconnected. On success the code and
        // in-use flag are stored before the UI refresh reads them.
        if(BleDeviceManager.getInstance().request12AddOneUserCode(connAddr, NORMAL_SLOT, 1, passwd, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                mUserCode = passwd;
                mUseCredential = true;
                updateUI(mUseCredential, true);
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
                // A failed add clears the known code, so share stays hidden and the back result is
                // not OK.
                onBleError(errorCode);
                mUserCode = "";
            }
        }) == false) {
            onDisconnected(connAddr);
        }
    }

    public void requestBle13DeleteOneUserCode(final String connAddr) {
        // Deletes NORMAL_SLOT. On success the code is cleared, the switch is turned off and save
        // is disabled, ending the state where the second save rule kept it enabled.
        if(BleDeviceManager.getInstance().request13DeleteUserCode(connAddr, NORMAL_SLOT, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                mUserCode ="";
                mStatus = 1;
                mUseCredential = false;
                updateUI(mUseCredential, false);
                updateAppBarRightEnabled(false);
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
                onBleError(errorCode);
            }
        }) == false) {
            onDisconnected(connAddr);
        }
    }

    public void requestBle15GetOneUserCode(final String connAddr) {
        // Reads the code stored in NORMAL_SLOT. The bytes are decoded as US-ASCII into mUserCode.
        // A reply whose data is not UserCodeData leaves the state and UI untouched.
        if(BleDeviceManager.getInstance().request15GetOneUserCode(connAddr, NORMAL_SLOT, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                if (data instanceof UserCodeData) {
                    UserCodeData userCodeData = (UserCodeData) data;
                    if(userCodeData != null) {
                        mStatus = userCodeData.userStatus;
                        mUserCode = new String(userCodeData.userCode, StandardCharsets.US_ASCII);
                        mUseCredential = true;
                    } else {
                        mUseCredential = false;
                    }
                    updateUI(mUseCredential, false );
                }

                // Only a slot that is in use gets its schedule queried, 300 ms later on the
                // background handler.
                if (mUseCredential) {
                    getBackgroundHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestBle5FGetUserScheduleStatus(connAddr, USER_ID);
                        }
                    }, 300);
                }

            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
                // If the code cannot be read, the parent receives RESULT_FIRST_USER and the screen
                // closes.
                if (mParentFragment != null) {
                    mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_FIRST_USER, null);
                }
                closeFragment();
            }
        }) == false) {
            onDisconnected(connAddr);
        }
    }

    public void requestBle5FGetUserScheduleStatus(final String connAddr, String userId) {
        if(BleDeviceManager.getInstance().request5FGetUserScheduleStatus(connAddr, userId, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                // schedule flags: 0x80 repeat, 0x40 expiry period, 0x20 any schedule
                if ((value & 0x80) == 0x80) {
                    mScheduleType = 2;
                } else if ((value & 0x40) == 0x40) {
                    mScheduleType = 4;
                } else if ((value & 0x20) != 0x20) {
                    mScheduleType = 1;
                }
                updateScheduleUI();

                // The schedule list is fetched only once per showFragment, because the cache is
                // static.
                if (mScheduleSupportSlot == null) {
                    requestBle64GetUserSchedules(connAddr);
                }
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {

            }
        }) == false) {
            onDisconnected(connAddr);
        }
    }

    public void requestBle64GetUserSchedules(final String connAddr) {
        // A reply whose data is GetUserScheduleData fills the shared cache, which enables the
        // schedule row; other replies leave it empty.
        if(BleDeviceManager.getInstance().request64GetUserSchedules(connAddr, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                if (data instanceof GetUserScheduleData) {
                    mScheduleSupportSlot = (GetUserScheduleData)data;
                    if(mDebug) printLog("onData() Saved UserId:" + mScheduleSupportSlot.userId
                            + ", scheduleStatus:" + Integer.toHexString(mScheduleSupportSlot.scheduleStatus));
                }
            }
            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
                if(mDebug) printLog("onError() requestCode("+errorCode+")");

            }
        }) == false) {
            onDisconnected(connAddr);
        }
    }



    //=========================================================================
    //--- N-Protocol
    //=========================================================================

    private BleDeviceManager.NProtocolNormalListener mNProtocolNormalListener = new NProtocolNormalDefaultListener() {
        @Override
        public void onEvent(BleDeviceInfo bleDeviceInfo, int status, int cmdId, Object obj) {
            super.onEvent(bleDeviceInfo, status, cmdId, obj);
            getParentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Event status 0x31 shows a confirmation toast.
                    if(status == 0x31) {
                        showToast("핀코드가 추가되었습니다.");
                    }
                }
            });
        }

        @Override
        public void onAlarmReportData(BleDeviceInfo bleDeviceInfo, AlarmReportData data) {
            super.onAlarmReportData(bleDeviceInfo, data);
            getParentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Alarm type 0x71 means the device flagged the code as a duplicate. The toast
                    // is shown, save is re-enabled so the user can retry, and the known code and
                    // share link are cleared.
                    if(data.alarmType == 0x71) {
                        int alarmlevel = data.alarmLevle;
                        showToast("핀코드가 중복되었습니다.");
                        mCanSave = true;
                        updateSaveState();
                        mUserCode = "";
                        mTvShare.setVisibility(View.GONE);
                    }
                }
            });
        }
    };

    //=========================================================================
    //--- N-Protocol end
    //=========================================================================


    //=========================================================================
    // Net
    //=========================================================================

    public void requestNet12AddOneUserCode(final String passwd) {
        // Network add runs in two steps. The control request returns a transaction id, then
        // runLaterOnce fetches the "1200Op" result for that id and module address 500 ms later.
        // Progress shown here is hidden by whichever final callback runs.
        if (mDeviceCtrlHandler != null) {
            return;
        }
        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                if (handler.m_res != null && handler.m_res instanceof DeviceCtrlRes) {
                    String moduleBtAddr = mDevice.keyData.module_bdaddr;
                    DeviceCtrlRes res = (DeviceCtrlRes)handler.m_res;
                    DeviceCtrlData data = (DeviceCtrlData)res.getData();
                    if (data != null && data.tid != null) {
                        CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500L, new NMessageHelper.OnEventListener() {

                            @Override
                            public void onData(NetworkProtocolHandler handler, int status, int requestCode, String requestTag, Object result) {
                                hideProgress();
                                mUserCode = passwd;
                                mUseCredential = true;
                                updateUI(mUseCredential, true);
                            }

                            @Override
                            public void onError(NetworkProtocolHandler handler, int responseCode, int operationCode, int errorCode, String errorMsg, Object responseData) {
                                hideProgress();
                                onNetError(operationCode);
                            }

                        }, "1200Op", data.tid, moduleBtAddr, null);
                    }
                }
            }

            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler handler) {
                // A rejected request releases the in-flight guard, hides progress and clears the
                // known code, like a failed BLE add.
                mDeviceCtrlHandler = null;
                hideProgress();
                mUserCode ="";
                return false;
            }
        });
        showProgress();
        mDeviceCtrlHandler.request12AddOneUserCode(mDevice.keyData, NORMAL_SLOT, 1, passwd);
    }

    /**
     * Network form of the delete, polled as "1300Op". On success it leaves the same state as
     * requestBle13DeleteOneUserCode.
     */
    public void requestNet13DeleteOneUserCode() {
        if (mDeviceCtrlHandler != null) {
            return;
        }
        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                if (handler.m_res != null && handler.m_res instanceof DeviceCtrlRes) {
                    String moduleBtAddr = mDevice.keyData.module_bdaddr;
                    DeviceCtrlRes res = (DeviceCtrlRes)handler.m_res;
                    DeviceCtrlData data = (DeviceCtrlData)res.getData();
                    if (data != null && data.tid != null) {
                        CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500L, new NMessageHelper.OnEventListener() {

                            @Override
                            public void onData(NetworkProtocolHandler handler, int status, int requestCode, String requestTag, Object result) {
                                hideProgress();
                                mUserCode ="";
                                mStatus = 1;
                                mUseCredential = false;
                                updateUI(mUseCredential, false);
                                updateAppBarRightEnabled(false);
                            }

                            @Override
                            public void onError(NetworkProtocolHandler handler, int responseCode, int operationCode, int errorCode, String errorMsg, Object responseData) {
                                hideProgress();
                                onNetError(operationCode);
                            }

                        }, "1300Op", data.tid, moduleBtAddr, null);
                    }
                }
            }

            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                hideProgress();
                return false;
            }
        });
        showProgress();
        mDeviceCtrlHandler.request13DeleteUserCode(mDevice.keyData, NORMAL_SLOT);
    }

    /**
     * Network read, polled as "1500Op". When the code is in use, the schedule-status query starts
     * from inside the poll callback while progress is still showing. This works because onResultOk
     * has already cleared mDeviceCtrlHandler, and progress then stays up across the chained calls.
     */
    public void requestNet15GetOneUserCode() {
        if (mDeviceCtrlHandler != null) {
            return;
        }
        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                if (handler.m_res != null && handler.m_res instanceof DeviceCtrlRes) {
                    String moduleBtAddr = mDevice.keyData.module_bdaddr;
                    DeviceCtrlRes res = (DeviceCtrlRes)handler.m_res;
                    DeviceCtrlData data = (DeviceCtrlData)res.getData();
                    if (data != null && data.tid != null) {
                        CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500L, new NMessageHelper.OnEventListener() {

                            @Override
                            public void onData(NetworkProtocolHandler handler, int status, int requestCode, String requestTag, Object result) {
                                if (result instanceof UserCodeData) {
                                    UserCodeData userCodeData = (UserCodeData) result;
                                    if(userCodeData != null) {
                                        mStatus = userCodeData.userStatus;
                                        mUserCode = new String(userCodeData.userCode, StandardCharsets.US_ASCII);
                                        mUseCredential = true;
                                    } else {
                                        mUseCredential = false;
                                    }
                                    updateUI(mUseCredential, false );
                                }

                                if (mUseCredential) {
                                    requestNet5FGetUserScheduleStatus(USER_ID);
                                } else {
                                    // Progress is hidden here only when no schedule query follows.
                                    hideProgress();
                                }
                            }

                            @Override
                            public void onError(NetworkProtocolHandler handler, int responseCode, int operationCode, int errorCode, String errorMsg, Object responseData) {
                                hideProgress();
                                // A failed read closes the screen with RESULT_FIRST_USER, as on
                                // BLE.
                                if (mParentFragment != null) {
                                    mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_FIRST_USER, null);
                                }
                                closeFragment();
                            }

                        }, "1500Op", data.tid, moduleBtAddr, null);
                    }
                }
            }

            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                hideProgress();
                return false;
            }
        });
        showProgress();
        mDeviceCtrlHandler.request15GetOneUserCode(mDevice.keyData, NORMAL_SLOT);
    }

    /**
     * Network schedule-status query, polled as "5F00Op". The flags arrive in the third callback
     * argument. Progress ends here unless the schedule list still has to be fetched.
     */
    public void requestNet5FGetUserScheduleStatus(final String userId) {
        if (mDeviceCtrlHandler != null) {
            return;
        }
        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                if (handler.m_res != null && handler.m_res instanceof DeviceCtrlRes) {
                    String moduleBtAddr = mDevice.keyData.module_bdaddr;
                    DeviceCtrlRes res = (DeviceCtrlRes)handler.m_res;
                    DeviceCtrlData data = (DeviceCtrlData)res.getData();
                    if (data != null && data.tid != null) {
                        CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500L, new NMessageHelper.OnEventListener() {

                            @Override
                            public void onData(NetworkProtocolHandler handler, int type, int status, String requestTag, Object result) {
                                // schedule flags: 0x80 repeat, 0x40 expiry period, 0x20 any schedule
                                if ((status & 0x80) == 0x80) {
                                    mScheduleType = 2;
                                } else if ((status & 0x40) == 0x40) {
                                    mScheduleType = 4;
                                } else if ((status & 0x20) != 0x20) {
                                    mScheduleType = 1;
                                }
                                updateScheduleUI();
                                if (mScheduleSupportSlot == null) {
                                    requestNet64GetUserSchedules();
                                } else {
                                    hideProgress();
                                }
                            }

                            @Override
                            public void onError(NetworkProtocolHandler handler, int responseCode, int operationCode, int errorCode, String errorMsg, Object responseData) {
                                hideProgress();
                            }

                        }, "5F00Op", data.tid, moduleBtAddr, null);
                        // Returning here keeps progress up for the pending poll; the hideProgress
                        // below covers replies with no transaction id.
                        return;
                    }
                }
                hideProgress();
            }

            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                hideProgress();
                return false;
            }
        });
        showProgress();
        mDeviceCtrlHandler.request5FGetUserScheduleStatus(mDevice.keyData, userId);
    }

    /**
     * The schedule list may come back inline as the first control value, which is parsed directly
     * with the shared listener. Otherwise, a transaction id other than "0" is polled as "6400Op".
     * Any other reply just ends progress.
     */
    public void requestNet64GetUserSchedules() {
        if (mDeviceCtrlHandler != null) {
            return;
        }
        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                if (handler.m_res != null && handler.m_res instanceof DeviceCtrlRes) {
                    String moduleBtAddr = mDevice.keyData.module_bdaddr;
                    DeviceCtrlRes res = (DeviceCtrlRes)handler.m_res;
                    DeviceCtrlData data = (DeviceCtrlData)res.getData();
                    if (data != null) {
                        if (data.msg != null && data.msg.control != null && data.msg.control.length > 0) {
                            String resData = data.msg.control[0].value;
                            if (resData != null && resData.length() > 0) {
                                NMessageHelper.onNetData(handler, moduleBtAddr, resData, m64GetUserSchedulesListener);
                            } else {
                                hideProgress();
                            }
                        } else if(data.tid != null && data.tid.equals("0") == false) {
                            CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500L, m64GetUserSchedulesListener
                                    , "6400Op", data.tid, moduleBtAddr, null);
                        } else {
                            hideProgress();
                        }
                    }
                }
            }

            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                hideProgress();
                return false;
            }
        });
        showProgress();
        mDeviceCtrlHandler.request64GetUserSchedules(mDevice.keyData);
    }

    /**
     * Shared by the inline and polled paths of requestNet64GetUserSchedules. It ends the progress
     * chain and fills the static schedule cache when the result has the expected type.
     */
    NMessageHelper.OnEventListener m64GetUserSchedulesListener = new NMessageHelper.OnEventListener() {
        @Override
        public void onData(NetworkProtocolHandler handler,int type, int status, String tag, Object data) {
            hideProgress();
            if(data instanceof GetUserScheduleData) {
                mScheduleSupportSlot = (GetUserScheduleData)data;
                if(mDebug) printLog("onData() Saved UserId:" + mScheduleSupportSlot.userId + ", ScheduleType:" + Integer.toHexString(mScheduleSupportSlot.scheduleStatus));
            }

        }

        @Override
        public void onError(NetworkProtocolHandler handler, int type, int status, int eCode, String tag, Object data) {
            hideProgress();
        }
    };

    //=========================================================================
    // Net end
    //=========================================================================

    private void onBleError(int operCode) {

    }

    private void onNetError(int operCode) {

    }

    private void onDisconnected(String connAddr) {

    }

    //-------------------------------------------------------------------------------------
    private static final void printLog(String log) {
    }
}
