/*
 * Runs a lock's settings screen and keeps it in step with the lock over one of two transports,
 * chosen on each call by mData.isBridgeConnection(): direct BLE through BleDeviceManager, or a
 * network bridge through DeviceCtrlHandler. Attaching starts a load chain. First it enters
 * application mode (74B9 with 0xff) and copies the HoldUiData reply into flag fields. Then, for
 * newer locks, it loads lock functions from cache or a 1E query, and for most lock types it
 * fetches 74B2 settings before initUI and updateUI redraw the views. Switch taps send single
 * configuration writes and put the switch back when the lock refuses, and sub-screens are opened
 * with request codes whose results trigger a targeted reload. Leaving sends 74B9 with 0x00, clears
 * the setting-mode flag, reports to the parent fragment and closes.
 */
package com.alneza.smartliving.ui.main;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.classes.CredentialInfo;
import com.alneza.smartliving.classes.DeviceSettings;
import com.alneza.smartliving.common.CallbackHandler;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.popup.OkDialogFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.location2.DeviceLocation;
import com.alneza.smartliving.netprotocol.v2.BridgeConnectionManager;
import com.alneza.smartliving.netprotocol.v2.v2handler.DeviceCtrlHandler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlRes;
import com.alneza.smartliving.nprotocol.BleDeviceInfo;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.NEvent;
import com.alneza.smartliving.nprotocol.NMessageHelper;
import com.alneza.smartliving.nprotocol.NProtocolNormalDefaultListener;
import com.alneza.smartliving.nprotocol.ProductConsts;
import com.alneza.smartliving.nprotocol.pdu.AlarmReportData;
import com.alneza.smartliving.nprotocol.pdu.CredentialListData;
import com.alneza.smartliving.nprotocol.pdu.HoldUiData;
import com.alneza.smartliving.nprotocol.pdu.LockFunctionData;
import com.alneza.smartliving.nprotocol.pdu.SettingsData;
import com.alneza.smartliving.ui.main.deviceset.DeviceSetEtcAutoLockFragment;
import com.alneza.smartliving.ui.main.deviceset.DeviceSetEtcLanguageFragment;
import com.alneza.smartliving.ui.main.deviceset.DeviceSetEtcRssiFragment;
import com.alneza.smartliving.ui.main.deviceset.DeviceSetEtcVolumeFragment;
import com.alneza.smartliving.ui.main.deviceset.DeviceSetKeyManagementBluetoothFragment;
import com.alneza.smartliving.ui.main.deviceset.DeviceSetKeyManagementCardFragment;
import com.alneza.smartliving.ui.main.deviceset.DeviceSetKeyManagementFingerprintFragment;
import com.alneza.smartliving.ui.main.deviceset.DeviceSetKeyManagementSemiconductorFragment;
import com.alneza.smartliving.ui.main.deviceset.DeviceSetPasswdOneTimeFragment;
import com.alneza.smartliving.ui.main.deviceset.DeviceSetPasswdUser2Fragment;
import com.alneza.smartliving.ui.main.deviceset.DeviceSetPasswdUserFragment;
import com.alneza.smartliving.ui.main.deviceset.DeviceSetPasswdVisitorFragment;
import com.alneza.smartliving.ui.main.deviceset.DeviceSetSmartUnlockFragment;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields filled by the asynchronous reply callbacks (HoldUiData flags, mSettings,
 * mLockFunctionData) are read later by updateUI, so a redraw always shows whatever the latest
 * replies left behind. On the bridge path mDeviceCtrlHandler serves as a one-request-at-a-time
 * guard.
 */
public class DeviceSettingsFragment extends BaseFragment {

    /**
     * Each constant's v is the code compared against SettingsData.language in updateUI: KOREAN is
     * 1 and NO_VOICE is 255. The supported-language list from the lock uses a different,
     * zero-based numbering, which updateUI maps by hand: there, 0 means KOREAN.
     */
    public enum Language {
        KOREAN(1),
        ENGLISH(2),
        CHINESE(3),
        PORTUGUESE(4),
        SPANISH(5),
        TAIWANESE(6),
        TURKISH(7),
        RUSSIAN(8),
        FRANCE(9),
        JAPANESE(10),
        HINDI(11),
        NO_VOICE(255);
        public int v;
        Language(int code) {
            v = code;
        }
        /**
         * Linear search over all constants; any code with no match falls back to NO_VOICE. For
         * example, 0 or 12 both give NO_VOICE, and updateUI then hides the language row entirely.
         */
        public static Language getCode(int paramCode) {
            for (Language e : values()) {
                if (e.v == paramCode) {
                    return e;
                }
            }
            return NO_VOICE;
        }
    }

    /**
     * Request codes handed to sub-screens and echoed back to onFragmentResult, where they choose
     * which reload runs. REQCODE_SETTINGS_PASSWD_USER has no case there, so returning from the
     * user passcode screen triggers no reload. The RSSI screen is opened without any request code.
     */
    private static final int REQCODE_SETTINGS_PASSWD_USER 	= 9001;
    private static final int REQCODE_SETTINGS_PASSWD_VISITOR 	= 9002;
    private static final int REQCODE_SETTINGS_PASSWD_ONE_TIME 	= 9003;
    private static final int REQCODE_SETTINGS_CREDENTIAL_BLE 	= 9011;
    private static final int REQCODE_SETTINGS_CREDENTIAL_FINGERPRINT = 9012;
    private static final int REQCODE_SETTINGS_CREDENTIAL_CARD 	= 9013;
    private static final int REQCODE_SETTINGS_CREDENTIAL_SEMICONDUCTOR = 9014;
    private static final int REQCODE_SETTINGS_SMART_UNLOCK 	= 9021;
    private static final int REQCODE_SETTINGS_AUTO_LOCK 	= 9022;
    private static final int REQCODE_SETTINGS_LANGUAGE 	= 9023;
    private static final int REQCODE_SETTINGS_VOLUME 	= 9024;

    public DeviceLocation deviceLocation;

    /**
     * View references bound in getContentView. They stay null until the view is inflated, so
     * initUI and updateUI can only work once getContentView has run.
     */
    LinearLayout mLlSettingsDesc;
    TextView mTvSettingsLeverlockDescLink;
    OkDialogFragment mDlgDisconnect;
    LinearLayout mLlPasswd;
    LinearLayout mLlPasswdVisitorBase;
    LinearLayout mLlBluetoothKey;
    LinearLayout mLlFingerprintKey;
    LinearLayout mLlCardKey;
    LinearLayout mLlSemiconductorKey;
    LinearLayout mLlAutoLockBase;
    LinearLayout mLlAutoLock2Base;
    LinearLayout mLlSmartUnlockLayout;
    LinearLayout mLlSmartUnlock;
    LinearLayout mLlDoubleCheckLockButtonLayout;
    LinearLayout mLlUnlockNoti;
    LinearLayout mLlRssiBase;
    LinearLayout mLlRssi;
    LinearLayout mLlLanguage;
    LinearLayout mLlVolume;

    TextView mTvPasswdVisitorState;
    TextView mTvPasswdOneTimeState;
    TextView mTvBluetoothKeyCount;
    TextView mTvFingerprintKeyCount;
    TextView mTvCardKeyCount;
    TextView mTvSemiconductorKeyCount;
    TextView mTvAutoLock2;
    TextView mTvSmartUnlock;
    TextView mTvLanguageText;
    TextView mTvVolumeText;

    SwitchCompat mSwAutoLock;
    SwitchCompat mSwDoubleCheck;
    SwitchCompat mSwUnlockNoti;

    /**
     * Device being edited, set by showFragment before the fragment attaches. initData closes the
     * screen when it or its keyData is null; most other methods dereference mData.keyData
     * directly.
     */
    public DeviceData mData;
    /**
     * mSettings holds the last 74B2 reply. mLockFunctionData holds the last 1E reply or the copy
     * cached in DeviceSettings. updateUI reads both, and lock functions override the credential
     * support flags taken from settings.
     */
    public SettingsData mSettings = null;
    public LockFunctionData mLockFunctionData = null;

    /**
     * Non-null while a bridge request is waiting for its first reply. Every requestNet* method
     * returns at once while it is set. For example, a switch tap during a pending 74B2 load sends
     * nothing. Both receiver callbacks and mCancelListener reset it to null.
     */
    private DeviceCtrlHandler mDeviceCtrlHandler;
    /**
     * Set to the start flag passed to 74B9 once the lock answers; cleared again on a 74B9 error.
     */
    private boolean mSettingModeState = false;
    /**
     * Starts as ADVANCE until a 74B2 reply supplies the real mode. NORMAL shows the visitor
     * passcode row and opens DeviceSetPasswdUserFragment. Every other mode hides that row and
     * opens DeviceSetPasswdUser2Fragment.
     */
    SettingsData.LockOperationMode mLockOperation = SettingsData.LockOperationMode.ADVANCE;
    /**
     * Taken from HoldUiData, where 0 means the passcode is in use. updateUI shows a blank state
     * label when in use and "not used" otherwise. The one-time flag is also cleared by the alarm
     * listener.
     */
    boolean mUseVisitorPinCode = false;
    boolean mUseOneTimePinCode = false;
    /**
     * Support flags and per-type credential counts rebuilt by updateUI from the 74B2 support
     * bitmask. When lock functions are present, the support flags are then overwritten from them.
     * The counts keep their previous values whenever the count list is too short to reach them.
     */
    boolean supportPinCode = false;
    boolean supportCard = false;
    boolean supportFinger = false;
    boolean supportIButton = false;
    boolean supportFace = false;
    boolean supportIris = false;
    int pinCodeCnt = 0;
    int cardCnt = 0;
    int fingerCnt = 0;
    int iButtonCnt = 0;
    int faceCnt = 0;
    int irisCnt = 0;

