/*
 * Lists and manages the fingerprint credentials stored on a lock, and merges the slot numbers the
 * lock reports with names and image files kept locally per device. The slot list comes over BLE,
 * or over the network when the device is reached through a bridge; in that case a control request
 * is sent and its result is polled for afterwards. Adding a fingerprint works only over BLE: the
 * guide dialog switches the lock into add mode and arms a 25-second timeout. Closing the dialog
 * switches add mode off again, and BLE events trigger a reload of the list. Deleting one slot, or
 * every slot with slot value 255, ends in deletedCredential, which updates the adapter, the stored
 * map and the image files.
 */
package com.alneza.smartliving.ui.main.deviceset;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.classes.CredentialInfo;
import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.CallbackHandler;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.common.TimerTaskHandler;
import com.alneza.smartliving.common.Utils;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.popup.OkCancelDialogFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.netprotocol.v2.v2handler.DeviceCtrlHandler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlRes;
import com.alneza.smartliving.nprotocol.BleDeviceInfo;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.nprotocol.NEvent;
import com.alneza.smartliving.nprotocol.NMessageHelper;
import com.alneza.smartliving.nprotocol.NProtocolNormalDefaultListener;
import com.alneza.smartliving.nprotocol.pdu.AlarmReportData;
import com.alneza.smartliving.nprotocol.pdu.ConnectionData;
import com.alneza.smartliving.nprotocol.pdu.CredentialListData;
import com.alneza.smartliving.nprotocol.pdu.GetTraceData;
import com.alneza.smartliving.nprotocol.pdu.SettingsData;
import com.alneza.smartliving.settings.Settings;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class DeviceSetKeyManagementFingerprintFragment extends DeviceSetCredentialBaseFragment {
	private static final boolean mDebug = false;
	/**
	 * The tag is empty unless mDebug is true, so log output carries no class name in normal
	 * builds.
	 */
	private static final String TAG = mDebug ? DeviceSetKeyManagementFingerprintFragment.class.getSimpleName() : "";
	private static final boolean mShowLog = mDebug&true;
	private static final void printLog(String s){SmartLivingApplication.printLog(TAG,s);}

	/**
	 * Set only by showFragment. It is stored here but never read elsewhere in this class.
	 */
	public BaseFragment mRootFragment;
	/**
	 * The add-fingerprint guide dialog. It stays non-null after being shown and is cleared only by
	 * hideNewFingerprintKeyGuideDialog, so callers null-check it before use.
	 */
	KeyManagementTabGuideDialogFragment mNewFingerprintDlg;

	private LinearLayout mLlNewKey;
	private TextView mTvGuide;
	private TextView mTvGuideLink;
	private LinearLayout mLlEmpty;
	private RecyclerView mRvCardList;
	private KeyManagementAdapter mAdptCredential;
	private OkCancelDialogFragment mDlgDelete;
	/**
	 * Occupied credentials, sorted by ascending slot number. getNewSlot depends on that order to
	 * find the first free slot. A null value means the list has not been loaded yet.
	 */
	private List<CredentialInfo> mLstCredential;
	/**
	 * Locally saved name and image per credential, keyed by the two-digit credential type value
	 * followed by the two-digit slot. It is loaded and saved per device module address through
	 * CommonInfo.
	 */
	private Map<String, CommonInfo.CredentialMapInfo> mMapCredentialMapInfo;

	public DeviceData mDevice;
	private CredentialListData mCredentialList;

	private TimerTask mAddFingerprintTimerTask;
	/**
	 * True only between a successful start-add-mode response and the next cancel, timeout or event
	 * 82. The dialog handlers check it to decide whether the lock must be told to leave add mode.
	 */
	private boolean mSettingMode = false;

	/**
	 * Non-null while a network request is in flight. Both network request methods return early
	 * when it is set, so only one runs at a time. Every callback path resets it to null.
	 */
	private DeviceCtrlHandler mDeviceCtrlHandler;

	/**
	 * Built with this fragment and the name of the BLE list request method. It is scheduled after
	 * the lock leaves add mode so that the list is reloaded.
	 */
	Callback mCbGetFingerprintCredential = new Callback(this, "requestBle74B1GetRegisteredCredentials");

	/**
	 * Number of slots the lock reports as supported. It stays 0 until a list response arrives, and
	 * getNewSlot bounds its search by it.
	 */
	private int mNumOfSupported = 0;

	private SettingsData.LockOperationMode mLockOpMode = SettingsData.LockOperationMode.NORMAL;

	/**
	 * Reuses the fragment already registered under this tag, if there is one, and overwrites its
	 * state. mDevice and mLockOpMode must be set here before the view is created, because
	 * getContentView hands them to the adapter and its click handler reads mDevice.
	 */
	public static void showFragment(BaseActivity parent, BaseFragment rootFragment, BaseFragment parentFragment, int requestCode, SettingsData.LockOperationMode lockOpMode, DeviceData device){
		DeviceSetKeyManagementFingerprintFragment fragment = (DeviceSetKeyManagementFingerprintFragment) parent.getSupportFragmentManager().findFragmentByTag("DeviceSetKeyManagementFingerprintFragment");
		if(fragment == null){
			fragment = new DeviceSetKeyManagementFingerprintFragment();
		}
		fragment.mParentActivity = parent;
		fragment.mRootFragment = rootFragment;
		fragment.mRequestCode = requestCode;
		fragment.mParentFragment = parentFragment;
		fragment.mLockOpMode = lockOpMode;
		fragment.mDevice = device;
		BaseFragment.showFragment(parent, R.id.top_content_container, fragment, false, 1);
	}

	@Override
	protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.device_set_key_management_fingerprint, null, false);

		mLlNewKey = (LinearLayout) root.findViewById(R.id.device_set_key_management_fingerprint_add_base);
		mLlNewKey.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adding a fingerprint needs direct BLE, so for bridge connections the parent
				// fragment shows a blocking popup instead.
				if(mDevice.isBridgeConnection()) {
					mParentFragment.showBridgeBlockPopup();
				} else {
					showNewFingerprintKeyGuideDialog();
				}
			}
		});
		mTvGuide = (TextView) root.findViewById(R.id.device_set_key_management_fingerprint_guide);

		mTvGuideLink = (TextView) root.findViewById(R.id.device_set_key_management_fingerprint_link);
		mTvGuideLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		mLlEmpty = (LinearLayout) root.findViewById(R.id.device_set_key_management_fingerprint_empty_base);
		mRvCardList = (RecyclerView) root.findViewById(R.id.device_set_key_management_fingerprint_list);
		mRvCardList.setLayoutManager(new LinearLayoutManager(getContext()));
		// The adapter receives the lock mode and credential type. It also gets this fragment, so
		// it can call back into the edit and delete logic.
		mAdptCredential = new KeyManagementAdapter(mParentActivity, mParentFragment, this, mDevice, mLockOpMode,CredentialInfo.CredentialType.FINGERPRINT);
		mRvCardList.setAdapter(mAdptCredential);

		initAppBar();
		initUI();

		// initData runs last because its responses fill the adapter and views that were set up
		// just before it.
		initData();

		return root;
	}

	private void initAppBar() {
		setVisibleAppBar(true);
		setAppBarTheme(AppBar.AppBarTheme.LIGHT);

		setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE_TEXT);
		setAppBarLeftImage(AppBar.LeftImageType.BACK, mOnClickAppBarLeft);
		if(mLockOpMode == SettingsData.LockOperationMode.NORMAL) {
			setAppBarRightText(R.string.delete_all, mOnClickAppBarRight);
		} else {
			setAppBarRightText(R.string.edit, mOnClickAppBarRight);
		}
		// Stays disabled until a non-empty list arrives, so delete or edit cannot be pressed on an
		// unloaded list.
		setAppBarRightTextEnabled(false);
		setAppBarTitle(getString(R.string.APP_BAR_TITLE_36_1));
		setVisibleAppBarShadow(true);
	}

	private void initUI() {
		getBackgroundHandler();
		updateEmptyUI();
	}

	private void initData() {
		// A null map stops the screen, because every later step reads and writes this map.
		mMapCredentialMapInfo = CommonInfo.getCredentialMapInfo(mParentActivity, mDevice.keyData.module_bdaddr, CredentialInfo.CredentialType.FINGERPRINT.v);
		if(mMapCredentialMapInfo == null) {
			closeFragment();
			return;
		}
		if(mDevice.isBridgeConnection()) {
			requestNet74B1GetRegisteredCredentials();
		}else {
			// The listener is needed only for BLE, because the events it handles reload the list
			// over BLE.
			BleDeviceManager.getInstance().addNProtocolNormalListener(mNProtocolNormalListener);

			requestBle74B1GetRegisteredCredentials();
		}
		mSettingMode = false;
	}


	private void updateEmptyUI() {
		// A null list (not loaded yet) and an empty list both show the empty view.
		boolean isEmpty = mLstCredential == null || mLstCredential.size() <= 0 ? true : false;
		if(isEmpty) {
			mLlEmpty.setVisibility(View.VISIBLE);
			mRvCardList.setVisibility(View.GONE);
		} else {
			mLlEmpty.setVisibility(View.GONE);
			mRvCardList.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent intent) {
		// Request code 5011 refreshes the rows when the result is OK. Every other code goes to the
		// base class.
		if(requestCode == 5011) {
			if (resultCode == Activity.RESULT_OK) {
				mAdptCredential.notifyDataSetChanged();
			}
		} else {
			super.onFragmentResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registers the BLE listener again after the fragment was stopped.
		if(!mDevice.isBridgeConnection()) {
			BleDeviceManager.getInstance().addNProtocolNormalListener(mNProtocolNormalListener);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The pending timeout and the guide dialog are dropped when the fragment stops. Cancelling
		// the dialog lets its dismiss listener tell the lock to leave add mode if add mode is
		// active. The BLE listener is removed so that events no longer reach a stopped fragment.
		cancelFingerprintTimerTask();
		hideNewFingerprintKeyGuideDialog();
		BleDeviceManager.getInstance().removeNProtocolNormalListener(mNProtocolNormalListener);
	}

	private void showNewFingerprintKeyGuideDialog() {
		// A return value of 0 from getNewSlot means every supported slot is taken, so a message
		// replaces the guide.
		if(getNewSlot() == 0){
			CommonUI.createOkDialog(R.string.credential_message_06, null).show(getFragmentManager(), "dinfo");
		}else {

			mNewFingerprintDlg = new KeyManagementTabGuideDialogFragment();
			mNewFingerprintDlg.setTitle(R.string.DIALOG_TITLE_36_10);
			mNewFingerprintDlg.setTab1(R.string.DIALOG_TITLE_OPTION_36_11, R.drawable.guideimg_fingerprint_anim_list, R.string.GUIDE_TEXT_36_13);
			mNewFingerprintDlg.setTab2(R.string.DIALOG_TITLE_OPTION_36_12, R.drawable.guideimg_fingerprint_scan_anim_list, R.string.GUIDE_TEXT_36_13_1);
			mNewFingerprintDlg.setOkControl(R.string.start, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mSettingMode == false) {
						// The OK control stays disabled while the start request is pending. The
						// start handler's error callback enables it again so the user can retry.
						mNewFingerprintDlg.enableOkControl(false);
						requestBle74B4ChangeToAddUserCredentialMode(true);
					}
				}
			});
			mNewFingerprintDlg.setCancelControl(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mSettingMode == true) {
						cancelFingerprintTimerTask();
						requestBle74B4ChangeToAddUserCredentialMode(false);
					}
					// The flag is cleared before dismiss(). If dismissing runs the dismiss
					// listener, that listener then sends no second cancel request.
					mSettingMode = false;
					mNewFingerprintDlg.dismiss();
				}
			});
			mNewFingerprintDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// This covers dismissals that do not go through the cancel control, such as
					// the timeout or stopping the fragment. The lock still gets told to leave add
					// mode.
					if (mSettingMode == true) {
						cancelFingerprintTimerTask();
						requestBle74B4ChangeToAddUserCredentialMode(false);
					}
					mSettingMode = false;
				}
			});
			mNewFingerprintDlg.show(getFragmentManager(), "KeyManagementTabGuideDialogFragment");
		}
	}

	private void hideNewFingerprintKeyGuideDialog() {
		// Exceptions are swallowed here. The dialog may already be gone, for example getDialog()
		// can return null once it was dismissed.
		try {
			if(mNewFingerprintDlg != null && mNewFingerprintDlg.isAdded()) {
				mNewFingerprintDlg.getDialog().cancel();
				mNewFingerprintDlg = null;
			}
		} catch (Exception e) {

		}

	}

	public Settings getSettings(){
		return SmartLivingApplication.getApp().getSettings();
	}

	View.OnClickListener mOnClickAppBarLeft = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// In edit mode, back only leaves edit mode and clears the selection. Otherwise it
			// returns RESULT_OK to the parent fragment, then closes this one.
			if(mAdptCredential.mIsEditMode){
				initializeNormalModeAppBar();
				mAdptCredential.initSelectedItem();
			} else {
				if (mParentFragment != null) {
					mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
				}
				closeFragment();
			}
		}
	};

	View.OnClickListener mOnClickAppBarRight = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// In NORMAL mode the right button deletes every slot at once (slot 255). In ADVANCE
			// mode the first press enters edit mode, and a later press deletes the single selected
			// slot.
			if(mLockOpMode == SettingsData.LockOperationMode.NORMAL){
				showDeletePopup(255);
			} else {
				if (mAdptCredential.mIsEditMode == false) {
					changeEditModeAppBar();
				} else {
					int selected = mAdptCredential.getSelectedItemIndex();
					if (selected != AdapterView.INVALID_POSITION) {
						int slot = mAdptCredential.getSelectedSlot();
						showDeletePopup(slot);
					} else {
						CommonUI.showToast(mParentActivity, R.string.credential_message_01);
					}
				}
			}

		}
	};

	private void notifyDataSetChanged() {
		// List responses arrive on callback threads, so the view updates are posted to the UI
		// thread.
		mParentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateEmptyUI();
				mAdptCredential.notifyDataSetChanged();
			}
		});

	}

	private void showDeletePopup(final int slot){
		// If a delete dialog is already on screen, no second one is stacked on top.
		if(mDlgDelete != null && mDlgDelete.getDialog() != null && mDlgDelete.getDialog().isShowing()){
			return;
		}
		// Slot 255 selects the delete-all wording. Any other slot uses the single-delete wording.
		mDlgDelete = CommonUI.createOkCancelDialog((slot == 255 ? R.string.DIALOG_CONTENTS_36_7 : R.string.DIALOG_CONTENTS_37_3), -1, R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The selection is checked again at confirm time, because a single delete acts on
				// the selected adapter row. A delete-all needs no selection.
				if(mAdptCredential.getSelectedItemIndex() != AdapterView.INVALID_POSITION || slot == 255) {
					if(mDevice.isBridgeConnection()) {
						requestNet51DeleteUserCredential(slot);
					} else {
						requestBle51DeleteUserCredential(slot);
					}
				} else {
					CommonUI.showToast(mParentActivity, R.string.credential_message_01);
				}
				mDlgDelete.dismiss();
				mDlgDelete = null;
			}
		}, R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDlgDelete.dismiss();
				mDlgDelete = null;
			}
		}, true);
		try {
			// show() may throw if the fragment state no longer allows a transaction. The error is
			// logged and the popup is not shown.
			mDlgDelete.show(getFragmentManager(), "dinfo");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the lowest free slot, counting from 1, by walking the slot-sorted list until the
	 * first slot number that is ahead of its position. For example, with 5 supported and slots
	 * [1,2,4], position 2 holds 4, which is greater than 3, so it returns 3. With [1,2,3] the list
	 * runs out and it returns 4. With [1,2,3,4,5] it returns 0, meaning full. A null or empty list
	 * returns 1 without checking mNumOfSupported.
	 */
	public int getNewSlot() {
		if(mLstCredential != null && mLstCredential.size() > 0){
			for(int i = 0 ; i < mNumOfSupported ; i++){
				if(i >= mLstCredential.size()) return i+1;
				CredentialInfo info = mLstCredential.get(i);
				if(info == null) return i+1;
				if(info.slot > i+1) return i+1;
			}
			return 0;
		}else {
			return 1;
		}
	}

	public void initializeNormalModeAppBar() {
		setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE_TEXT);
		setAppBarLeftImage(AppBar.LeftImageType.BACK, mOnClickAppBarLeft);
		if(mLockOpMode == SettingsData.LockOperationMode.NORMAL) {
			setAppBarRightText(R.string.delete_all, mOnClickAppBarRight);
		} else {
			setAppBarRightText(R.string.edit, mOnClickAppBarRight);
		}

		// The right button is enabled only when the adapter has rows. An empty list leaves nothing
		// to edit or delete.
		boolean enable = false;
		if(mAdptCredential != null) {
			mAdptCredential.mIsEditMode = false;
			mAdptCredential.notifyDataSetChanged();
			if(mAdptCredential.getItemCount() > 0) enable = true;
		}
		setAppBarRightTextEnabled(enable);
	}

	public void changeEditModeAppBar() {
		// Edit mode swaps the back arrow for a cancel text. Both stay wired to mOnClickAppBarLeft,
		// which leaves edit mode when pressed.
		mAdptCredential.mIsEditMode = true;
		mAdptCredential.notifyDataSetChanged();
		setAppBarType(AppBar.AppBarType.L1_TEXT_TITLE_TEXT);
		setAppBarLeftText(R.string.cancel, mOnClickAppBarLeft);
		if(mLockOpMode == SettingsData.LockOperationMode.ADVANCE) {
			setAppBarRightText(R.string.delete, mOnClickAppBarRight);
		}else {
			setAppBarRightText(R.string.delete_all, mOnClickAppBarRight);
		}
	}

	/**
	 * Runs on the UI thread because it is called from BLE and network callbacks. slot 255 clears
	 * everything. Any other slot removes the adapter row at the current selection index, not the
	 * row found by slot. That makes it rely on the selection that was made when the delete was
	 * confirmed.
	 */
	public void deletedCredential(final int slot) {
		mParentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int selected = mAdptCredential.getSelectedItemIndex();
				final String msg;
				if(slot == 255) {
					mAdptCredential.deleteAllData();
					// Each stored image file is deleted before the map is cleared. Otherwise the
					// files would stay on disk with no entry pointing to them.
					Iterator<CommonInfo.CredentialMapInfo> iter = mMapCredentialMapInfo.values().iterator();
					while(iter.hasNext()) {
						CommonInfo.CredentialMapInfo mapInfo = iter.next();
						if(mapInfo != null && mapInfo.imageName != null && mapInfo.imageName.length() > 0) {
							Utils.deleteFile(mapInfo.imageName);
						}
					}
					mMapCredentialMapInfo.clear();

					CommonInfo.setCredentialMapInfo(mParentActivity, mDevice.keyData.module_bdaddr, CredentialInfo.CredentialType.FINGERPRINT.v, mMapCredentialMapInfo);
					CommonUI.showToast(mParentActivity, R.string.credential_message_75);
				} else {
					mAdptCredential.deleteData(selected);
					// The key format matches the one used when the list was built. Slot 3, for
					// example, gives the credential type value as two digits followed by "03".
					String mapKey = String.format("%02d%02d", CredentialInfo.CredentialType.FINGERPRINT.v, slot);
					CommonInfo.CredentialMapInfo mapInfo = mMapCredentialMapInfo.get(mapKey);
					if(mapInfo != null && mapInfo.imageName != null && mapInfo.imageName.length() > 0) {
						Utils.deleteFile(mapInfo.imageName);
					}
					mMapCredentialMapInfo.remove(mapKey);
					CommonInfo.setCredentialMapInfo(mParentActivity, mDevice.keyData.module_bdaddr, CredentialInfo.CredentialType.FINGERPRINT.v, mMapCredentialMapInfo);
					msg = getString(R.string.credential_message_76, slot);
					CommonUI.showToast(mParentActivity, msg);
				}
				// Restoring the normal app bar also leaves edit mode and enables or disables the
				// right button according to the rows left.
				initializeNormalModeAppBar();
			}
		});
	}

	public void requestBle74B1GetRegisteredCredentials() {

		String macAddress = mDevice.keyData.getDeviceMacAddress();
		final int cType = CredentialInfo.CredentialType.FINGERPRINT.v;
		BleDeviceManager.getInstance().request74B1GetRegisteredCredentials(macAddress, cType, new NEvent.OnEventListener() {
			@Override
			public void onData(String address, int cmdId, int value, String text, Object data) {
				// Responses that are not a CredentialListData are ignored. The same is true of
				// errors, which the empty onError below leaves unhandled.
				if(data instanceof CredentialListData) {

					CredentialListData credentialList = (CredentialListData) data;
					mCredentialList = credentialList;
					if (credentialList != null) {
						mNumOfSupported = credentialList.numOfSupported;
						if(credentialList.numOfOccupied != null && credentialList.numOfOccupied.size() > 0) {
							mLstCredential = new ArrayList<>();
							// Each occupied slot becomes a row. It takes its name and image from
							// the local map when an entry exists, and otherwise has no name.
							for(int slot : credentialList.numOfOccupied) {
								CredentialInfo info = new CredentialInfo(CredentialInfo.CredentialType.getCode(cType), slot);
								String mapKey = String.format("%02d%02d", cType, slot);
								CommonInfo.CredentialMapInfo mapInfo = mMapCredentialMapInfo.get(mapKey);
								if(mapInfo != null) {
									info.name = mapInfo.name;
									info.imageUrl = mapInfo.imageName;
								}
								mLstCredential.add(info);
							}
							// The lock's slot order is not relied on. Sorting ascending is what
							// getNewSlot needs to find gaps.
							Collections.sort(mLstCredential, new Comparator<CredentialInfo>() {
								@Override
								public int compare(CredentialInfo t1, CredentialInfo t2) {
									return Integer.compare(t1.slot, t2.slot);
								}
							});
							mAdptCredential.setData(mLstCredential);
							// This calls the private helper, which posts the empty-view update and
							// the adapter refresh to the UI thread.
							notifyDataSetChanged();
							final int numOfSupported = (credentialList != null ? credentialList.numOfSupported : 0);
							mParentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// getString throws if the fragment is no longer attached when
									// the post runs, so the guide text is skipped in that case.
									try {
										if (numOfSupported != 0) {
											String message = getString(R.string.GUIDE_TEXT_36_2_num, numOfSupported);
											mTvGuide.setText(message);
										} else {
											mTvGuide.setText(R.string.GUIDE_TEXT_36_2);
										}
									} catch (Exception e) {

									}
									// The right button is enabled only when the list is non-empty
									// and edit mode is off. In edit mode the button already shows
									// delete.
									if(mAdptCredential.mIsEditMode == false) {
										runOnUiThreadSetAppBarRightTextEnabled(true);
									}
								}
							});
						} else {
							// An empty result still replaces the list with an empty one.
							// updateEmptyUI then shows the empty view instead of stale rows.
							mLstCredential = new ArrayList<>();
							mAdptCredential.setData(mLstCredential);
							notifyDataSetChanged();
							final int numOfSupported = (credentialList != null ? credentialList.numOfSupported : 0);
							mParentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if (numOfSupported != 0) {
											String message = getString(R.string.GUIDE_TEXT_36_2_num, numOfSupported);
											mTvGuide.setText(message);
										} else {
											mTvGuide.setText(R.string.GUIDE_TEXT_36_2);
										}
									} catch (Exception e) {

									}
								}
							});
						}
					}
				}

			}

			@Override
			public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {

			}
		});
	}

	/**
	 * In ADVANCE mode the lock is given the first free slot. In NORMAL mode it gets 255, which
	 * lets the lock choose. getNewSlot is checked again here, so a full lock stops before any
	 * request is sent, and this holds for the cancel request too.
	 */
	public void requestBle74B4ChangeToAddUserCredentialMode(final boolean start) {
		String macAddress = mDevice.keyData.getDeviceMacAddress();
		int cType = CredentialInfo.CredentialType.FINGERPRINT.v;
		int slot;
		if(mLockOpMode == SettingsData.LockOperationMode.ADVANCE) {
			slot = getNewSlot();
			if(slot == 0) {
				CommonUI.createOkDialog(R.string.credential_message_06, null).show(getFragmentManager(), "dinfo");
				return;
			}
		} else {
			slot = 255;
		}

		int addMode = start ? 0 : 255;	//255 means "Cancel"

		BleDeviceManager.getInstance().request74B4ChangeToAddUserCredentialMode(macAddress, cType, slot, addMode,  new NEvent.OnEventListener() {
			@Override
			public void onData(String address, int cmdId, int value, String text, Object data) {
				// The flag follows the request only once the lock has answered. A start arms the
				// timeout. A cancel reloads the list after 500 ms, because a fingerprint may have
				// been registered before cancelling.
				mSettingMode = start ? true : false;
				if(start) {
					setFingerprintTimerTask();
				} else {
					CallbackHandler.getInstance().runLaterOnce(mCbGetFingerprintCredential, 500);
				}
			}
			@Override
			public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
				// When the request fails, add mode is treated as off and the OK control comes back
				// so the user can try again.
				mSettingMode = false;
				if(mNewFingerprintDlg != null) {
					mNewFingerprintDlg.enableOkControl(true);
				}
			}
		});
	}

	private void setFingerprintTimerTask() {
		// The Timer thread hands the work to the UI thread, because the timeout touches the
		// dialog.
		mAddFingerprintTimerTask = new TimerTask() {
			@Override
			public void run() {
				mParentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onAddFingerprintTimeout();
						mAddFingerprintTimerTask = null;
					}
				});
			}
		};
		// The delay is 1000 * 25 = 25,000 ms for the user to finish scanning before the dialog is
		// closed.
		TimerTaskHandler.getTimer().schedule(mAddFingerprintTimerTask, 1000 * 25);
	}

	private void cancelFingerprintTimerTask() {
		if(mAddFingerprintTimerTask != null) {
			mAddFingerprintTimerTask.cancel();
			mAddFingerprintTimerTask = null;
		}
	}

	private void onAddFingerprintTimeout() {
		// The flag is cleared before cancelling. The dismiss listener, if it runs, then sends no
		// cancel request for this timeout.
		mSettingMode = false;
		if(mNewFingerprintDlg != null) {
			try {
				mNewFingerprintDlg.getDialog().cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private BleDeviceManager.NProtocolNormalListener mNProtocolNormalListener = new NProtocolNormalDefaultListener() {
		@Override
		public void onEvent(BleDeviceInfo bleDeviceInfo, int eventType, int resultCode, Object resultData) {
			// Event 82 ends the add flow: it closes the dialog, stops the timeout and clears
			// setting mode. Events 82 and 83 both reload the list after 200 ms on the background
			// handler. Every other event type is ignored.
			if (eventType == 82) {
				if(mNewFingerprintDlg != null) {
					mNewFingerprintDlg.dismiss();
				}
				cancelFingerprintTimerTask();
				mSettingMode = false;
				getBackgroundHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						requestBle74B1GetRegisteredCredentials();
					}
				}, 200);
			} else if(eventType == 83) {
				getBackgroundHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						requestBle74B1GetRegisteredCredentials();
					}
				}, 200);
			}
		}

		@Override
		public void onError(int errorCode, BleDeviceInfo bleDeviceInfo, int reason1, int reason2) {

		}
		@Override
		public void onCompletedBridgeProvision(BleDeviceInfo bleDeviceInfo, int state) {

		}
		@Override
		public void onConnected(BleDeviceInfo bleDeviceInfo, ConnectionData connectionData) {

		}

		@Override
		public void onProgress(BleDeviceInfo bleDeviceInfo, int what, int total) {

		}

		@Override
		public void onTraceData(BleDeviceInfo bleDeviceInfo, GetTraceData traceData) {

		}

		@Override
		public void onDeletedKey(BleDeviceInfo bleDeviceInfo, String cmdSet) {

		}

		@Override
		public void onAlarmReportData(BleDeviceInfo bleDeviceInfo, AlarmReportData alarmReportData) {

		}
	};

	private void requestBle51DeleteUserCredential(final int slot) {
		String macAddress = mDevice.keyData.getDeviceMacAddress();
		int cType = CredentialInfo.CredentialType.FINGERPRINT.v;

		// Success goes to deletedCredential with the same slot, where 255 means all. Errors are
		// ignored, so the list stays unchanged.
		BleDeviceManager.getInstance().request51DeleteUserCredential(macAddress, cType, slot, new NEvent.OnEventListener() {
			@Override
			public void onData(String address, int cmdId, int value, String text, Object data) {
				deletedCredential(slot);
			}

			@Override
			public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {

			}
		});
	}


	/**********************************************
	 * 	Network
	 **********************************************/

	public void requestNet74B1GetRegisteredCredentials() {
		// Returns early while another network request is in flight. The callbacks below reset the
		// handler field to null on every path.
		if(mDeviceCtrlHandler != null) {
			return;
		}
		mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
			@Override
			public boolean onError(int error, NetworkProtocolHandler handler) {
				mDeviceCtrlHandler = null;
				hideProgress();
				// A failure of the control request closes the screen, since no list could be
				// loaded.
				closeFragment();
				return false;
			}

			@Override
			public void onResultOk(NetworkProtocolHandler handler) {
				mDeviceCtrlHandler = null;
				if(handler.m_res == null || !(handler.m_res instanceof DeviceCtrlRes)) {
					hideProgress();
					return;
				} else {
					DeviceCtrlRes ctrlRes = ((DeviceCtrlRes)handler.m_res);
					final String bdAddr = mDevice.keyData.module_bdaddr;
					DeviceCtrlData data = (DeviceCtrlData) ctrlRes.getData();
					// A non-empty transaction id other than "0" means the result must be fetched
					// separately. The fetch is polled after 500 ms through the base class
					// callback, tagged "74B1Op". Without a transaction id, the progress indicator
					// is just hidden.
					if(data != null && data.tid != null && !data.tid.equals("0")) {
						CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500,
								new NMessageHelper.OnEventListener() {
									@Override
									public void onData(final NetworkProtocolHandler The, final int eventCode, final int errorCode, final String eventName, Object data) {

										mDeviceCtrlHandler = null;
										hideProgress();
										if(data instanceof CredentialListData) {

											CredentialListData credentialList = (CredentialListData) data;
											if (credentialList != null) {
												mNumOfSupported = credentialList.numOfSupported;
												if(credentialList.numOfOccupied != null && credentialList.numOfOccupied.size() > 0) {
													mLstCredential = new ArrayList<>();
													// The list is built the same way as on the BLE path,
													// with the credential type fixed to FINGERPRINT.
													for(int slot : credentialList.numOfOccupied) {
														CredentialInfo info = new CredentialInfo(CredentialInfo.CredentialType.FINGERPRINT, slot);
														String mapKey = String.format("%02d%02d", CredentialInfo.CredentialType.FINGERPRINT.v, slot);
														CommonInfo.CredentialMapInfo mapInfo = mMapCredentialMapInfo.get(mapKey);
														if(mapInfo != null) {
															info.name = mapInfo.name;
															info.imageUrl = mapInfo.imageName;
														}
														mLstCredential.add(info);
													}
													Collections.sort(mLstCredential, new Comparator<CredentialInfo>() {
														@Override
														public int compare(CredentialInfo t1, CredentialInfo t2) {
															return Integer.compare(t1.slot, t2.slot);
														}
													});

													mAdptCredential.setData(mLstCredential);
													notifyDataSetChanged();
													final int numOfSupported = (credentialList != null ? credentialList.numOfSupported : 0);
													mParentActivity.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															if (numOfSupported != 0) {
																String message = getString(R.string.GUIDE_TEXT_36_2_num, numOfSupported);
																mTvGuide.setText(message);
															}
															if(mAdptCredential.mIsEditMode == false) {
																setAppBarRightTextEnabled(true);
															}
														}
													});

												} else {
													// In this empty branch mLstCredential and the
													// adapter are not replaced. Only the guide text
													// changes.
													final int numOfSupported = (credentialList != null ? credentialList.numOfSupported : 0);
													mParentActivity.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															if (numOfSupported != 0) {
																String message = getString(R.string.GUIDE_TEXT_36_2_num, numOfSupported);
																mTvGuide.setText(message);
															} else {
																mTvGuide.setText(R.string.GUIDE_TEXT_36_2);
															}
														}
													});
												}

											}
										} else {

											// A poll result that is not a CredentialListData is
											// treated like a failure and closes the screen.
											closeFragment();
										}
									}

									@Override
									public void onError(final NetworkProtocolHandler The, final int eventCode, final int responseCode,
														 final int errorCode, final String eventName, Object userData) {
										mDeviceCtrlHandler = null;
										hideProgress();

										closeFragment();
									}
								},
								"74B1Op", data.tid, bdAddr, handler);
					} else {
						hideProgress();
					}
				}
			}
		});
		// The progress indicator is shown after the handler exists. Each callback above hides it
		// again, except when the initial response has no usable result.
		showProgress();
		int cType = CredentialInfo.CredentialType.FINGERPRINT.v;
		mDeviceCtrlHandler.request74B1GetRegisteredCredentials(mDevice.keyData, cType);
	}

	/**
	 * This is the network counterpart of requestBle51DeleteUserCredential, with the same
	 * single-request guard. Here failures only hide progress and leave the list as it was.
	 */
	public void requestNet51DeleteUserCredential(final int slot) {
		if(mDeviceCtrlHandler != null) {
			return;
		}
		mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
			@Override
			public boolean onError(int error, NetworkProtocolHandler handler) {
				mDeviceCtrlHandler = null;
				hideProgress();
				closeFragment();
				return false;
			}

			@Override
			public void onResultOk(NetworkProtocolHandler handler) {
				mDeviceCtrlHandler = null;
				if(handler.m_res == null || !(handler.m_res instanceof DeviceCtrlRes)) {
					return;
				} else {
					DeviceCtrlRes ctrlRes = ((DeviceCtrlRes)handler.m_res);
					final String bdAddr = mDevice.keyData.module_bdaddr;
					DeviceCtrlData data = (DeviceCtrlData) ctrlRes.getData();
					// The deletion is confirmed through a follow-up poll tagged "5100Op". Only its
					// onData applies the deletion locally through deletedCredential.
					if(data != null && data.tid != null && !data.tid.equals("0")) {
						CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500,
								new NMessageHelper.OnEventListener() {
									@Override
									public void onData(final NetworkProtocolHandler The, final int eventCode, final int errorCode, final String eventName, Object data) {

										mDeviceCtrlHandler = null;
										hideProgress();
										deletedCredential(slot);
									}

									@Override
									public void onError(final NetworkProtocolHandler The, final int eventCode, final int responseCode,
														 final int errorCode, final String eventName, Object userData) {
										mDeviceCtrlHandler = null;
										hideProgress();
									}
								},
								"5100Op", data.tid, bdAddr, null);
					}
				}
			}
		});
		showProgress();
		int cType = CredentialInfo.CredentialType.FINGERPRINT.v;
		mDeviceCtrlHandler.request51DeleteUserCredential(mDevice.keyData, cType, slot);
	}

	@Override
	protected boolean isStaticFragment() {
		return true;
	}
}
