/*
 * Third page of a sign-up pager: it collects a display name and an optional profile photo, then
 * sends the sign-up request. Each edit of the name field re-runs a length check, which sets
 * mEnabledNext and pushes the indicator state to the parent JoinFragment. The photo menu starts a
 * camera or gallery activity, each result goes through PhotoCropperActivity, and the cropped file
 * path is stored both in mSelectedTempImageFilePath and in JoinCacheData. Pressing next reads the
 * id, password and terms kept on the parent, sends the photo as Base64, and on success stores the
 * account locally and moves the pager on one page.
 */
package com.alneza.smartliving.ui.join;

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

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.camera.PhotoCropperActivity;
import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.common.Utils;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving.commonui.view.ExEditText;
import com.alneza.smartliving.netprotocol.v2.v2handler.SignUpHandler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.SignUpData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.SignUpRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.V2Res;
import com.alneza.smartliving.ui.newdeivce.doorlock.LockPhotoBottomSheetDialog;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.io.File;

public class JoinP3Fragment extends PageFragment {
    /**
     * Non-null only while a sign-up request is in flight; requestSignUp returns early while it is
     * set, so repeated taps on next send one request, and both callbacks clear it.
     */
    private SignUpHandler mSignUpHandler;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; they only need to
     * differ from one another.
     */
    private static final int PICK_FROM_CAMERA = 0x03E8;
    private static final int PICK_FROM_ALBUM = 0x03E9;
    private static final int CROP_FROM_CAMERA = 0x03EA;
    private ExEditText mEtUserName;
    private ImageView mPhotoImageView;
    /**
     * Output URI handed to the camera app, or the picked gallery URI while it is being forwarded;
     * it is saved in onSaveInstanceState so a camera result can still find it after the fragment
     * is recreated.
     */
    private Uri mImageCaptureUri;
    /**
     * Path of the cropped image file; when the default image is chosen, its file is deleted and
     * this is set back to null.
     */
    String mSelectedTempImageFilePath = null;

    /**
     * Result of the last name check, read by the pager through isEnabledNext.
     */
    private boolean mEnabledNext = false;
    /**
     * The parent activity and fragment are set directly on the instance, while page and title
     * travel in the arguments Bundle built by getPageArgs.
     */
    public static JoinP3Fragment newInstance(BaseActivity parentActivity, JoinFragment parentFragment, int page, String title)
    {
        JoinP3Fragment fragment = new JoinP3Fragment();
        fragment.mParentActivity = parentActivity;
        fragment.mParentFragment = parentFragment;
        fragment.setArguments(getPageArgs(page, title));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.join_p3, container, false);

