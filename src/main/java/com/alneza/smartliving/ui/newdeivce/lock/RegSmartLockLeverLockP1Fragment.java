/*
 * First page of the lever lock registration pager, where the user enters the lock's location, name
 * and optional photo. The location is read-only and comes from the group whose id the parent
 * fragment holds in mTmpGroupId. The name gets a default from KeyManager when empty, and each edit
 * re-evaluates whether Next is enabled. A photo can come from the camera or the gallery; either
 * one goes through PhotoCropperActivity, and the cropped file path is kept in NewDeviceCacheData.
 * On Next, the name is checked for duplicates before the group id and name are handed to the
 * parent fragment.
 */
package com.alneza.smartliving.ui.newdeivce.lock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alneza.smartliving.camera.PhotoCropperActivity;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving.commonui.popup.OkDialogFragment;
import com.alneza.smartliving.commonui.view.ExEditText;
import com.alneza.smartliving.group.GroupData;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.ui.newdeivce.doorlock.LockPhotoBottomSheetDialog;
import com.alneza.smartliving.ui.newdeivce.doorlock.NewDeviceCacheData;
import com.alneza.smartliving3.R;

import java.io.File;

public class RegSmartLockLeverLockP1Fragment extends PageFragment {
    /**
     * Set only by newInstance; it supplies the temporary group id, receives indicator updates and
     * takes the page result in onClickedNext.
     */
    public RegSmartLockLeverLockFragment mParentFragment = null;

    private ExEditText mEtLocation;
    private ExEditText mEtName;
    private RelativeLayout mRlPhotoBase;
    private ImageView mIvPhoto;

    /**
     * Cached outcome of checkEnabledNext, reported to the pager through isEnabledNext.
     */
    private boolean mEnabledNext = false;

    /**
     * The camera and gallery results both start the cropper under CROP_FROM_CAMERA, so that code
     * handles a crop from either source.
     */
    private static final int REQCODE_TAKE_PHOTO = 111;
    private static final int REQCODE_GALLERY = 112;
    private static final int CROP_FROM_CAMERA = 113;

    /**
     * File URI the camera app writes to; set just before the camera launches, passed to the
     * cropper, and its file is deleted once the crop result arrives.
     */
    private Uri mCaptureOutputUri = null;
    /**
     * Path of the cropped image shown in mIvPhoto; choosing the default photo deletes that file
     * and clears this field.
     */
    String mSelectedTempImageFilePath = null;

    public static RegSmartLockLeverLockP1Fragment newInstance(RegSmartLockLeverLockFragment pareFragment, int page, String title) {
        RegSmartLockLeverLockP1Fragment fragment = new RegSmartLockLeverLockP1Fragment();
        fragment.mParentFragment = pareFragment;
        fragment.setArguments(getPageArgs(page, title));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.registration_smart_lock_lever_lock_p1, container, false);

        mEtLocation = (ExEditText) rootView.findViewById(R.id.doorlock_location_name);
        // Disabled because the location is only ever filled from the group lookup, never typed.
        mEtLocation.setEnabled(false);