    /**
     * Auto-lock and double-check state. mAutolockTime is in seconds with a default of 10; updateUI
     * shows values above 60 as whole minutes. The support bits come from SettingsData; the in-use
     * flags for lever and mini locks come from HoldUiData.
     */
    boolean mSupportDoubleCheckLock = false;
    boolean mSupportAutolockSoftMode = false;
    boolean mSupportAutolock = false;
    boolean mUseAutolock = false;
    int     mAutolockTime = 10;
    boolean mUseEmergencyUnlock = false;
    boolean mUseDoubleCheckLock = false;
    boolean mUseUnlockNotification = false;
    /**
     * PIN length bounds, default 4 each, replaced by the 74B2 reply and passed to every passcode
     * sub-screen.
     */
    int maxPincdeLen = 4;
    int minPincodLen = 4;
    /**
     * Current voice language and the languages the lock offers, both handed to the language
     * sub-screen. The list stays null until a settings reply carries a non-empty language list.
     */
    Language mCurrentLang;
    List<Language> mLstSupportLang;
    /**
     * The 255 default is not a case in updateUI's volume switch, so the row reads "not supported"
     * until a reply supplies a real level.
     */
    int     mVolumeValue = 255;

    /**
     * Runs on the parent's background handler 10 ms later, so the caller returns before the
     * fragment is added. It reuses any fragment already registered under the tag
     * "DeviceSettingsFragment", otherwise it creates one. Parent links and mData are assigned
     * before the fragment is shown, because onAttach calls initData, which needs mData. A reused
     * instance keeps fields from its earlier run, such as mSettings, until new replies replace
     * them.
     */
    public static void showFragment(BaseActivity activity, BaseFragment parentFragment, int requestCode, DeviceData data) {
        parentFragment.getBackgroundHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceSettingsFragment f = (DeviceSettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("DeviceSettingsFragment");
                if (f == null) f = new DeviceSettingsFragment();
                f.mParentActivity = activity;
                f.mParentFragment = parentFragment;
                f.mRequestCode = requestCode;
                f.mData = data;
                showFragment(activity, R.id.top_content_container, f, false, 1);
            }
        }, 10);
    }

    /**
     * Inflates the layout without a parent, binds every view and wires the listeners. It also
     * registers the BLE connection listener, the protocol listener and the bridge timeout
     * listener; onPause removes all three. onFocusChange re-adds only the two BLE listeners.
     */
    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_device_settings, null, false);

        // Sets the app bar title from mParentActivity, which showFragment assigns before the
        // fragment is shown.
        initAppBar();

        mLlSettingsDesc = (LinearLayout) root.findViewById(R.id.device_settings_leverlock_desc_base);
        mTvSettingsLeverlockDescLink = (TextView) root.findViewById(R.id.device_settings_leverlock_desc_link);
        // The description link only opens an informational OK dialog and sends nothing to the
        // lock.
        mTvSettingsLeverlockDescLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUI.createOkDialog(R.string.device_settings_01, null).show(getFragmentManager(), "dinfo");
            }
        });


        // Password, credential, smart-unlock and auto-lock2 rows all share mOnClickListener, which
        // dispatches on the clicked view's id.
        mLlPasswd = (LinearLayout) root.findViewById(R.id.device_settings_section_passwd_base);
        root.findViewById(R.id.device_settings_section_passwd_user_base).setOnClickListener(mOnClickListener);
        mLlPasswdVisitorBase = (LinearLayout) root.findViewById(R.id.device_settings_section_passwd_visitor_base);
        root.findViewById(R.id.device_settings_section_passwd_visitor).setOnClickListener(mOnClickListener);
        mTvPasswdVisitorState = (TextView) root.findViewById(R.id.device_settings_section_passwd_visitor_state);
        root.findViewById(R.id.device_settings_section_passwd_one_time_base).setOnClickListener(mOnClickListener);
        mTvPasswdOneTimeState = (TextView) root.findViewById(R.id.device_settings_section_passwd_one_time_state);

        mLlSmartUnlockLayout = (LinearLayout) root.findViewById(R.id.device_settings_section_smart_lock_base);
        mLlSmartUnlock = (LinearLayout) root.findViewById(R.id.device_settings_smart_unlock_base);
        mLlSmartUnlock.setOnClickListener(mOnClickListener);
        mTvSmartUnlock = (TextView) root.findViewById(R.id.device_settings_smart_unlock_text);

        mLlBluetoothKey = (LinearLayout) root.findViewById(R.id.device_settings_key_management_bluetooth_key);
        mLlBluetoothKey.setOnClickListener(mOnClickListener);
        mTvBluetoothKeyCount = (TextView) root.findViewById(R.id.device_settings_key_management_bluetooth_key_count);
        mLlFingerprintKey = (LinearLayout) root.findViewById(R.id.device_settings_key_management_fingerprint_key);
        mLlFingerprintKey.setOnClickListener(mOnClickListener);
        mTvFingerprintKeyCount = (TextView) root.findViewById(R.id.device_settings_key_management_fingerprint_key_count);
        mLlCardKey = (LinearLayout) root.findViewById(R.id.device_settings_key_management_card_key);
        mLlCardKey.setOnClickListener(mOnClickListener);
        mTvCardKeyCount = (TextView) root.findViewById(R.id.device_settings_key_management_card_key_count);
        mLlSemiconductorKey = (LinearLayout) root.findViewById(R.id.device_settings_key_management_semiconductor_key);
        mLlSemiconductorKey.setOnClickListener(mOnClickListener);
        mTvSemiconductorKeyCount = (TextView) root.findViewById(R.id.device_settings_key_management_semiconductor_key_count);

        mLlAutoLockBase = (LinearLayout) root.findViewById(R.id.device_settings_section_etc_auto_lock_base);
        mLlAutoLockBase.setOnClickListener(mOnClickListener);
        mSwAutoLock = (SwitchCompat) root.findViewById(R.id.device_settings_section_etc_auto_lock);
        mSwAutoLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isEnabledTouch(500)) return;
                // When onClick fires, the switch has already flipped, so isChecked is the state
                // the user wants. Configuration field 2 is written with 0xff to turn auto-lock on
                // and 0x00 to turn it off. The reply handler keeps or reverts the switch.
                int val = 0x00;
                if (mSwAutoLock.isChecked()) val = 0xff;

                // The transport is chosen again on every tap, so a bridge timeout that cleared the
                // bridge flag sends later writes over BLE.
                if (mData.isBridgeConnection()) {
                    requestNet18SetConfigurationParam(2, val);
                }
                else {
                    requestBle18SetConfigurationParam(2, val);
                }
            }
        });

        mLlAutoLock2Base = (LinearLayout) root.findViewById(R.id.device_settings_section_etc_auto_lock2_base);
        mLlAutoLock2Base.setOnClickListener(mOnClickListener);
        mTvAutoLock2 = (TextView) root.findViewById(R.id.device_settings_section_etc_auto_lock2_info);
        mSwDoubleCheck = (SwitchCompat) root.findViewById(R.id.device_settings_section_etc_2x_switch);
        mSwDoubleCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isEnabledTouch(500)) return;

                // Same pattern as the auto-lock switch, but on configuration field 0x25, with 0xff
                // meaning on.
                int val = 0x00;
                if (mSwDoubleCheck.isChecked()) val = 0xff;

                if (mData.isBridgeConnection()) {
                    requestNet18SetConfigurationParam(0x25, val);
                }
                else {
                    requestBle18SetConfigurationParam(0x25, val);
                }
            }
        });

        mLlUnlockNoti = (LinearLayout) root.findViewById(R.id.device_settings_section_etc_lock_noti_base);
        mSwUnlockNoti = (SwitchCompat) root.findViewById(R.id.device_settings_section_etc_lock_noti);
        mSwUnlockNoti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isEnabledTouch(500)) return;

                // module parameter 4 is inverted: 0x00 turns the notification on, 0xff turns it off
                int val = 0x00;
                if (mSwUnlockNoti.isChecked()) val = 0x00;
                else val = 0xff;

                if (mData.isBridgeConnection()) {
                    // Sent through module configuration group 1, field 4. On success the reply
                    // handlers set the switch to checked exactly when the sent value was 0.
                    requestNetC6ModuleConfiguration(4, val);
                }
                else {
                    requestBleC6ModuleConfiguration(4, val);
                }
            }
        });
        // Visibility of the double-check row is decided in updateUI, from the lock protocol
        // version and the lock function support flag.
        mLlDoubleCheckLockButtonLayout = (LinearLayout) root.findViewById(R.id.device_settings_section_etc_double_check_lock_base);

        mLlRssiBase = (LinearLayout) root.findViewById(R.id.device_settings_section_etc_rssi_base);
        mLlRssi = (LinearLayout) root.findViewById(R.id.device_settings_section_etc_rssi);
        // RSSI, language and volume rows use a separate listener, mOnSettingClickListener.
        mLlRssi.setOnClickListener(mOnSettingClickListener);

        mLlLanguage = (LinearLayout) root.findViewById(R.id.device_settings_section_etc_lang);
        mLlLanguage.setOnClickListener(mOnSettingClickListener);
        mTvLanguageText = (TextView) root.findViewById(R.id.device_settings_section_etc_lang_text);

        mLlVolume = (LinearLayout) root.findViewById(R.id.device_settings_section_etc_volume);
        mLlVolume.setOnClickListener(mOnSettingClickListener);
        mTvVolumeText = (TextView) root.findViewById(R.id.device_settings_section_etc_volume_text);

        // Registered here and removed in onPause, so disconnects and alarms are only handled while
        // the screen is active.
        BleDeviceManager.getInstance().addConnectionListener(mBleConnectionListener);
        BleDeviceManager.getInstance().addNProtocolNormalListener(mNProtocolNormalListener);
        BridgeConnectionManager.getInstance().addOnBridgeTimerListener(mBridgeConnectionListener);



        getBackgroundHandler();

        return root;
    }

    /**
     * The back arrow goes through finishSettingsAndCloseFragment, the same path as the hardware
     * back key, so application-mode exit is sent either way.
     */
    private void initAppBar() {
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);
        setAppBarLeftImage(AppBar.LeftImageType.BACK, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishSettingsAndCloseFragment();
            }
        });
        setAppBarTitle(mParentActivity.getString(R.string.MAIN_TITLE_26_1));
        setVisibleAppBarShadow(true);
    }

    /**
     * Entry point of the load chain, called from onAttach. With no key data it hides progress and
     * closes at once. Over a bridge it goes straight to 74B9. Over BLE it first requires the link
     * not to be STATE_DISCONNECTED; other states such as connecting still proceed. If the request
     * then cannot be queued, requestBle74B9ApplicationMode closes the screen itself.
     */
    private void initData() {
        if (mData == null || mData.keyData == null) {
            hideProgress();
            closeFragment();
            return;
        }

        CommonInfo.LAST_TOUCH_TIMESTAMP = System.currentTimeMillis();
        if (mData.isBridgeConnection()) {
            requestNet74B9ApplicationMode(true);
        }
        else {
            String macAddress = mData.keyData.getDeviceMacAddress();
            if (BleDeviceManager.getInstance().getConnectionState(macAddress) == BluetoothGatt.STATE_DISCONNECTED) {
                hideProgress();
                closeFragment();
                return;
            } else {
                requestBle74B9ApplicationMode(true);
            }
        }
    }

    /**
     * Consumes the back key and runs the same exit sequence as the app bar's back arrow.
     */
    @Override
    public boolean onBackPressed() {
        finishSettingsAndCloseFragment();
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The load starts at attach time rather than at view creation, so replies can arrive before
     * getContentView has bound the views.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initData();
    }

    /**
     * Picks a reload based on which sub-screen returned. Anything shown from HoldUiData (visitor,
     * one-time, lever and mini auto-lock and volume) is reloaded with 74B9; anything from
     * SettingsData is reloaded with 74B2. For example, the card screen returning RESULT_OK on a
     * lock that is neither lever nor mini triggers 74B2, while on a lever lock it does nothing.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);

        // Lever and mini locks are identified from lock_info; they take a reduced UI and skip the
        // 74B2 settings read.
        boolean isLeverLock = ProductConsts.isLeverLock(mData.keyData.lock_info);
        boolean isMiniLock = ProductConsts.isMiniLock(mData.keyData.lock_info);
        switch (requestCode) {
            // Visitor and one-time screens reload regardless of resultCode, because their in-use
            // flags only come back in the 74B9 reply.
            case REQCODE_SETTINGS_PASSWD_ONE_TIME:
                if (mData.isBridgeConnection()) {
                    requestNet74B9ApplicationMode(true);
                }
                else {
                    requestBle74B9ApplicationMode(true);
                }
                break;
            case REQCODE_SETTINGS_PASSWD_VISITOR :
                if (mData.isBridgeConnection()) {
                    requestNet74B9ApplicationMode(true);
                }
                else {
                    requestBle74B9ApplicationMode(true);
                }
                break;
            // Only the BLE path is handled here: 74B1 re-reads the BLE credentials and updates
            // reg_count, which fills the Bluetooth key count.
            case REQCODE_SETTINGS_CREDENTIAL_BLE:
                if (resultCode == Activity.RESULT_OK) {
                    requestBle74B1RegisteredCredentials(CredentialInfo.CredentialType.BLE.v);
                }
                break;
            // Fingerprint, card and semiconductor share one case. Their counts come from the 74B2
            // count list, which lever and mini locks never fetch.
            case REQCODE_SETTINGS_CREDENTIAL_FINGERPRINT:
            case REQCODE_SETTINGS_CREDENTIAL_CARD:
            case REQCODE_SETTINGS_CREDENTIAL_SEMICONDUCTOR:
                if (resultCode == Activity.RESULT_OK) {
                    if (!isLeverLock && !isMiniLock) {
                        if (mData.isBridgeConnection()) {
                            requestNet74B2GetSettings();
                        }
                        else {
                            requestBle74B2GetSettings();
                        }
                    }
                }
                break;
            case REQCODE_SETTINGS_SMART_UNLOCK :
                if (resultCode == Activity.RESULT_OK) {
                    if (mData.isBridgeConnection()) {
                        requestNet74B2GetSettings();
                    }
                    else {
                        requestBle74B2GetSettings();
                    }
                }
                break;
            // Only lever and mini locks use the auto-lock2 row. Their time and on/off state come
            // from HoldUiData, hence 74B9 rather than 74B2.
            case REQCODE_SETTINGS_AUTO_LOCK :
                if (resultCode == Activity.RESULT_OK) {
                    if (isMiniLock || isLeverLock) {
                        if (mData.isBridgeConnection()) {
                            requestNet74B9ApplicationMode(true);
                        }
                        else {
                            requestBle74B9ApplicationMode(true);
                        }
                    }
                }
                break;
            // Lever and mini locks read volume from HoldUiData.volume; other locks read it from
            // SettingsData.volumeLevel, so each type reloads from its own source.
            case REQCODE_SETTINGS_VOLUME :
                if (resultCode == Activity.RESULT_OK) {
                    if (isMiniLock || isLeverLock) {
                        if (mData.isBridgeConnection()) {
                            requestNet74B9ApplicationMode(true);
                        }
                        else {
                            requestBle74B9ApplicationMode(true);
                        }
                    }
                    else {
                        if (mData.isBridgeConnection()) {
                            requestNet74B2GetSettings();
                        }
                        else {
                            requestBle74B2GetSettings();
                        }
                    }
                }
                break;
            // The language is reloaded even when the sub-screen returns without RESULT_OK.
            case REQCODE_SETTINGS_LANGUAGE :
                if (mData.isBridgeConnection()) {
                    requestNet74B2GetSettings();
                }
                else {
                    requestBle74B2GetSettings();
                }
                break;
        }
    }

    /**
     * Posts to the UI thread because it is called from protocol callbacks. First the RSSI row is
     * shown only for devices with a bridge, bridge link or bridge module. Next the operation-mode
     * layout is applied. Last, lever and mini locks hide the sections they lack, overriding
     * anything shown before.
     */
    private void initUI() {
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean useRssi = mData != null && (mData.hasBridge() || mData.hasBridgeLink() || mData.hasBridgeModule());
                mLlRssiBase.setVisibility(useRssi ? View.VISIBLE : View.GONE);

                // Mode layout is applied before the lever and mini hiding so that the reduced
                // layout takes precedence.
                if (mLockOperation == SettingsData.LockOperationMode.NORMAL) {
                    initNormalModeUI();
                }
                else {
                    initMasterModeUI();
                }

                // These rows stay hidden on later redraws for lever and mini locks, because
                // updateUI leaves the password and credential rows untouched for those types.
                boolean isLeverLock = ProductConsts.isLeverLock(mData.keyData.lock_info);
                boolean isMiniLock = ProductConsts.isMiniLock(mData.keyData.lock_info);
                if(isLeverLock || isMiniLock) {
                    mLlSettingsDesc.setVisibility(View.VISIBLE);
                    mLlPasswd.setVisibility(View.GONE);
                    mLlSmartUnlockLayout.setVisibility(View.GONE);
                    mLlFingerprintKey.setVisibility(View.GONE);
                    mLlCardKey.setVisibility(View.GONE);
                    mLlSemiconductorKey.setVisibility(View.GONE);
                    mLlDoubleCheckLockButtonLayout.setVisibility(View.GONE);
                    mLlLanguage.setVisibility(View.GONE);
                    mLlUnlockNoti.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The visitor passcode row exists only in NORMAL operation mode.
     */
    private void initNormalModeUI() {
        mLlPasswdVisitorBase.setVisibility(View.VISIBLE);
    }

    /**
     * Master (non-NORMAL) modes have no visitor passcode row.
     */
    private void initMasterModeUI() {
        mLlPasswdVisitorBase.setVisibility(View.GONE);
    }

    /**
     * Redraws on the UI thread from three sources held in fields: SettingsData (74B2),
     * LockFunctionData (1E or cache) and the HoldUiData flags already copied by the 74B9 handlers.
     * Lock functions are applied after settings, so their credential flags win. It may run several
     * times during one load; each run redraws from the latest field values.
     */
    private void updateUI() {
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<Integer> lstLanguage = null;

                if(mSettings != null) {
                    maxPincdeLen = mSettings.maxPincodeLen;
                    minPincodLen = mSettings.minPincodeLen;
                    // The credentialSupportType bits map as follows: 0x01 PIN, 0x02 card, 0x04
                    // fingerprint, 0x08 semiconductor (iButton), 0x10 face, 0x20 iris. For
                    // example, 0x05 enables PIN and fingerprint only.
                    supportPinCode = ((mSettings.credentialSupportType & 0x01) == 0x01) ? true : false;
                    supportCard = ((mSettings.credentialSupportType & 0x02) == 0x02) ? true : false;
                    supportFinger = ((mSettings.credentialSupportType & 0x04) == 0x04) ? true : false;
                    supportIButton = ((mSettings.credentialSupportType & 0x08) == 0x08) ? true : false;
                    supportFace = ((mSettings.credentialSupportType & 0x10) == 0x10) ? true : false;
                    supportIris = ((mSettings.credentialSupportType & 0x20) == 0x20) ? true : false;
                    // lstTypeCount is packed: it holds one entry per supported type, in bit order,
                    // with unsupported types skipped. For example, support 0x06 (card and
                    // fingerprint) with list [3, 2] gives cardCnt 3 and fingerCnt 2, while
                    // pinCodeCnt keeps its earlier value.
                    int idx = 0;
                    try {
                        if (supportPinCode) {
                            pinCodeCnt = mSettings.lstTypeCount.get(idx);
                            idx++;
                        }

                        if (supportCard) {
                            cardCnt = mSettings.lstTypeCount.get(idx);
                            idx++;
                        }

                        if (supportFinger) {
                            fingerCnt = mSettings.lstTypeCount.get(idx);
                            idx++;
                        }

                        if (supportIButton) {
                            iButtonCnt = mSettings.lstTypeCount.get(idx);
                            idx++;
                        }

                        if (supportFace) {
                            faceCnt = mSettings.lstTypeCount.get(idx);
                            idx++;
                        }

                        if (supportIris) {
                            irisCnt = mSettings.lstTypeCount.get(idx);
                            idx++;
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }

                    // Settings bits: 0x20 means auto-lock is supported, 0x40 means the app may
                    // toggle it, and 0x04 means it is on. For example, settings 0x24 shows the row
                    // but disables the switch, because 0x40 is clear.
                    mSupportAutolockSoftMode = (mSettings.settings & 0x40) == 0x40 ? true : false;
                    mSupportAutolock = (mSettings.settings & 0x20) == 0x20 ? true : false;
                    mUseAutolock = (mSettings.settings & 0x04) == 0x04 ? true : false;

                    if (mSupportAutolock) {
                        mLlAutoLockBase.setVisibility(View.VISIBLE);
                        mSwAutoLock.setEnabled(mSupportAutolockSoftMode);
                    }
                    else {
                        mLlAutoLockBase.setVisibility(View.GONE);
                    }

                    // Any code missing from Language maps to NO_VOICE, which hides the language
                    // row further down.
                    mCurrentLang = Language.getCode(mSettings.language);
                    lstLanguage = mSettings.lstLanguage;

                    // For locks that read settings, volume comes from here, after any HoldUiData
                    // value set for lever and mini locks.
                    mVolumeValue = mSettings.volumeLevel;
                }

                // lstCredential positions 0 to 3 hold PIN, card, fingerprint and semiconductor,
                // where 1 means supported; face and iris are forced off. These reads assume
                // lstCredential has at least 4 entries, lstConfiguration at least 9 and lstSensor
                // at least 1.
                if (mLockFunctionData != null) {
                    supportPinCode = (mLockFunctionData.lstCredential.get(0) == 1) ? true : false;
                    supportCard = (mLockFunctionData.lstCredential.get(1) == 1) ? true : false;
                    supportFinger = (mLockFunctionData.lstCredential.get(2) == 1) ? true : false;
                    supportIButton = (mLockFunctionData.lstCredential.get(3) == 1) ? true : false;

                    supportFace = false;
                    supportIris = false;

                    // Of the configuration entries, index 7 decides double-check support. It is
                    // the only source of mSupportDoubleCheckLock.
                    int sysFunc = mLockFunctionData.lstConfiguration.get(8);
                    mSupportDoubleCheckLock = (mLockFunctionData.lstConfiguration.get(7) == 1) ? true : false;
                    int onetimePin = mLockFunctionData.lstConfiguration.get(6);
                    int unlockDirection = mLockFunctionData.lstConfiguration.get(5);
                    int autosLockTime = mLockFunctionData.lstConfiguration.get(4);
                    int autoLock = mLockFunctionData.lstConfiguration.get(3);
                    int displayPinCode = mLockFunctionData.lstConfiguration.get(2);
                    int unlockBlock = mLockFunctionData.lstConfiguration.get(1);
                    int visitorPin = mLockFunctionData.lstConfiguration.get(0);

                    int mobileKey = mLockFunctionData.lstSensor.get(0);
                }

                // The state text is blank when the passcode is in use, with "not used" shown only
                // when it is off.
                mTvPasswdVisitorState.setText(mUseVisitorPinCode ? R.string.blank: R.string.not_used);
                mTvPasswdOneTimeState.setText(mUseOneTimePinCode ? R.string.blank: R.string.not_used);

                boolean isLeverLock = ProductConsts.isLeverLock(mData.keyData.lock_info);
                boolean isMiniLock = ProductConsts.isMiniLock(mData.keyData.lock_info);

                // Smart unlock is offered only over BLE and only for locks that are neither lever
                // nor mini. Over a bridge the whole section is hidden and its text is not updated.
                if (mData.isBridgeConnection()) {
                    mLlSmartUnlockLayout.setVisibility(View.GONE);
                }
                else {
                    if (isLeverLock || isMiniLock) {
                        mLlSmartUnlockLayout.setVisibility(View.GONE);
                    }
                    else {
                        mLlSmartUnlockLayout.setVisibility(View.VISIBLE);
                    }

                    // The smart-unlock state comes from the stored key's autoUnlock(), not from
                    // any lock reply.
                    if (mData.keyData.autoUnlock()) mTvSmartUnlock.setText(R.string.blank);
                    else mTvSmartUnlock.setText(R.string.not_used);
                }

                // The Bluetooth key row is always shown. Its count is reg_count, which the 74B1
                // reply refreshes after the BLE key screen returns.
                mLlBluetoothKey.setVisibility(View.VISIBLE);
                mTvBluetoothKeyCount.setText(mParentActivity.getString(R.string.set_count, mData.keyData.reg_count));

                // For lever and mini locks the password and credential rows keep the GONE state
                // initUI gave them.
                if(isLeverLock || isMiniLock) {
                } else {
                    mLlPasswd.setVisibility(supportPinCode ? View.VISIBLE : View.GONE);
                    mLlFingerprintKey.setVisibility(supportFinger ? View.VISIBLE : View.GONE);
                    mTvFingerprintKeyCount.setText(mParentActivity.getString(R.string.set_count, fingerCnt));
                    mLlCardKey.setVisibility(supportCard ? View.VISIBLE : View.GONE);
                    mTvCardKeyCount.setText(mParentActivity.getString(R.string.set_count, cardCnt));
                    mLlSemiconductorKey.setVisibility(supportIButton ? View.VISIBLE : View.GONE);
                    mTvSemiconductorKeyCount.setText(mParentActivity.getString(R.string.set_count, iButtonCnt));
                }

                // Lever and mini locks use the text row instead of the switch. A time above 60
                // seconds is shown in whole minutes by integer division; for example, 90 shows as
                // 1 minute while 60 shows as 60 seconds. When auto-lock is off the text is empty.
                if (isLeverLock || isMiniLock) {
                    mLlAutoLockBase.setVisibility(View.GONE);
                    mLlAutoLock2Base.setVisibility(View.VISIBLE);

                    if (mAutolockTime > 60) {
                        mTvAutoLock2.setText(mUseAutolock ? mParentActivity.getString(R.string.set_minute, (mAutolockTime / 60)) : "");
                    }
                    else {
                        mTvAutoLock2.setText(mUseAutolock ? mParentActivity.getString(R.string.set_second, mAutolockTime) : "");
                    }
                }
                else {
                    mLlAutoLock2Base.setVisibility(View.GONE);
                    mSwAutoLock.setChecked(mUseAutolock);
                }

                // The row needs lock protocol version 41 or later as well as the support flag from
                // lock functions. Locks without lock function data never show it.
                if(mData.keyData.lockProtocolVersion >= 41 && mSupportDoubleCheckLock) {
                    mLlDoubleCheckLockButtonLayout.setVisibility(View.VISIBLE);
                    mSwDoubleCheck.setChecked(mUseDoubleCheckLock);
                }
                else {
                    mLlDoubleCheckLockButtonLayout.setVisibility(View.GONE);
                }

                // The notification switch state comes only from HoldUiData moduleParams[4].
                mSwUnlockNoti.setChecked(mUseUnlockNotification);

                try {
                    // A null language (no settings reply yet) leaves the row as it was, and
                    // NO_VOICE hides it.
                    if (mCurrentLang != null) {
                        if (mCurrentLang == Language.NO_VOICE) {
                            mLlLanguage.setVisibility(View.GONE);
                        }
                        else {
                            mLlLanguage.setVisibility(View.VISIBLE);
                            // Every constant other than NO_VOICE has a case below, so this default
                            // label is never shown for a visible row.
                            int langTextId = R.string.language_no_voice;
                            switch (mCurrentLang) {
                                case KOREAN:
                                    langTextId = R.string.language_korean;
                                    break;
                                case ENGLISH:
                                    langTextId = R.string.language_english;
                                    break;
                                case CHINESE:
                                    langTextId = R.string.language_chinese;
                                    break;
                                case PORTUGUESE:
                                    langTextId = R.string.language_portuguese;
                                    break;
                                case SPANISH:
                                    langTextId = R.string.language_spanish;
                                    break;
                                case TAIWANESE:
                                    langTextId = R.string.language_taiwanese;
                                    break;
                                case TURKISH:
                                    langTextId = R.string.language_turkish;
                                    break;
                                case RUSSIAN:
                                    langTextId = R.string.language_russian;
                                    break;
                                case FRANCE:
                                    langTextId = R.string.language_french;
                                    break;
                                case JAPANESE:
                                    langTextId = R.string.language_japanese;
                                    break;
                                case HINDI:
                                    langTextId = R.string.language_hindi;
                                    break;
                            }
                            mTvLanguageText.setText(langTextId);
                        }
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }

                // Maps the lock's zero-based language list onto Language; codes above 10 are
                // dropped. For example, [0, 1, 9] gives KOREAN, ENGLISH and JAPANESE. A null or
                // empty list keeps the previous mLstSupportLang, which may still be null when
                // passed to the language screen.
                try {
                    if (lstLanguage != null && lstLanguage.size() > 0) {
                        mLstSupportLang = new ArrayList<Language>();
                        for(int lang : lstLanguage) {
                            switch (lang) {
                                case 0 :
                                    mLstSupportLang.add(Language.KOREAN);
                                    break;
                                case 1 :
                                    mLstSupportLang.add(Language.ENGLISH);
                                    break;
                                case 2 :
                                    mLstSupportLang.add(Language.CHINESE);
                                    break;
                                case 3 :
                                    mLstSupportLang.add(Language.PORTUGUESE);
                                    break;
                                case 4 :
                                    mLstSupportLang.add(Language.SPANISH);
                                    break;
                                case 5 :
                                    mLstSupportLang.add(Language.TAIWANESE);
                                    break;
                                case 6 :
                                    mLstSupportLang.add(Language.TURKISH);
                                    break;
                                case 7 :
                                    mLstSupportLang.add(Language.RUSSIAN);
                                    break;
                                case 8 :
                                    mLstSupportLang.add(Language.FRANCE);
                                    break;
                                case 9 :
                                    mLstSupportLang.add(Language.JAPANESE);
                                    break;
                                case 10 :
                                    mLstSupportLang.add(Language.HINDI);
                                    break;
                                default :
                                    break;
                            }
                        }
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }

                // Levels 1 and 17 read as silent, 2 and 18 as low, 3 and 19 as high. Any other
                // value, including the 255 default, shows "not supported".
                int volumeTextId = R.string.volume_not_support;
                switch (mVolumeValue) {
                    case 1 :
                        volumeTextId = R.string.volume_silent;
                        break;

                    case 2 :
                        volumeTextId = R.string.volume_low;
                        break;

                    case 3 :
                        volumeTextId = R.string.volume_high;
                        break;

                    case 17 :
                        volumeTextId = R.string.volume_silent;
                        break;
                    case 18 :
                        volumeTextId = R.string.volume_low;
                        break;
                    case 19 :
                        volumeTextId = R.string.volume_high;
                        break;
                }
                mTvVolumeText.setText(volumeTextId);
            }
        });
    }

    /**
     * On regaining focus it marks the device as in setting mode again and re-adds the two BLE
     * listeners that onPause removed. The bridge timeout listener is not re-added here.
     */
    @Override
    public void onFocusChange(boolean gainFocus) {
        super.onFocusChange(gainFocus);
        if(gainFocus) {
            if (mData == null || mData.keyData == null) {
                return;
            }
            CommonInfo.setSettingMode(mData.keyData.getDeviceId(), true);
            BleDeviceManager.getInstance().addConnectionListener(mBleConnectionListener);
            BleDeviceManager.getInstance().addNProtocolNormalListener(mNProtocolNormalListener);
        }
    }

    /**
     * After a 1 s delay, a BLE device whose link is STATE_DISCONNECTED gets the disconnected
     * popup, which closes the screen when dismissed. On the bridge path nothing is checked here;
     * bridge loss arrives through mBridgeConnectionListener.
     */
    @Override
    public void onResume() {
        super.onResume();

        getBackgroundHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mData.isBridgeConnection()) {

                }
                else {
                    String macAddress = mData.keyData.getDeviceMacAddress();
                    if (BleDeviceManager.getInstance().getConnectionState(macAddress) == BluetoothGatt.STATE_DISCONNECTED) {
                        showDisconnectedPopup();
                    }
                }
            }
        }, 1000);
    }

    /**
     * Clears setting mode for the device and unregisters all three listeners, so disconnects,
     * alarms and bridge timeouts are not handled while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        hideProgress();
        if (mData != null && mData.keyData != null) {
            CommonInfo.setSettingMode(mData.keyData.getDeviceId(), false);
        }
        BleDeviceManager.getInstance().removeConnectionListener(mBleConnectionListener);
        BleDeviceManager.getInstance().removeNProtocolNormalListener(mNProtocolNormalListener);
        BridgeConnectionManager.getInstance().deleteOnBridgeTimerListener(mBridgeConnectionListener);
    }

    /**
     * Exit sequence: clear setting mode, tell the lock to leave application mode with 74B9 and
     * 0x00, then 300 ms later report RESULT_OK to the parent (only when a request code was given)
     * and close. The close does not wait for the exit reply.
     */
    private void finishSettingsAndCloseFragment() {
        if (mData == null || mData.keyData == null) {

        }
        else {
            CommonInfo.setSettingMode(mData.keyData.getDeviceId(), false);
        }

        if (mData.isBridgeConnection()) {
            requestNet74B9ApplicationMode(false);
        }
        else {
            requestBle74B9ApplicationMode(false);
        }

        // The delayed runnable runs whether or not the exit request succeeded, so the screen
        // always closes from here.
        getBackgroundHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRequestCode > 0) mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
                closeFragment();
            }
        }, 300);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Opens sub-screens with a request code, the current operation mode and the PIN bounds. Each
     * sub-screen reports back through onFragmentResult, which runs the matching reload.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.device_settings_section_passwd_user_base) {
                // NORMAL mode opens the first user passcode screen; every other mode opens the
                // User2 variant.
                if (mLockOperation == SettingsData.LockOperationMode.NORMAL) {
                    DeviceSetPasswdUserFragment.showFragment(mParentActivity, DeviceSettingsFragment.this, DeviceSettingsFragment.this, REQCODE_SETTINGS_PASSWD_USER, mData, minPincodLen, maxPincdeLen);
                }
                else {
                    DeviceSetPasswdUser2Fragment.showFragment(mParentActivity, DeviceSettingsFragment.this, DeviceSettingsFragment.this, REQCODE_SETTINGS_PASSWD_USER, mData, minPincodLen, maxPincdeLen);
                }
            }
            else if (id == R.id.device_settings_section_passwd_visitor) {
                // The visitor and one-time screens receive the operation mode, the device and the
                // PIN length bounds.
                DeviceSetPasswdVisitorFragment.showFragment(mParentActivity, DeviceSettingsFragment.this, DeviceSettingsFragment.this, REQCODE_SETTINGS_PASSWD_VISITOR, mLockOperation, mData, minPincodLen, maxPincdeLen);
            }
            else if (id == R.id.device_settings_section_passwd_one_time_base) {
                DeviceSetPasswdOneTimeFragment.showFragment(mParentActivity, DeviceSettingsFragment.this, DeviceSettingsFragment.this, REQCODE_SETTINGS_PASSWD_ONE_TIME, mLockOperation, mData, minPincodLen, maxPincdeLen);
            }
            else if (id == R.id.device_settings_section_etc_auto_lock2_base) {
                // Passes the current on/off state and time in seconds, so the auto-lock screen
                // opens on the lock's present values.
                DeviceSetEtcAutoLockFragment.showFragment(mParentActivity, DeviceSettingsFragment.this, REQCODE_SETTINGS_AUTO_LOCK, mData, mUseAutolock, mAutolockTime);
            }
            else if (id == R.id.device_settings_key_management_bluetooth_key) {
                DeviceSetKeyManagementBluetoothFragment.showFragment(mParentActivity, DeviceSettingsFragment.this, DeviceSettingsFragment.this, REQCODE_SETTINGS_CREDENTIAL_BLE, mLockOperation, mData);
            }
            else if (id == R.id.device_settings_key_management_fingerprint_key) {
                DeviceSetKeyManagementFingerprintFragment.showFragment(mParentActivity, DeviceSettingsFragment.this, DeviceSettingsFragment.this, REQCODE_SETTINGS_CREDENTIAL_FINGERPRINT, mLockOperation, mData);
            }
            else if (id == R.id.device_settings_key_management_card_key) {
                DeviceSetKeyManagementCardFragment.showFragment(mParentActivity, DeviceSettingsFragment.this, DeviceSettingsFragment.this, REQCODE_SETTINGS_CREDENTIAL_CARD, mLockOperation, mData);
            }
            else if (id == R.id.device_settings_key_management_semiconductor_key) {
                // Over a bridge the semiconductor key screen is never opened; a blocking popup is
                // shown instead.
                if (mData.isBridgeConnection()) {
                    showBridgeBlockPopup();
                }
                else {
                    DeviceSetKeyManagementSemiconductorFragment.showFragment(mParentActivity, DeviceSettingsFragment.this, DeviceSettingsFragment.this, REQCODE_SETTINGS_CREDENTIAL_SEMICONDUCTOR, mLockOperation, mData);
                }
            }
            else if (id == R.id.device_settings_smart_unlock_base) {
                // SDK_INT above 29 means Android 11 or later. There, smart unlock requires
                // background location, and a missing grant leads to a dialog rather than the
                // screen.
                if(Build.VERSION.SDK_INT > 29) {
                    String[] notGrantedPermission = new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION };
                    // A non-null result from getNotGrantedPermission means the permission is still
                    // not granted.
                    if(getNotGrantedPermission(notGrantedPermission) != null) {
                        CommonUI.createOkCancelDialog(R.string.gps_permission_title, R.string.gps_permission_details, R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens the system app-details page for this package,
                                        // using a "package:" URI, where the user can grant
                                        // background location.
                                        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getActivity().getPackageName()));
                                        startActivity(i);
                                        dialog.dismiss();
                                    }
                                },
                                R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, true).show(getFragmentManager(), "dinfo");
                    }
                    else {
                        DeviceSetSmartUnlockFragment.showFragment(mParentActivity, DeviceSettingsFragment.this, DeviceSettingsFragment.this, REQCODE_SETTINGS_SMART_UNLOCK, mLockOperation, mData);
                    }
                }
                else {
                    DeviceSetSmartUnlockFragment.showFragment(mParentActivity, DeviceSettingsFragment.this, DeviceSettingsFragment.this, REQCODE_SETTINGS_SMART_UNLOCK, mLockOperation, mData);
                }
            }
        }
    };

    /**
     * Only the language and volume rows pass a request code. The RSSI screen returns nothing and
     * causes no reload.
     */
    View.OnClickListener mOnSettingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.device_settings_section_etc_rssi) {
                DeviceSetEtcRssiFragment.showFragment(mParentActivity, DeviceSettingsFragment.this, mData);
            }
            else if (id == R.id.device_settings_section_etc_lang) {
                // Passes the supported-language list built in updateUI, which is null if the lock
                // never reported one.
                DeviceSetEtcLanguageFragment.showFragment(mParentActivity, DeviceSettingsFragment.this, REQCODE_SETTINGS_LANGUAGE, mData, mLstSupportLang, mCurrentLang);
            }
            else if (id == R.id.device_settings_section_etc_volume) {
                DeviceSetEtcVolumeFragment.showFragment(mParentActivity, DeviceSettingsFragment.this, REQCODE_SETTINGS_VOLUME, mData, 2, mVolumeValue);
            }
        }
    };

    /**
     * Only disconnect and connection failure are handled, and only for the module address of this
     * device; events for other devices are ignored.
     */
    private BleDeviceManager.ConnectionListener mBleConnectionListener = new BleDeviceManager.ConnectionListener() {
        @Override
        public void onDiscovered(BleDeviceInfo bleInfo) {
        }

        @Override
        public void onConnected(BleDeviceInfo bleInfo) {
        }

        @Override
        public void onDisconnected(BleDeviceInfo bleInfo, int status, int newState) {
            // The address is normalized before comparing it with module_bdaddr, so two spellings
            // of one address match.
            String bdaddr = NCrypto.normalizeMacAddress(bleInfo.getBleAddress());
            if (bdaddr.equals(mData.keyData.module_bdaddr)) {
                showDisconnectedPopup();
            }
        }

        @Override
        public void onConnectionFailed(BleDeviceInfo bleInfo, int status, int newState) {
            String bdaddr = NCrypto.normalizeMacAddress(bleInfo.getBleAddress());
            if (bdaddr.equals(mData.keyData.module_bdaddr)) {
                showDisconnectedPopup();
            }
        }

        @Override
        public void onDisconnectedAll() {
        }
    };

    /**
     * Only alarm reports are acted on; progress is passed to the default listener.
     */
    private BleDeviceManager.NProtocolNormalListener mNProtocolNormalListener = new NProtocolNormalDefaultListener() {
        @Override
        public void onProgress(BleDeviceInfo bleInfo, int progressType, int progressCode) {
            super.onProgress(bleInfo, progressType, progressCode);
        }

        @Override
        public void onAlarmReportData(BleDeviceInfo bleInfo, AlarmReportData data) {
            super.onAlarmReportData(bleInfo, data);

            if (data == null) return;
            //0x13 0xf0 일회용 PinCode 해제 알람
            if (data.alarmType == 0x13 && data.alarmLevle == 0xf0) {
                // The one-time passcode is marked unused without another 74B9 round trip, and the
                // label is redrawn.
                mUseOneTimePinCode = false;
                updateUI();
            }
        }
    };

    /**
     * On bridge timeout the shared DeviceData is marked not bridge-connected and not connecting.
     * Later isBridgeConnection() checks therefore take the BLE path, and the disconnected popup is
     * shown.
     */
    BridgeConnectionManager.OnBridgeTimerListener mBridgeConnectionListener = new BridgeConnectionManager.OnBridgeTimerListener() {
        @Override
        public void onBridgeConnectionTimeout(DeviceData data) {
            data.setBridgeConnection(false);
            data.connecting = false;
            DeviceSettingsFragment.this.showDisconnectedPopup();
        }
    };

    /**
     * Uses one lazily created dialog. Dismissing it reports RESULT_OK to the parent when a request
     * code exists, drops the dialog and closes the screen.
     */
    public void showDisconnectedPopup() {
        if (mDlgDisconnect == null) {
            mDlgDisconnect = new OkDialogFragment();
        }
        // Returns early so that repeated events, such as a disconnect followed by a bridge
        // timeout, raise only one popup.
        if (mDlgDisconnect.isShowing() || mDlgDisconnect.isAdded()) return;
        mDlgDisconnect.setTitle(R.string.popup_title_disconnected);
        mDlgDisconnect.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mRequestCode > 0) mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
                mDlgDisconnect = null;
                closeFragment();
            }
        });

        // Any exception from show is ignored, in which case no popup appears and the screen stays
        // open.
        try {
            mDlgDisconnect.show(mParentActivity.getSupportFragmentManager(), "disc");
        } catch (Exception e) {

        }
    }

    /**
     * Reads the BLE credentials of one type over 74B1 with a progress dialog. A CredentialListData
     * reply sets reg_count, persists the keys and redraws. An error, or a request that cannot be
     * queued, closes the screen without reporting to the parent.
     */
    public void requestBle74B1RegisteredCredentials(int credentialType) {
        showProgress();
        String macAddress = mData.keyData.getDeviceMacAddress();
        boolean ret = BleDeviceManager.getInstance().request74B1GetRegisteredCredentials(macAddress, credentialType, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                hideProgress();
                if(data instanceof CredentialListData) {
                    CredentialListData res = (CredentialListData)data;
                    if(res != null) {
                        // reg_count becomes the number of occupied entries; for example, three
                        // occupied slots show as 3 on the Bluetooth key row.
                        mData.keyData.reg_count = res.numOfOccupied.size();
                        KeyManager.getInstance().save();
                        updateUI();
                    }
                }
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
                hideProgress();
                closeFragment();
            }
        });

        // A false return means the request was not queued, so no callback will arrive to hide the
        // progress dialog.
        if (!ret) {
            hideProgress();
            closeFragment();
        }
    }

    /**
     * Fetches 74B2 settings over BLE. It shows no progress of its own and relies on the caller's
     * progress dialog, which it hides when done. A SettingsData reply updates the operation mode
     * and redraws; any other reply or an error reports RESULT_FIRST_USER to the parent and closes.
     */
    public void requestBle74B2GetSettings() {
        String macAddress = mData.keyData.getDeviceMacAddress();
        boolean ret = BleDeviceManager.getInstance().request74B2GetSettings(macAddress, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                if (data != null) {
                    if (data instanceof SettingsData) {
                        mSettings = (SettingsData) data;
                        if(mSettings != null) {
                            // A lockOperationMode of -1 marks the key as not yet knowing its mode.
                            // The mode from the lock is stored and persisted only in that case; a
                            // known mode is never overwritten here.
                            if(mData.keyData.lockOperationMode == -1) {
                                mData.keyData.lockOperationMode = mSettings.getOperationMode();
                                KeyManager.getInstance().save();
                            }
                            mLockOperation = SettingsData.LockOperationMode.getCode(mSettings.getOperationMode());
                            // initUI runs before updateUI and both go through runOnUiThread, so
                            // the mode and lock-type visibility is in place before updateUI sets
                            // rows that depend on data.
                            initUI();
                            updateUI();
                            hideProgress();
                            return;
                        }
                    }
                }
                // Reached when the reply carries no SettingsData. The parent receives
                // RESULT_FIRST_USER here, while a normal exit sends RESULT_OK.
                hideProgress();
                if (mRequestCode > 0) mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_FIRST_USER, null);
                closeFragment();
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
                hideProgress();
                if (mRequestCode > 0) mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_FIRST_USER, null);
                closeFragment();
            }
        });

        // If the request cannot be queued the screen closes, but unlike the callbacks nothing is
        // reported to the parent.
        if (!ret) {
            hideProgress();
            closeFragment();
        }
    }

    /**
     * Fetches lock functions over BLE (1E) and caches them in the device's DeviceSettings, so
     * later 74B9 replies find them without a query. It then redraws. Lever and mini locks finish
     * loading here; others continue to 74B2, which ends the progress.
     */
    public void requestBle1EGetLockFunctions() {
        String macAddress = mData.keyData.getDeviceMacAddress();
        boolean ret = BleDeviceManager.getInstance().request1EGetLockFunctions(macAddress, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                if( data instanceof LockFunctionData) {
                    mLockFunctionData = (LockFunctionData) data;
                    if(mLockFunctionData != null) {
                        String deviceId = mData.keyData.getDeviceId();
                        // Persisting the functions through setDeviceSettings makes the bridge
                        // path, which never sends 1E, able to use them too.
                        DeviceSettings deviceSettings = SmartLivingApplication.getSettings().getDeviceSettings(deviceId);
                        deviceSettings.function = mLockFunctionData;
                        SmartLivingApplication.getSettings().setDeviceSettings(deviceSettings);
                        updateUI();
                        boolean isLeverLock = ProductConsts.isLeverLock(mData.keyData.lock_info);
                        boolean isMiniLock = ProductConsts.isMiniLock(mData.keyData.lock_info);
                        if(isLeverLock || isMiniLock) {
                            initUI();
                            hideProgress();
                        } else {
                            requestBle74B2GetSettings();
                        }
                    }
                }
                else {
                    // A reply that is not LockFunctionData ends the load with RESULT_FIRST_USER,
                    // just as an error does.
                    hideProgress();
                    if (mRequestCode > 0) mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_FIRST_USER, null);
                    closeFragment();
                }
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
                hideProgress();
                if (mRequestCode > 0) mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_FIRST_USER, null);
                closeFragment();
            }
        });

        if (!ret) {
            hideProgress();
            closeFragment();
        }
    }

    /**
     * Enters (start, 0xff, with progress) or leaves (0x00, no progress) application mode over BLE.
     * On entry the HoldUiData reply fills the flag fields. Then, for protocol 41 or later, the
     * lock functions are taken from cache or fetched, and the load finishes for lever and mini
     * locks or continues to 74B2 for others.
     */
    public void requestBle74B9ApplicationMode(final boolean start) {
        String macAddress = mData.keyData.getDeviceMacAddress();
        int mode = 0x00;
        if (start) {
            mode = 0xff;
            showProgress();
        }
        boolean ret = BleDeviceManager.getInstance().request74B9ApplicationMode(macAddress, mode, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                // Records whether the lock confirmed entering or leaving, for both values of
                // start.
                mSettingModeState = start;
                if (start) {
                    if (data != null && data instanceof HoldUiData) {
                        HoldUiData res = (HoldUiData) data;
                        // In HoldUiData, 0 means in use for the visitor passcode, one-time
                        // passcode and double-check lock; for example, visitorInUsed 1 shows "not
                        // used". The notification flag instead treats moduleParams[4] equal to 1
                        // as on.
                        mUseVisitorPinCode = (res.visitorInUsed == 0) ? true : false;
                        mUseOneTimePinCode = (res.onetimeInUsed == 0) ? true : false;
                        mUseDoubleCheckLock = (res.doubleCheck == 0) ? true : false;
                        mUseUnlockNotification = (res.moduleParams[4] == 1) ? true : false;

                        boolean isLeverLock = ProductConsts.isLeverLock(mData.keyData.lock_info);
                        boolean isMiniLock = ProductConsts.isMiniLock(mData.keyData.lock_info);

                        // Lever and mini locks never read 74B2 settings, so their volume and
                        // auto-lock come from this reply. autoRelock must be exactly 0xFF to count
                        // as on.
                        if(isLeverLock || isMiniLock) {
                            mVolumeValue = res.volume;
                            mUseAutolock = (res.autoRelock == 0xFF) ? true : false;
                            // The values 0xEE and 0xFF are replaced with 10, so either one
                            // displays as 10 seconds.
                            if(res.autoRelockTime == 0xEE || res.autoRelockTime == 0xFF) {
                                res.autoRelockTime = 10;
                            }
                            mAutolockTime = res.autoRelockTime;
                            mUseEmergencyUnlock = (res.emergencyUnlock == 0) ? true : false;
                        }
                        updateUI();
                    }

                    // For protocol 41 or later, cached functions are reused. When the cache entry
                    // exists but has no functions, 1E is fetched and that method continues the
                    // chain itself, hence the return.
                    String deviceId = mData.keyData.getDeviceId();
                    DeviceSettings deviceSettings = SmartLivingApplication.getSettings().getDeviceSettings(deviceId);

                    if (mData.keyData.lockProtocolVersion >= 41 && deviceSettings != null) {
                        if (deviceSettings.function == null) {
                            requestBle1EGetLockFunctions();
                            return;
                        }
                        else {
                            mLockFunctionData = deviceSettings.function;
                        }
                    }

                    // Lever and mini locks end loading here; other locks need 74B2, which hides
                    // the progress once it completes.
                    boolean isLeverLock = ProductConsts.isLeverLock(mData.keyData.lock_info);
                    boolean isMiniLock = ProductConsts.isMiniLock(mData.keyData.lock_info);
                    if (isLeverLock || isMiniLock) {
                        initUI();
                        hideProgress();
                    } else {
                        requestBle74B2GetSettings();
                    }
                } else {
                    mSettingModeState = false;
                }
            }

            // Any 74B9 error closes the screen, on entry and on exit alike.
            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
                hideProgress();
                mSettingModeState = false;
                closeFragment();
            }
        });

        // An exit request that cannot be queued only hides progress, since
        // finishSettingsAndCloseFragment already schedules the close.
        if (!ret) {
            hideProgress();
            if (start) closeFragment();
        }
    }

    /**
     * Writes one configuration field over BLE without a progress dialog. The reply is handled on
     * the UI thread: resultCode 0 keeps the switch at the requested state and shows a toast; any
     * other code, or an error, sets the switch to the opposite of the request. For example,
     * turning auto-lock on (0xff) and receiving code 3 turns the switch back off.
     */
    private void requestBle18SetConfigurationParam(final int field, final int value) {
        String macAddress = mData.keyData.getDeviceMacAddress();
        BleDeviceManager.getInstance().request18SetConfigurationParam(macAddress, field, value, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int resultCode, String text, Object data) {
                // The reply may arrive on a non-UI thread, so switch and toast updates are posted
                // to the UI thread.
                mParentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A toast appears for auto-lock turned on or off, but for double-check
                        // only when it is turned on.
                        if (resultCode == 0) {
                            if (field == 2) {
                                if (value == 0xff) {
                                    mSwAutoLock.setChecked(true);
                                    CommonUI.showToast(mParentActivity, R.string.device_settings_04);
                                } else {
                                    mSwAutoLock.setChecked(false);
                                    CommonUI.showToast(mParentActivity, R.string.device_settings_05);
                                }
                            }
                            else if (field == 0x25) {
                                mSwDoubleCheck.setChecked(value == 0xff ? true : false);
                                if (value == 0xff) {
                                    CommonUI.showToast(mParentActivity, R.string.device_settings_section_etc_double_lock_toast);
                                }
                            }
                        } else {
                            if (field == 2) {
                                mSwAutoLock.setChecked(value == 0xff ? false : true);
                            }
                            else if (field == 0x25) {
                                mSwDoubleCheck.setChecked(value == 0xff ? false : true);
                            }
                        }
                    }
                });
            }

            // A transport error reverts the switch in the same way as a refused write.
            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
                mParentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (field == 2) {
                            mSwAutoLock.setChecked(value == 0xff ? false : true);
                        }
                        else if (field == 0x25) {
                            mSwDoubleCheck.setChecked(value == 0xff ? false : true);
                        }
                    }
                });
            }
        });
    }

    /**
     * Writes module configuration group 1 over BLE. Because of the inverted mapping, a value of 0
     * means notification on, so success sets the switch to checked exactly when value is 0 and
     * shows a toast only then. A failure or error sets the opposite state.
     */
    private void requestBleC6ModuleConfiguration(final int field, final int value) {
        String macAddress = mData.keyData.getDeviceMacAddress();
        BleDeviceManager.getInstance().request74C6ModuleConfiguration(macAddress, 1, field, value, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int resultCode, String text, Object data) {
                mParentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (resultCode == 0) {
                            mSwUnlockNoti.setChecked(value == 0 ? true : false);
                            if (value == 0) {
                                CommonUI.showToast(mParentActivity, R.string.device_settings_section_etc_notification_toast);
                            }
                        } else {
                            mSwUnlockNoti.setChecked(value == 0 ? false : true);
                        }
                    }
                });
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
                mParentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSwUnlockNoti.setChecked(value == 0 ? false : true);
                    }
                });
            }
        });
    }

    private void requestBle19GetConfigurationParam(int field) {
        String macAddress = mData.keyData.getDeviceMacAddress();
        BleDeviceManager.getInstance().request19GetConfigurationParam(macAddress, field, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {

            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {

            }
        });
    }

    private void requestBle24(int field) {
        String macAddress = mData.keyData.getDeviceMacAddress();
        BleDeviceManager.getInstance().request24SetConfigurationDefault(macAddress, field, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {

            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {

            }
        });
    }

    /**
     * Two-stage bridge exchange: DeviceCtrlHandler sends 74B9, and onResultOk schedules a fetch of
     * the lock's actual reply 500 ms later, matched by "74B9", the transaction id and the module
     * address. The reply is handled like the BLE version, except that missing lock functions are
     * not fetched (the cached value, even null, is used) and the exit branch hides progress.
     */
    private void requestNet74B9ApplicationMode(final boolean start) {
        // Returns without sending while another bridge request is pending. For example, an exit
        // sent while a 74B2 load is still pending is dropped.
        if (mDeviceCtrlHandler != null) return;

        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler h) {
                // A transport error reports RESULT_OK to the parent and closes. The BLE settings
                // path reports RESULT_FIRST_USER in the same situation.
                mDeviceCtrlHandler = null;
                hideProgress();
                if (mRequestCode > 0) mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
                closeFragment();
                return false;
            }

            @Override
            public void onResultOk(NetworkProtocolHandler h) {
                // The guard is cleared before the follow-up fetch, because the reply handler below
                // may chain requestNet74B2GetSettings, which would otherwise return at once.
                mDeviceCtrlHandler = null;
                if (h.m_res == null || !(h.m_res instanceof DeviceCtrlRes)) return;
                String macAddress = mData.keyData.module_bdaddr;
                DeviceCtrlData res = (DeviceCtrlData) h.m_res.getData();
                mDeviceCtrlGetResponseCount = 0;

                // The response fetch runs 500 ms after the command is accepted. Its listener
                // carries the same HoldUiData handling as the BLE path.
                CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500, new NMessageHelper.OnEventListener() {
                    @Override
                    public void onData(NetworkProtocolHandler h, int commandId, int resultCode, String action, Object data) {
                        // The reply can arrive after the screen has closed; returning here keeps
                        // it from touching detached views or reporting to the parent again.
                        if (!DeviceSettingsFragment.this.isAdded()) return;

                        mSettingModeState = start;
                        if (start) {
                            if (data != null && data instanceof HoldUiData) {
                                HoldUiData res = (HoldUiData) data;
                                mUseVisitorPinCode = (res.visitorInUsed == 0) ? true : false;
                                mUseOneTimePinCode = (res.onetimeInUsed == 0) ? true : false;
                                mUseDoubleCheckLock = (res.doubleCheck == 0) ? true : false;
                                mUseUnlockNotification = (res.moduleParams[4] == 1) ? true : false;

                                boolean isLeverLock = ProductConsts.isLeverLock(mData.keyData.lock_info);
                                boolean isMiniLock = ProductConsts.isMiniLock(mData.keyData.lock_info);

                                if(isLeverLock || isMiniLock) {
                                    mVolumeValue = res.volume;
                                    mUseAutolock = (res.autoRelock == 0xFF) ? true : false;
                                    if(res.autoRelockTime == 0xEE || res.autoRelockTime == 0xFF) {
                                        res.autoRelockTime = 10;
                                    }
                                    mAutolockTime = res.autoRelockTime;
                                    mUseEmergencyUnlock = (res.emergencyUnlock == 0) ? true : false;
                                }
                                updateUI();
                            }

                            String deviceId = mData.keyData.getDeviceId();
                            DeviceSettings deviceSettings = SmartLivingApplication.getSettings().getDeviceSettings(deviceId);

                            // On the bridge path lock functions are never queried; whatever
                            // DeviceSettings holds, possibly null, is used.
                            if (mData.keyData.lockProtocolVersion >= 41 && deviceSettings != null) {
                                mLockFunctionData = deviceSettings.function;
                            }

                            boolean isLeverLock = ProductConsts.isLeverLock(mData.keyData.lock_info);
                            boolean isMiniLock = ProductConsts.isMiniLock(mData.keyData.lock_info);
                            if (isLeverLock || isMiniLock) {
                                initUI();
                                hideProgress();
                            } else {
                                requestNet74B2GetSettings();
                            }
                        } else {
                            // The exit reply hides the plain progress dialog that was shown for
                            // start false.
                            mSettingModeState = false;
                            hideProgress();
                        }

                    }
                    // A failed response fetch reports RESULT_OK and closes, the same as a
                    // transport error.
                    @Override
                    public void onError(NetworkProtocolHandler h, int code, int commandId, int cmdSubId, String action, Object data) {
                        hideProgress();
                        if (mRequestCode > 0) mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
                        closeFragment();
                    }
                }, "74B9", res.tid, macAddress, null);
            }
        });

        // The entry request gets a cancellable progress dialog whose cancel aborts the request and
        // closes the screen; the exit request cannot be cancelled.
        if (start) {
            showProgress(mCancelListener);
        }
        else {
            showProgress();
        }

        // 0xff enters application mode and 0x00 leaves it, the same values as on the BLE path.
        int mode = 0x00;
        if (start) mode = 0xff;
        mDeviceCtrlHandler.request74B9ApplicationMode(mData.keyData, mode);
    }

    /**
     * Bridge version of the settings read. It uses the same two stages as 74B9, matched by "74B2",
     * and shows its own cancellable progress because bridge callers do not show one. A null reply,
     * or a failed fetch, reports RESULT_FIRST_USER and closes.
     */
    private void requestNet74B2GetSettings() {
        if (mDeviceCtrlHandler != null) return;

        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler h) {
                mDeviceCtrlHandler = null;
                hideProgress();
                if (mRequestCode > 0) mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
                closeFragment();
                return false;
            }

            @Override
            public void onResultOk(NetworkProtocolHandler h) {
                // Cleared first so that a new bridge request can be sent as soon as this command
                // is accepted.
                mDeviceCtrlHandler = null;
                if (h.m_res == null || !(h.m_res instanceof DeviceCtrlRes)) return;
                String macAddress = mData.keyData.module_bdaddr;
                DeviceCtrlData res = (DeviceCtrlData) h.m_res.getData();

                if (res != null && res.tid != null) {
                    mDeviceCtrlGetResponseCount = 0;
                }
                CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500, new NMessageHelper.OnEventListener() {
                    @Override
                    public void onData(NetworkProtocolHandler h, int commandId, int resultCode, String action, Object data) {
                        if (!DeviceSettingsFragment.this.isAdded()) return;
                        hideProgress();

                        // A null SettingsData takes the failure branch; a valid one updates the
                        // mode only when the key's mode is still -1.
                        mSettings = (SettingsData) data;
                        if(mSettings != null) {
                            if (mData.keyData.lockOperationMode == -1) {
                                mData.keyData.lockOperationMode = mSettings.getOperationMode();
                                KeyManager.getInstance().save();
                            }

                            mLockOperation = SettingsData.LockOperationMode.getCode(mSettings.getOperationMode());
                            initUI();
                            updateUI();
                            hideProgress();
                        }
                        else {
                            hideProgress();
                            if (mRequestCode > 0) mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_FIRST_USER, null);
                            closeFragment();
                        }
                    }

                    @Override
                    public void onError(NetworkProtocolHandler h, int code, int commandId, int cmdSubId, String action, Object data) {
                        hideProgress();
                        if (mRequestCode > 0) mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_FIRST_USER, null);
                        closeFragment();
                    }
                }, "74B2", res.tid, macAddress, null);
            }

        });

        // Cancelling this progress runs mCancelListener, which aborts the handler and closes the
        // screen without reporting to the parent.
        showProgress(mCancelListener);
        mDeviceCtrlHandler.request74B2GetSettings(mData.keyData);
    }

    /**
     * Bridge version of the configuration write, shown with plain progress. Once the command is
     * accepted with a transaction id, the parent fragment fetches the response under "1800Op".
     * Result 0 keeps the switch at the requested state and anything else reverts it; no toast is
     * shown on this path.
     */
    private void requestNet18SetConfigurationParam(final int field, final int value) {
        if (mDeviceCtrlHandler != null) return;

        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler h) {
                mDeviceCtrlHandler = null;
                hideProgress();
                return false;
            }

            @Override
            public void onResultOk(NetworkProtocolHandler h) {
                // Clearing the guard here allows the next switch tap to send a request even while
                // the response fetch is still pending.
                mDeviceCtrlHandler = null;
                if (h.m_res == null || !(h.m_res instanceof DeviceCtrlRes)) return;
                String macAddress = mData.keyData.module_bdaddr;
                DeviceCtrlData res = (DeviceCtrlData) h.m_res.getData();

                // Without a transaction id no response fetch is started.
                if (res != null && res.tid != null) {
                    mParentFragment.requestFirstDeviceCtrlGetResponse(new NMessageHelper.OnEventListener() {
                        @Override
                        public void onData(NetworkProtocolHandler h, int commandId, int resultCode, String action, Object data) {
                            hideProgress();
                            // Same rule as the BLE write: 0 keeps the requested state, and any
                            // other code flips the switch back.
                            if (resultCode == 0) {
                                if (field == 2) {
                                    mSwAutoLock.setChecked(value == 0xff ? true : false);
                                }
                                else if (field == 0x25) {
                                    mSwDoubleCheck.setChecked(value == 0xff ? true : false);
                                }
                            } else {
                                if (field == 2) {
                                    mSwAutoLock.setChecked(value == 0xff ? false : true);
                                }
                                else if (field == 0x25) {
                                    mSwDoubleCheck.setChecked(value == 0xff ? false : true);
                                }
                            }
                        }
                        // A failed response fetch also puts the switch back to the opposite of the
                        // requested value.
                        @Override
                        public void onError(NetworkProtocolHandler h, int code, int commandId, int cmdSubId, String action, Object data) {
                            hideProgress();
                            if (field == 2) {
                                mSwAutoLock.setChecked(value == 0xff ? false : true);
                            }
                            else if (field == 0x25) {
                                mSwDoubleCheck.setChecked(value == 0xff ? false : true);
                            }
                        }
                    }, "1800Op", res.tid, macAddress, null);
                }
            }
        });

        showProgress();
        mDeviceCtrlHandler.request18SetConfigurationParam(mData.keyData, field, value);
    }

    /**
     * Bridge version of the notification write, group 1, with the response fetched under "C600Op".
     * A value of 0 means on, so success checks the switch only for 0, and a refusal or fetch error
     * sets the opposite.
     */
    private void requestNetC6ModuleConfiguration(final int field, final int value) {
        if (mDeviceCtrlHandler != null) return;

        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler h) {
                mDeviceCtrlHandler = null;
                hideProgress();
                return false;
            }

            @Override
            public void onResultOk(NetworkProtocolHandler h) {
                mDeviceCtrlHandler = null;
                if (h.m_res == null || !(h.m_res instanceof DeviceCtrlRes)) return;
                String macAddress = mData.keyData.module_bdaddr;
                DeviceCtrlData res = (DeviceCtrlData) h.m_res.getData();

                // The response fetch is delegated to the parent fragment and runs only when the
                // accepted command returned a transaction id.
                if (res != null && res.tid != null) {
                    mParentFragment.requestFirstDeviceCtrlGetResponse(new NMessageHelper.OnEventListener() {
                        @Override
                        public void onData(NetworkProtocolHandler h, int commandId, int resultCode, String action, Object data) {
                            hideProgress();
                            if (resultCode == 0) {
                                mSwUnlockNoti.setChecked(value == 0 ? true : false);
                            }
                            else {
                                mSwUnlockNoti.setChecked(value == 0 ? false : true);
                            }
                        }
                        @Override
                        public void onError(NetworkProtocolHandler h, int code, int commandId, int cmdSubId, String action, Object data) {
                            hideProgress();
                            mSwUnlockNoti.setChecked(value == 0 ? false : true);
                        }
                    }, "C600Op", res.tid, macAddress, null);
                }
            }
        });

        showProgress();
        mDeviceCtrlHandler.requestC6ModuleConfiguration(mData.keyData, 1, field, value);
    }

    @Override
    protected boolean isStaticFragment() {
        return true;
    }

    /**
     * Attached to the cancellable progress dialog of the bridge 74B9 entry and 74B2 reads. It
     * cancels any pending handler and clears the guard so later requests are not dropped.
     */
    private DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (mDeviceCtrlHandler != null) {
                mDeviceCtrlHandler.cancel();
                mDeviceCtrlHandler = null;
            }
            // Closes without sending the 74B9 exit and without reporting a result to the parent.
            closeFragment();
        }
    };
}
