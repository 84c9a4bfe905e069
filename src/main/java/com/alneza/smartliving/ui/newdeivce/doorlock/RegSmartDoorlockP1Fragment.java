/*
 * First page of a door-lock registration flow: it shows the location name of the parent's
 * temporary group, takes a lock name and lets the user attach a photo. A photo comes from the
 * camera or the gallery and goes through PhotoCropperActivity. The cropped file path is kept here
 * and in NewDeviceCacheData. Each name edit calls checkEnabledNext, which sets mEnabledNext and
 * pushes the indicator state to the parent. onClickedNext checks the fields, finds the group by
 * its name and rejects a duplicate lock name with a dialog. Otherwise it gives the group id and
 * name to the parent and lets the flow advance.
 */
package com.alneza.smartliving.ui.newdeivce.doorlock;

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
import com.alneza.smartliving3.R;

import java.io.File;

public class RegSmartDoorlockP1Fragment extends PageFragment {

	/**
	 * Set only by newInstance, so the no-argument constructor leaves it null; getTmpGroupId and
	 * updateIndicator check it for null.
	 */
	public RegSmartDoorlockFragment mParentFragment;
	
	/**
	 * Written only by checkEnabledNext and returned by isEnabledNext.
	 */
	private boolean mEnabledNext = false;
	private ExEditText mEtLocation;
	private ExEditText mEtName;
	private RelativeLayout mRlPhotoBase;
	private ImageView mIvPhoto;
	
	/**
	 * The three request codes route results in onActivityResult; CROP_FROM_CAMERA is used for the
	 * crop step after both camera and gallery picks.
	 */
	private static final int REQCODE_TAKE_PHOTO = 111;
	private static final int REQCODE_GALLERY = 112;
	private static final int CROP_FROM_CAMERA = 113;
	/**
	 * Kept after launching the camera so the crop step can read the capture and delete the capture
	 * file afterwards.
	 */
	private Uri mCaptureOutputUri = null;

	/**
	 * Path of the cropped image, copied into NewDeviceCacheData.mProfileTempPhotoPath; cleared
	 * again by the reset menu choice.
	 */
	String mSelectedTempImageFilePath = null;
	
