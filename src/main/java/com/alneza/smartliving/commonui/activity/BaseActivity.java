/*
 * Base activity that installs the shared main layout and runs the app's runtime-permission flow.
 * checkAllPermission and checkNewBLEPermission use getPermissionStatus to choose between
 * requesting permissions directly and showing a guide popup that points to the app's settings
 * page. Per-group flags in the PMSP SharedPreferences are written just before each request. They
 * let a later denial without rationale be told apart from a first-time request. A denial in the
 * combined request finishes the activity, and onActivityResult clears the stay-connected flag that
 * CommonUI.sendSMS set.
 */
package com.alneza.smartliving.commonui.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.popup.OkCancelDialogFragment;
import com.alneza.smartliving.commonui.popup.OkDialogFragment;
import com.alneza.smartliving.commonui.popup.PermissionGuidePopupFragment;
import com.alneza.smartliving3.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BaseActivity extends AppCompatActivity {
	protected static final boolean mDebug = false;
	protected static final boolean mShowLog = false;
	
	/**
	 * Container from activity_main that subclasses fill with their own views; it is assigned in
	 * onCreate and is null before that runs.
	 */
	protected RelativeLayout mContentContainer;
	protected String TAG = "";

	OkCancelDialogFragment gpsPerms = null;

	/**
	 * Request code used by CommonUI.sendSMS for the share chooser; onActivityResult watches for
	 * it.
	 */
	public static final int REQCODE_SHARE = 50002;
	/**
	 * Shared by checkAllPermission and checkNewBLEPermission, so a denial from either request ends
	 * the activity in onRequestPermissionsResult.
	 */
	private static final int REQCODE_PERMISSION_REQ_ALL = 50001;
    private static final int REQCODE_PERMISSION_REQ_LOCATION = 50010;
	/**
	 * SharedPreferences file holding one boolean per permission-group name, written by
	 * setShowAgainFlag.
	 */
	protected static final String PERMISSION_PREF = "PMSP";

	/**
	 * Results of getPermissionStatus: granted; never asked; denied with a rationale available; or
	 * asked before and now denied with no rationale.
	 */
	public enum PermissionStatus {
		GRANTED,STEP1_FIRST,STEP2_DENIED,STEP3_REQUESTED
	}
	/**
	 * Any subclass that calls super gets the activity_main layout and its content container.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mContentContainer = (RelativeLayout) findViewById(R.id.main_content_container);
	}

	/**
	 * Relaunches the app's launch activity; NEW_TASK together with CLEAR_TASK discards the current
	 * task's activities first.
	 */
	public void restart() {
		Intent intent = getPackageManager().getLaunchIntentForPackage(
				getBaseContext().getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// Permission processing
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Any denied entry, or an empty result array from an interrupted request, makes
		// isGrantedRequestPermission false and closes the activity.
		if (requestCode == REQCODE_PERMISSION_REQ_ALL) {
			if (!isGrantedRequestPermission(grantResults)) {
				finish();
			}
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


    public void showBLEPermissionDeniedDialog(){
        try {
            OkDialogFragment dlg = CommonUI.createOkDialog(
                    R.string.ble_permission_title,
                    R.string.ble_permission_details, null);
            // Dismissing the dialog, by OK or any other way, opens this app's details page in
            // system settings.
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            });
            // Exceptions from creating or showing the dialog are ignored, and then no dialog
            // appears.
            dlg.show(getSupportFragmentManager(), CommonUI.DLG_TAG_INFO);
        } catch (Exception e) {
        }
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Matches the chooser launched by CommonUI.sendSMS and lowers the flag it raised, whatever
		// the result code.
		if(requestCode==REQCODE_SHARE) {
			CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = false;
		}
	}

	protected boolean isGrantedRequestPermission(final int[] grantResults) {
		// Null or empty results count as not granted; otherwise a single PERMISSION_DENIED entry
		// is enough to fail.
		if (grantResults != null && grantResults.length > 0) {
			for (final int result : grantResults) {
				if (result == PackageManager.PERMISSION_DENIED) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Collects the missing permissions in their input order.
	 */
	protected String[] getNotGrantedPermission(final String[] permissions) {
		final List<String> list = new ArrayList<>();
		for (final String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				list.add(permission);
			}
		}
		if (!list.isEmpty()) {
			return list.toArray(new String[list.size()]);
		} else {
			// Returns null rather than an empty array when everything is granted; callers test for
			// null.
			return null;
		}
	}


	/**
	 * Worked cycle: the first call finds no rationale and no flag, giving STEP1_FIRST, and the
	 * caller then sets the flag and requests. After a plain denial, the rationale check gives
	 * STEP2_DENIED. Once the system stops offering a rationale while the flag is set, the result
	 * is STEP3_REQUESTED.
	 */
	protected PermissionStatus getPermissionStatus(final String group, final String permission) {
		PermissionStatus status = PermissionStatus.STEP1_FIRST;
		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
			status = PermissionStatus.GRANTED;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
			status = PermissionStatus.STEP2_DENIED;
		} else if (getShowAgainFlag(group)) {
			status = PermissionStatus.STEP3_REQUESTED;
		}
		return status;
	}

	public void checkAllPermission() {
		// The else-if chain stops at the first missing permission among storage, fine location,
		// phone state and camera; only whether one is missing matters, not which.
		boolean flag = false;
		// Local constants that are always true, so the camera and Bluetooth branches they guard
		// always run.
		final boolean  CAMERA_PERMISSION=true;
		final boolean  BLE_PERMISSION_S=true;

		// traditional permissions
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			flag = true;
		} else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			flag = true;
		} else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			flag = true;
		} else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			flag = true;
		}

		// From Android 12, BLUETOOTH_SCAN is checked too, but only when the four earlier checks
		// all passed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
			if(!flag  && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED){
				flag=true;
			}
		}

		if (flag) {
			String STORAGE_GROUP = "android.permission-group.STORAGE";
			String LOCATION_GROUP = "android.permission-group.LOCATION";
			String PHONE_GROUP = "android.permission-group.PHONE";
			String CAMERA_GROUP = "android.permission-group.CAMERA";
			String NEARBY_DEVICES="android.permission-group.NEARBY_DEVICES";

			// Any one group at STEP3_REQUESTED sends the user to the guide popup instead of a
			// request. Storage is considered only below Android 12, and the Bluetooth group only
			// from Android 12.
			boolean showPermissionGuidePopup = false;
			if (getPermissionStatus(LOCATION_GROUP, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionStatus.STEP3_REQUESTED) {
				showPermissionGuidePopup = true;
			} else if (getPermissionStatus(PHONE_GROUP, Manifest.permission.READ_PHONE_STATE) == PermissionStatus.STEP3_REQUESTED) {
				showPermissionGuidePopup = true;
			}else if (CAMERA_PERMISSION&&getPermissionStatus(CAMERA_GROUP, Manifest.permission.CAMERA) == PermissionStatus.STEP3_REQUESTED) {
				showPermissionGuidePopup = true;
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && getPermissionStatus(STORAGE_GROUP, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PermissionStatus.STEP3_REQUESTED) {
				showPermissionGuidePopup = true;
			}

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
				SmartLivingApplication.getSettings().isNewBLEPermissionDone();
				if(BLE_PERMISSION_S&&getPermissionStatus(NEARBY_DEVICES,Manifest.permission.BLUETOOTH_SCAN)==PermissionStatus.STEP3_REQUESTED) {
					showPermissionGuidePopup = true;
				}
			}

			if (showPermissionGuidePopup) {
				showPermissionGuidePopup();
			} else {
				String[] REQ_PERMISSIONS = new String[] {
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.READ_PHONE_STATE,
						Manifest.permission.CALL_PHONE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.CAMERA
				};

				String[] REQ_PERMISSIONS_WITHOUT_STORAGE = new String[] {
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.READ_PHONE_STATE,
						Manifest.permission.CALL_PHONE,
						Manifest.permission.CAMERA
				};

				// Android 12+ set, including the new BLE permissions
				String[] REQ_PERMISSIONS_Q = new String[] {
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.READ_PHONE_STATE,
						Manifest.permission.CALL_PHONE,
						Manifest.permission.BLUETOOTH_SCAN,
						Manifest.permission.BLUETOOTH_ADVERTISE,
						Manifest.permission.BLUETOOTH_CONNECT,
						Manifest.permission.CAMERA,
						Manifest.permission.POST_NOTIFICATIONS
				};
				// From Android 12 the list without storage but with the Bluetooth permissions is
				// used, with the notification permission only from Android 13. Below it,
				// WRITE_EXTERNAL_STORAGE is included.
				String[] ungranted = getNotGrantedPermission(REQ_PERMISSIONS_WITHOUT_STORAGE);
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
					ungranted = getNotGrantedPermission(REQ_PERMISSIONS);
				}  else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ){
					// copyOf drops the last entry, so POST_NOTIFICATIONS must stay last in
					// REQ_PERMISSIONS_Q. Below Android 13, the 9 entries become 8.
					ungranted = getNotGrantedPermission(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
							? REQ_PERMISSIONS_Q : Arrays.copyOf(REQ_PERMISSIONS_Q, REQ_PERMISSIONS_Q.length - 1));
				}

				// The show-again flags are written before the request, so if the user refuses in a
				// way that suppresses the rationale, the next check reads STEP3_REQUESTED.
				if (ungranted != null) {
					setShowAgainFlag(LOCATION_GROUP, true);
					setShowAgainFlag(PHONE_GROUP, true);
					if(CAMERA_PERMISSION){
						setShowAgainFlag(CAMERA_GROUP, true);
					}
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
						setShowAgainFlag(NEARBY_DEVICES, true);
					}

					if(Build.VERSION.SDK_INT <Build.VERSION_CODES.S){
						setShowAgainFlag(STORAGE_GROUP, true);
					}

					SmartLivingApplication.getSettings().setNewBLEPermissionDone(true);

					// The result returns to onRequestPermissionsResult under
					// REQCODE_PERMISSION_REQ_ALL, where any denial ends the activity.
					ActivityCompat.requestPermissions(this, ungranted, REQCODE_PERMISSION_REQ_ALL);
				}else{
					// all granted: ask for background location unless the user declined before
					boolean  mIsCanceledBkgndPerms=CommonInfo.isBackgroundLocationCanceled(getApplicationContext());
					// Runs only above Android 10 and only until the user has cancelled this prompt
					// once. OK opens the app's settings page rather than calling
					// requestPermissions.
					if(Build.VERSION.SDK_INT>Build.VERSION_CODES.Q&&!mIsCanceledBkgndPerms){
						String[] background = new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
						String[] bkgndGranted= getNotGrantedPermission(background);
						if( bkgndGranted != null){
							CommonUI.createOkCancelDialog(R.string.gps_permission_title, R.string.gps_permission_details, R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											callSystemSetting();
											dialog.dismiss();
										}
									},
									R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											// Storing the cancel through CommonInfo keeps the
											// prompt from appearing on later calls.
											CommonInfo.setBackgroundLocationCanceled(getApplicationContext(),true);
										}
									},true
							).show(getSupportFragmentManager(), CommonUI.DLG_TAG_INFO);
						}
					}
				}
			}
		}
	}

	// new BLE permissions
	public void checkNewBLEPermission() {
		// Any of the three Bluetooth permissions missing starts the flow. This method reads the
		// NEARBY_DEVICES flag but never writes it, so reaching STEP3 here depends on the flag
		// having been set elsewhere, such as by checkAllPermission.
		boolean flag = false;
		final  boolean BLE_PERMISSION_S=true;
		if(BLE_PERMISSION_S){
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				flag = true;
			}
			if (flag) {
				String NEARBY_DEVICES = "android.permission-group.NEARBY_DEVICES";
				boolean showPermissionGuidePopup = false;

				if (getPermissionStatus(NEARBY_DEVICES, Manifest.permission.BLUETOOTH_SCAN) == PermissionStatus.STEP3_REQUESTED) {
					showPermissionGuidePopup = true;
				}

				if (showPermissionGuidePopup) {
					showPermissionGuidePopup();
				} else {
					String[] REQ_PERMISSIONS_S = new String[]{
							Manifest.permission.BLUETOOTH_SCAN,
							Manifest.permission.BLUETOOTH_ADVERTISE,
							Manifest.permission.BLUETOOTH_CONNECT
					};

					String[] ungranted = getNotGrantedPermission(REQ_PERMISSIONS_S);
					// ungranted cannot be null here: flag was set only because one of these same
					// three permissions is missing. The shared request code makes a denial finish
					// the activity.
					ActivityCompat.requestPermissions(this, ungranted, REQCODE_PERMISSION_REQ_ALL);
				}
			}
		}
	}


	/**
	 * OK opens the app's settings page; Cancel also finishes this activity, so refusing the guide
	 * ends the screen.
	 */
	protected void showPermissionGuidePopup() {
		PermissionGuidePopupFragment dlg = new PermissionGuidePopupFragment();
		dlg.setOnClickOkListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callSystemSetting();
				dialog.dismiss();
			}
		});
		dlg.setOnClickCancelListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		dlg.show(getSupportFragmentManager(), "ppop");
	}

	/**
	 * Opens this app's details page in system settings through a package: URI.
	 */
	public void callSystemSetting() {
		startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:"+getPackageName())));
	}

	protected void setShowAgainFlag(String group, boolean value) {
		try {
			SharedPreferences preferences = getSharedPreferences(PERMISSION_PREF, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(group, value);
			// commit writes synchronously, so the flag is stored before the permission request
			// that follows it.
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected boolean getShowAgainFlag(String group) {
		try {
			SharedPreferences preferences = getSharedPreferences(PERMISSION_PREF, Context.MODE_PRIVATE);
			// A group never written reads false, which getPermissionStatus treats as never asked.
			return preferences.getBoolean(group, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void gotoMain() {

	}

	protected final void printLog(String msg){
	}

}
