/*
 * Shows the signed-in user's profile (photo, name, ID and phone number) and provides entry points
 * for editing it and for deleting the account. When the view is built, the rows are wired to child
 * fragments that report back with REQCODE_UPDATED_PROFILE, the cached AccountData is painted, and
 * a profile fetch is started; the fetch response overwrites the cache and repaints. A new photo
 * goes from the camera or the gallery through PhotoCropperActivity, then is uploaded
 * base64-encoded through UpdateProfileHandler. Each request type is guarded by its handler field,
 * so only one of each runs at a time. On an expired token, each request hands the token refresh a
 * Callback that names the same method.
 */
package com.alneza.smartliving.ui.main.more;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.camera.PhotoCropperActivity;
import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.common.Utils;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.popup.OkCancelDialogFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.netprotocol.v2.v2handler.ProfileHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.SignOutHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.UpdateProfileHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.V2Handler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ProfileData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ProfileRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.SignOutRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.UpdateProfileData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.UpdateProfileRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.V2Res;
import com.alneza.smartliving.ui.newdeivce.doorlock.LockPhotoBottomSheetDialog;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.io.File;

public class UserProfileFragment extends BaseFragment {

    /**
     * Request codes for startActivityForResult. CROP_FROM_CAMERA is used for the crop step after
     * both camera and album picks.
     */
    private static final int PICK_FROM_CAMERA = 1000;
    private static final int PICK_FROM_ALBUM = 1001;
    private static final int CROP_FROM_CAMERA = 1002;
    /**
     * Shared by the name, password and phone child fragments; any result carrying it triggers a
     * profile re-fetch.
     */
    private static final int REQCODE_UPDATED_PROFILE = 301;

    /**
     * Path of the cropped image returned by PhotoCropperActivity. It is uploaded, used as the
     * avatar in updateUI when there is no photoUrl, and deleted after a successful upload.
     */
    private String mSelectedTempImageFilePath = null;
    /**
     * Where the camera app writes its capture. It is saved in the instance state so it survives
     * recreation while the camera is in front. It is nulled for album picks so the post-crop
     * cleanup deletes nothing.
     */
    private Uri mCaptureOutputUri = null;

    /**
     * Each handler field doubles as an in-flight flag: non-null means a request is pending. Both
     * result callbacks reset it to null.
     */
    private ProfileHandler mProfileHandler;
    private UpdateProfileHandler mUpdateProfile;
    private SignOutHandler mDeleteAccountHandler;

    private ImageView mIvPhoto;
    private TextView mTvName, mTvId;
    private TextView mTvPhonenumber;
    private LinearLayout mLlDelAccount;

    private ProfileRes mProfileData;

    /**
     * A positive mRequestCode makes back navigation report RESULT_OK to mParentFragment, which
     * must then be non-null.
     */
    public static void showFragment(final BaseActivity mParentActivity, final BaseFragment mParentFragment, final int mRequestCode) {
        UserProfileFragment mFragment = (UserProfileFragment) mParentActivity.getSupportFragmentManager().findFragmentByTag("UserProfileFragment");
        if(mFragment == null)
            mFragment = new UserProfileFragment();

        mFragment.mParentActivity = mParentActivity;
        mFragment.mParentFragment = mParentFragment;
        mFragment.mRequestCode = mRequestCode;
        showFragment(mParentActivity, R.id.top_content_container, mFragment, false, 1);
    }

    private LinearLayout mLlName;
    private LinearLayout mLlPasswd;
    private LinearLayout mLlPhonenumber;