	private LockPhotoBottomSheetDialog.OnClickMenuListener mOnClickMenuListener = new LockPhotoBottomSheetDialog.OnClickMenuListener() {
		@Override
		public void onCliickMenu(int type, Object obj) {
			// 0: take a photo, 1: pick from gallery, 2: reset to the default image
			if (type == 0) {
				// If no activity can handle image capture, the menu choice does nothing.
				if (CommonInfo.isIntentAvailableAction(getActivity().getApplicationContext(), MediaStore.ACTION_IMAGE_CAPTURE) == false) {
					return;
				}

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				try {
					// A null output URI starts nothing, and any exception while getting the URI or
					// starting the camera is dropped.
					mCaptureOutputUri = CommonInfo.getCaptureImageOutputUri(getActivity().getApplicationContext());
					if (mCaptureOutputUri != null) {
						intent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureOutputUri);
						CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
						startActivityForResult(intent, REQCODE_TAKE_PHOTO);
					}
				} catch (Exception e) {
				}
			} else if (type == 1) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
				// The chooser's result comes back under REQCODE_GALLERY.
				startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQCODE_GALLERY);

			} else if (type == 2) {
				mIvPhoto.setImageResource(R.drawable.add_smartdoorlock_6);
				// The default image is always restored, but the cached path is cleared and the
				// cropped file deleted only when a photo had been picked.
				if (mSelectedTempImageFilePath != null && mSelectedTempImageFilePath.length() > 0) {
					NewDeviceCacheData.getInstance().mProfileTempPhotoPath = null;
					File f = new File(mSelectedTempImageFilePath);
					if (f.exists()) f.delete();
					mSelectedTempImageFilePath = null;
				}
			}
		}
	};
	
	/**
	 * The parent reference is set on the field directly, while index and title go into the
	 * arguments bundle.
	 */
	public static RegSmartDoorlockP1Fragment newInstance(RegSmartDoorlockFragment parentFragment, int index, String title) {
		RegSmartDoorlockP1Fragment f = new RegSmartDoorlockP1Fragment();
		f.mParentFragment = parentFragment;
		f.setArguments(getPageArgs(index, title));
		return f;
	}
	
	/**
	 * Constructor
	 */
	public RegSmartDoorlockP1Fragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.registration_smart_doorlock_p1, container, false);

		mEtLocation = (ExEditText) v.findViewById(R.id.doorlock_location_name);
		// Read-only; it is filled from the group found through the parent's temporary group id.
		mEtLocation.setEnabled(false);
		
		mEtName = (ExEditText) v.findViewById(R.id.doorlock_name);
		mEtName.addTextChangeListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkEnabledNext();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		mRlPhotoBase = (RelativeLayout) v.findViewById(R.id.doorlock_photo_base);
		mRlPhotoBase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLockPhotoBottomSheetDialog();
			}
		});
		
		mIvPhoto = (ImageView) v.findViewById(R.id.doorlock_photo);
		mIvPhoto.setScaleType(ImageView.ScaleType.FIT_XY);
		
		// A null group id or an unknown group leaves the location field empty.
		GroupData gd = GroupManager.getInstance().getGroup(getTmpGroupId());
		if (gd != null) {
			mEtLocation.setInputText(gd.name);
		}
		
		return v;
	}

	/**
	 * Fills the default name only when the field is empty, so a name the user typed survives
	 * reselecting the page; the cursor is put at the end of the name.
	 */
	private void initUI() {
		if (mEtName.getInputText() == null || mEtName.getInputText().length() == 0) {
			String locationName = getString(R.string.default_lock_name);
			String name = KeyManager.getInstance().getDefaultName(locationName);
			mEtName.setInputText(name);
			mEtName.getEditTextWidget().setSelection(name.length());
			checkEnabledNext();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQCODE_TAKE_PHOTO) {
			if (resultCode == Activity.RESULT_OK) {
				// With no saved capture URI the camera result is ignored.
				if (mCaptureOutputUri != null) {
					try {
						Intent intent = new Intent( getContext(), PhotoCropperActivity.class );
						intent.putExtra( "EXTRA_PHOTO_URI_STRING", mCaptureOutputUri.toString() );
						CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
						startActivityForResult( intent, CROP_FROM_CAMERA );
					} catch( Exception e ) {
						e.printStackTrace();
					}
				}
			}
		} else if (requestCode == REQCODE_GALLERY) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Uri photoUri = data.getData();
					if (photoUri != null) {
						try {
							Intent intent = new Intent( getContext(), PhotoCropperActivity.class );
							intent.putExtra( "EXTRA_PHOTO_URI_STRING", photoUri.toString() );
							CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
							startActivityForResult( intent, CROP_FROM_CAMERA );
						} catch( Exception e ) {
							e.printStackTrace();
						}
					}
				}
			}
		} else if( requestCode == CROP_FROM_CAMERA ) {
			// Handled whatever resultCode is; only a non-null data intent and extras are required.
			if( data != null ) {
				Bundle extras = data.getExtras();
				if( extras != null) {
					String filePath = extras.getString( "RESULT_EXTRA_CROPPED_IMAGE_FILE_PATH" );
					mSelectedTempImageFilePath = filePath;
					// BitmapFactory.decodeFile returns null for an unreadable file, which leaves
					// the ImageView with no bitmap.
					final Bitmap resizedBitmap = BitmapFactory.decodeFile( filePath );
					mIvPhoto.setImageBitmap( resizedBitmap );

					NewDeviceCacheData.getInstance().mProfileTempPhotoPath = mSelectedTempImageFilePath;
			    }
				
				// The raw capture file named by mCaptureOutputUri is deleted once the crop
				// returns, using the URI's path.
				try {
					if (mCaptureOutputUri != null) {
						File f = new File(mCaptureOutputUri.getPath());
						if (f.exists()) f.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPageSelected(int index) {
		// Each time the page is shown, the location is refreshed, the keyboard opened and a
		// default name filled if needed.
		GroupData gd = GroupManager.getInstance().getGroup(getTmpGroupId());
		if (gd != null && mEtLocation != null) {
			mEtLocation.setInputText(gd.name);	
		}
		if (mEtName != null) {
			mEtName.showKeyboard();
		}
		initUI();
	}

	@Override
	public boolean isEnabledNext() {
		return mEnabledNext;
	}
	
	/**
	 * Next is enabled only when both fields are non-empty; for example, location "Home" with an
	 * empty name gives false and the parent gets updateIndicatorState(true, false).
	 */
	public void checkEnabledNext() {
		String loc = mEtLocation.getInputText().toString();
		String name = mEtName.getInputText().toString();
		if ( loc != null && loc.length() > 0 && name != null && name.length() > 0) {
			mEnabledNext = true;
			updateIndicator();
		} else {
			mEnabledNext = false;
			updateIndicator();
		}
	}
	
	private void showLockPhotoBottomSheetDialog() {
		LockPhotoBottomSheetDialog d = new LockPhotoBottomSheetDialog(getActivity(), mOnClickMenuListener);
		d.show();
	}
	
	
	@Override
	public boolean onClickedNext() {
		if (mEtName != null) {
			mEtName.hideKeyboard();
		}
		String loc = mEtLocation.getInputText().toString();
		String name = mEtName.getInputText().toString();
		if (    loc != null && loc.length() > 0 && 
				name != null && name.length() > 0) {

			// Steps run in this order: sync the keys, find the group by the location text, then
			// check the name for duplicates.
			KeyManager.getInstance().sync();
			
			// No group with that name returns false without any message.
			GroupData gd = GroupManager.getInstance().getGroupByName(loc);
			if (gd != null) {
				// addGroup runs before the duplicate check, so it runs even when the name is then
				// rejected.
				GroupManager.getInstance().addGroup(gd);
				if (KeyManager.getInstance().isDuplicated(name)) {
					// A duplicate name shows a popup and keeps the user on this page.
					CommonUI.createOkDialog(R.string.popup_message_02, null).show(getFragmentManager(), "dinfo");
				} else {
					// Passes the group id, the constant 1 and the name to the parent; true lets
					// the flow move on.
					mParentFragment.setNewDeviceInfoP1(gd.id, 1, name);
					return true;
				}
			}

		}
		return false;
	}

	private RegSmartDoorlockFragment getRegSmartDoorlockFragment() {
		return mParentFragment;
	}

	/**
	 * Null when there is no parent, and lookups then use a null group id.
	 */
	private String getTmpGroupId() {
		return (mParentFragment != null) ? mParentFragment.mTmpGroupId : null;
	}
	
	/**
	 * The first argument is always true; the second follows mEnabledNext.
	 */
	private void updateIndicator() {
		if (isEnabledNext() ) {
			if (getRegSmartDoorlockFragment() != null) {
				getRegSmartDoorlockFragment().updateIndicatorState(true, true);	
			}
		} else {
			if (getRegSmartDoorlockFragment() != null) {
				getRegSmartDoorlockFragment().updateIndicatorState(true, false);
			}
		}
	}

	@Override
	public void onDestroyView() {
		// The keyboard is hidden before the view is torn down.
		if (mEtName != null) {
			mEtName.hideKeyboard();
		}
		super.onDestroyView();
	}
}