        mEtName = (ExEditText) rootView.findViewById(R.id.doorlock_name);
        mEtName.addTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each keystroke re-evaluates both fields, so clearing the name disables Next at
                // once.
                checkEnabledNext();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mRlPhotoBase = (RelativeLayout) rootView.findViewById(R.id.doorlock_photo_base);
        mRlPhotoBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLockPhotoBottomSheetDialog();
            }
        });

        mIvPhoto = (ImageView) rootView.findViewById(R.id.doorlock_photo);
        mIvPhoto.setScaleType(ImageView.ScaleType.FIT_XY);

        // Fills the location once the view exists; onPageSelected repeats the lookup each time the
        // page is shown.
        GroupData group = GroupManager.getInstance().getGroup(getTmpGroupId());
        if (group != null) {
            mEtLocation.setInputText(group.name);
        }

        return rootView;
    }

    private void initUI() {
        // Only an empty name is replaced, so a name the user typed survives leaving and
        // reselecting the page.
        if (mEtName.getInputText() == null || mEtName.getInputText().length() == 0) {
            String name = getString(R.string.default_lever_lock_name);
            String finalName = KeyManager.getInstance().getDefaultName(name);
            mEtName.setInputText(finalName);
            // Puts the cursor after the default text so typing appends to it.
            mEtName.getEditTextWidget().setSelection(finalName.length());
            // Called explicitly so the Next state and indicator reflect the default name.
            checkEnabledNext();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQCODE_TAKE_PHOTO) {
            // A cancelled capture or a missing output URI ends the flow here; nothing is cropped.
            if (resultCode == Activity.RESULT_OK && mCaptureOutputUri != null) {
                try {
                    Intent intent = new Intent(getContext(), PhotoCropperActivity.class);
                    intent.putExtra("EXTRA_PHOTO_URI_STRING", mCaptureOutputUri.toString());
                    // Set before every launch of another activity in this class, here and in the
                    // menu listener.
                    CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
                    startActivityForResult(intent, CROP_FROM_CAMERA);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else if (requestCode == REQCODE_GALLERY) {
            if (resultCode == Activity.RESULT_OK) {
                Uri imageUri = data.getData();
                if (imageUri != null) {
                    try {
                        Intent intent = new Intent(getContext(), PhotoCropperActivity.class);
                        intent.putExtra("EXTRA_PHOTO_URI_STRING", imageUri.toString());
                        CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
                        startActivityForResult(intent, CROP_FROM_CAMERA);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }else if (requestCode == CROP_FROM_CAMERA) {
            // A cancelled crop may return null data; the photo then stays unchanged, but the
            // capture file below is still removed.
            Bundle extras = data != null ? data.getExtras() : null;
            if(extras != null) {
                mSelectedTempImageFilePath = extras.getString("RESULT_EXTRA_CROPPED_IMAGE_FILE_PATH");
                Bitmap cropBitmap = BitmapFactory.decodeFile(mSelectedTempImageFilePath);
                mIvPhoto.setImageBitmap(cropBitmap);

                // Later registration steps read the cropped photo from this cache rather than from
                // this fragment.
                NewDeviceCacheData.getInstance().mProfileTempPhotoPath = mSelectedTempImageFilePath;
            }

            // The original camera file is deleted whether or not cropping succeeded, since only
            // the cropped copy is kept. For a gallery pick, mCaptureOutputUri is whatever an
            // earlier capture left.
            try {
                if (mCaptureOutputUri != null) {
                    File srcFile = new File(mCaptureOutputUri.getPath());
                    if (srcFile.exists())
                        srcFile.delete();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }else {
            // Request codes other than the three photo codes go to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPageSelected(int pos) {
        //여기서 위치 아이디에 맞게 위치명 선택
        GroupData group = GroupManager.getInstance().getGroup(getTmpGroupId());
        // Null checks are needed because the pager can select this page before onCreateView has
        // run.
        if (group != null && mEtLocation != null) {
            mEtLocation.setInputText(group.name);
        }

        //이름 입력에 포커스
        if (mEtName != null) {
            mEtName.showKeyboard();
        }

        if (mEtName != null) {
            // Reapplies the default name only if the field is still empty.
            initUI();
        }
    }

    @Override
    public boolean isEnabledNext() {
        return mEnabledNext;
    }

    /**
     * Example: location "Home" with an empty name sets mEnabledNext false and calls
     * updateIndicator, which sends (true, false) to the parent. Typing one character makes it
     * (true, true).
     */
    public void checkEnabledNext() {
        String location = mEtLocation.getInputText().toString();
        String name = mEtName.getInputText().toString();

        if (location != null && location.length() > 0
                && name != null && name.length() > 0) {
            mEnabledNext = true;
            updateIndicator();
        } else {
            mEnabledNext = false;
            updateIndicator();
        }
    }

    private void showLockPhotoBottomSheetDialog() {
        // The dialog reports the chosen menu item back through mOnClickMenuListener.
        LockPhotoBottomSheetDialog dlg = new LockPhotoBottomSheetDialog(getActivity(), mOnClickMenuListener);
        dlg.show();
    }

    /**
     * Menu ids: 0 takes a photo, 1 picks from the gallery, 2 restores the default image.
     */
    private LockPhotoBottomSheetDialog.OnClickMenuListener mOnClickMenuListener = new LockPhotoBottomSheetDialog.OnClickMenuListener() {
        @Override
        public void onCliickMenu(int id, Object param) {
            if (id == 0) { // take photo
                // The camera is launched only when some activity handles the capture action and an
                // output URI could be obtained. Exceptions here are swallowed, so a failure just
                // leaves the sheet closed.
                if (CommonInfo.isIntentAvailableAction(getActivity().getApplicationContext(), MediaStore.ACTION_IMAGE_CAPTURE)) {
                    Intent intentTakePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    try {
                        mCaptureOutputUri = CommonInfo.getCaptureImageOutputUri(getActivity().getApplicationContext());
                        if (mCaptureOutputUri != null) {
                            intentTakePicture.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureOutputUri);
                            CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
                            startActivityForResult(intentTakePicture, REQCODE_TAKE_PHOTO);
                        }
                    } catch (Exception ex) {
                    }
                }
            } else if (id == 1) { // gallery
                Intent imagePickerIntent = new Intent();
                imagePickerIntent.setType("image/*");
                imagePickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
                // The gallery result comes back under REQCODE_GALLERY and its URI is cropped the
                // same way as a camera shot.
                startActivityForResult(Intent.createChooser(imagePickerIntent, "Select Picture"), REQCODE_GALLERY);
            } else if (id == 2) { // default photo
                // Restores the bundled image. The cache path is cleared and the cropped file
                // deleted so later steps no longer see a custom photo.
                mIvPhoto.setImageResource(R.drawable.add_smartdoorlock_6);

                if (mSelectedTempImageFilePath != null && mSelectedTempImageFilePath.length() > 0) {
                    NewDeviceCacheData.getInstance().mProfileTempPhotoPath = null;
                    File deleteFile = new File(mSelectedTempImageFilePath);
                    if (deleteFile.exists())
                        deleteFile.delete();
                    mSelectedTempImageFilePath = null;
                }
            }
        }
    };

    /**
     * Returns true, and lets the pager advance, only when both fields are non-empty, a group with
     * the location's name exists and the name is not a duplicate. Every other case returns false
     * and stays on this page.
     */
    @Override
    public boolean onClickedNext() {
        //여기서 다음단계로 넘어가기 전에 키이름 중복체크

        if(mEtName!= null) {
            mEtName.hideKeyboard();
        }

        String location = mEtLocation.getInputText().toString();
        String name = mEtName.getInputText().toString();

        if (location != null && location.length() > 0
                && name != null && name.length() > 0) {

            // Key data is synced before isDuplicated is consulted below.
            KeyManager.getInstance().sync();

            // The group is found by its displayed name, not by the parent's mTmpGroupId.
            GroupData group = GroupManager.getInstance().getGroupByName(location);
            if (group != null) {
                GroupManager.getInstance().addGroup(group);
                if (KeyManager.getInstance().isDuplicated(name)) {
                    // A duplicate name shows an OK dialog and keeps the user on this page.
                    OkDialogFragment dialog = CommonUI.createOkDialog(R.string.popup_message_02, null);
                    dialog.show(getFragmentManager(), "dinfo");
                    return false;
                } else {
                    //여기서 다음페이지에 사용할 값들을 설정한다.
                    mParentFragment.setNewDeviceInfoP1(group.id, 1, name);

                    return true;
                }
            } else {
                return false;
            }
        }

        return false;
    }

    private RegSmartLockLeverLockFragment getRegSmartLockLeverLockFragment() {
        return mParentFragment;
    }

    /**
     * Returns null when there is no parent fragment; callers then pass null to
     * GroupManager.getGroup.
     */
    private String getTmpGroupId() {
        if (getRegSmartLockLeverLockFragment() != null) {
            return getRegSmartLockLeverLockFragment().mTmpGroupId;
        }
        return null;
    }

    /**
     * The first indicator flag is always true; the second mirrors mEnabledNext. Without a parent
     * fragment this does nothing.
     */
    private void updateIndicator() {
        if (isEnabledNext()) {
            if (getRegSmartLockLeverLockFragment() != null)
                getRegSmartLockLeverLockFragment().updateIndicatorState(true, true);
        } else {
            if (getRegSmartLockLeverLockFragment() != null)
                getRegSmartLockLeverLockFragment().updateIndicatorState(true, false);
        }
    }
    
    @Override
    public void onDestroyView() {
        // The keyboard is hidden before the view goes away, since onPageSelected may have shown
        // it.
        if(mEtName != null) {
            mEtName.hideKeyboard();
        }
        super.onDestroyView();
    }
}
