/*
 * Lets the user edit one PIN credential on a lock. It reads the current PIN from the lock and lets
 * the user change it on an in-app number pad, rename it, attach or remove a cropped photo, and
 * view its access schedule, then writes the PIN back. Each lock operation has a BLE form through
 * BleDeviceManager and a network form through DeviceCtrlHandler, and mDevice.isBridgeConnection()
 * picks one at every call site. Opening the screen sends a PIN read; its reply fills mUserCode and
 * can start the schedule-status query, which leads to the weekly or year/day detail and, once per
 * screen, the slot list kept in the static mScheduleSupportSlot. Name and photo are kept in a
 * per-device credential map keyed by USER_ID and saved through CommonInfo. Save writes them first
 * and then sends the PIN, and only the lock's success reply reports RESULT_OK to the parent and
 * closes the screen.
 */
package com.alneza.smartliving.ui.main.deviceset;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.alneza.smartliving.camera.PhotoCropperActivity;
import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.classes.CredentialInfo;
import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.CallbackHandler;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.common.ScheduleHelper;
import com.alneza.smartliving.common.Utils;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.commonui.view.ExEditText;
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
import com.alneza.smartliving.nprotocol.pdu.GetDailyRepeatingScheduleData;
import com.alneza.smartliving.nprotocol.pdu.GetUserScheduleData;
import com.alneza.smartliving.nprotocol.pdu.GetUserYearDayScheduleData;
import com.alneza.smartliving.nprotocol.pdu.UserCodeData;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving.ui.newdeivce.doorlock.LockPhotoBottomSheetDialog;
import com.alneza.smartliving.ui.newdeivce.doorlock.NewDeviceCacheData;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * The fields that showFragment sets must be in place before getContentView runs, because initUI
 * and initData read mDevice, mCrednetialInfo and the PIN length bounds right away.
 */
public class DeviceSetPasswdItemEditFragment extends DeviceSetCredentialBaseFragment {

    private static final String TAG = "";

    /**
     * These codes keep the results apart: 5004 comes back through onFragmentResult from the
     * schedule screen, and the other three come through onActivityResult from the camera, the
     * gallery chooser and the cropper.
     */
    private static final int REQCODE_SCHEDULE_PASSWD_ITEM_EDIT = 5004;
    private static final int REQCODE_TAKE_PHOTO = 111;
    private static final int REQCODE_GALLERY = 112;
    private static final int REQCODE_CROP_FROM_CAMERA = 113;

    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;

    /**
     * This is the wrapper for the PIN field. Its inner EditText, mEtUserPasswdWidget, is what the
     * number pad edits and what the Save button reads.
     */
    private ExEditText2 mEtUserPasswd;
    private EditText mEtUserPasswdWidget;
    /**
     * A new keyboard is created each time the PIN field gains focus. It is null until the first
     * focus, so the click handler cannot open it before then.
     */
    private NumberKeyboard mKeyboard;
    /**
     * Any edit to the name, PIN or photo sets this to true, and only a Save press clears it.
     * Reverting an edit leaves it true.
     */
    private boolean mCanSave = false;
    /**
     * The device being edited. Its keyData gives the BLE MAC address, the module_bdaddr used as
     * the map key and network address, and the version fields that gate the schedule features.
     */
    DeviceData mDevice;
    CredentialInfo mCrednetialInfo;
    /**
     * Taken from CredentialInfo.slot. Every PIN read, write and delete sends this slot to the
     * lock.
     */
    public int MASTER_SLOT;
    public int SCHEDULE_SLOT;
    /**
     * The key of this credential in mMapCredentialMapInfo, and the user name passed to the
     * schedule status queries.
     */
    public String USER_ID;

    /**
     * Holds credential names and image paths for this device's PIN credentials, keyed by user id.
     * initData loads it and saveCredentialMapInfo writes it back.
     */
    private Map<String, CommonInfo.CredentialMapInfo> mMapCredentialMapInfo;
    private ImageView mIvKeyImage;

    /**
     * User status from the last PIN read, sent back unchanged with the add request. It stays 0 if
     * no read succeeded, and the delete handlers set it to 1.
     */
    int mStatus;
    /**
     * The PIN last read from or written to the lock. It is null until the first read arrives, and
     * while it is null the PIN text watcher does nothing.
     */
    String mUserCode;
    int mMinPincodeLen;
    int mMaxPincodeLen;

    private LinearLayout mLlScheduleMenu;
    private TextView mTvScheduleMenuStatus;
    private LinearLayout mLlScheduleBase;

    private LinearLayout mLlScheduleInfoBase;
    private TextView mTvScheduleInfoText;
    private TextView mTvScheduleInfoTime;
    private TextView mTvShare;
    private ExEditText mEtKeyName;
    /**
     * Passed on to the schedule screen so that it opens in the same container.
     */
    public BaseFragment mRootFragment;
    String mTitle;
    String mScheduleInfoText;
    String mScheduleInfoTime;
    /**
     * The 5F status handlers set this from bit flags. A reply with only 0x20 set leaves the
     * previous value in place.
     */
    int mScheduleType = 1;                  // 1: always, 2: repeat day, 4: period

    /**
     * Weekly schedule values from the 29 reply. A start or end of -1 means the value has not been
     * read, and updateSceduleText then builds no text for it.
     */
    private int mType2DayMask = 0;
    private int mType2Start = -1;
    private int mType2End = -1;

    /**
     * Year/day schedule bounds from the 62 reply, in seconds since the epoch. A value of -1 means
     * not read yet.
     */
    private int mType3Start = -1;
    private int mType3End = -1;

    /**
     * Non-null while a network request is in flight. Each requestNet method returns at once if it
     * is set, and clears it in its result or error callback, so at most one network request runs
     * at a time.
     */
    private DeviceCtrlHandler mDeviceCtrlHandler;

    /**
     * Static, so it is kept after this screen closes. showFragment clears it so each screen loads
     * its own.
     */
    static GetUserScheduleData mScheduleSupportSlot;

