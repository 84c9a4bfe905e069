/*
 * Lets the user add a PIN code credential to one slot of a lock device: a PIN typed on a custom
 * number keyboard, a display name, and an optional cropped photo. Pressing save first writes the
 * name and photo into the device's locally stored credential map, then sends the PIN to the lock,
 * over the network bridge or over BLE. The photo flow and the save handler share state through
 * mSelectedTempImageFilePath and mIsImageDeleted. The static flag
 * CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED is set before each external camera, gallery or crop
 * activity starts and is cleared in onStop. When the lock or server answers, the result goes to
 * the parent fragment and the screen closes.
 */
package com.alneza.smartliving.ui.main.deviceset;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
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
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.SmartLivingService;
import com.alneza.smartliving.camera.PhotoCropperActivity;
import com.alneza.smartliving.classes.CredentialInfo;
import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.common.Utils;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.commonui.view.ExEditText;
import com.alneza.smartliving.commonui.view.ExEditText2;
import com.alneza.smartliving.commonui.view.NumberKeyboard;
import com.alneza.smartliving.netprotocol.v2.v2handler.DeviceCtrlHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.V2Handler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.V2Res;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.NEvent;
import com.alneza.smartliving.nprotocol.NMessageHelper;
import com.alneza.smartliving.nprotocol.pdu.GetUserScheduleData;
import com.alneza.smartliving.settings.Settings;
import com.alneza.smartliving.ui.main.DeviceSettingsFragment;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving.ui.newdeivce.doorlock.LockPhotoBottomSheetDialog;
import com.alneza.smartliving.ui.newdeivce.doorlock.NewDeviceCacheData;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.io.File;
import java.util.Map;

/**
 * All setup comes through fields assigned in showFragment rather than through a Bundle, so those
 * fields must be set before the view is created.
 */
public class DeviceSetPasswdUserDetailFragment extends DeviceSetCredentialBaseFragment {
    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;
    private static final String TAG = "";
    /**
     * Read only to show the disconnected popup, and only when it is a DeviceSettingsFragment.
     */
    public BaseFragment mRootFragment;
    private ExEditText2 mEtUserPasswd;
    private ExEditText mEtKeyName;
    private ImageView mIvKeyImage;
    private TextView mTvShare;
    /**
     * Set true when the photo is changed or deleted and reset after saving.
     */
    private boolean mCanSave = false;
    /**
     * Non-null while a network add request is in flight, so a second save press returns early;
     * both network callbacks set it back to null.
     */
    private DeviceCtrlHandler mDeviceCtrlHandler;
    DeviceData mDevice;
    int mScheduleType = 1;
    /**
     * Slot index of the credential being added; it forms part of the map key and is sent to the
     * lock with the PIN.
     */
    int NEW_SLOT = 0;
    /**
     * Credential names and image paths for this device, keyed by a credential type and slot string
     * built in the save handler.
     */
    private Map<String, CommonInfo.CredentialMapInfo> mMapCredentialMapInfo;
    private EditText mEtUserPasswdWidget;
    /**
     * The minimum length decides when save is enabled, and the maximum caps what the PIN field
     * accepts.
     */
    int mMinPincodeLen;
    int mMaxPincodeLen;

    static GetUserScheduleData mScheduleSupportSlot;

    /**
     * Fills the fields that getContentView relies on (device, slot, PIN length bounds, parent
     * fragment and request code), then shows the fragment in the top content container.
     */
    public static void showFragment(BaseActivity parentActivity, BaseFragment rootFragment, BaseFragment parentFragment, int requestCode, DeviceData device, int newSlot, int minPinCodeLen, int maxPinCodeLen) {
        DeviceSetPasswdUserDetailFragment f = new DeviceSetPasswdUserDetailFragment();
        f.mParentActivity = parentActivity;
        f.mRootFragment = rootFragment;
        f.mParentFragment = parentFragment;
        f.mRequestCode = requestCode;
        f.mDevice = device;
        f.NEW_SLOT = newSlot;
        f.mMinPincodeLen = minPinCodeLen;
        f.mMaxPincodeLen = maxPinCodeLen;
        BaseFragment.showFragment(parentActivity, R.id.top_content_container, f, false, 1);
    }
    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the base class decides where the returned view is placed.
        View v = inflater.inflate(R.layout.device_set_passwd_user_detail, null, false);

