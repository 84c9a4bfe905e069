/*
 * Edits the name, photo and schedule display of one door-lock credential. showFragment builds the
 * fragment and copies the device, credential, slot and user id into fields. getContentView binds
 * the views, initUI fills them, and initData loads the per-device credential map and asks the lock
 * for the user's schedule status, either through the network bridge or directly over BLE. Status
 * replies set mScheduleType and chain follow-up reads for weekday or date-range details, plus the
 * supported-slot data the schedule menu needs. The photo menu sends camera or gallery images
 * through a cropper, and Save writes the name and image path into the shared map, reports
 * RESULT_OK to the parent fragment and closes.
 */
package com.alneza.smartliving.ui.main.deviceset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.alneza.smartliving.nprotocol.pdu.SettingsData;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving.ui.newdeivce.doorlock.LockPhotoBottomSheetDialog;
import com.alneza.smartliving.ui.newdeivce.doorlock.NewDeviceCacheData;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * 도어락 크리덴셜 추가/수정 화면
 */
public class DeviceSetKeyManagementItemEditFragment extends DeviceSetCredentialBaseFragment {
    
	@SuppressWarnings("unused")
	private static final String TAG = "";
    private static final boolean mDebug = false;
    @SuppressWarnings("unused")
    private static final boolean mShowLog = false;

    /**
     * Request codes for the camera, gallery and cropper activities. onActivityResult tells the
     * three apart by these values, and any other code goes to the superclass.
     */
    private static final int REQCODE_TAKE_PHOTO = 111;
    private static final int REQCODE_GALLERY = 112;
    private static final int REQCODE_CROP_FROM_CAMERA = 113;

    /**
     * Passed to the schedule editor fragment and matched in onFragmentResult, which re-reads the
     * schedule status when the editor returns RESULT_OK.
     */
    private static final int REQCODE_SCHEDULE_CREDENTIAL_ITEM_EDIT = 5005;

    //===================================================
    //					UI
    //===================================================

    private ImageView mIvKeyImage;
    private ExEditText mEtKeyName;

    private LinearLayout mLlScheduleBase;
    private LinearLayout mLlScheduleMenu;
    private TextView mTvScheduleMenuStatus;

    private LinearLayout mLlScheduleInfoBase;
    private TextView mTvScheduleInfoText;
    private TextView mTvScheduleInfoTime;
    private TextView mTvShare;

    //===================================================
    //					Data
    //===================================================

    public BaseFragment mRootFragment;
    
    DeviceData mDevice;
    SettingsData.LockOperationMode mLockMode;
    /**
     * Credential being edited. Save overwrites its name and imageUrl, and its type picks both the
     * credential map that is loaded and whether the schedule section is shown.
     */
    CredentialInfo mCrednetialInfo;

    String mTitle;
    String mMessage;

    String mScheduleInfoText;
    String mScheduleInfoTime;

    /**
     * Set by a successful add-code reply and cleared by a delete reply. The share SMS text embeds
     * it.
     */
    String mUserCode;
    int mStatus;

    /**
     * Per-device map of stored names and image paths, keyed by the type-and-slot string built on
     * Save. loadCredentialMapInfo reads it and saveCredentialMapInfo writes it back.
     */
    private Map<String, CommonInfo.CredentialMapInfo> mMapCredentialMapInfo;

    /**
     * Becomes true once the name differs from the stored one or the photo changes. updateSaveState
     * needs it, together with a non-empty name, before it enables Save, and only the Save handler
     * resets it.
     */
    private boolean mCanSave = false;

    /**
     * 2 is shown as weekday repeat and 4 as a date range. Any other value, including this default
     * of 1, takes the default branch of updateScheduleUI and shows as always-on.
     */
    int mScheduleType = 1;

    //===================================================
    //			 SettingsData.SCHEDULE_DAY_OF_WEEK
    //===================================================

    private int mType2DayMask = 0;
    /**
     * -1 means not yet read. updateSceduleText builds the weekday text only once the mask is
     * non-zero and both times are set.
     */
    private int mType2Start = -1;
    private int mType2End = -1;

    //===================================================
    //			   SettingsData.SCHEDULE_RANGE
    //===================================================

    private int mType3Start = -1;
    /**
     * Range start and end in seconds since the epoch, -1 until the year-day reply arrives.
     * updateSceduleText multiplies them by 1000 for Date.
     */
    private int mType3End = -1;

    /**
     * Camera output location, kept from the camera launch until its result so the cropper can read
     * it and the temporary file can be deleted afterwards.
     */
    private Uri mCaptureOutputUri = null;

    /**
     * Path of the cropped image that is not yet saved. When it is non-null, Save moves it into the
     * device's image folder.
     */
    String mSelectedTempImageFilePath = null;

    /**
     * Marks that the user chose delete. Save removes the stored image file only when this is set
     * and no new image was picked afterwards.
     */
    boolean mIsImageDeleted = false;

