/*
 * Lets the user edit a registered lock's name, photo, model code and standalone
 * unlock-notification switch, then stores the changes locally and sends the key data to the
 * server. showFragment builds the instance with its parent links and device, getContentView binds
 * the views, initAppBar wires the close and save buttons, and initUI attaches listeners before
 * updateUI fills the fields from mDevice.keyData. A new photo goes from a bottom sheet to the
 * camera or gallery, then through PhotoCropperActivity, and is held as a temp file path until
 * saveDeviceInfo moves it into the image directory. Pressing save runs saveDeviceInfo, then
 * requestLockKeysPut; the switch value is written to keyData and saved only after the PUT
 * succeeds, after which the parent is notified and the fragment closes. The enabled state of the
 * save text also serves as the unsaved-changes flag that the close button checks.
 */
package com.alneza.smartliving.ui.main;

import android.app.Activity;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.camera.PhotoCropperActivity;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.common.Utils;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.popup.OkCancelDialogFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.commonui.view.ExEditText;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.netprotocol.v2.v2handler.LockKeysPutHandler;
import com.alneza.smartliving.nprotocol.ProductConsts;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving.ui.newdeivce.doorlock.LockPhotoBottomSheetDialog;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.io.File;

public class EditDeviceInfoFragment extends BaseFragment{

    /**
     * With mShowLog false, mDebug is false and TAG is empty, so every printLog call guarded by
     * mDebug is skipped.
     */
    private static final boolean mShowLog = false;
    private static final boolean mDebug = mShowLog ? true : false;
    private static final String TAG = mShowLog ? "EditDeviceInfoFragment" : "";
    
    /**
     * The crop request code is used for both the camera and the gallery crop, so both paths end in
     * the same crop branch of onActivityResult.
     */
    private int REQCODE_TAKE_PHOTO = 1011;
	private int REQCODE_GALLERY = 1012;
	private int REQCODE_CROP_FROM_CAMERA = 1013;
	
	/**
	 * Passed to RegisterModelInfoFragment and matched in onFragmentResult.
	 */
	private int REQCODE_MODEL_INFO = 101;
	
	private ExEditText mEtName;
	private RelativeLayout mRlPhotoBase;
	private ImageView mIvPhoto;
	
	private LinearLayout mLlModelInfo;
	private TextView mTvModelName;
	private SwitchCompat mSwUnlockNotiSetting;
	
	/**
	 * Must be set before the view is created, because initUI and updateUI read mDevice.keyData
	 * directly; showFragment sets it.
	 */
	public DeviceData mDevice;
	
	/**
	 * Filled from the "selId" extra of the model screen; this id, not the code, is shown and
	 * written to lockModelCode.
	 */
	private String mSelectedModelId;
	private String mSelectedModelCode;
	
	/**
	 * Path of the cropped image that is not yet committed; null means no new photo has been picked
	 * since the screen opened or since the last delete.
	 */
	String mSelectedTempImageFilePath = null;
	
	/**
	 * Set by the delete menu item; saveDeviceInfo acts on it only when no new photo is pending.
	 */
	boolean mIsIconDelete = false;
	
	/**
	 * Camera output target, kept so the crop step can read it and then delete the original
	 * capture.
	 */
	private Uri mCaptureOutputUri = null;

	public BaseFragment mRootFragment;

	/**
	 * Fields are assigned before the fragment is added to the container; a requestCode above zero
	 * makes the close, cancel and save paths report back through parentFragment.onFragmentResult.
	 */
	public static void showFragment(BaseActivity parentActivity, BaseFragment rootFragment, BaseFragment parentFragment, int requestCode, DeviceData _device) {
		EditDeviceInfoFragment fragment = new EditDeviceInfoFragment();
		fragment.mParentActivity = parentActivity;
		fragment.mRootFragment = rootFragment;
		fragment.mParentFragment = parentFragment;
		fragment.mRequestCode = requestCode;
		
		fragment.mDevice = _device;

		showFragment(parentActivity, R.id.top_content_container, fragment, false);
	}
	