        mEtUserPasswd = v.findViewById(R.id.passwd_user_add_user_passwd);
        mEtUserPasswdWidget = mEtUserPasswd.getEditTextWidget();
        mIvKeyImage = v.findViewById(R.id.passwd_user_add_passwd_image);
        mEtKeyName = v.findViewById(R.id.passwd_user_add_passwd_name);
        mTvShare = v.findViewById(R.id.device_settings_section_passwd_user_add_passwd_share);

        // initData runs before initUI so that the credential map is loaded before the name field
        // is filled and listeners are attached.
        initAppBar();
        initData();
        initUI();

        return v;
    }

    private void initAppBar() {
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE_TEXT);
        // Going back reports RESULT_OK to the parent whenever mRequestCode is positive, even when
        // nothing was saved, so the parent can refresh its list.
        setAppBarLeftImage(AppBar.LeftImageType.BACK, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEtKeyName != null) {
                    mEtKeyName.hideKeyboard();
                }

                if (mRequestCode > 0) {
                    mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
                }
                closeFragment();
            }
        });
        setAppBarTitle(getString(R.string.APP_BAR_TITLE_28_4));
        setVisibleAppBarShadow(true);
        setAppBarRightText(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Each part is zero-padded to at least two digits, so a type value of 2 with
                    // slot 7 gives "0207".
                    String key = String.format("%02d%02d", CredentialInfo.CredentialType.PIN_CODE.v, NEW_SLOT);
                    CommonInfo.CredentialMapInfo credentialMapInfo = mMapCredentialMapInfo.get(key);
                    // On the first save for this slot there is no entry yet, so a new one is
                    // created and added to the map.
                    if(credentialMapInfo==null) {
                        credentialMapInfo = new CommonInfo.CredentialMapInfo(key);
                        mMapCredentialMapInfo.put(key, credentialMapInfo);
                    }
                    credentialMapInfo.name = mEtKeyName.getInputText().toString();

                    // With no new cropped photo, the stored image file is removed only when the
                    // user chose delete and an image path exists; otherwise the existing image is
                    // left as it is.
                    if(mSelectedTempImageFilePath==null) {                                          //사진을 지운 경우
                        if(mIsImageDeleted && credentialMapInfo.imageName!=null&&credentialMapInfo.imageName.length()>0) {    //파일을 기존 이미지 파일을 삭제한다.
                            try {
                                File f = new File(credentialMapInfo.imageName);
                                if(f!=null && f.exists()) {
                                    f.delete();
                                }
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                            credentialMapInfo.imageName = null;
                        }
                    } else {                                                                        //사용자가 새 사진을 설정한 경우 새 사진을 설정한다.
                        // Moves the cropped temp file into this device's image folder and stores
                        // the returned path as the credential's image.
                        credentialMapInfo.imageName = Utils.moveFile(mSelectedTempImageFilePath, CommonInfo.getImagePath(mParentActivity)+"/"+mDevice.keyData.getDeviceId());
                    }

                    // Writes the whole map back for this device address and the PIN credential
                    // type.
                    saveCredentialMapInfo();
                } catch (Exception e) {
                } finally {
                    // Runs even when the local save throws; updateSaveState then recomputes the
                    // button state from the current PIN and name text.
                    mCanSave = false;
                    updateSaveState();
                    mEtKeyName.hideKeyboard();
                }

                // The PIN is sent after the local save block, so it goes out whether or not
                // writing the name and photo succeeded.
                String pin = mEtUserPasswd.getInputText().toString();
                // A bridge connection sends the request through the server; otherwise it goes
                // directly over BLE.
                if(mDevice.isBridgeConnection() == true) { //Network
                    requestNet12AddOneUserCode(pin);
                } else { //ble
                    requestBle12AddOneUserCode(pin);
                }

            }
        });
        // Save stays disabled until updateSaveState finds a long enough PIN and a non-empty name.
        setAppBarRightTextEnabled(false);
    }

    private void initData() {
        loadCredentialMapInfo();            //이름 변경을 위해..
    }

    private void loadCredentialMapInfo() {
        // The map is stored per device module address and credential type.
        mMapCredentialMapInfo = CommonInfo.getCredentialMapInfo(mParentActivity, mDevice.keyData.module_bdaddr, CredentialInfo.CredentialType.PIN_CODE.v);
        // With no map there is nowhere to store the name, so the screen is closed.
        if(mMapCredentialMapInfo==null) {
            closeFragment();
        }
    }

    private void saveCredentialMapInfo() {
        CommonInfo.setCredentialMapInfo(mParentActivity, mDevice.keyData.module_bdaddr, CredentialInfo.CredentialType.PIN_CODE.v, mMapCredentialMapInfo);
    }

    private void initUI() {
        // Prefills the name field with the name getKeyName returns for this slot.
        String keyName = getKeyName(NEW_SLOT);
        mEtKeyName.setInputText(keyName);
        // The hint shows the allowed PIN length range from the min and max given to showFragment.
        String temp = mParentFragment.getString(R.string.HINT_TEXT_28_X1, mMinPincodeLen, mMaxPincodeLen);
        mEtUserPasswd.setInputHint(temp);
        mEtUserPasswd.setInputMaxLength(mMaxPincodeLen);

        // The system keyboard is suppressed for the PIN field; a NumberKeyboard is created and
        // shown whenever the field gains focus.
        mEtUserPasswdWidget.setShowSoftInputOnFocus(false);
        mEtUserPasswdWidget.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus==true) {
                    // A new keyboard is created on each focus gain and stored in mKeyboard, so
                    // later dismiss calls act on the latest one.
                    mKeyboard = NumberKeyboard.create(getParentActivity(), mUserPasswdOnKeyboardActionListener);
                    mKeyboard.show(getParentActivity().getWindow().getDecorView().getRootView());
                } else {
                    if(mKeyboard!=null) {
                        mKeyboard.dismiss();
                    }
                }
            }
        });
        mEtUserPasswdWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap hides any system keyboard. It reopens the number keyboard only if one was
                // created before and is now hidden; the first display always comes from the focus
                // listener.
                InputMethodManager im = (InputMethodManager) getParentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(mEtUserPasswdWidget.getWindowToken(), 0);

                if(mKeyboard != null && !mKeyboard.isShowing()) {
                    mKeyboard = NumberKeyboard.create(getParentActivity(), mUserPasswdOnKeyboardActionListener);
                    mKeyboard.show(getParentActivity().getWindow().getDecorView().getRootView());
                }
            }
        });

        // Each edit of the PIN rechecks whether save can be enabled.
        mEtUserPasswdWidget.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveState();
            }
            @Override public void afterTextChanged(Editable s) { }
        });

        mIvKeyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCredentialPhotoBottomSheetDialog();
            }
        });

        // Name edits also recheck the save state, since an empty name disables save.
        mEtKeyName.addTextChangeListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) { }
            @Override public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
                updateSaveState();
            }
            @Override public void afterTextChanged(Editable editable) { }
        });

        mTvShare.setVisibility(View.GONE);
    }

    /**
     * Receives keys from the number keyboard and edits the PIN field text directly, keeping the
     * cursor at the end.
     */
    private NumberKeyboard mKeyboard;
    NumberKeyboard.OnKeyboardActionListener mUserPasswdOnKeyboardActionListener = new NumberKeyboard.OnKeyboardActionListener() {
        @Override public void onProcess(int code) {
            // Delete removes the last character and does nothing on an empty field.
            if(code == Keyboard.KEYCODE_DELETE) {
                String input = mEtUserPasswdWidget.getText().toString();
                if(input.length() <= 0) return;
                String result = input.substring(0, input.length() - 1);
                mEtUserPasswdWidget.setText(result);
                mEtUserPasswdWidget.setSelection(result.length());
            } else {
                String input = mEtUserPasswdWidget.getText().toString();
                // The key code is appended as a character, so code 55 appends '7'.
                input += Character.toString((char)code);
                mEtUserPasswdWidget.setText(input);
                // The text is read back after setText because the field's max length can drop the
                // new digit; the cursor is then placed at the real end.
                input = mEtUserPasswdWidget.getText().toString();
                mEtUserPasswdWidget.setSelection(input.length());
            }
        }

        @Override public void onFinish(int i) {
            if(mKeyboard != null) mKeyboard.dismiss();
        }
    };

    /**
     * Gallery results are also sent to the crop step under REQCODE_CROP_FROM_CAMERA, so both photo
     * sources finish in the same case.
     */
    private static final int REQCODE_TAKE_PHOTO = 111;
    private static final int REQCODE_GALLERY = 112;
    private static final int REQCODE_CROP_FROM_CAMERA = 113;
    /**
     * Where the camera writes the raw photo; it is kept so the raw file can be deleted after
     * cropping.
     */
    private Uri mCaptureOutputUri = null;
    /**
     * Path of the cropped temp image. Null means no new photo, and the save handler moves this
     * file into place.
     */
    String mSelectedTempImageFilePath = null;
    /**
     * Set by the delete menu choice; the stored image file is removed only when save is pressed.
     */
    boolean mIsImageDeleted = false;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // A cancelled capture stops here; a successful one passes the output URI on to the
            // cropper.
            case REQCODE_TAKE_PHOTO: {
                if(resultCode != Activity.RESULT_OK) return;
                if(mCaptureOutputUri != null) {
                    try {
                        Intent intent = new Intent(getContext(), PhotoCropperActivity.class);
                        intent.putExtra("EXTRA_PHOTO_URI_STRING", mCaptureOutputUri.toString());
                        // Set before leaving for another activity, and cleared again in onStop.
                        CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
                        startActivityForResult(intent, REQCODE_CROP_FROM_CAMERA);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }break;

            // The chosen gallery image URI is handed to the same cropper.
            case REQCODE_GALLERY: {
                if(resultCode ==  Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        try {
                            Intent intent = new Intent(getContext(), PhotoCropperActivity.class);
                            intent.putExtra("EXTRA_PHOTO_URI_STRING", uri.toString());
                            CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
                            startActivityForResult(intent, REQCODE_CROP_FROM_CAMERA);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }break;

            case REQCODE_CROP_FROM_CAMERA: {
                // A crop result without extras changes nothing on screen; only the raw capture
                // cleanup below runs.
                Bundle extras = data != null ? data.getExtras() : null;
                if(extras!=null) {
                    mSelectedTempImageFilePath = extras.getString("RESULT_EXTRA_CROPPED_IMAGE_FILE_PATH");
                    // A non-empty path is shown as a circle-cropped image; an empty or missing
                    // path clears the image view.
                    if(mSelectedTempImageFilePath!=null && mSelectedTempImageFilePath.length()>0) {
                        Glide.with(mParentActivity)
                                .load(new File(mSelectedTempImageFilePath))
                                .apply(RequestOptions.circleCropTransform())
                                .into(mIvKeyImage);
                    } else {
                        mIvKeyImage.setImageBitmap(null);
                    }

                    // The cropped path is also kept in the shared NewDeviceCacheData singleton.
                    NewDeviceCacheData.getInstance().mProfileTempPhotoPath = mSelectedTempImageFilePath;

                    mCanSave = true;
                    updateSaveState();
                }

                // The raw camera file is deleted after every crop result, whether or not a cropped
                // image came back.
                try {
                    if(mCaptureOutputUri != null) {
                        File f = new File(mCaptureOutputUri.getPath());
                        if(f != null && f.exists()) {
                            f.delete();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the flag set before the camera, gallery or cropper started.
        CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = false;
    }

    @Override
    public void onDestroy() {
        // Hides both keyboards; errors are caught so super.onDestroy still runs.
        try {
            if(mEtUserPasswd!=null) {
                mEtUserPasswd.hideKeyboard();
            }
            InputMethodManager imm = (InputMethodManager) mParentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEtKeyName.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Save is enabled only when the PIN has at least mMinPincodeLen characters and the name is not
     * empty. With a minimum of 4, "123" keeps save disabled, while "1234" with any name enables
     * it.
     */
    private void updateSaveState() {
        boolean enable = false;
        String user_passwd = mEtUserPasswd.getInputText().toString();
        if(user_passwd!=null && user_passwd.length()>=mMinPincodeLen) {
            String keyName = mEtKeyName.getInputText().toString();
            if (keyName != null && keyName.length() > 0) {
                enable = true;
            }
        }
        setAppBarRightTextEnabled(enable);
    }

    @Override
    public void onFocusChange(boolean hasFocus) {
        super.onFocusChange(hasFocus);
        if(hasFocus == true) {
            updateUI();
        }
    }

    private void updateUI() {

    }

    private SmartLivingService getService() {
        return SmartLivingApplication.getApp().getService();
    }

    public Settings getSettings() {
        return SmartLivingApplication.getApp().getSettings();
    }

    private static final void printLog(String log) {
    }

    /**
     * Offers the photo choices; the chosen item arrives in mOnClickMenuListener.
     */
    private void showCredentialPhotoBottomSheetDialog() {
        LockPhotoBottomSheetDialog bottomSheetDialog = new LockPhotoBottomSheetDialog(mParentActivity, mOnClickMenuListener);
        bottomSheetDialog.show();
    }
    private LockPhotoBottomSheetDialog.OnClickMenuListener mOnClickMenuListener = new LockPhotoBottomSheetDialog.OnClickMenuListener() {
        @Override
        public void onCliickMenu(int menu, Object data) {
            // Menu 0 takes a camera photo, 1 picks one from the gallery, and 2 deletes the photo.
            if(menu == 0) {
                // The camera is launched only if some app handles image capture and an output URI
                // could be obtained.
                if(CommonInfo.isIntentAvailableAction(getActivity().getApplicationContext(), MediaStore.ACTION_IMAGE_CAPTURE)){
                    Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    try {
                        mCaptureOutputUri = CommonInfo.getCaptureImageOutputUri(getActivity().getApplicationContext());
                        if (mCaptureOutputUri != null) {
                            cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureOutputUri);

                            CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
                            startActivityForResult(cameraintent, REQCODE_TAKE_PHOTO);
                        }
                    } catch (Exception e) {
                    }
                }
            } else if(menu == 1) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);

                CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;

                DeviceSetPasswdUserDetailFragment.this.startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQCODE_GALLERY);
            } else if(menu == 2) {
                // Shows the placeholder and deletes any cropped temp file not yet saved. The
                // stored image is removed later, by the save handler, because mIsImageDeleted is
                // set.
                mIvKeyImage.setImageResource(R.drawable.abata_person);

                if(mSelectedTempImageFilePath!=null&&mSelectedTempImageFilePath.length()>0) {
                    NewDeviceCacheData.getInstance().mProfileTempPhotoPath = null;
                    File f = new File(mSelectedTempImageFilePath);
                    if(f.exists()) {
                        f.delete();
                    }
                    mSelectedTempImageFilePath = null;
                }
                mIsImageDeleted = true;
                mCanSave = true;
                updateSaveState();

            }
        }
    };

    /**
     * Sends the PIN to the slot over BLE using the connection address derived from the module
     * address; any reply in onData reports to the parent and closes the screen.
     */
    public void requestBle12AddOneUserCode(String pin) {
        String addr = NCrypto.connMacAddress(mDevice.keyData.module_bdaddr);
        boolean res = BleDeviceManager.getInstance().request12AddOneUserCode(addr, NEW_SLOT, 1, pin, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                if(mRequestCode > 0) {
                    mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
                }
                closeFragment();

            }
            @Override
            public void onError(final String address, final int cmdId, int errorCode, final int detail, String text, Object data) {
                // On error the BLE link is dropped and the root settings screen shows its
                // disconnected popup.
                BleDeviceManager.getInstance().disconnectFromDevice(addr);
                if(mRootFragment != null && mRootFragment instanceof DeviceSettingsFragment) {
                    ((DeviceSettingsFragment)mRootFragment).showDisconnectedPopup();
                }
            }
        });

        // If the request could not be sent, a connection state of 0 shows the disconnected popup;
        // any other state disconnects instead.
        if(res == false) {
            if(BleDeviceManager.getInstance().getConnectionState(addr) == 0) {

                if(mRootFragment != null && mRootFragment instanceof DeviceSettingsFragment) {

                    ((DeviceSettingsFragment) mRootFragment).showDisconnectedPopup();
                }
            } else {
                BleDeviceManager.getInstance().disconnectFromDevice(addr);
            }
        }
    }

    /**
     * Sends the PIN through the server, with progress shown until a callback ends it.
     */
    public void requestNet12AddOneUserCode(String pin) {
        if(mDeviceCtrlHandler != null) return;
        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler h) {
                mDeviceCtrlHandler = null;
                // Continues only with a DeviceCtrlRes whose data carries a transaction id, which
                // is needed to poll for the lock's answer.
                if(h.m_res == null || (h.m_res instanceof DeviceCtrlRes) == false)return;

                String bdaddr = mDevice.keyData.module_bdaddr;
                DeviceCtrlData r = (DeviceCtrlData)h.m_res.getData();
                if(r == null || r.tid == null) return;

                // Resets the poll counter before the parent fragment starts polling for the
                // response to transaction tid; on data the screen reports and closes.
                mDeviceCtrlGetResponseCount = 0;
                mParentFragment.requestFirstDeviceCtrlGetResponse(new NMessageHelper.OnEventListener() {
                    @Override public void onData(NetworkProtocolHandler handler, int operation, int seq, String tag, Object arg) {
                        hideProgress();
                        mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
                        closeFragment();
                    }

                    @Override public void onError(NetworkProtocolHandler h, int result, int cause, int connState, String tag, Object arg) {
                        hideProgress();
                    }
                }, "1200Op", r.tid, bdaddr, null);
            }

            @Override
            public boolean onError(int result, NetworkProtocolHandler h) {
                mDeviceCtrlHandler = null;
                V2Res res = (V2Res)h.m_res;
                // On an expired token the token is refreshed and this method is called again with
                // the same PIN through mRequestNet12AddOneUserCodeCb; returning true keeps
                // progress shown.
                if(res != null && res.isExpiredToken()) {
                    V2Handler.requestRefreshToken(mParentActivity, getFragmentManager(), mRequestNet12AddOneUserCodeCb, pin);
                    return true;
                }
                hideProgress();
                return false;
            }
        });
        showProgress();
        mDeviceCtrlHandler.request12AddOneUserCode(mDevice.keyData, NEW_SLOT, 1, pin);
    }
    /**
     * The method name and String parameter type given here match requestNet12AddOneUserCode, which
     * the token refresh uses to retry with the saved PIN.
     */
    private Callback mRequestNet12AddOneUserCodeCb= new Callback(this, "requestNet12AddOneUserCode", String.class);
}