    private LockPhotoBottomSheetDialog.OnClickMenuListener mOnClickMenuListener =
            new LockPhotoBottomSheetDialog.OnClickMenuListener() {
        @Override
        public void onCliickMenu(int index, Object extra) {

            // Menu index 0 opens the camera, 1 opens the gallery chooser and 2 clears the photo.
            // Any other index does nothing.
            if (index == 0) {
                //촬영
                if (CommonInfo.isIntentAvailableAction(getActivity().getApplicationContext(), MediaStore.ACTION_IMAGE_CAPTURE)) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    try {
                        mCaptureOutputUri = CommonInfo.getCaptureImageOutputUri(getActivity().getApplicationContext());
                        if (mCaptureOutputUri != null) {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureOutputUri); // set the image file name
                            // Shared static flag raised before each external activity launch in
                            // this fragment. onStop lowers it again.
                            CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
                            startActivityForResult(intent, REQCODE_TAKE_PHOTO);
                        }

                    } catch (Exception excep) {}
                }
            } else if (index == 1) {
                //앨범
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQCODE_GALLERY);
            } else if (index == 2) {
                //삭제
                mIvKeyImage.setImageResource(R.drawable.abata_person);
                // Drops the unsaved crop file and its cache entry. An image already saved in
                // imageUrl stays on disk until Save sees mIsImageDeleted.
                if (mSelectedTempImageFilePath != null && mSelectedTempImageFilePath.length() > 0) {
                    NewDeviceCacheData.getInstance().mProfileTempPhotoPath = null;
                    File mf = new File(mSelectedTempImageFilePath);
                    if (mf.exists()) {
                        mf.delete();
                    }
                    mSelectedTempImageFilePath = null;
                }
                mIsImageDeleted = true;
                // Any photo change makes Save available, as long as the name is not empty.
                mCanSave |= true;
                updateSaveState();
            }
        }
    };
	
	@Override
	protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.device_set_key_management_item_edit, null, false);

        //크리덴셜 이미지
        mIvKeyImage = (ImageView) view.findViewById(R.id.device_set_credential_item_edit_image);
        mIvKeyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCredentialPhotoBottomSheetDialog();
            }
        });

        //크리덴셜 이름
        mEtKeyName = (ExEditText) view.findViewById(R.id.device_set_credential_item_edit_name);
        mEtKeyName.setTitle(mMessage);
        mEtKeyName.addTextChangeListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Only ever sets mCanSave, never clears it. Typing the original name back
                // therefore keeps the change flag, but updateSaveState still disables Save for an
                // empty name.
                if (!(mEtKeyName.getInputText()).equals(mCrednetialInfo.name)) {
                    mCanSave = true;
                }
                updateSaveState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        mLlScheduleBase = (LinearLayout) view.findViewById(R.id.device_set_credential_item_edit_settings_base);
        mLlScheduleMenu = (LinearLayout) view.findViewById(R.id.device_set_credential_item_edit_schedule_menu);
        mLlScheduleMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes the slot data, schedule type, device and user id to the schedule editor,
                // with this fragment as the result target for
                // REQCODE_SCHEDULE_CREDENTIAL_ITEM_EDIT.
                if (mScheduleSupportSlot != null) {
                    DeviceSetPasswdScheduleFragment.showFragment(mParentActivity, mRootFragment, DeviceSetKeyManagementItemEditFragment.this,
                            REQCODE_SCHEDULE_CREDENTIAL_ITEM_EDIT,
                            7,
                            mScheduleType, mDevice, USER_ID, mScheduleSupportSlot);
                }
            }
        });
        mTvScheduleMenuStatus = (TextView) view.findViewById(R.id.device_set_credential_item_edit_schedule_menu_status);

        mLlScheduleInfoBase = (LinearLayout) view.findViewById(R.id.device_set_credential_item_edit_schedule_info);
        mTvScheduleInfoText = (TextView) view.findViewById(R.id.device_set_credential_item_edit_schedule_info_text);
        mTvScheduleInfoTime = (TextView) view.findViewById(R.id.device_set_credential_item_edit_schedule_info_time);
        mTvShare = (TextView) view.findViewById(R.id.device_set_credential_item_edit_share);

        // Called before the init steps for its side effect. The returned handler is not kept here.
        getBackgroundHandler();

        // Order matters: the views are bound above, initUI reads them, and initData loads the
        // credential map that Save depends on before it starts the first schedule query.
        initAppBar();
        initUI();
        initData();

		return view;
	}
	
	/**
	 * Creates the fragment, copies every argument into its fields and shows it in the top content
	 * container. The fields must be set before showing because getContentView reads them
	 * immediately.
	 */
	public static void showFragment(final BaseActivity parent,
                                    BaseFragment rootFragment,
			                        BaseFragment targetFragment,
                                    int requestCode,
			                        DeviceData device,
                                    SettingsData.LockOperationMode lockMode,
                                    String title,
                                    String msg,
			                        CredentialInfo credentialInfo,
                                    int slot,
                                    String userid,
                                    int credentailType,
                                    int credentailSlot
    ) {
		
		DeviceSetKeyManagementItemEditFragment f = new DeviceSetKeyManagementItemEditFragment();
		f.mParentActivity = parent;
		f.mRootFragment = rootFragment;
		f.mParentFragment = targetFragment;
		f.mRequestCode = requestCode;
		f.mDevice = device;
        f.mLockMode = lockMode;
        f.mTitle = title;
		f.mMessage = msg;
		f.mCrednetialInfo = credentialInfo;

        // slot is used by the add and delete user-code requests, userid by every schedule query,
        // and the credential type and slot form the map key on Save.
        f.SCHEDULE_SLOT = slot;
        f.USER_ID = userid;
        f.mCredentialType = credentailType;
        f.mCredentialSlot = credentailSlot;
        mScheduleSupportSlot = null;

		BaseFragment.showFragment(parent, R.id.top_content_container, f, false, 1);
	}

    @Override
   	public void onFragmentResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQCODE_SCHEDULE_CREDENTIAL_ITEM_EDIT) {
            if (resultCode == Activity.RESULT_OK) {

                // After the editor saves, waits 300 ms on the background handler and then re-reads
                // the status so the summary shows the new schedule. It makes the same
                // bridge-or-BLE choice as initData.
                getBackgroundHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (mDevice.isBridgeConnection()) {
                            requestNet5FGetUserScheduleStatus(USER_ID);
                        } else {
                            String connAddress = mDevice.keyData.getDeviceMacAddress();
                            requestBle5FGetUserScheduleStatus(connAddress, USER_ID);
                        }
                    }
                }, 300);
            }
        }
        // The superclass still receives every fragment result, including the one handled above.
        super.onFragmentResult(requestCode, resultCode, data);
   	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQCODE_TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {

                // The camera wrote its image to mCaptureOutputUri, so that Uri's string goes to
                // the cropper. Crops from both camera and gallery come back under
                // REQCODE_CROP_FROM_CAMERA.
                if (mCaptureOutputUri != null) {
                    try {
                        Intent intent = new Intent(getContext(), PhotoCropperActivity.class);
                        intent.putExtra("EXTRA_PHOTO_URI_STRING", mCaptureOutputUri.toString());

                        CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
                        startActivityForResult(intent, REQCODE_CROP_FROM_CAMERA);

                    } catch (Exception excep) {
                        excep.printStackTrace();
                    }
                }
            }
        } else if (requestCode == REQCODE_GALLERY) {
            if (resultCode == Activity.RESULT_OK) {

                // A gallery pick arrives as the returned Intent's data Uri and is passed to the
                // cropper the same way.
                Uri uri = data.getData();
                if (uri != null) {
                    try {
                        Intent intent = new Intent(getContext(), PhotoCropperActivity.class);
                        String photoURI = uri.toString();
                        intent.putExtra("EXTRA_PHOTO_URI_STRING", photoURI);

                        CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
                        startActivityForResult(intent, REQCODE_CROP_FROM_CAMERA);
                    } catch (Exception excep) {
                        excep.printStackTrace();
                    }
                }
            }
        } else if (requestCode == REQCODE_CROP_FROM_CAMERA) {

            // The cropper returns its file path in an extra. A missing or empty path clears the
            // image but still counts as a change.
            Bundle extra = (data != null) ? data.getExtras() : null;
            if (extra != null) {
                String path = extra.getString("RESULT_EXTRA_CROPPED_IMAGE_FILE_PATH");
                mSelectedTempImageFilePath = path;

                if (path != null && path.length() > 0) {

                    Glide.with(mParentActivity)
                            .load(new File(path))
                            .apply(RequestOptions.circleCropTransform())
                            .into(mIvKeyImage);
                } else {
                    mIvKeyImage.setImageBitmap(null);
                }
                // Records the pending crop in the shared NewDeviceCacheData, the same field the
                // delete menu clears.
                NewDeviceCacheData.getInstance().mProfileTempPhotoPath = mSelectedTempImageFilePath;
                mCanSave |= true;
                updateSaveState();
            }

            // Removes the camera's temporary capture after any crop result, whether or not a path
            // came back. For a gallery pick this runs only if an earlier camera launch left
            // mCaptureOutputUri set.
            try {
                if (mCaptureOutputUri != null) {
                    File mf = new File(mCaptureOutputUri.getPath());
                    if(mf.exists()) {
                        //임시 파일 삭제
                        mf.delete();
                    }
                }
            } catch (Exception excep) {
                excep.printStackTrace();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registers the listener while the screen is started, so lock event and alarm reports can
        // raise toasts.
        BleDeviceManager.getInstance().addNProtocolNormalListener(mNProtocolNormalListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Every stop lowers the shared flag that was raised before the camera, gallery or cropper
        // launches.
        CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = false;

        // Pairs with the add in initData and onStart.
        BleDeviceManager.getInstance().removeNProtocolNormalListener(mNProtocolNormalListener);
    }

    private void initAppBar() {
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE_TEXT);
        // Back hides the keyboard first and then closes without saving anything.
        setAppBarLeftImage(AppBar.LeftImageType.BACK, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEtKeyName != null) {
                    mEtKeyName.hideKeyboard();
                }
                DeviceSetKeyManagementItemEditFragment.this.closeFragment();
            }
        });
        setAppBarTitle(mTitle);
        setVisibleAppBarShadow(true);

        setAppBarRightText(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // The key is the type followed by the slot, each padded to at least two
                    // digits. Type 3 with slot 7 gives "0307", while slot 123 gives "03123".
                    String key = String.format("%02d%02d", mCredentialType, mCredentialSlot); //key
                    CommonInfo.CredentialMapInfo cmi = mMapCredentialMapInfo.get(key);
                    // A missing entry is created and inserted, so a slot seen for the first time
                    // can still store its name and image.
                    if (cmi == null) {
                        cmi = new CommonInfo.CredentialMapInfo(key);
                        mMapCredentialMapInfo.put(key, cmi);
                    }

                    //name
                    String name = mEtKeyName.getInputText().toString();
                    mCrednetialInfo.name = name;
                    cmi.name = name;

                    // With no pending crop, the stored image is removed only if the user chose
                    // delete. Otherwise imageUrl and the map entry keep their old values.
                    if (mSelectedTempImageFilePath == null) {

                        if (mIsImageDeleted &&
                                mCrednetialInfo.imageUrl != null && mCrednetialInfo.imageUrl.length() > 0) {
                            try {
                                File f = new File(mCrednetialInfo.imageUrl);
                                if (f.exists()) {
                                    f.delete();
                                }
                            } catch (Exception excep) {
                                excep.printStackTrace();
                            }
                            mCrednetialInfo.imageUrl = null;
                            cmi.imageName = null;
                        }

                    } else {

                        //기존 파일 move
                        String moveToDir = CommonInfo.getImagePath(mParentActivity) + "/" + mDevice.keyData.getDeviceId();

                        // A pending crop is moved into the image folder named by the device id.
                        // The returned destination path becomes both imageUrl and the map's
                        // imageName.
                        String destFilePath = Utils.moveFile(mSelectedTempImageFilePath, moveToDir);
                        mCrednetialInfo.imageUrl = destFilePath;
                        cmi.imageName = destFilePath;
                    }
                    // Persists the whole map for this device and credential type, then reports
                    // RESULT_OK with no data to the parent fragment.
                    saveCredentialMapInfo();

                    DeviceSetKeyManagementItemEditFragment.this.mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);

                } catch (Exception excep) {
                } finally {
                    // Runs even when a step above throws, with the exception discarded, so Save is
                    // disabled, the keyboard is hidden and the screen closes in every case.
                    mCanSave = false;
                    updateSaveState();
                    mEtKeyName.hideKeyboard();
                    DeviceSetKeyManagementItemEditFragment.this.closeFragment();
                }
            }
        });
        // Save starts disabled until an edit sets mCanSave.
        setAppBarRightTextEnabled(false);
	}

    private void initData() {

        // Loads the map before any save can use it. A null map closes the screen.
        loadCredentialMapInfo();

        BleDeviceManager.getInstance().addNProtocolNormalListener(mNProtocolNormalListener);
        String connAddress = mDevice.keyData.getDeviceMacAddress();

        // Locks on a bridge connection are queried through the network handler, and all others by
        // MAC address over BLE.
        if (mDevice.isBridgeConnection()) {
            requestNet5FGetUserScheduleStatus(USER_ID);
        } else {
            requestBle5FGetUserScheduleStatus(connAddress, USER_ID);
        }
    }

    private void loadCredentialMapInfo() {

        // The map is looked up by module_bdaddr and the credential's type value.
        // saveCredentialMapInfo uses the same pair, so the write replaces what was read here.
        String deviceID = mDevice.keyData.module_bdaddr;
        int credentialType = mCrednetialInfo.type.v;
        mMapCredentialMapInfo = CommonInfo.getCredentialMapInfo(mParentActivity, deviceID, credentialType);
        if (mMapCredentialMapInfo == null) {
            DeviceSetKeyManagementItemEditFragment.this.closeFragment();
        }
    }

    private void saveCredentialMapInfo() {

        String deviceID = mDevice.keyData.module_bdaddr;
        int credentialType = mCrednetialInfo.type.v;
        CommonInfo.setCredentialMapInfo(mParentActivity, deviceID, credentialType, mMapCredentialMapInfo);
    }
	
	private void initUI() {

        // The name comes from getKeyName, and a stored image path is loaded from its file with a
        // circle crop.
        String name = getKeyName(mCrednetialInfo);

        mEtKeyName.setInputText(name);
        if (mCrednetialInfo.imageUrl != null && mCrednetialInfo.imageUrl.length() > 0) {

            String fileName = mCrednetialInfo.imageUrl;

            Glide.with(mParentActivity)
                    .load(new File(fileName))
                    .apply(RequestOptions.circleCropTransform())
                    .into(mIvKeyImage);

        } else {
            mIvKeyImage.setImageBitmap(null);
        }

        // The schedule section shows only for lock protocol version above 32, advanced operation
        // mode and a non-BLE credential. Version 33 in ADVANCE mode with a PIN-type credential
        // shows it, while version 32 hides it.
        if (mDevice.keyData.lockProtocolVersion > 32 &&
                mLockMode == SettingsData.LockOperationMode.ADVANCE &&
                mCrednetialInfo.type != CredentialInfo.CredentialType.BLE) {
            mLlScheduleBase.setVisibility(View.VISIBLE);
        } else {
            mLlScheduleBase.setVisibility(View.GONE);
        }

        // The schedule summary, status label and share link start hidden or empty. Status replies
        // fill them in later.
        mLlScheduleInfoBase.setVisibility(View.GONE);
        mTvScheduleInfoText.setText("");
        mTvScheduleInfoTime.setText("");

        mTvScheduleMenuStatus.setText("");

        mTvShare.setVisibility(View.GONE);
    }

    private void setVisibleScedule(boolean isSupported) {
        mLlScheduleMenu.setVisibility((isSupported ? View.VISIBLE : View.GONE));
    }

	private void updateSaveState() {
		
		String inputName = mEtKeyName.getInputText().toString();
		
		// Save is enabled only for a non-empty name after a change. The name "Front" with mCanSave
		// true enables it, and an empty name disables it even after a photo change.
		if (inputName == null || inputName.length() <= 0 || !mCanSave) {
			setAppBarRightTextEnabled(false);
		} else {
			setAppBarRightTextEnabled(true);
		}
	}

    private void updateUI() {}

    @Override
    public void onFocusChange(boolean gainFocus) {
        super.onFocusChange(gainFocus);
        if (gainFocus) {
            updateUI();
        }
    }

    /**
     * Posts to the UI thread because BLE reply listeners call it. isSupported controls both the
     * schedule menu and the share link.
     */
    private void updateUI(final boolean isSupported, final boolean isAdded) {
        getParentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                setVisibleScedule(isSupported);
                mTvShare.setVisibility(isSupported ? View.VISIBLE : View.GONE);
                // Share sends an SMS whose text combines the account name (empty when there is no
                // account or name) with the current mUserCode.
                mTvShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AccountData ad = CommonInfo.getAccountData(mParentActivity);
                        String myName = "";
                        if (ad != null && ad.name != null) {
                            myName = ad.name;
                        }
                        String msg = getString(R.string.pincode_share_03, myName, mUserCode);
                        CommonUI.sendSMS(mParentActivity, null, msg);
                    }
                });
            }
        });
    }

    /**
     * Sets the status label and summary visibility from mScheduleType, then rebuilds the summary
     * strings. Type 2 shows the day line and the time, and type 4 shows only the time.
     */
    private void updateScheduleUI() {

        getParentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                int resId = -1;
                switch (mScheduleType) {
                    default:
                        resId = R.string.always;
                        mLlScheduleInfoBase.setVisibility(View.GONE);
                        break;
                    case 2:
                        resId = R.string.repeat_day;
                        mLlScheduleInfoBase.setVisibility(View.VISIBLE);
                        mTvScheduleInfoText.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        resId = R.string.period_use;
                        mLlScheduleInfoBase.setVisibility(View.VISIBLE);
                        mTvScheduleInfoText.setVisibility(View.GONE);

                        break;
                }
                mTvScheduleMenuStatus.setText(resId);

                updateSceduleText(mScheduleType);

                // The strings stay null until first built, so these checks keep the blank text set
                // in initUI. For type 2 or 4, a first call made before the detail reply arrives
                // shows only the label.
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
     * Builds mScheduleInfoText and mScheduleInfoTime from the stored schedule fields. Types 2 and
     * 4 change them only when all their fields are set, and any other type blanks both.
     */
    @SuppressLint("SimpleDateFormat")
    private void updateSceduleText(int scheduleType) {

        switch (scheduleType) {
            default:
                {
                    mScheduleInfoText = "";
                    mScheduleInfoTime = "";
                }
                break;
            case 2:
                {
                    if (mType2DayMask > 0 && mType2Start != -1 && mType2End != -1) {

                        StringBuilder sb = new StringBuilder();

                        // Mask bits map 32 to Monday, 16 to Tuesday, 8 to Wednesday, 4 to
                        // Thursday, 2 to Friday, 1 to Saturday and 64 to Sunday, listed in that
                        // order.
                        if (ScheduleHelper.wasSetWeekDay(mType2DayMask, 32))
                            sb.append(getString(R.string.day_mon) + " ");

                        if (ScheduleHelper.wasSetWeekDay(mType2DayMask, 16))
                            sb.append(" " + getString(R.string.day_tue) + " ");

                        if (ScheduleHelper.wasSetWeekDay(mType2DayMask, 8))
                            sb.append(" " + getString(R.string.day_wed) + " ");

                        if (ScheduleHelper.wasSetWeekDay(mType2DayMask, 4))
                            sb.append(" " + getString(R.string.day_thu) + " ");

                        if (ScheduleHelper.wasSetWeekDay(mType2DayMask, 2))
                            sb.append(" " + getString(R.string.day_fri) + " ");

                        if (ScheduleHelper.wasSetWeekDay(mType2DayMask, 1))
                            sb.append(" " + getString(R.string.day_sat) + " ");

                        if (ScheduleHelper.wasSetWeekDay(mType2DayMask, 64))
                            sb.append(" " + getString(R.string.day_sun));

                        mScheduleInfoText = sb.toString();
                        // Neighbouring names meet as two spaces, which become a comma and then a
                        // comma-space. With Monday and Tuesday set, "Mon " plus " Tue " gives "Mon
                        // Tue ", then "Mon,Tue ", then "Mon, Tue ".
                        mScheduleInfoText = mScheduleInfoText.replaceAll("  ", ",");
                        mScheduleInfoText = mScheduleInfoText.replaceAll(",", ", ");

                        // Both values go through the BCD time formatter and are joined as start ~
                        // end.
                        if (mType2Start != -1) {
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
            case 4:
                {
                    if (mType3Start != -1 && mType3End != -1) {

                        SimpleDateFormat yearMonthDayFormat = new SimpleDateFormat("yyyy/MM/dd");
                        SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm");

                        Date d = new Date();

                        // The stored values are seconds, and 1000L makes the product a long, so it
                        // cannot overflow int. 86400 becomes 86,400,000 ms, one day after the
                        // epoch, formatted in the default time zone.
                        d.setTime((long) (mType3Start * 1000L));
                        String startDate = yearMonthDayFormat.format(d);
                        String startTime = hourMinuteFormat.format(d);
                        mScheduleInfoTime = startDate + " " + startTime;
                        // The range is split over two lines, start then end, each written as
                        // yyyy/MM/dd HH:mm.
                        mScheduleInfoTime += " ~ " + "\n";

                        d.setTime((long) (mType3End * 1000L));
                        String endDate = yearMonthDayFormat.format(d);
                        String endTime = hourMinuteFormat.format(d);
                        mScheduleInfoTime += endDate + " " + endTime;
                    }
                }
                break;
        }
    }
    
    private static final void printLog(String message) {
    }

    private void showToast(final String msg) {
        getParentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonUI.showToast(getParentActivity(), msg);
            }
        });
    }

    private void showCredentialPhotoBottomSheetDialog() {
        // The chosen menu entry comes back to mOnClickMenuListener as an index.
        LockPhotoBottomSheetDialog bsd = new LockPhotoBottomSheetDialog(mParentActivity, mOnClickMenuListener);
        bsd.show();
    }

    //===================================================
    //			   BLE Protocol
    //===================================================

    public int SCHEDULE_SLOT;
    public String USER_ID;

    public int mCredentialType;
    public int mCredentialSlot;

    /**
     * Adds userCode in SCHEDULE_SLOT. On success it remembers the code and shows the schedule menu
     * and share link, and a request that cannot be sent goes to onDisconnected.
     */
    public void requestBle12AddOneUserCode(String connAddress, final String userCode) {

        int slot = SCHEDULE_SLOT;
        boolean isRequested = BleDeviceManager.getInstance().request12AddOneUserCode(connAddress, slot, 1, userCode, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {

                mUserCode = userCode;
                updateUI(true, true);
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
                onBleError(detail);
            }
        });

        if (!isRequested) {
            onDisconnected(connAddress);
        }
    }

    /**
     * Deletes the code in SCHEDULE_SLOT. On success it clears mUserCode, sets mStatus to 1 and
     * hides the menu and share link.
     */
    public void requestBle13DeleteOneUserCode(String connAddress) {

        int slot = SCHEDULE_SLOT;
        boolean isRequested = BleDeviceManager.getInstance().request13DeleteUserCode(connAddress, slot, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {

                mUserCode = "";
                mStatus = 1;
                updateUI(false, false);
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
                onBleError(detail);
            }
        });

        if (!isRequested) {
            onDisconnected(connAddress);
        }
    }

    /**
     * Reads the user's schedule status value, picks the schedule type from its bits and queues the
     * detail read for that type.
     */
    public void requestBle5FGetUserScheduleStatus(final String connAddress, final String userId) {
        boolean isRequested = BleDeviceManager.getInstance().request5FGetUserScheduleStatus(connAddress, userId, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {

                int scheduleSettings = value;

                // Bit 0x80 wins over 0x40, so 0xC0 gives type 2. If only 0x20 is set, as in 0x20,
                // no branch runs and mScheduleType keeps its previous value. With none of the
                // three bits, as in 0x00, it becomes 1.
                if ((scheduleSettings & 0x80) == 0x80) {
                    mScheduleType = 2;
                    // The detail read is deferred by 500 ms through CallbackHandler, with slot 1,
                    // instead of being sent from inside this reply.
                    CallbackHandler.getInstance().runLaterOnce(mRequestBle29GetDailyRepeatingScheduleCb, 500, connAddress, userId, 1);
                } else if ((scheduleSettings & 0x40) == 0x40) {
                    mScheduleType = 4;
                    CallbackHandler.getInstance().runLaterOnce(mRequestBle62GetUserYearDayScheduleCb, 500, connAddress, userId, 1);
                } else if ((scheduleSettings & 0x20) != 0x20) {
                    mScheduleType = 1;
                }
                updateScheduleUI();

                // The supported-slot data is requested only while the static field is still null.
                // Later status reads reuse it.
                if (mScheduleSupportSlot == null) requestBle64GetUserSchedules(connAddress);
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {

            }

        });

        if (!isRequested) {
            onDisconnected(connAddress);
        }
    }

    /**
     * This field is static; showFragment clears it, so each screen fetches the supported-slot data
     * of its own lock. The schedule menu does nothing until this is set.
     */
    static GetUserScheduleData mScheduleSupportSlot;

    /**
     * A null reply leaves any earlier slot data in place.
     */
    public void requestBle64GetUserSchedules(final String connAddress) {
        boolean isRequested = BleDeviceManager.getInstance().request64GetUserSchedules(connAddress, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {

                GetUserScheduleData retData = (GetUserScheduleData) data;
                if (retData != null) {
                    mScheduleSupportSlot = retData;
                }
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
            }
        });

        if (!isRequested) {
            onDisconnected(connAddress);
        }
    }

    /**
     * Names its target method as a string with parameter types String, String and Integer. That
     * method's name and signature must stay matched with it and with the arguments runLaterOnce
     * passes.
     */
    Callback mRequestBle29GetDailyRepeatingScheduleCb = new Callback(this, "requestBle29GetDailyRepeatingSchedule", String.class, String.class, Integer.class);

    public void requestBle29GetDailyRepeatingSchedule(final String connAddress, String userId, Integer slot) {
        boolean isRequested = BleDeviceManager.getInstance().request29GetDailyRepeatingSchedule(connAddress, userId, slot, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {

                GetDailyRepeatingScheduleData retData = (GetDailyRepeatingScheduleData) data;
                if (retData != null) {
                    // Stores the weekday mask and the two time values, then refreshes the summary
                    // on the UI thread.
                    mType2DayMask = retData.weekdayBitmask;
                    mType2Start = retData.startTime;
                    mType2End = retData.duration;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateScheduleUI();
                        }
                    });
                }
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
            }
        });

        if (!isRequested) {
            onDisconnected(connAddress);
        }
    }

    Callback mRequestBle62GetUserYearDayScheduleCb = new Callback(this, "requestBle62GetUserYearDaySchedule", String.class, String.class, Integer.class);

    public void requestBle62GetUserYearDaySchedule(final String connAddress, String userId, Integer slot) {
        boolean isRequested = BleDeviceManager.getInstance().request62GetUserYearDaySchedule(connAddress, userId, slot, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {

                GetUserYearDayScheduleData retData = (GetUserYearDayScheduleData) data;
                if (retData != null) {
                    // The start and end dates are stored in seconds, and updateSceduleText formats
                    // them.
                    mType3Start = retData.startDate;
                    mType3End = retData.endDate;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateScheduleUI();
                        }
                    });
                }
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
            }
        });

        if (!isRequested) {
            onDisconnected(connAddress);
        }
    }

    //===================================================
    //					Callback
    //===================================================

    private void onBleError(int errCode) {
    }

    private void onDisconnected(String connAddress) {
    }

    private void onNetError(int errCode) {
    }

    /**
     * Turns lock reports into toasts on the UI thread. Event type 49 raises the PIN-added message
     * and alarm type 113 the duplicate-PIN message; other types only reach the default listener.
     */
    private BleDeviceManager.NProtocolNormalListener mNProtocolNormalListener = new NProtocolNormalDefaultListener() {

        @Override
        public void onEvent(BleDeviceInfo device, final int type, int status, Object extra) {
            super.onEvent(device, type, status, extra);


            getParentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (type == 49) {
                        showToast("핀코드가 추가되었습니다.");
                    }
                }
            });
        }

        @Override
        public void onAlarmReportData(BleDeviceInfo device, final AlarmReportData data) {
            super.onAlarmReportData(device, data);

            getParentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (data.alarmType == 113) {
                        int level = data.alarmLevle;
                        showToast("핀코드가 중복되었습니다.");
                    }
                }
            });
        }
    };

    //===================================================
    //					Net Protocol
    //===================================================


    private DeviceCtrlHandler mDeviceCtrlHandler;

    /**
     * Only one network request runs at a time. A handler already in flight makes this return, and
     * every result path clears the field.
     */
    public void requestNet5FGetUserScheduleStatus(final String userId) {

        if (mDeviceCtrlHandler != null)
            return;

        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler mHandler) {

                mDeviceCtrlHandler = null;

                // The first reply carries only a transaction id. The actual status is fetched 500
                // ms later with that tid through mCbRequestDeviceCtrlGetResponse.
                if ((mHandler.m_res != null) && (mHandler.m_res instanceof DeviceCtrlRes)) {

                    DeviceCtrlRes res = (DeviceCtrlRes) mHandler.m_res;
                    String deviceId = mDevice.keyData.module_bdaddr;

                    DeviceCtrlData data = (DeviceCtrlData) res.getData();
                    if ((data != null) && (data.tid != null)) {

                        CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse,
                                500,
                                new NMessageHelper.OnEventListener() {
                                    @Override
                                    public void onData(NetworkProtocolHandler mHandler, int cmd, int flags, String msgType, Object data) {

                                        int responseFlags = flags;

                                        // Same bit rules as the BLE status reply, here read from
                                        // the response flags.
                                        if ((responseFlags & 0x80) == 0x80) {
                                            mScheduleType = 2;
                                        } else if ((responseFlags & 0x40) == 0x40) {
                                            mScheduleType = 4;
                                        } else if ((responseFlags & 0x20) != 0x20) {
                                            mScheduleType = 1;
                                        }
                                        updateScheduleUI();

                                        // Progress stays up while slot data is still needed,
                                        // because the 64 request takes it over. Otherwise it ends
                                        // here.
                                        if (mScheduleSupportSlot == null) requestNet64GetUserSchedules();
                                        else hideProgress();
                                    }

                                    @Override
                                    public void onError(NetworkProtocolHandler mHandler, int errCode, int cmd, int msgType, String str, Object data) {
                                        hideProgress();
                                    }
                                }, "5F00Op", data.tid, deviceId, null);
                        return;
                    }
                }
                // Reached when the reply lacks a DeviceCtrlRes or a tid, and ends the progress
                // shown before sending.
                hideProgress();
            }

            @Override
            public boolean onError(int errCode, NetworkProtocolHandler mHandler) {

                mDeviceCtrlHandler = null;
                hideProgress();

                return false;
            }
        });

        // Progress is shown before sending, and the result paths above hide it.
        showProgress();
        mDeviceCtrlHandler.request5FGetUserScheduleStatus(mDevice.keyData, userId);
    }

    public void requestNet64GetUserSchedules() {

        if (mDeviceCtrlHandler != null)
            return;

        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler mHandler) {

                // Cleared first so a follow-up request can start from inside this result.
                mDeviceCtrlHandler = null;

                if ((mHandler.m_res != null) && (mHandler.m_res instanceof DeviceCtrlRes)) {

                    DeviceCtrlRes res = (DeviceCtrlRes) mHandler.m_res;
                    String deviceId = mDevice.keyData.module_bdaddr;

                    DeviceCtrlData data = (DeviceCtrlData) res.getData();
                    if (data != null) {
                        //with DeviceCtrlData
                        if ((data.msg != null) && (data.msg.control != null) && (data.msg.control.length > 0)) {

                            String base64 = data.msg.control[0].value;
                            if ((base64 != null) && (base64.length() > 0)) {

                                NMessageHelper.onNetData(mHandler, deviceId, base64, m64GetUserSchedulesListener);
                                return;
                            }

                        } else {
                            //with tid

                            if ((data.tid != null) && (data.tid.equals("0") == false)) {
                                CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500, m64GetUserSchedulesListener, "6400Op", data.tid, deviceId, null);
                                return;
                            }
                        }
                    }
                }
                hideProgress();
            }

            @Override
            public boolean onError(int errCode, NetworkProtocolHandler mHandler) {

                mDeviceCtrlHandler = null;
                hideProgress();
                return false;
            }
        });

        showProgress();
        mDeviceCtrlHandler.request64GetUserSchedules(mDevice.keyData);
    }

    /**
     * Shared by both reply forms of the 64 request. It stores the decoded slot data in the static
     * field, replacing any earlier value even when the new one is null.
     */
    NMessageHelper.OnEventListener m64GetUserSchedulesListener = new NMessageHelper.OnEventListener() {
        @Override
        public void onData(NetworkProtocolHandler mHandler, int cmd, int flags, String msgType, Object data) {

            hideProgress();
            mScheduleSupportSlot = (GetUserScheduleData) data;
        }

        @Override
        public void onError(NetworkProtocolHandler mHandler, int errCode, int cmd, int msgType, String str, Object data) {

            hideProgress();
        }
    };
}