        mEtUserName = (ExEditText) rootView.findViewById(R.id.user_name);
        // Starts with a blank message; the first edit replaces it through checkEnabledNext.
        mEtUserName.setMessage(R.string.blank);
        mEtUserName.addTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Revalidates on every change, so the next state follows the text as it is typed.
                checkEnabledNext();
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        rootView.findViewById(R.id.user_photo_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSetPhotoMenu();
            }
        });

        mPhotoImageView = (ImageView) rootView.findViewById(R.id.user_photo_image);
        mPhotoImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return rootView;
    }

    private JoinFragment getJoinFragment()
    {
        return (JoinFragment)mParentFragment;
    }

    /**
     * Both branches pass true as the first argument; only the second, the enabled flag, differs.
     * Nothing is sent when there is no parent.
     */
    private void updateIndicator()
    {
        if(mEnabledNext)
        {
            if(getJoinFragment() != null) getJoinFragment().updateIndicatorState(true, true);
        }else
        {
            if(getJoinFragment() != null) getJoinFragment().updateIndicatorState(true, false);
        }
    }

    @Override
    public boolean isEnabledNext() {
        return mEnabledNext;
    }

    @Override
    public boolean onClickedNext() {
        String name = mEtUserName.getInputText();
        if(name != null && name.length() > 0)
        {
            getJoinFragment().setJoinInfoP3(name, null);
            // Country code and mobile number are sent as null; the photo path comes from
            // JoinCacheData, so it is whatever the last crop or default-image choice left there.
            requestSignUp(getJoinFragment().mTmpId,
                    getJoinFragment().mTmpPasswd,
                    name,
                    null,
                    null,
                    getJoinFragment().mTmpTos,
                    JoinCacheData.getInstance().mProfileTempPhotoPath
            );
        }
        return false;
    }

    private void checkEnabledNext()
    {
        String name = mEtUserName.getInputText();
        // Length rule: an empty name disables next and shows help 8_2_3; 2 to 10 characters enable
        // it and blank the message; any other length, e.g. 1 or 11 characters, disables it and
        // shows error 8_2_2. For example "Al" has length 2 and enables next.
        if(name != null && name.length() == 0)
        {
            mEnabledNext = false;
            updateIndicator();
            mEtUserName.setMessage(R.string.Help_message_8_2_3);
        }else if(name.length() >= 2 &&  name.length() <= 10)
        {
            mEnabledNext = true;
            updateIndicator();
            mEtUserName.setMessage(R.string.blank);
        }else
        {
            mEnabledNext = false;
            updateIndicator();
            mEtUserName.setErrorMessage(R.string.Help_message_8_2_2);
        }
    }

    private void openSetPhotoMenu() {
        try {
            // requestKind selects the action: 0 takes a photo with the camera, 1 picks from the
            // gallery, 2 resets to the default image.
            LockPhotoBottomSheetDialog dialog = new LockPhotoBottomSheetDialog(mParentFragment.getActivity(), new LockPhotoBottomSheetDialog.OnClickMenuListener() {
                @Override
                public void onCliickMenu(int requestKind, Object object) {
                    if(requestKind == 0)
                    {
                        // The camera is only launched when some app handles image capture;
                        // otherwise the choice does nothing.
                        if(CommonInfo.isIntentAvailableAction(getActivity().getApplicationContext(), MediaStore.ACTION_IMAGE_CAPTURE))
                        {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                            try		{
                                // With EXTRA_OUTPUT set, the camera writes the full image to this
                                // URI instead of returning a thumbnail.
                                mImageCaptureUri = CommonInfo.getCaptureImageOutputUri(getActivity().getApplicationContext());

                                if(mImageCaptureUri != null)
                                {
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                                    // Set before each launch of an outside activity in this class.
                                    CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
                                    startActivityForResult(intent, PICK_FROM_CAMERA);
                                }
                            }	catch(Exception e)	{
                            }
                        }
                    }else if(requestKind == 1)
                    {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
                        startActivityForResult(Intent.createChooser(intent,"Select Picture"), PICK_FROM_ALBUM);
                    }else if(requestKind == 2)
                    {
                        // 기본이미지
                        mPhotoImageView.setImageResource(R.drawable.abata_line_blue);
                        mPhotoImageView.setBackgroundResource(R.drawable.abata_person);
                        // Clearing the cached path makes the next sign-up send no photo.
                        JoinCacheData.getInstance().mProfileTempPhotoPath = null;
                        if(mSelectedTempImageFilePath != null && mSelectedTempImageFilePath.length() > 0)
                        {
                            File file = new File(mSelectedTempImageFilePath);
                            if(file.exists())
                            {
                                file.delete();
                            }
                            mSelectedTempImageFilePath= null;
                        }
                    }
                }
            });
            dialog.setMenuTitle(R.string.popup_profile_photo_title);
            dialog.show();
        } catch (Exception e) {
        }
    }

    private void doTakeAlbumAction()
    {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
        CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
        startActivityForResult(intent, PICK_FROM_ALBUM);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed results are ignored, so the previous photo stays as it was.
        if(resultCode != Activity.RESULT_OK) return;
        switch(requestCode)
        {
            // The camera wrote its image to mImageCaptureUri, so that URI's string is what goes to
            // the cropper.
            case PICK_FROM_CAMERA:
                Intent intent = new Intent(getContext(), PhotoCropperActivity.class);
                intent.putExtra("EXTRA_PHOTO_URI_STRING", mImageCaptureUri.toString());
                CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
                startActivityForResult(intent, CROP_FROM_CAMERA);
                break;
            case PICK_FROM_ALBUM:
                mImageCaptureUri = data.getData();
                Intent intent1 = new Intent(getContext(), PhotoCropperActivity.class);
                intent1.putExtra("EXTRA_PHOTO_URI_STRING", mImageCaptureUri.toString());
                // Cleared so that the crop step below does not delete the user's gallery original;
                // only a camera capture file is removed after cropping.
                mImageCaptureUri = null;
                CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
                startActivityForResult(intent1, CROP_FROM_CAMERA);
                break;
            case CROP_FROM_CAMERA:
                Bundle extras = data.getExtras();
                if(extras != null) {
                    // The cropper returns the cropped file path under this extra key; the same
                    // path is what the sign-up later reads and uploads.
                    mSelectedTempImageFilePath = extras.getString("RESULT_EXTRA_CROPPED_IMAGE_FILE_PATH");
                    JoinCacheData.getInstance().mProfileTempPhotoPath = mSelectedTempImageFilePath;
                    // Displayed with a circular crop in the photo view.
                    Glide.with(this)
                            .load(new File(mSelectedTempImageFilePath))
                            .apply(RequestOptions.circleCropTransform())
                            .into(mPhotoImageView);
                }

                try
                {
                    // Non-null here only after a camera capture, so the temporary capture file is
                    // removed once its crop exists.
                    if(mImageCaptureUri != null)
                    {
                        File file = new File(mImageCaptureUri.getPath());
                        if(file.exists())
                            file.delete();
                    }
                }	catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the capture URI when the fragment is recreated while the camera app was in
        // front; the null check keeps a value that is already set.
        if (savedInstanceState != null && mImageCaptureUri == null)
            mImageCaptureUri = savedInstanceState.getParcelable("mImageCaptureUri");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mImageCaptureUri", mImageCaptureUri);
    }

    /**
     * The handler is created and the progress shown before the photo is encoded; a missing or
     * unreadable image file is sent as a null photo.
     */
    private void requestSignUp(String id, String passwd, String name, String countryCode, String mobileNumber, Integer[] tos, String imagePath)
    {
        if(mSignUpHandler != null) return;
        mSignUpHandler = new SignUpHandler(this.getActivity(), this.getFragmentManager(), new NetworkProtocolHandlerReceiver(){
            @Override
            public void onResultOk(NetworkProtocolHandler hopServerHandler) {
                mSignUpHandler = null;
                hideProgress();
                // On a SignUpRes, any account already stored is cleared, the application reset and
                // the parent's cache cleared before the new account is stored.
                if(hopServerHandler.m_res != null && hopServerHandler.m_res instanceof SignUpRes)
                {
                    AccountData oldAccountData = CommonInfo.getAccountData(getActivity());
                    if(oldAccountData != null)
                    {
                        CommonInfo.setAccountData(getActivity(), null);
                        SmartLivingApplication.getApp().reset();
                        getJoinFragment().clearCacheData();
                    }

                    SignUpData data = (SignUpData) hopServerHandler.m_res.getData();
                    if(data != null)
                    {
                        AccountData accountData = new AccountData();
                        accountData.name = name;
                        accountData.id = data.user_id;
                        accountData.countryCode = data.country_code;
                        accountData.mobileNumber = data.mobile_number;
                        accountData.photoUrl = data.profile_img_url;

                        // The access token is kept on the parent for use by later pages.
                        getJoinFragment().mTmpAccessToken = data.access_token;
                        // 데이터 저장.
                        CommonInfo.setAccountData(getActivity(), accountData);
                        // 캐스 정리
                        try {
                            if(imagePath != null)
                            {
                                // The uploaded temporary crop file is no longer needed once the
                                // account is stored.
                                Utils.deleteFile(imagePath);
                            }
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        // Advances to the page after this one only when the response carried data.
                        getJoinFragment().setCurrentItemPage(mPage+1);
                    }
                }
            }

            @Override
            public boolean onError(int errCode, NetworkProtocolHandler hopServerHandler) {
                mSignUpHandler = null;
                hideProgress();
                // An error with a response body asks the parent to refresh the token and reports
                // the error as handled by returning true; with no body it returns false.
                V2Res res = (V2Res)hopServerHandler.m_res;
                if(res != null)
                {
                    mParentFragment.requestRefreshToken();
                    return true;
                }
                return false;
            }
        });
        showProgress();
        String photo = null;

        try {
            // The file is checked first, so a path whose file is gone leaves photo null.
            if(imagePath != null)
            {
                File file = new File(imagePath);
                if(file.exists())
                    photo = Utils.encodeToBase64(imagePath);
            }
        }catch (Exception e)
        {

        }

        mSignUpHandler.request(id, passwd, name, countryCode, mobileNumber, tos, photo);
    }
}