	/**
	 * Non-null while a PUT is in flight; requestLockKeysPut returns early in that case, and both
	 * callbacks reset it to null.
	 */
	LockKeysPutHandler mLockKeysPutHandler;

	@Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		initAppBar();
		
		View rootView = inflater.inflate(R.layout.fragment_edit_device_info, null, false);
		
		mEtName = (ExEditText) rootView.findViewById(R.id.doorlock_name);
		mRlPhotoBase = (RelativeLayout) rootView.findViewById(R.id.doorlock_photo_base);
		mIvPhoto = (ImageView) rootView.findViewById(R.id.doorlock_photo);
		
		mLlModelInfo = (LinearLayout) rootView.findViewById(R.id.doorlock_register_model_info);
		mTvModelName = (TextView) rootView.findViewById(R.id.doorlock_register_model_name);
		mSwUnlockNotiSetting = (SwitchCompat) rootView.findViewById(R.id.doorlock_noti_setting_switch);
		
		
		initUI();

		return rootView;
    }	
	
	private void initAppBar() {
		setVisibleAppBar(true);
		setAppBarTheme(AppBar.AppBarTheme.LIGHT);
		setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE_TEXT);
		setAppBarLeftImage(AppBar.LeftImageType.CLOSE, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					mEtName.hideKeyboard();
				}
				catch(Exception e) {
					e.printStackTrace();
				}

				// An enabled save text means something was edited, so the user is asked to confirm
				// discarding; otherwise RESULT_OK is reported and the fragment closes without
				// saving.
				if( isEnabledRightText() ){
					// 저장 여부 팝업 
					// DIALOG_CONTENTS_23_7_1
					showCancelDialog();
				}
				else {
					if(mRequestCode > 0)
						mParentFragment.onFragmentResult(mRequestCode , BaseActivity.RESULT_OK , null);
					closeFragment();
				}
			}
		});
		setAppBarTitle(getString(R.string.APP_BAR_TITLE_23_1));
		setVisibleAppBarShadow(true);
		
		setAppBarRightText(R.string.save, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Local save happens before the network request; the fragment closes only in
				// onResultOk, so after an error the local changes stay saved and the screen stays
				// open.
				saveDeviceInfo();
				
				try {
					mEtName.hideKeyboard();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				
				requestLockKeysPut(mDevice.keyData);
			}
		});
		
		// Starts disabled; text edits, the switch, a new model, a cropped photo or a delete enable
		// it.
		setAppBarRightTextEnabled(false);
	}

	
	private void initUI() {
		mEtName.addTextChangeListener(new TextWatcher() {
			// Compares against keyData.lock_name: for example, original "Front" and typed "Front2"
			// enables save, and empty text disables it. Equal non-empty text changes nothing, and
			// an empty original never enables save from typing.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String srcStr = mDevice.keyData.lock_name;
				String editedStr = mEtName.getInputText();
				
				if(srcStr!=null && srcStr.length()>0 && editedStr!=null && editedStr.length()>0 ){
					if(srcStr.equals(editedStr) == false){
						setAppBarRightTextEnabled(true);
					}
				} else if(editedStr==null || editedStr.length()==0){
					setAppBarRightTextEnabled(false);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable s) {
			}
		});
		
		// The lever check runs first, so a lock that matches both checks gets the lever
		// placeholder; all other types fall back to the default smart door lock image.
		boolean isLeverLock = ProductConsts.isLeverLock(mDevice.keyData.lock_info);
		boolean isMiniLock = ProductConsts.isMiniLock(mDevice.keyData.lock_info);
		
		if(isLeverLock){
			mRlPhotoBase.setBackgroundResource(R.drawable.add_leverlock);
		}else if(isMiniLock){
			mRlPhotoBase.setBackgroundResource(R.drawable.add_minilock_uni);
		}else{
			mRlPhotoBase.setBackgroundResource(R.drawable.add_smartdoorlock_6);
		}

		mRlPhotoBase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 사진 edit
				showLockPhotoBottomSheetDialog();
			}
		});
		
		mLlModelInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// sub fragment 
				RegisterModelInfoFragment.showFragment(mParentActivity, EditDeviceInfoFragment.this, REQCODE_MODEL_INFO, mDevice);
			}
		});
		
		// Any tap marks the screen as changed, even one that toggles the switch back to its first
		// value.
		mSwUnlockNotiSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setAppBarRightTextEnabled(true);
			}
		});
		
		updateUI();
	}
	
	private void updateUI(){
		try{
			/**
			1. 사진 
			2. 등록할 장치명 
			3. 모델명 
			4. 알림 설정
			 **/
			
			if( mDevice.keyData.keyIcon != null && mDevice.keyData.keyIcon.length() > 0){
				// keyIcon is a local file path; the whole method is in one try, so an exception
				// here skips filling the name, model and switch.
				Bitmap bm = BitmapFactory.decodeFile(mDevice.keyData.keyIcon);
				mIvPhoto.setImageBitmap(bm);
			}
			
			if (mDevice.getDeviceName() != null && mDevice.getDeviceName().length() > 0){
				mEtName.setInputText(mDevice.getDeviceName());
			}
			
			if( mDevice.keyData.lockModelCode != null && mDevice.keyData.lockModelCode.length() > 0){
				mTvModelName.setText(mDevice.keyData.lockModelCode);	
			}
			
			mSwUnlockNotiSetting.setChecked(mDevice.keyData.standaloneNotificationSetting);
			
			// The switch is shown but disabled when the device has any kind of bridge, bridge link
			// or bridge module.
			if (mDevice.hasBridge()
					|| mDevice.hasBridgeLink()
					|| mDevice.hasBridgeModule()) {
				mSwUnlockNotiSetting.setEnabled(false);
			} else {
				mSwUnlockNotiSetting.setEnabled(true);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int reqeustCode, int resultCode, Intent data) {
		if(mDebug) printLog("onActivityResult / reqeustCode=" + reqeustCode + " / resultCode=" + resultCode);

		if (reqeustCode == REQCODE_TAKE_PHOTO) {
			if (resultCode == Activity.RESULT_OK) {
				if(mCaptureOutputUri!=null) {
					// The capture was written to mCaptureOutputUri, which is then passed to the
					// cropper as a string extra.
					getParentActivity().getContentResolver().notifyChange(mCaptureOutputUri, null);
					
					try {
						Intent intent = new Intent( getContext(), PhotoCropperActivity.class );
						intent.putExtra("EXTRA_PHOTO_URI_STRING", mCaptureOutputUri.toString());
						// The stay-connected flag is set before each external activity is
						// launched; onStop clears it.
						CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
						startActivityForResult(intent, REQCODE_CROP_FROM_CAMERA );
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else if( reqeustCode == REQCODE_GALLERY) {
			if (resultCode == Activity.RESULT_OK) {
				// With RESULT_OK, data is expected to be non-null; a null uri simply skips the
				// crop step.
				Uri uri = data.getData();
				if( uri!=null ) {
					try {
						Intent intent = new Intent( getContext(), PhotoCropperActivity.class );
						intent.putExtra("EXTRA_PHOTO_URI_STRING", uri.toString());
						CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
						startActivityForResult(intent, REQCODE_CROP_FROM_CAMERA );
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else if( reqeustCode == REQCODE_CROP_FROM_CAMERA) {
			// CROP
			if(resultCode == Activity.RESULT_OK){
				try {
					Bundle extras = data.getExtras();

					// The cropper returns a file path, which is decoded for the preview and held
					// until saveDeviceInfo moves it.
					mSelectedTempImageFilePath = extras.getString("RESULT_EXTRA_CROPPED_IMAGE_FILE_PATH");

					Bitmap bitmap = BitmapFactory.decodeFile(mSelectedTempImageFilePath);

					mIvPhoto.setImageBitmap(bitmap);
					
					setAppBarRightTextEnabled(true);
				} catch( Exception e ) {
					e.printStackTrace();
				}

				// After a crop, the camera original is removed if mCaptureOutputUri is set,
				// leaving only the cropped copy.
				try {
					if (mCaptureOutputUri != null) {
						// 카메라 원본 사진 삭제 
						File file = new File(mCaptureOutputUri.getPath());
						if (file.exists()) {
							file.delete();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else{
			// Request codes this fragment does not own go to the base class.
			super.onActivityResult(reqeustCode, resultCode, data);
		}
	}
	
	@Override
	public void onFragmentResult(int reqeustCode, int resultCode, Intent data) {

		if(mDebug) printLog("[onFragmentResult] reqeustCode : " + reqeustCode + " / resultCode : " + resultCode);
		
		if(reqeustCode == REQCODE_MODEL_INFO){
			// A result with null data, or a cancel result, leaves the model and the save state
			// unchanged.
			if (resultCode == BaseActivity.RESULT_OK && data!=null) {
				mSelectedModelId = data.getStringExtra("selId");
				mSelectedModelCode = data.getStringExtra("selCode");
				
				if( mSelectedModelId != null && mSelectedModelId.length() > 0)
				{
					mTvModelName.setText(mSelectedModelId);
				}

				setAppBarRightTextEnabled(true);
			}
		} else{
			super.onFragmentResult(reqeustCode, resultCode, data);	
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = false;
	}
	
	/**
	 * Photo cases: a pending crop is moved to the image path plus "/" plus the device id, and
	 * keyIcon takes the returned path; with no pending crop and the delete flag set, the old file
	 * is deleted and keyIcon becomes null; otherwise keyIcon is untouched. The notification switch
	 * is not written here.
	 */
	private void saveDeviceInfo(){
		try{
			// 각각의 설정들을 저장한다 .. 
			
			String changeText = mEtName.getInputText().toString();
			mDevice.setDeviceName(changeText);
			
			if (mSelectedTempImageFilePath == null) {
				if( mIsIconDelete ) {
					
					if( mDevice.keyData.keyIcon != null && mDevice.keyData.keyIcon.length() > 0 ){
						try{
							if( mDevice.keyData.keyIcon != null ){
								File file = new File( mDevice.keyData.keyIcon );
								if( file.exists() ){
									file.delete();
								}
							}
						}catch(Exception e){
							e.printStackTrace();
						}
						
						mDevice.keyData.keyIcon = null;
						
					}
				}

			} else {
				// 이미지 파일을 옮긴다 .. deviceId로 이름을 바꾼다. 
				String newFilePath = Utils.moveFile( mSelectedTempImageFilePath, 
						CommonInfo.getImagePath(getActivity().getApplicationContext()) + "/" + mDevice.keyData.getDeviceId());
				
				mDevice.keyData.keyIcon = newFilePath;
			}

			
			// An empty or missing selection keeps the existing model code.
			if( mSelectedModelId != null && mSelectedModelId.length() > 0){
				mDevice.keyData.lockModelCode = mSelectedModelId;
			}
			
			KeyManager.getInstance().save();
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}	
	
	private void showCancelDialog(){
        
		// Pressing OK reports RESULT_CANCELED and closes without saving; the cancel button has no
		// listener, so it only dismisses the dialog.
		OkCancelDialogFragment dialog = CommonUI.createOkCancelDialog(R.string.DIALOG_CONTENTS_23_7_1,
                -1,
				R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				if(mRequestCode > 0)
					mParentFragment.onFragmentResult(mRequestCode , BaseActivity.RESULT_CANCELED , null);
				
				dialog.dismiss();
				closeFragment();
			}
		}, R.string.cancel, null, true);

        try {
        	dialog.show( getFragmentManager(), "dinfo" );
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }
	
	private void showLockPhotoBottomSheetDialog(){
		// The sheet is built on the parent fragment's activity.
		new LockPhotoBottomSheetDialog(this.mParentFragment.getActivity() , mOnClickMenuListener).show();
	}
	
	
	private LockPhotoBottomSheetDialog.OnClickMenuListener mOnClickMenuListener = new LockPhotoBottomSheetDialog.OnClickMenuListener() {
		@Override public void onCliickMenu( int position, Object object ) {
			// Menu positions: 0 is camera, 1 is gallery, and 2 is delete.
			if( position == 0 ) {
				// 카메라
				if( CommonInfo.isIntentAvailableAction( getActivity().getApplicationContext(), MediaStore.ACTION_IMAGE_CAPTURE ) ) {
					Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
					try {
						// If no output uri can be made, nothing is launched; exceptions here are
						// dropped silently.
						mCaptureOutputUri = CommonInfo.getCaptureImageOutputUri( getActivity().getApplicationContext() );
						if(mCaptureOutputUri!=null) {
							intent.putExtra( MediaStore.EXTRA_OUTPUT, mCaptureOutputUri );
							CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
							startActivityForResult(intent, REQCODE_TAKE_PHOTO );
						}
					} catch (Exception e) {
					}
				}
			}else if( position == 1 ) {
				// 앨범
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);

				CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
				startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQCODE_GALLERY);
			}else if( position == 2 ) {
				// 삭제	
				mIvPhoto.setImageBitmap(null);
				
				// Deleting discards any pending crop file as well, so that saveDeviceInfo takes
				// the delete branch rather than moving a photo.
				if( mSelectedTempImageFilePath != null && mSelectedTempImageFilePath.length() > 0){
					File tempImage = new File(mSelectedTempImageFilePath);
					if(tempImage!=null && tempImage.exists()){
						tempImage.delete();
					}
					mSelectedTempImageFilePath = null;
				}

				mIsIconDelete = true;            		
				setAppBarRightTextEnabled(true);
			}
		}
	};	
	

	
	@Override
	public boolean onBackPressed() {
	
		// Back persists the name, photo and model locally but sends no PUT and leaves the
		// notification setting unchanged.
		saveDeviceInfo();
		
		try {
			mEtName.hideKeyboard();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return super.onBackPressed();
	}
	
	/**
	 * lock keys PUT 요청 
	 * 
	 * @param keyData
	 */
	private void requestLockKeysPut(KeyData keyData) {
		if( mLockKeysPutHandler!=null ) {
			return;	
		}

		mLockKeysPutHandler = new LockKeysPutHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
			@Override
			public void onResultOk(NetworkProtocolHandler handler) {
				mLockKeysPutHandler = null;
				hideProgress();
				
				// 스위치 변경하여 서버에 변경하였다면 로컬에서도 변경
				if( mDevice != null 
						&& mDevice.keyData != null ){
					// The switch value is copied only after the server has accepted the request,
					// then saved again.
					mDevice.keyData.standaloneNotificationSetting = mSwUnlockNotiSetting.isChecked();
					KeyManager.getInstance().save();
				}
				
				if(mRequestCode > 0){
					mParentFragment.onFragmentResult(mRequestCode , BaseActivity.RESULT_OK , null);
				}
				
				closeFragment();
			}

			@Override
			public boolean onError(int errorCode, NetworkProtocolHandler handler) {
				// On error the handler is cleared and the progress hidden, so the user can retry,
				// and the fragment stays open.
				mLockKeysPutHandler = null;
				hideProgress();
				return true;
			}
		});
		
		// Progress is shown before the request starts, and each callback hides it.
		showProgress();
		mLockKeysPutHandler.request(keyData);
	}
	
	
    private static final void printLog(String text) {
    	// Routed through the application logger under TAG.
    	SmartLivingApplication.printLog(TAG, text);
    }

}