    /**
     * Edits mEtUserPasswdWidget directly from the in-app number pad, because the system keyboard
     * is turned off for this field.
     */
    NumberKeyboard.OnKeyboardActionListener mUserPasswdOnKeyboardActionListener = new NumberKeyboard.OnKeyboardActionListener() {
        @Override
        public void onFinish(final int code) {
            if (mKeyboard != null) {
                mKeyboard.dismiss();
            }
        }

        // Any key other than -5 is taken as a character code and appended. For example, text "12"
        // and key 51 give "123". The caret then moves to the end so further keys keep appending.
        // No length limit is applied here.
        @Override
        public void onProcess(int key) {
            // -5: delete key
            if(key == -5) {
                String text = mEtUserPasswdWidget.getText().toString();
                // Deleting from an empty field is ignored, which keeps substring from getting a
                // negative end.
                if(text.length() <= 0) return;
                text = text.substring(0, text.length() - 1);
                mEtUserPasswdWidget.setText(text);
                mEtUserPasswdWidget.setSelection(text.length());
            } else {
                String text = mEtUserPasswdWidget.getText().toString();
                text += Character.toString((char) key);
                mEtUserPasswdWidget.setText(text);
                String getStr = mEtUserPasswdWidget.getText().toString();
                mEtUserPasswdWidget.setSelection(getStr.length());
            }
        }
    };

