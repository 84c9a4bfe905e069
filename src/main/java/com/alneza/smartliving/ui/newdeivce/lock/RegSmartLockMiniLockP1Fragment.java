/*
 * Second registration step for a mini lock. It shows the group chosen on the earlier page as a
 * read-only location, takes a lock name, which starts as a default from KeyManager, and an
 * optional photo. Each name edit calls checkEnabledNext, which sets mEnabledNext and pushes that
 * state to the parent through updateIndicator. The photo flow goes from the bottom-sheet menu to
 * the camera (writing to mCaptureOutputUri) or the gallery. onActivityResult then sends that image
 * URI to PhotoCropperActivity, and the cropped file path it returns is shown and stored in
 * NewDeviceCacheData. onClickedNext looks the group up by the location text and rejects a
 * duplicate name before handing the group id and name to the parent.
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
import com.alneza.smartliving.commonui.view.ExEditText;
import com.alneza.smartliving.group.GroupData;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.ui.newdeivce.doorlock.LockPhotoBottomSheetDialog;
import com.alneza.smartliving.ui.newdeivce.doorlock.NewDeviceCacheData;
import com.alneza.smartliving3.R;

import java.io.File;

public class RegSmartLockMiniLockP1Fragment extends PageFragment {

    /**
     * Set only in newInstance; getTmpGroupId and updateIndicator check it for null.
     */
    public RegSmartLockMiniLockFragment mParentFragment;

    private ExEditText mEtLocation;
    private RelativeLayout mRlPhotoBase;
    private ImageView mIvPhoto;
    private ExEditText mEtName;

    private static final int REQCODE_TAKE_PHOTO = 111;
    private static final int REQCODE_GALLERY = 112;
    /**
     * Used for the crop step after both the camera and the gallery paths.
     */
    private static final int CROP_FROM_CAMERA = 113;

    /**
     * Written only by checkEnabledNext and read by isEnabledNext.
     */
    private boolean mEnabledNext = false;
    /**
     * Kept so that the crop step can read the camera image and delete that file afterwards.
     */
    private Uri mCaptureOutputUri = null;
    /**
     * Path of the cropped image; the same value is copied into NewDeviceCacheData.
     */
    String mSelectedTempImageFilePath = null;

    public RegSmartLockMiniLockP1Fragment() {

    }

    public static RegSmartLockMiniLockP1Fragment newInstance(RegSmartLockMiniLockFragment parentFragment, int position, String title) {
        RegSmartLockMiniLockP1Fragment frag = new RegSmartLockMiniLockP1Fragment();
        frag.mParentFragment = parentFragment;
        Bundle args = getPageArgs(position, title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // The onCreateView method is called when Fragment should create its View object hierarchy,
    // either dynamically or via XML layout inflation.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.registration_smart_lock_mini_lock_p1, container, false);

        mEtLocation = view.findViewById(R.id.doorlock_location_name);
        // Not editable; the text comes from the group whose id the parent holds in mTmpGroupId.
        mEtLocation.setEnabled(false);

        mEtName = view.findViewById(R.id.doorlock_name);
        // Every text change rechecks whether "next" is allowed.
        mEtName.addTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkEnabledNext();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mRlPhotoBase = view.findViewById(R.id.doorlock_photo_base);
        mRlPhotoBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLockPhotoBottomSheetDialog();
            }
        });

        mIvPhoto = view.findViewById(R.id.doorlock_photo);
        mIvPhoto.setScaleType(ImageView.ScaleType.FIT_XY);

        // onPageSelected repeats this lookup each time the page is shown.
        GroupData group = GroupManager.getInstance().getGroup(getTmpGroupId());
        if (group != null) {
            mEtLocation.setInputText(group.name);
        }

        return view;
    }

    /**
     * Fills the default name only when the field is empty, so a name the user typed survives later
     * page selections. It puts the cursor at the end and then rechecks the "next" state.
     */
    private void initUI() {
        if (mEtName.getInputText() == null || mEtName.getInputText().length() == 0) {
            String defName = getString(R.string.default_mini_lock_name);
            defName = KeyManager.getInstance().getDefaultName(defName);

            mEtName.setInputText(defName);
            mEtName.getEditTextWidget().setSelection(defName.length());

            checkEnabledNext();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera writes to the URI given in EXTRA_OUTPUT, so the cropper is given
        // mCaptureOutputUri rather than anything from data.
        if (requestCode == REQCODE_TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                if (mCaptureOutputUri != null) {
                    try {
                        Intent cropIntent = new Intent(getContext(), PhotoCropperActivity.class);
                        cropIntent.putExtra(
                                "EXTRA_PHOTO_URI_STRING",
                                mCaptureOutputUri.toString()
                        ); // 카메라는 아웃풋URI로 받는다. 헷갈리지 말자.
                        // DEVICE_SETTINGS_STAY_CONNECTED is set to true before each external
                        // activity this page starts.
                        CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
                        startActivityForResult(cropIntent, CROP_FROM_CAMERA);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == REQCODE_GALLERY) {
            if (resultCode == Activity.RESULT_OK) {
                Uri photoUri = null;
                // The gallery returns the picked image's content URI in data.
                photoUri = data.getData();

                if (photoUri != null) {
                    try {
                        Intent cropIntent = new Intent(getContext(), PhotoCropperActivity.class);
                        cropIntent.putExtra(
                                "EXTRA_PHOTO_URI_STRING",
                                photoUri.toString()
                        );
                        CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
                        startActivityForResult(cropIntent, CROP_FROM_CAMERA);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == CROP_FROM_CAMERA) {
            // This branch does not check resultCode; when data or its extras are null, the shown
            // photo stays as it was.
            Bundle extras = data != null ? data.getExtras() : null;
            if (extras != null) {
                mSelectedTempImageFilePath = extras.getString(
                        "RESULT_EXTRA_CROPPED_IMAGE_FILE_PATH"
                );

                // Decodes the whole cropped file into a Bitmap for the preview.
                Bitmap userPhoto = BitmapFactory.decodeFile(mSelectedTempImageFilePath);
                mIvPhoto.setImageBitmap(userPhoto);

                NewDeviceCacheData.getInstance().mProfileTempPhotoPath = mSelectedTempImageFilePath;
            }

            // The camera file is removed after every crop result, whether or not a cropped path
            // came back.
            try {
                if (mCaptureOutputUri != null) {
                    File tmpFile = new File(mCaptureOutputUri.getPath());
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Unknown request codes go to the base fragment.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The null checks cover calls made before onCreateView has created the views.
     */
    @Override
    public void onPageSelected(int page) {
        GroupData group = GroupManager.getInstance().getGroup(getTmpGroupId());
        if (group != null) {
            if (mEtLocation != null) {
                mEtLocation.setInputText(group.name);
            }
        }

        if (mEtName != null) {
            mEtName.showKeyboard();
        }

        if (mEtName != null) {
            initUI();
        }
    }

    @Override
    public boolean isEnabledNext() {
        return mEnabledNext;
    }

    /**
     * "Next" is enabled only when both texts are non-empty; for example, location "Home" with an
     * empty name disables it.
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
        LockPhotoBottomSheetDialog menu = new LockPhotoBottomSheetDialog(getActivity(), mOnClickMenuListener);
        menu.show();
    }

    /**
     * Menu item 0 is the camera, 1 is the gallery and 2 resets the photo.
     */
    private LockPhotoBottomSheetDialog.OnClickMenuListener mOnClickMenuListener = new LockPhotoBottomSheetDialog.OnClickMenuListener() {
        @Override
        public void onCliickMenu(int item, Object extra) {
            if (item == 0) {
                // The camera launches only if some activity handles ACTION_IMAGE_CAPTURE. An
                // exception while building the URI ends the action without launching anything.
                if (CommonInfo.isIntentAvailableAction(
                        getActivity().getApplicationContext(), MediaStore.ACTION_IMAGE_CAPTURE
                )) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    try {
                        mCaptureOutputUri = CommonInfo.getCaptureImageOutputUri(getActivity().getApplicationContext());
                        if (mCaptureOutputUri != null) {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureOutputUri);
                            CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
                            startActivityForResult(intent, REQCODE_TAKE_PHOTO);
                        }
                    } catch (Exception e) {

                    }
                }
            } else if (item == 1) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQCODE_GALLERY);
            } else if (item == 2) {
                // Shows the default drawable again, deletes the cropped file and clears the cached
                // path.
                mIvPhoto.setImageResource(R.drawable.add_smartdoorlock_6);

                if (mSelectedTempImageFilePath != null && mSelectedTempImageFilePath.length() > 0) {
                    NewDeviceCacheData.getInstance().mProfileTempPhotoPath = null;

                    File tmpFile = new File(mSelectedTempImageFilePath);
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }

                    mSelectedTempImageFilePath = null;
                }
            }
        }
    };

    /**
     * Returns false without moving on when a field is empty, when no group has the location name,
     * or when the name is a duplicate.
     */
    @Override
    public boolean onClickedNext() {
        if (mEtName != null) {
            mEtName.hideKeyboard();
        }

        String location = mEtLocation.getInputText().toString();
        String name = mEtName.getInputText().toString();
        if (location != null && location.length() > 0
                && name != null && name.length() > 0) {
            KeyManager.getInstance().sync();

            // The group is found by the name shown in the location field.
            GroupData group = GroupManager.getInstance().getGroupByName(location);
            if (group != null) {
                GroupManager.getInstance().addGroup(group);

                // A duplicate name shows popup_message_02 and keeps the user on this page.
                if (KeyManager.getInstance().isDuplicated(name)) {
                    CommonUI.createOkDialog(R.string.popup_message_02, null).show(getFragmentManager(), "dinfo");
                    return false;
                } else {
                    // Passes the group id, the constant 1 and the lock name to the parent.
                    mParentFragment.setNewDeviceInfoP1(group.id, 1, name);
                    return true;
                }
            }
        }

        return false;
    }

    private RegSmartLockMiniLockFragment getRegSmartLockMiniLockFragment() {
        return mParentFragment;
    }

    /**
     * The group id chosen on the earlier page, or null when there is no parent.
     */
    private String getTmpGroupId() {
        if (mParentFragment != null) {
            return mParentFragment.mTmpGroupId;
        }

        return null;
    }

    /**
     * Always passes true as the first argument; the P0_3 page passes false there.
     */
    private void updateIndicator() {
        if (isEnabledNext()) {
            if (getRegSmartLockMiniLockFragment() != null) {
                getRegSmartLockMiniLockFragment().updateIndicatorState(true, true);
            }
        } else {
            if (getRegSmartLockMiniLockFragment() != null) {
                getRegSmartLockMiniLockFragment().updateIndicatorState(true, false);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard before the view is torn down.
        if (mEtName != null) {
            mEtName.hideKeyboard();
        }

        super.onDestroyView();
    }
}