    private RelativeLayout mRlPhoto;

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup wrapper, Bundle savedInstanceState) {
        initAppBar();
        View root = inflater.inflate(R.layout.fragment_main_more_user_profile, null, false);
        mRlPhoto = root.findViewById(R.id.more_profile_photo_base);
        mIvPhoto = root.findViewById(R.id.more_profile_photo);
        mLlName = root.findViewById(R.id.more_profile_username_base);
        mTvName = root.findViewById(R.id.more_profile_username);
        mTvId = root.findViewById(R.id.more_profile_id);
        mLlPhonenumber = root.findViewById(R.id.more_profile_phonenumber_base);
        mTvPhonenumber = root.findViewById(R.id.more_profile_phonenumber);
        mLlPasswd = root.findViewById(R.id.more_profile_passwd_base);
        mLlDelAccount = root.findViewById(R.id.more_profile_del_account_base);

        // initUI paints the cached account data through updateUI first, so the screen is filled
        // before initData's network fetch returns.
        initUI();
        initData();

        return root;
    }

    private void initAppBar() {
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);

        setAppBarLeftImage(AppBar.LeftImageType.BACK, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only positive request codes notify the parent, and this happens before the
                // fragment closes.
                if(mRequestCode > 0)
                    mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
                closeFragment();
            }
        });
        setAppBarTitle(getResources().getString(R.string.main_more_profile_title));
        setVisibleAppBarShadow(true);

    }

    @Override
    public boolean onBackPressed() {
        // Same parent notification as the app bar back button, so both exits report alike.
        if(mRequestCode > 0) {
            mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
        }
        return super.onBackPressed();
    }

    private void initUI() {
        mRlPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSetPhotoMenu();
            }
        });

        mLlName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserProfileNameFragment.showFragment(mParentActivity, UserProfileFragment.this, REQCODE_UPDATED_PROFILE);
            }
        });


        mLlPasswd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserProfilePasswdFragment.showFragment(mParentActivity, UserProfileFragment.this, REQCODE_UPDATED_PROFILE);
            }
        });

        mLlDelAccount.setOnClickListener(mOnClickDeleteAccount);

        mLlPhonenumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserProfilePhonenumberFragment.showFragment(mParentActivity, UserProfileFragment.this, REQCODE_UPDATED_PROFILE);
            }
        });


        updateUI();
    }

    /**
     * A non-empty server photoUrl wins over the local cropped file. Empty or null fields leave the
     * existing text in place rather than clearing it.
     */
    private void updateUI() {
        AccountData mAccountData = CommonInfo.getAccountData(getContext());
        if (mAccountData != null) {
            if(mAccountData.photoUrl != null && mAccountData.photoUrl.length() > 0) {
                Glide.with(this).load(mAccountData.photoUrl).apply(RequestOptions.circleCropTransform()).into(mIvPhoto);
            }
            else if(mSelectedTempImageFilePath != null) {
                Glide.with(this).load(new File(mSelectedTempImageFilePath)).apply(RequestOptions.circleCropTransform()).into(mIvPhoto);
            }
            if(mAccountData.name != null && mAccountData.name.length() > 0) {
                mTvName.setText(mAccountData.name);
            }

            // if found id, set to mTvId
            if(mAccountData.id != null && mAccountData.id.length() > 0) {
                mTvId.setText(mAccountData.id);
            }
            // Example: countryCode "82" with mobileNumber "1234" shows "+821234". "+82" is used as
            // is, and an empty code shows only "1234".
            if(mAccountData.countryCode != null && mAccountData.mobileNumber != null) {
                String contryCode = mAccountData.countryCode;
                if(contryCode != null && contryCode.length() > 0 && !contryCode.startsWith("+")) {
                    contryCode = "+" + contryCode;
                }
                mTvPhonenumber.setText(contryCode + mAccountData.mobileNumber);
            }
        }
    }

    private void initData() {
        requestProfile();
    }


    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // The result code and data are ignored; any return from the three editors re-fetches the
        // profile.
        if(requestCode == REQCODE_UPDATED_PROFILE) {
            // UserProfileName
            // UserProfilePasswd
            // UserProfilePhonenumber
            requestProfile();
            return;
        }

        super.onFragmentResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case PICK_FROM_ALBUM: {
                if (resultCode == Activity.RESULT_OK) {

                    // mCaptureOutputUri is cleared so the crop cleanup cannot delete an earlier
                    // camera file.
                    Uri pickedUri = data.getData();
                    mCaptureOutputUri = null;
                    Intent intent = new Intent(getContext(), PhotoCropperActivity.class);
                    intent.putExtra("EXTRA_PHOTO_URI_STRING", pickedUri.toString());
                    // Set to true before every external activity launch in this class; onStop sets
                    // it back to false.
                    CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
                    startActivityForResult(intent, CROP_FROM_CAMERA);

                }
            }
            break;
            case PICK_FROM_CAMERA: {
                if (resultCode == Activity.RESULT_OK) {

                    Intent intent = new Intent(getContext(), PhotoCropperActivity.class);
                    // Relies on mCaptureOutputUri being set in openSetPhotoMenu or restored in
                    // onCreate.
                    intent.putExtra("EXTRA_PHOTO_URI_STRING", mCaptureOutputUri.toString());
                    CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
                    startActivityForResult(intent, CROP_FROM_CAMERA);
                }
            }
            break;
            case CROP_FROM_CAMERA: {
                if (resultCode == Activity.RESULT_OK) {
                    // Without extras nothing is uploaded, but the camera capture is still cleaned
                    // up below.
                    final Bundle extras = data.getExtras();
                    if (extras != null) {
                        mSelectedTempImageFilePath = extras.getString("RESULT_EXTRA_CROPPED_IMAGE_FILE_PATH");
                        requestUpdateProfile(mSelectedTempImageFilePath);
                    }
                    // Removes the raw camera capture, which only exists for camera picks, now that
                    // the cropped copy is in hand. Failures are printed and ignored.
                    try {
                        if (mCaptureOutputUri != null) {
                            File f = new File(mCaptureOutputUri.getPath());
                            if (f.exists())
                                f.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
            break;
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }


    }


    private void openSetPhotoMenu() {
        // Menu type 0 opens the camera, 1 opens a gallery chooser, and 2 sends an update with an
        // empty image string. Other types do nothing.
        LockPhotoBottomSheetDialog dialog = new LockPhotoBottomSheetDialog(mParentFragment.getActivity(), new LockPhotoBottomSheetDialog.OnClickMenuListener(){

            @Override
            public void onCliickMenu(int type, Object data) {
                if(type == 0) {
                    // The camera is launched only if some activity handles ACTION_IMAGE_CAPTURE
                    // and an output URI is obtained. Exceptions are swallowed, so the tap then has
                    // no effect.
                    if(CommonInfo.isIntentAvailableAction(UserProfileFragment.this.getActivity().getApplicationContext(), MediaStore.ACTION_IMAGE_CAPTURE)) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        try {
                            mCaptureOutputUri =CommonInfo.getCaptureImageOutputUri(UserProfileFragment.this.getActivity().getApplicationContext());
                            if (mCaptureOutputUri != null) {
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureOutputUri);
                                CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
                                startActivityForResult(intent, PICK_FROM_CAMERA);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                else if(type == 1) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_FROM_ALBUM);
                }
                else if(type == 2) {
                    requestUpdateProfile(null);
                }
            }
        });
        dialog.setMenuTitle(R.string.popup_profile_photo_title);
        dialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The URI is restored only when the field is still null, so a value already set on this
        // instance is kept.
        if (savedInstanceState != null && mCaptureOutputUri == null)
            mCaptureOutputUri = savedInstanceState.getParcelable("mCaptureOutputUri");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mCaptureOutputUri", mCaptureOutputUri);
    }


    /**
     * Passed to the token refresh so the profile request can be issued again by method name.
     */
    private Callback mRequestProfileCb = new Callback(this, "requestProfile");
    /**
     * Returns at once while a fetch is pending. The progress indicator is hidden on success and on
     * ordinary errors. On an expired token it stays visible while the refresh runs.
     */
    public void requestProfile() {
        if (mProfileHandler != null)
            return;

        mProfileHandler = new ProfileHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mProfileHandler = null;
                hideProgress();

                ProfileRes m_res = (ProfileRes) handler.m_res;

                // A missing response or missing data ends the fetch with the cached values
                // unchanged.
                if (m_res == null || m_res.data == null)
                    return;

                ProfileData profileData = m_res.data;
                if (profileData == null)
                    return;

                // Every field is copied, including nulls, so server values fully replace the
                // cached ones.
                AccountData mAccountData = CommonInfo.getAccountData(mParentActivity);
                mAccountData.id = profileData.user_id;
                mAccountData.name = profileData.user_name;
                mAccountData.countryCode = profileData.country_code;
                mAccountData.mobileNumber = profileData.mobile_number;
                mAccountData.photoUrl = profileData.profile_img_url;


                // The data is persisted before updateUI, because updateUI re-reads it through
                // CommonInfo rather than using this object.
                CommonInfo.setAccountData(mParentActivity, mAccountData);

                updateUI();
            }

            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler handler) {
                mProfileHandler = null;
                V2Res m_res = (V2Res) handler.m_res;
                if(m_res != null && m_res.isExpiredToken()) {
                    V2Handler.requestRefreshToken(mParentActivity, getFragmentManager(), mRequestProfileCb);
                    return true;
                }

                hideProgress();
                return false;
            }
        });
        showProgress();
        mProfileHandler.request();
    }

    /**
     * The String parameter type lets the refresh retry carry the file path.
     */
    private Callback mRequestUpdateProfileCb = new Callback(this, "requestUpdateProfile", String.class);

    /**
     * A null or empty path, a missing file, or an encoding exception still sends an empty string
     * to requestImage.
     */
    public void requestUpdateProfile(String filePath) {
        if (mUpdateProfile != null)
            return;

        mUpdateProfile = new UpdateProfileHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mUpdateProfile = null;
                hideProgress();
                // A response of any other type is ignored after the indicator is hidden.
                if (handler.m_res == null || !(handler.m_res instanceof UpdateProfileRes))
                    return;

                AccountData account = CommonInfo.getAccountData(getContext());
                UpdateProfileData profileData = (UpdateProfileData) handler.m_res.getData();
                if (profileData != null) {
                    // The server's image URL replaces the cached one. With no data, the previous
                    // cached URL is kept.
                    account.photoUrl = profileData.profile_img_url;
                    CommonInfo.setAccountData(getContext(), account);
                }
                // URLs starting with "http" load remotely; anything else is treated as a local
                // file path. A null URL shows the default avatar.
                if (account.photoUrl != null) {
                    if(account.photoUrl.startsWith("http")) {
                        Glide.with(UserProfileFragment.this).load(account.photoUrl).apply(RequestOptions.circleCropTransform()).into(mIvPhoto);
                    }
                    else {
                        Glide.with(UserProfileFragment.this).load(new File(account.photoUrl)).apply(RequestOptions.circleCropTransform()).into(mIvPhoto);
                    }
                } else
                    mIvPhoto.setImageResource(R.drawable.abata_person);
                // The temp crop is deleted only on success; after an error it remains for a retry.
                Utils.deleteFile(mSelectedTempImageFilePath);
            }

            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler handler) {
                mUpdateProfile = null;
                V2Res m_res = (V2Res) handler.m_res;
                if(m_res != null && m_res.isExpiredToken()) {
                    // The retry callback carries filePath so the same file is uploaded again after
                    // the refresh.
                    V2Handler.requestRefreshToken(mParentActivity, getFragmentManager(), mRequestUpdateProfileCb, filePath);
                    return true;
                }
                hideProgress();
                return false;
            }
        });
        showProgress();
        String encodedStr = "";
        if(filePath != null) {
            if (filePath.length() > 0) {
                try {
                    File imgFile = new File(filePath);
                    if (imgFile.exists())
                        encodedStr = Utils.encodeToBase64(filePath);
                } catch (Exception e) {
                }
            }
        }

        mUpdateProfile.requestImage(encodedStr);
    }

    private Callback mRequestDeleteAccountCb = new Callback(this, "requestDeleteAccount");
    /**
     * Sends the delete-account request through a SignOutHandler; a second call while one is
     * pending is ignored.
     */
    public void requestDeleteAccount() {
        if (mDeleteAccountHandler != null)
            return;

        mDeleteAccountHandler = new SignOutHandler(getActivity(), getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mDeleteAccountHandler = null;
                hideProgress();
                if (handler.m_res == null || !(handler.m_res instanceof SignOutRes))
                    return;

                // The order is: clear the stored account, reset application state, then restart
                // the hosting activity.
                CommonInfo.setAccountData(getActivity(), null);
                SmartLivingApplication.getApp().reset();
                getParentActivity().restart();
            }

            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler handler) {
                mDeleteAccountHandler = null;
                // The type is checked before the cast, so a non-V2Res response falls through to
                // the ordinary error path.
                if(handler.m_res != null && handler.m_res instanceof V2Res && ((V2Res)handler.m_res).isExpiredToken()) {
                    SignOutHandler.requestRefreshToken(mParentActivity, getFragmentManager(), mRequestDeleteAccountCb);
                    return true;
                }
                hideProgress();
                return false;
            }
        });
        showProgress();
        mDeleteAccountHandler.requestDeleteAccount();
    }

    /**
     * Account deletion runs only after the OK button of the confirmation dialog, and each button
     * dismisses the dialog. An exception from show is printed, and the dialog then does not
     * appear.
     */
    private View.OnClickListener mOnClickDeleteAccount = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OkCancelDialogFragment dlg = CommonUI.createOkCancelDialog(R.string.popup_08_title, R.string.popup_08_message
                    , R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestDeleteAccount();
                    dialog.dismiss();
                }
            }, R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, true);
            try {
                dlg.show(getFragmentManager(), "dinfo");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected boolean isStaticFragment() {
        return true;
    }


}