    /**
     * Passes its arguments by setting fields before the fragment is shown. info must be non-null
     * because its slot is read right here.
     */
    public static void showFragment(BaseActivity parent, BaseFragment containerFragment, BaseFragment parentFragment, int requestCode, DeviceData device, String title, CredentialInfo info, int scheduleSlot, String userId, int minPinCodeLength, int maxPinCodeLength) {
        DeviceSetPasswdItemEditFragment fragment = new DeviceSetPasswdItemEditFragment();
        fragment.mParentActivity = parent;
        fragment.mRootFragment = containerFragment;
        fragment.mParentFragment = parentFragment;
        fragment.mRequestCode = requestCode;
        fragment.mDevice = device;
        fragment.mMinPincodeLen = minPinCodeLength;
        fragment.mMaxPincodeLen = maxPinCodeLength;
        fragment.mTitle = title;
        fragment.mCrednetialInfo = info;
        fragment.MASTER_SLOT = info.slot;
        fragment.SCHEDULE_SLOT = scheduleSlot;
        fragment.USER_ID = userId;
        mScheduleSupportSlot = null;
        BaseFragment.showFragment(parent, R.id.top_content_container, fragment, false, 1);
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the views and their listeners, then runs initAppBar, initUI and initData. As a
        // result, the PIN read request is sent while the view is still being created.
        View v = inflater.inflate(R.layout.device_set_passwd_item_edit, null, false);

        mEtUserPasswd = v.findViewById(R.id.device_set_passwd_item_edit_settings_passwd);
        mEtUserPasswdWidget = mEtUserPasswd.getEditTextWidget();
        // Stops the system keyboard from opening on focus; the NumberKeyboard takes its place.
        mEtUserPasswdWidget.setShowSoftInputOnFocus(false);
        mEtUserPasswdWidget.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // A new keyboard is created on every focus gain and replaces any earlier
                    // instance held in mKeyboard.
                    mKeyboard = NumberKeyboard.create(getParentActivity(), mUserPasswdOnKeyboardActionListener);
                    mKeyboard.show(getParentActivity().getWindow().getDecorView().getRootView());
                }
                else if (mKeyboard != null) {
                    mKeyboard.dismiss();
                }
            }
        });
        mEtUserPasswdWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click first hides any system keyboard. It then reopens the number pad only if
                // one has already been created and has since been dismissed, for example after
                // onFinish.
                InputMethodManager imm = (InputMethodManager) getParentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEtUserPasswdWidget.getWindowToken(), 0);

                if(mKeyboard != null && !mKeyboard.isShowing()) {
                    mKeyboard = NumberKeyboard.create(getParentActivity(),
                            mUserPasswdOnKeyboardActionListener);
                    mKeyboard.show(getParentActivity().getWindow().getDecorView().getRootView());
                }
            }
        });
        mEtUserPasswdWidget.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Edits made before the first PIN read finishes are ignored. After that, any text
                // that differs from the lock's PIN enables saving, still subject to the length
                // check in updateSaveState.
                if(mUserCode != null) {
                    if(mEtUserPasswd.getInputText().equals(mUserCode) == false) {
                        mCanSave = true;
                    }

                    updateSaveState();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mIvKeyImage = v.findViewById(R.id.device_set_passwd_item_edit_image);
        mIvKeyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 대표이미지 설정
                showCredentialPhotoBottomSheetDialog();
            }
        });

        mEtKeyName = v.findViewById(R.id.device_set_passwd_item_edit_name);
        mEtKeyName.addTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The comparison is against mCrednetialInfo.name, but the field was filled from
                // getKeyName. Any difference between those two therefore counts as a change.
                if(mEtKeyName.getInputText().equals(mCrednetialInfo.name) == false) {
                    mCanSave = true;
                }

                updateSaveState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mLlScheduleBase = v.findViewById(R.id.device_set_passwd_item_edit_schedule_base);
        mLlScheduleMenu = v.findViewById(R.id.device_set_passwd_item_edit_schedule_menu);
        mLlScheduleMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the schedule editor with the current type, the user id and the slot list.
                // Its result comes back to onFragmentResult under
                // REQCODE_SCHEDULE_PASSWD_ITEM_EDIT.
                if(mScheduleSupportSlot != null) {
                    DeviceSetPasswdScheduleFragment.showFragment(getParentActivity(), mRootFragment, DeviceSetPasswdItemEditFragment.this, REQCODE_SCHEDULE_PASSWD_ITEM_EDIT, 7, mScheduleType, mDevice, USER_ID, mScheduleSupportSlot);
                }
            }
        });

        mTvScheduleMenuStatus = v.findViewById(R.id.device_set_passwd_item_edit_schedule_status);

        mLlScheduleInfoBase = v.findViewById(R.id.device_set_passwd_item_edit_schedule_info);
        mTvScheduleInfoText = v.findViewById(R.id.device_set_passwd_item_edit_schedule_info_text);
        mTvScheduleInfoTime = v.findViewById(R.id.device_set_passwd_item_edit_schedule_info_time);

        mTvShare = v.findViewById(R.id.device_set_passwd_item_edit_share);

        getBackgroundHandler();

        // The order matters. Views must be bound before initUI fills them, and initData comes last
        // because its replies update those views.
        initAppBar();
        initUI();
        initData();

        return v;
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // After the schedule editor reports success, the schedule status is read again so the
        // summary matches the lock. The new query runs 300 ms later on the background handler. All
        // other results go only to super.
        if (requestCode == REQCODE_SCHEDULE_PASSWD_ITEM_EDIT && resultCode == Activity.RESULT_OK) {
            getBackgroundHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Each lock call uses the same isBridgeConnection test to choose between
                    // network and BLE. BLE calls need the MAC address; network calls take keyData
                    // directly.
                    if (mDevice.isBridgeConnection()) {
                        requestNet5FGetUserScheduleStatus(USER_ID);
                    } else {
                        String connAddress = mDevice.keyData.getDeviceMacAddress();
                        requestBle5FGetUserScheduleStatus(connAddress, USER_ID);
                    }
                }
            }, 300);
        }
        super.onFragmentResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the camera and the gallery paths end in the cropper under REQCODE_CROP_FROM_CAMERA.
        // The camera path relies on mCaptureOutputUri, which was set when the capture started,
        // because the result intent is not read here.
        if (requestCode == REQCODE_TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                if (mCaptureOutputUri != null) {
                    try {
                        Intent intent = new Intent(getContext(), PhotoCropperActivity.class);
                        intent.putExtra("EXTRA_PHOTO_URI_STRING", mCaptureOutputUri.toString());
                        // Set just before leaving for the external activity; onStop clears it
                        // again.
                        CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
                        startActivityForResult(intent, REQCODE_CROP_FROM_CAMERA);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else if (requestCode == REQCODE_GALLERY) {
            if (resultCode == Activity.RESULT_OK) {
                // The picked image URI is handed to the cropper as a string extra.
                Uri selectedImage = data.getData();
                if (selectedImage != null) {
                    try {
                        Intent intent = new Intent(getContext(), PhotoCropperActivity.class);
                        intent.putExtra("EXTRA_PHOTO_URI_STRING", selectedImage.toString());
                        CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
                        startActivityForResult(intent, REQCODE_CROP_FROM_CAMERA);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else if (requestCode == REQCODE_CROP_FROM_CAMERA) {
            // A cancelled or empty crop leaves the current image and the save state untouched, but
            // the capture cleanup below still runs.
            Bundle extras = (resultCode == Activity.RESULT_OK && data != null) ? data.getExtras() : null;
            if (extras != null) {
                // The cropped file stays at this temporary path until Save moves it into the
                // device's image folder.
                mSelectedTempImageFilePath = extras.getString("RESULT_EXTRA_CROPPED_IMAGE_FILE_PATH");
                if (mSelectedTempImageFilePath != null && mSelectedTempImageFilePath.length() > 0) {
                    Glide.with(mParentActivity).load(new File(mSelectedTempImageFilePath)).apply(RequestOptions.circleCropTransform()).into(mIvKeyImage);
                } else {
                    mIvKeyImage.setImageBitmap(null);
                }

                // The path is also stored in the NewDeviceCacheData singleton; the delete menu
                // item clears it there too.
                NewDeviceCacheData.getInstance().mProfileTempPhotoPath = mSelectedTempImageFilePath;

                mCanSave |= true;
                updateSaveState();
            }

            try {
                // Removes the camera's capture file once cropping is over, whether or not a crop
                // came back. For a gallery pick, this removes any capture left over from an
                // earlier camera attempt.
                if (mCaptureOutputUri != null) {
                    File photoimage = new File(mCaptureOutputUri.getPath());
                    if (photoimage.exists()) {
                        photoimage.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        BleDeviceManager.getInstance().addNProtocolNormalListener(mNProtocolNormalListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared on every stop, including when the camera, gallery or cropper activity covers
        // this screen.
        CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = false;

        // Pairs with addNProtocolNormalListener in initData and onStart.
        BleDeviceManager.getInstance().removeNProtocolNormalListener(mNProtocolNormalListener);
    }

    /**
     * Sets up the back button and the Save text. Save starts disabled and is enabled only through
     * updateSaveState.
     */
    private void initAppBar() {
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE_TEXT);
        setAppBarLeftImage(AppBar.LeftImageType.BACK, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });
        setAppBarTitle(getString(R.string.APP_BAR_TITLE_29_1));
        setVisibleAppBarShadow(true);
        setAppBarRightText(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Creates the map entry for USER_ID on the first save, so the name and image
                    // have a place to be stored. If the map failed to load it is null, the call
                    // throws, and the catch below closes the screen.
                    CommonInfo.CredentialMapInfo mapInfo = mMapCredentialMapInfo.get(USER_ID);
                    if (mapInfo == null) {
                        mapInfo = new CommonInfo.CredentialMapInfo(USER_ID);
                        mMapCredentialMapInfo.put(USER_ID, mapInfo);
                    }

                    String imageName = null;
                    // The new name is written into both the in-memory CredentialInfo and the map
                    // entry.
                    String credentialName = mEtKeyName.getInputText().toString();
                    mCrednetialInfo.name = credentialName;
                    mapInfo.name = credentialName;
                    // With no new photo, the stored image is removed only if delete was chosen and
                    // a stored path exists. With a new photo, the else branch moves it into place
                    // and mIsImageDeleted has no effect.
                    if (mSelectedTempImageFilePath == null) {
                        // 현재선택된 사진이 없다면..
                        // 또는 이전 사진이 있고, 삭제하기를 선택했다면
                        if (mIsImageDeleted && mCrednetialInfo.imageUrl != null && mCrednetialInfo.imageUrl.length() > 0) {
                            // 기존이미지 삭제
                            try {
                                File imageFile = new File(mCrednetialInfo.imageUrl);
                                if (imageFile.exists()) {
                                    imageFile.delete();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            mCrednetialInfo.imageUrl = null;
                            mapInfo.imageName = null;
                        }
                    }
                    else {
                        // The temp file is moved under a folder named by the device id. The path
                        // that Utils.moveFile returns, not the temp path, is what gets stored.
                        imageName = Utils.moveFile(mSelectedTempImageFilePath, CommonInfo.getImagePath(mParentActivity) + "/" + mDevice.keyData.getDeviceId());
                        mCrednetialInfo.imageUrl = imageName;
                        mapInfo.imageName = imageName;
                    }
                    // Name and image are saved before the PIN is sent, so they stay saved even if
                    // the lock rejects the PIN.
                    saveCredentialMapInfo();

                    // Sends the field's current text even when it equals the existing PIN, for
                    // example after only the name changed.
                    String userCode = mEtUserPasswdWidget.getText().toString();
                    if (mDevice.isBridgeConnection()) {
                        requestNet12AddOneUserCode(userCode);
                    } else {
                        String connAddress = mDevice.keyData.getDeviceMacAddress();
                        requestBle12AddOneUserCode(connAddress, userCode);
                    }
                } catch (Exception ex) {
                    // Any exception above closes the screen without reporting a result to the
                    // parent.
                    closeFragment();
                } finally {
                    // Runs as soon as the request is sent, not when it completes, so Save stays
                    // disabled until the user edits again.
                    mCanSave = false;
                    updateSaveState();
                    mEtKeyName.hideKeyboard();
                }
            }
        });
        setAppBarRightTextEnabled(false);
    }

    /**
     * The PIN read starts the load chain: its reply fills the field and then leads to the schedule
     * queries.
     */
    private void initData() {
        loadCredentialMapInfo();
        BleDeviceManager.getInstance().addNProtocolNormalListener(mNProtocolNormalListener);
        final String connAddress = mDevice.keyData.getDeviceMacAddress();

        if (mDevice.isBridgeConnection()) {
            requestNet15GetOneUserCode();
        } else {
            requestBle15GetOneUserCode(connAddress);
        }
    }

    private void loadCredentialMapInfo() {
        // Looked up by the device's module_bdaddr and the PIN-code credential type. A null result
        // closes the screen, but initData still goes on to send the PIN read after this returns.
        mMapCredentialMapInfo = CommonInfo.getCredentialMapInfo(mParentActivity, mDevice.keyData.module_bdaddr, CredentialInfo.CredentialType.PIN_CODE.v);
        if (mMapCredentialMapInfo == null) {
            closeFragment();
        }
    }

    /**
     * Writes the whole map back under the same device and type keys used to load it. Called on
     * Save and again whenever a PIN read or write succeeds.
     */
    private void saveCredentialMapInfo() {
        CommonInfo.setCredentialMapInfo(mParentActivity, mDevice.keyData.module_bdaddr, CredentialInfo.CredentialType.PIN_CODE.v, mMapCredentialMapInfo);
    }

    private void initUI() {
        // The hint shows the allowed length range: the minimum and maximum fill the two
        // placeholders of HINT_TEXT_28_X1. It is formatted through mParentFragment, so that
        // fragment must be attached.
        String pinCodeHint = mParentFragment.getString(R.string.HINT_TEXT_28_X1, mMinPincodeLen, mMaxPincodeLen);
        mEtUserPasswd.setInputHint(pinCodeHint);

        String credentialName = getKeyName(mCrednetialInfo);
        mEtKeyName.setInputText(credentialName);

        if (mCrednetialInfo.imageUrl != null && mCrednetialInfo.imageUrl.length() > 0) {
            String url = mCrednetialInfo.imageUrl;
            Glide.with(mParentActivity).load(new File(url)).apply(RequestOptions.circleCropTransform()).into(mIvKeyImage);
        } else {
            mIvKeyImage.setImageBitmap(null);
        }

        // Schedule is only shown above lock protocol version 32
        if (mDevice.keyData.lockProtocolVersion > 32) {
            mLlScheduleBase.setVisibility(View.VISIBLE);
        } else {
            mLlScheduleBase.setVisibility(View.GONE);
        }

        // The schedule details stay hidden and blank until a status reply arrives and
        // updateScheduleUI fills them.
        mLlScheduleInfoBase.setVisibility(View.GONE);
        mTvScheduleInfoText.setText("");
        mTvScheduleInfoTime.setText("");
        mTvScheduleMenuStatus.setText("");

        // Sharing is offered only after a PIN has been read, because the shared text includes the
        // PIN.
        mTvShare.setVisibility(View.GONE);
    }

    private void setVisibleScedule(boolean onO) {
        if(onO) {
            mLlScheduleMenu.setVisibility(View.VISIBLE);
        } else {
            mLlScheduleMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Enables Save only when mCanSave is set and the PIN has at least mMinPincodeLen characters.
     * With a minimum of 4, "123" keeps Save off even after a name change, while "1234" turns it
     * on. mMaxPincodeLen is used only for the hint.
     */
    private void updateSaveState() {
        String userCode = mEtUserPasswd.getInputText().toString();
        if(userCode != null && userCode.length() >= mMinPincodeLen) {
            if (mCanSave) {
                setAppBarRightTextEnabled(true);
            } else {
                setAppBarRightTextEnabled(false);
            }
        } else {
            setAppBarRightTextEnabled(false);
        }
    }

    private void updateUI() {

    }

    @Override
    public void onFocusChange(boolean focused) {
        super.onFocusChange(focused);
        if (focused) {
            updateUI();
        }
    }

    private static void printLog(final String log) {
    }

    /**
     * Posts to the UI thread so that protocol callbacks can call it.
     */
    private void showToast(final String msg) {
        getParentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonUI.showToast(getParentActivity(), msg);
            }
        });
    }

    /**
     * Applies a PIN read or delete to the screen on the UI thread. With enable true the schedule
     * menu and the share button appear; otherwise both are hidden. In every case the field is set
     * to mUserCode.
     */
    private void updateUI(final boolean enable, boolean areYouAlreadyUseThisRunOnUiThread) {
        getParentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setVisibleScedule(enable);
                mEtUserPasswd.setInputText(mUserCode);
                if(enable == true) {
                    mTvShare.setVisibility(View.VISIBLE);
                } else {
                    mTvShare.setVisibility(View.GONE);
                }

                // The listener reads mUserCode at click time, so the shared PIN is whatever was
                // last read or saved. The account name falls back to an empty string when no
                // account data or name is stored. The message goes to CommonUI.sendSMS with a null
                // second argument.
                mTvShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AccountData accountData = CommonInfo.getAccountData(mParentActivity);
                        String userName = "";
                        if(accountData != null && accountData.name != null) {
                            userName = accountData.name;
                        }
                        final String contents = getString(R.string.pincode_share_03, userName, mUserCode);
                        CommonUI.sendSMS(mParentActivity, null, contents);
                    }
                });
            }
        });
    }

    /**
     * Posts to the UI thread so any reply callback can call it. Types 2 and 4 show the info panel,
     * with the day line for type 2 and without it for type 4. Type 1 hides the panel. Any other
     * value keeps the always label and leaves visibility as it was.
     */
    private void updateScheduleUI() {
        getParentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int scheduleTypeResId = R.string.always;
                switch (mScheduleType) {
                    case 2: {
                        scheduleTypeResId = R.string.repeat_day;
                        mLlScheduleInfoBase.setVisibility(View.VISIBLE);
                        mTvScheduleInfoText.setVisibility(View.VISIBLE);
                        break;
                    }

                    case 4: {
                        scheduleTypeResId = R.string.period_use;
                        mLlScheduleInfoBase.setVisibility(View.VISIBLE);
                        mTvScheduleInfoText.setVisibility(View.GONE);
                        break;
                    }

                    case 1: {
                        mLlScheduleInfoBase.setVisibility(View.GONE);
                        break;
                    }
                }

                mTvScheduleMenuStatus.setText(scheduleTypeResId);

                // The summary strings are rebuilt first and then applied. A null string leaves
                // that view's text unchanged.
                updateSceduleText(mScheduleType);

                if (mScheduleInfoText != null) {
                    mTvScheduleInfoText.setText(mScheduleInfoText);
                }

                if (mScheduleInfoTime != null) {
                    mTvScheduleInfoTime.setText(mScheduleInfoTime);
                }
            }
        });

    }

    /**
     * Builds mScheduleInfoText and mScheduleInfoTime for the given type. Type 2 needs a non-zero
     * day mask and both times; type 4 needs both dates; until then the old strings remain. Any
     * other type, including 1, clears both strings.
     */
    private void updateSceduleText(int scheduleType) {
        switch (scheduleType) {
            case 2 : {
                if (mType2DayMask > 0) {
                    if (mType2Start != -1 && mType2End != -1) {
                        StringBuilder builder = new StringBuilder("");
                        // Days are tested in Monday-to-Sunday order, using the values 32, 16, 8,
                        // 4, 2, 1 and 64 as given to ScheduleHelper.wasSetWeekDay.
                        if (ScheduleHelper.wasSetWeekDay(mType2DayMask, 32)) {
                            builder.append(getString(R.string.day_mon) + " ");
                        }
                        if (ScheduleHelper.wasSetWeekDay(mType2DayMask, 16)) {
                            builder.append(" " + getString(R.string.day_tue) + " ");
                        }
                        if (ScheduleHelper.wasSetWeekDay(mType2DayMask, 8)) {
                            builder.append(" " + getString(R.string.day_wed) + " ");
                        }
                        if (ScheduleHelper.wasSetWeekDay(mType2DayMask, 4)) {
                            builder.append(" " + getString(R.string.day_thu) + " ");
                        }
                        if (ScheduleHelper.wasSetWeekDay(mType2DayMask, 2)) {
                            builder.append(" " + getString(R.string.day_fri) + " ");
                        }
                        if (ScheduleHelper.wasSetWeekDay(mType2DayMask, 1)) {
                            builder.append(" " + getString(R.string.day_sat) + " ");
                        }
                        if (ScheduleHelper.wasSetWeekDay(mType2DayMask, 64)) {
                            builder.append(" " + getString(R.string.day_sun));
                        }

                        mScheduleInfoText = builder.toString();
                        // The separators come from the spacing. Monday ends with one space and the
                        // other days start with one, so adjacent days meet as two spaces, which
                        // become "," and then ", ". With labels Mon and Wed: "Mon " + " Wed "
                        // gives "Mon  Wed ", then "Mon,Wed ", then "Mon, Wed ". A single day keeps
                        // its own spaces, as in " Tue ".
                        mScheduleInfoText = mScheduleInfoText.replaceAll("  ", ",");
                        mScheduleInfoText = mScheduleInfoText.replaceAll(",", ", ");

                        if (mType2Start != -1) {
                            // Both ends are converted by ScheduleHelper.getDisplayStringByBCDTime.
                            // The end comes from mType2End, which holds the reply's duration
                            // field.
                            mScheduleInfoTime = ScheduleHelper.getDisplayStringByBCDTime(getContext(), mType2Start);
                        }
                        mScheduleInfoTime += " ~ ";
                        if (mType2End != -1) {
                            String end = ScheduleHelper.getDisplayStringByBCDTime(getContext(), mType2End);
                            mScheduleInfoTime += end;
                        }
                    }
                }
                break;
            }

            case 4 : {
                if (mType3Start != -1 && mType3End != -1) {
                    // The values are seconds, so they are multiplied by 1000L to get milliseconds
                    // as a long. An int product would overflow, since 1,700,000,000 × 1000 is far
                    // above Integer.MAX_VALUE. The formats use the device's default time zone, and
                    // the line break after "~" puts the end on a second line.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                    SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
                    Date date = new Date();

                    date.setTime(mType3Start * 1000L);
                    String start =  sdf.format(date);
                    String startTime = sdf2.format(date);

                    mScheduleInfoTime = start + " " + startTime;
                    mScheduleInfoTime += " ~ \n";

                    date.setTime(mType3End * 1000L);
                    String end =  sdf.format(date);
                    String endTime = sdf2.format(date);

                    mScheduleInfoTime += end + " " + endTime;
                }
                break;
            }

            default : {
                mScheduleInfoText = "";
                mScheduleInfoTime = "";
                break;
            }
        }
    }

    /**
     * Registered with BleDeviceManager while this screen is active. Each callback first passes the
     * event to the default handling in super, then checks it on the UI thread.
     */
    private BleDeviceManager.NProtocolNormalListener mNProtocolNormalListener = new NProtocolNormalDefaultListener() {

        @Override
        public void onEvent(BleDeviceInfo device, int event, int arg1, final Object data) {
            super.onEvent(device, event, arg1, data);
            getParentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only event 49 produces a message here, and it is a fixed toast.
                    if(event == 49) {
                        showToast("핀코드가 추가되었습니다.");
                    }
                }
            });
        }

        @Override
        public void onAlarmReportData(BleDeviceInfo deviceInfo, final AlarmReportData adata) {
            super.onAlarmReportData(deviceInfo, adata);
            getParentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Alarm type 113 shows a fixed toast; other alarm types get only the default
                    // handling.
                    if (adata.alarmType == 113) {
                        int index = adata.alarmLevle;
                        showToast("핀코드가 중복되었습니다.");
                    }
                }
            });
        }
    };

    /**
     * Reads the user's schedule status byte. Bits are checked in the order 0x80, 0x40, 0x20, so
     * 0xC0 counts as weekly (type 2), 0x40 alone as year/day (type 4), 0x20 alone leaves
     * mScheduleType unchanged, and no bits give always (type 1). The weekly or year/day detail is
     * fetched 500 ms later, always for slot 1. updateScheduleUI runs now with the current fields
     * and again when the detail arrives.
     */
    public void requestBle5FGetUserScheduleStatus(final String connAddress, final String lockUsername) {
        final boolean ret = BleDeviceManager.getInstance().request5FGetUserScheduleStatus(connAddress, lockUsername, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                if((value & 0x80) == 0x80) {
                    mScheduleType = 2;  // weekly
                    CallbackHandler.getInstance().runLaterOnce(mRequestBle29GetDailyRepeatingScheduleCb, 500L, connAddress, lockUsername, 1);
                } else if((value & 0x40) == 0x40) {
                    mScheduleType = 4;  // year/day
                    CallbackHandler.getInstance().runLaterOnce(mRequestBle62GetUserYearDayScheduleCb, 500L, connAddress, lockUsername, 1);
                } else {
                    if((value & 0x20) == 0x20) {
                    } else {
                        mScheduleType = 1;  // always
                    }
                }

                updateScheduleUI();

                // mScheduleSupportSlot is cleared when the screen is shown, so each screen loads
                // it once. The schedule menu does nothing until it is set.
                if (mScheduleSupportSlot == null) {
                    requestBle64GetUserSchedules(connAddress);
                }
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
            }
        });

        // A false return from the manager is passed on to onDisconnected.
        if(!ret) {
            onDisconnected(connAddress);
        }
    }

    /**
     * Stores the weekday mask, the start time and the duration, then refreshes the summary. Errors
     * are ignored, which leaves the previous values in place.
     */
    public void requestBle29GetDailyRepeatingSchedule(final String connAddress, final String lockUsername, Integer slot) {
        final boolean ret = BleDeviceManager.getInstance().request29GetDailyRepeatingSchedule(connAddress, lockUsername, slot, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, final Object data) {
                if (data instanceof GetDailyRepeatingScheduleData) {
                    GetDailyRepeatingScheduleData resData = (GetDailyRepeatingScheduleData) data;
                    if (resData != null) {
                        mType2DayMask = resData.weekdayBitmask;

                        mType2Start = resData.startTime;
                        mType2End = resData.duration;

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateScheduleUI();
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
            }
        });

        if(!ret) {
            onDisconnected(connAddress);
        }
    }

    /**
     * Names requestBle29GetDailyRepeatingSchedule together with its parameter classes (String,
     * String, Integer). These must stay in step with that method's signature, which is why slot is
     * declared as an Integer.
     */
    Callback mRequestBle29GetDailyRepeatingScheduleCb = new Callback(this, "requestBle29GetDailyRepeatingSchedule", String.class, String.class, Integer.class);

    /**
     * Stores the start and end dates of the year/day schedule and refreshes the summary. Errors
     * leave the previous values.
     */
    public void requestBle62GetUserYearDaySchedule(final String connAddress, final String lockUsername, Integer slot) {
        final boolean ret = BleDeviceManager.getInstance().request62GetUserYearDaySchedule(connAddress, lockUsername, slot, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, final Object data) {
                if (data instanceof GetUserYearDayScheduleData) {
                    GetUserYearDayScheduleData resData = (GetUserYearDayScheduleData) data;
                    if (resData != null) {
                        mType3Start = resData.startDate;
                        mType3End = resData.endDate;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateScheduleUI();
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
            }
        });

        if(!ret) {
            onDisconnected(connAddress);
        }
    }

    /**
     * Names requestBle62GetUserYearDaySchedule with its (String, String, Integer) parameter
     * classes, which must match that method.
     */
    Callback mRequestBle62GetUserYearDayScheduleCb = new Callback(this, "requestBle62GetUserYearDaySchedule", String.class, String.class, Integer.class);

    /**
     * Fetches the slot list that the schedule editor needs and keeps it in the static field, where
     * it outlives this screen until showFragment clears it. The BLE form shows no progress
     * indicator.
     */
    public void requestBle64GetUserSchedules(final String connAddress) {
        final boolean ret = BleDeviceManager.getInstance().request64GetUserSchedules(connAddress, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, final Object data) {

                if (data instanceof GetUserScheduleData) {
                    mScheduleSupportSlot = (GetUserScheduleData) data;
                }
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {

            }
        });

        if(!ret) {
            onDisconnected(connAddress);
        }
    }

    /**
     * Writes the PIN to MASTER_SLOT with the status from the last read. Only on success are
     * mUserCode and the credential id updated, the map saved again, RESULT_OK sent to the parent
     * under mRequestCode, and the screen closed. An error leaves the screen open.
     */
    public void requestBle12AddOneUserCode(final String connAddress, final String userCode) {
        final int tempSlot = MASTER_SLOT;
        final boolean ret = BleDeviceManager.getInstance().request12AddOneUserCode(connAddress, tempSlot, mStatus, userCode, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                mUserCode = userCode;
                mCrednetialInfo.credentialId = userCode;
                saveCredentialMapInfo();

                mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);

                closeFragment();
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
                onBleError(errorCode);
            }
        });

        if (!ret) {
            onDisconnected(connAddress);
        }
    }

    /**
     * Network form of the PIN write. The first reply carries only a transaction id (tid). The
     * outcome arrives through mCbRequestDeviceCtrlGetResponse, run 500 ms later with "1200Op", the
     * tid and module_bdaddr. A missing response, data or tid ends the attempt with progress hidden
     * and nothing reported.
     */
    public void requestNet12AddOneUserCode(final String userCode) {
        if (mDeviceCtrlHandler != null) {
            return;
        }

        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                // Cleared first so that the follow-up callback, and any request it starts, is not
                // blocked by the guard.
                mDeviceCtrlHandler = null;
                if (handler.m_res == null || !(handler.m_res instanceof DeviceCtrlRes)) {
                    hideProgress();
                    return;
                }
                String connAddress = mDevice.keyData.module_bdaddr;
                DeviceCtrlRes response = (DeviceCtrlRes) handler.m_res;
                DeviceCtrlData data = (DeviceCtrlData) response.getData();
                if (data != null) {
                    String method = "1200Op";
                    if (data.tid == null) {
                        hideProgress();
                        return;
                    }
                    CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500L, new NMessageHelper.OnEventListener() {
                        @Override
                        public void onData(NetworkProtocolHandler handler, int event, int arg, String text, Object data) {
                            hideProgress();

                            mUserCode = userCode;
                            mCrednetialInfo.credentialId = userCode;
                            saveCredentialMapInfo();

                            mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);

                            closeFragment();
                        }

                        @Override
                        public void onError(NetworkProtocolHandler handler, int event, int errorCode, int arg, String text, Object data) {
                            hideProgress();
                            onNetError(errorCode);
                        }
                    }, method, data.tid, connAddress, null);
                } else {
                    hideProgress();
                }
            }

            @Override
            public boolean onError(int resultCode, NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                hideProgress();
                return false;
            }
        });

        // Progress is shown before sending, and each exit path in the callbacks hides it.
        showProgress();
        final int tempSlot = MASTER_SLOT;
        mDeviceCtrlHandler.request12AddOneUserCode(mDevice.keyData, tempSlot, mStatus, userCode);
    }

    /**
     * Deletes the PIN in MASTER_SLOT. On success the screen shows an empty code with the schedule
     * menu and share button hidden, and mStatus becomes 1.
     */
    public void requestBle13DeleteOneUserCode(final String connAddress) {
        final int tempSlot = MASTER_SLOT;
        final boolean ret = BleDeviceManager.getInstance().request13DeleteUserCode(connAddress, tempSlot, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                mUserCode = "";
                mStatus = 1;
                updateUI(false, false);
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
                onBleError(errorCode);
            }
        });

        if(!ret) {
            onDisconnected(connAddress);
        }

    }

    /**
     * Network form of the delete. It follows the same pattern as the write, first a tid and then a
     * delayed result, using "1300Op".
     */
    public void requestNet13DeleteOneUserCode() {
        if (mDeviceCtrlHandler != null) {
            return;
        }

        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                if (handler.m_res == null || !(handler.m_res instanceof DeviceCtrlRes)) {
                    hideProgress();
                    return;
                }
                String connAddress = mDevice.keyData.module_bdaddr;
                DeviceCtrlRes response = (DeviceCtrlRes) handler.m_res;
                DeviceCtrlData data = (DeviceCtrlData) response.getData();
                if (data != null) {
                    String method = "1300Op";
                    if (data.tid == null) {
                        hideProgress();
                        return;
                    }
                    CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500L, new NMessageHelper.OnEventListener() {
                        @Override
                        public void onData(NetworkProtocolHandler handler, int event, int arg, String text, Object data) {
                            hideProgress();

                            mUserCode = "";
                            mStatus = 1;
                            updateUI(false, false);
                        }

                        @Override
                        public void onError(NetworkProtocolHandler handler, int event, int errorCode, int arg, String text, Object data) {
                            hideProgress();
                            onNetError(errorCode);
                        }
                    }, method, data.tid, connAddress, null);
                } else {
                    hideProgress();
                }
            }

            @Override
            public boolean onError(int resultCode, NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                hideProgress();
                return false;
            }
        });

        showProgress();
        final int tempSlot = MASTER_SLOT;
        mDeviceCtrlHandler.request13DeleteUserCode(mDevice.keyData, tempSlot);
    }

    /**
     * Reads the PIN in MASTER_SLOT. The code bytes are decoded as US-ASCII, so
     * {0x31,0x32,0x33,0x34} gives "1234". The result is stored as mUserCode and as the credential
     * id, which is saved at once. Data that is not UserCodeData leaves the screen as it was.
     */
    public void requestBle15GetOneUserCode(final String connAddress) {
        final int tempSlot = MASTER_SLOT;
        final boolean ret = BleDeviceManager.getInstance().request15GetOneUserCode(connAddress, tempSlot, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                if (data instanceof UserCodeData) {
                    UserCodeData userCodeData = (UserCodeData) data;
                    if (userCodeData != null) {
                        mStatus = userCodeData.userStatus;
                        mUserCode = new String(userCodeData.userCode, StandardCharsets.US_ASCII);
                        mCrednetialInfo.credentialId = mUserCode;
                        saveCredentialMapInfo();
                        updateUI(true, false);
                    } else {
                        updateUI(false, false);
                    }
                }

                // Only modules at version 41 or higher get the schedule status query, 300 ms later
                // on the background handler. The network path asks for it without this check.
                if(mDevice.keyData.module_version >= 41) {
                    getBackgroundHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestBle5FGetUserScheduleStatus(connAddress, USER_ID);
                        }
                    }, 300);
                }
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
                // A failed read closes the screen without reporting to the parent, unlike the
                // network form, which reports RESULT_FIRST_USER.
                closeFragment();
            }
        });

        if(!ret) {
            onDisconnected(connAddress);
        }

    }

    /**
     * Network form of the PIN read, using "1500Op". On success it goes straight on to
     * requestNet5FGetUserScheduleStatus without hiding progress; that request shows progress again
     * and its own paths hide it.
     */
    public void requestNet15GetOneUserCode() {
        if (mDeviceCtrlHandler != null) {
            return;
        }

        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                if (handler.m_res == null || !(handler.m_res instanceof DeviceCtrlRes)) {
                    hideProgress();
                    return;
                }
                String connAddress = mDevice.keyData.module_bdaddr;
                DeviceCtrlRes response = (DeviceCtrlRes) handler.m_res;
                DeviceCtrlData data = (DeviceCtrlData) response.getData();
                if (data != null) {
                    String method = "1500Op";
                    if (data.tid == null) {
                        hideProgress();
                        return;
                    }
                    CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500L, new NMessageHelper.OnEventListener() {
                        @Override
                        public void onData(NetworkProtocolHandler handler, int event, int arg, String text, Object data) {
                            if (data instanceof UserCodeData) {
                                UserCodeData userCodeData = (UserCodeData) data;
                                if (userCodeData != null) {
                                    mStatus = userCodeData.userStatus;
                                    mUserCode = new String(userCodeData.userCode, StandardCharsets.US_ASCII);
                                    mCrednetialInfo.credentialId = mUserCode;
                                    saveCredentialMapInfo();
                                    updateUI(true, false);
                                } else {
                                    updateUI(false, false);
                                }
                            }

                            // By this point onResultOk has already cleared mDeviceCtrlHandler, so
                            // the guard in requestNet5FGetUserScheduleStatus lets this request
                            // through.
                            requestNet5FGetUserScheduleStatus(USER_ID);
                        }

                        @Override
                        public void onError(NetworkProtocolHandler handler, int event, int errorCode, int arg, String text, Object data) {
                            hideProgress();
                            if (mParentFragment != null) {
                                mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_FIRST_USER, null);
                            }
                            closeFragment();
                        }
                    }, method, data.tid, connAddress, null);
                } else {
                    hideProgress();
                }
            }

            @Override
            public boolean onError(int resultCode, NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                hideProgress();
                return false;
            }
        });

        showProgress();
        final int tempSlot = MASTER_SLOT;
        mDeviceCtrlHandler.request15GetOneUserCode(mDevice.keyData, tempSlot);
    }

    /**
     * Network form of the schedule status read, using "5F00Op". The status byte arrives as arg and
     * is decoded in the same bit order as the BLE form. The weekly or year/day detail is not
     * fetched on this path, so the summary shows the type label with whatever detail was already
     * loaded.
     */
    public void requestNet5FGetUserScheduleStatus(final String lockUsername) {
        if (mDeviceCtrlHandler != null) {
            return;
        }

        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                if (handler.m_res == null || !(handler.m_res instanceof DeviceCtrlRes)) {
                    hideProgress();
                    return;
                }
                String connAddress = mDevice.keyData.module_bdaddr;
                DeviceCtrlRes response = (DeviceCtrlRes) handler.m_res;
                DeviceCtrlData data = (DeviceCtrlData) response.getData();
                if (data != null) {
                    String method = "5F00Op";
                    if (data.tid == null) {
                        hideProgress();
                        return;
                    }
                    CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500L, new NMessageHelper.OnEventListener() {
                        @Override
                        public void onData(NetworkProtocolHandler handler, int event, int arg, String text, Object data) {
                            if((arg & 0x80) == 0x80) {
                                mScheduleType = 2;  // weekly
                            } else if((arg & 0x40) == 0x40) {
                                mScheduleType = 4;  // year/day
                            } else if((arg & 0x20) == 0x20) {
                            } else {
                                mScheduleType = 1;  // always
                            }

                            updateScheduleUI();

                            // The slot list is fetched only once per screen. When it is already
                            // present the chain ends here and progress is hidden.
                            if (mScheduleSupportSlot == null) {
                                requestNet64GetUserSchedules();
                            } else {
                                hideProgress();
                            }
                        }

                        @Override
                        public void onError(NetworkProtocolHandler handler, int event, int errorCode, int arg, String text, Object data) {
                            hideProgress();
                        }
                    }, method, data.tid, connAddress, null);
                } else {
                    hideProgress();
                }
            }

            @Override
            public boolean onError(int resultCode, NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                hideProgress();
                return false;
            }
        });

        showProgress();
        mDeviceCtrlHandler.request5FGetUserScheduleStatus(mDevice.keyData, lockUsername);
    }

    /**
     * Network form of the slot list read. The first reply may already hold the encoded result in
     * msg.control[0].value, which NMessageHelper.onNetData parses straight into
     * m64GetUserSchedulesListener. Otherwise the reply carries a tid and the result is fetched 500
     * ms later, as in the other network requests.
     */
    public void requestNet64GetUserSchedules() {
        if (mDeviceCtrlHandler != null) {
            return;
        }

        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                if (handler.m_res == null || !(handler.m_res instanceof DeviceCtrlRes)) {
                    hideProgress();
                    return;
                }
                String connAddress = mDevice.keyData.module_bdaddr;
                DeviceCtrlRes response = (DeviceCtrlRes) handler.m_res;
                DeviceCtrlData data = (DeviceCtrlData) response.getData();
                if (data != null) {
                    String method = "6400Op";
                    if (data.msg != null && data.msg.control != null && data.msg.control.length > 0) {
                        String value = data.msg.control[0].value;
                        if (value != null && value.length() > 0) {
                            NMessageHelper.onNetData(handler, connAddress, value, m64GetUserSchedulesListener);
                        } else {
                            hideProgress();
                        }
                    } else {
                        // A tid of null or "0" ends the request here, with progress hidden.
                        if (data.tid == null || data.tid.equals("0")) {
                            hideProgress();
                            return;
                        }
                        CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500L, m64GetUserSchedulesListener, method, data.tid, connAddress, null);
                    }
                } else {
                    hideProgress();
                }
            }

            @Override
            public boolean onError(int resultCode, NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
                hideProgress();
                return false;
            }
        });

        showProgress();
        mDeviceCtrlHandler.request64GetUserSchedules(mDevice.keyData);
    }

    /**
     * Used by both reply routes of requestNet64GetUserSchedules. It hides progress in both
     * outcomes, so it ends the network load chain.
     */
    NMessageHelper.OnEventListener m64GetUserSchedulesListener = new NMessageHelper.OnEventListener() {
        @Override
        public void onData(NetworkProtocolHandler handler, int event, int arg, String text, Object data) {
            hideProgress();
            if (data instanceof GetUserScheduleData) {
                mScheduleSupportSlot = (GetUserScheduleData) data;
            }
        }

        @Override
        public void onError(NetworkProtocolHandler handler, int event, int errorCode, int arg, String text, Object data) {
            hideProgress();
        }
    };

    private void onDisconnected(String connAddress) {
    }

    private void onBleError(int errorCode) {
    }

    private void onNetError(int errorCode) {
    }


    //region image
    private Uri mCaptureOutputUri = null;
    /**
     * Path of the cropped image chosen in this visit. Null means no new photo, and Save then keeps
     * or deletes the stored image according to mIsImageDeleted.
     */
    String mSelectedTempImageFilePath = null;
    /**
     * Set by the delete menu item and never reset. A later Save without a new photo therefore
     * removes the stored image.
     */
    boolean mIsImageDeleted = false;

    /**
     * The dialog reports the chosen item through mOnClickMenuListener.
     */
    private void showCredentialPhotoBottomSheetDialog() {
        final LockPhotoBottomSheetDialog dialog = new LockPhotoBottomSheetDialog(mParentActivity, mOnClickMenuListener);
        dialog.show();
    }

    // menu: 0 camera, 1 gallery, 2 delete
    private LockPhotoBottomSheetDialog.OnClickMenuListener mOnClickMenuListener = new LockPhotoBottomSheetDialog.OnClickMenuListener() {
        @Override
        public void onCliickMenu(int which, Object object) {
            // Item 0 opens the camera only if some activity handles ACTION_IMAGE_CAPTURE and an
            // output URI could be made. Otherwise, or on any exception, nothing happens.
            if (which == 0) {
                boolean isAvailCamera = CommonInfo.isIntentAvailableAction(getActivity().getApplicationContext(), MediaStore.ACTION_IMAGE_CAPTURE);
                if (isAvailCamera) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    try {
                        mCaptureOutputUri = CommonInfo.getCaptureImageOutputUri(getActivity().getApplicationContext());
                        if (mCaptureOutputUri != null) {
                            // The camera writes to this URI, and onActivityResult reads it back
                            // from mCaptureOutputUri.
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureOutputUri);
                            CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
                            startActivityForResult(takePictureIntent, REQCODE_TAKE_PHOTO);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
            else if (which == 1) {
                // Picks from the gallery with ACTION_GET_CONTENT for any image type, shown through
                // a chooser. The result arrives as REQCODE_GALLERY.
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQCODE_GALLERY);
            }
            else if (which == 2) {
                // Delete shows the default avatar at once and discards any pending cropped file.
                // The stored image is removed only later, on Save.
                mIvKeyImage.setImageResource(R.drawable.abata_person);
                if (mSelectedTempImageFilePath != null && mSelectedTempImageFilePath.length() > 0) {
                    NewDeviceCacheData.getInstance().mProfileTempPhotoPath = null;

                    File f = new File(mSelectedTempImageFilePath);
                    if (f.exists()) {
                        f.delete();
                    }
                    mSelectedTempImageFilePath = null;
                }

                mIsImageDeleted = true;

                // Deleting counts as a change, so Save becomes enabled if the PIN field also meets
                // the minimum length.
                mCanSave |= true;
                updateSaveState();
            }

        }
    };
    //endregion
}
