/*
 * Shows and manages the PIN-code credential slots registered on one lock-type device. The device
 * is reached either directly over BLE through BleDeviceManager or through a bridge with
 * DeviceCtrlHandler, chosen each time by mDevice.isBridgeConnection(). Each path asks the device
 * for its occupied slots, builds mLstCredential sorted by slot, and overlays the locally stored
 * name and image from mMapCredentialMapInfo, which is keyed by credential type and slot. Deleting
 * a slot or returning from the add screen triggers another fetch, so the list always mirrors the
 * device's reply rather than local edits. The adapter, the app-bar edit mode and the selected item
 * together decide whether the right button means edit or delete.
 */
package com.alneza.smartliving.ui.main.deviceset;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.SmartLivingService;
import com.alneza.smartliving.classes.CredentialInfo;
import com.alneza.smartliving.common.CallbackHandler;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.common.Utils;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.popup.OkCancelDialogFragment;
import com.alneza.smartliving.commonui.popup.OkDialogFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.netprotocol.v2.v2handler.DeviceCtrlHandler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlRes;
import com.alneza.smartliving.nprotocol.BleDeviceInfo;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.NEvent;
import com.alneza.smartliving.nprotocol.NMessageHelper;
import com.alneza.smartliving.nprotocol.NProtocolNormalDefaultListener;
import com.alneza.smartliving.nprotocol.pdu.AlarmReportData;
import com.alneza.smartliving.nprotocol.pdu.ConnectionData;
import com.alneza.smartliving.nprotocol.pdu.CredentialListData;
import com.alneza.smartliving.nprotocol.pdu.GetTraceData;
import com.alneza.smartliving.settings.Settings;
import com.alneza.smartliving.ui.main.DeviceSettingsFragment;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Must be configured through showFragment before its view is created, because getContentView
 * builds the adapter from mDevice and the PIN length limits.
 */
public class DeviceSetPasswdUser2Fragment extends DeviceSetCredentialBaseFragment {
	@SuppressWarnings("unused")
	private static final boolean mDebug = false;
	private static final String TAG = "";
	private static final boolean mShowLog = false;

	/**
	 * Request code handed to the detail screen when adding a PIN; onFragmentResult matches it to
	 * decide whether to refetch.
	 */
	private final int REQCODE_ADD_CREDENTIAL = 5012;

	DeviceData mDevice;
	/**
	 * Minimum and maximum PIN lengths are not checked here; they are only passed on to the adapter
	 * and the detail screen.
	 */
	int mMinPincodeLen;
	int mMaxPincodeLen;

	/**
	 * Only used to show a disconnection popup when it is a DeviceSettingsFragment.
	 */
	public BaseFragment mRootFragment;

	private LinearLayout mLlAddUserPasswd;
	private RecyclerView mRvUserPasswdList;

	/**
	 * Non-null while a bridge request is in flight; both bridge request methods return early in
	 * that case, and each callback clears it so the next request can start.
	 */
	private DeviceCtrlHandler mDeviceCtrlHandler;

	/**
	 * Stored names and images keyed by String.format("%02d%02d", type, slot); a type value of 1
	 * with slot 12 gives "0112". It is loaded per device module address and written back after
	 * each change.
	 */
	private Map<String, CommonInfo.CredentialMapInfo> mMapCredentialMapInfo;

	/**
	 * Kept sorted by ascending slot after every rebuild; getNewSlot relies on that order.
	 */
	private List<CredentialInfo> mLstCredential;
	private UserPasswdAdapter mAdptUserPasswd;
	private OkCancelDialogFragment mDlgDelete;

	/**
	 * Slot capacity reported by the device; it stays 0 until the first list reply arrives.
	 */
	int mNumOfSupported = 0;

	public DeviceSetPasswdUser2Fragment() {
	}
	/**
	 * Reuses an existing instance found by tag and overwrites its fields, so a reused fragment
	 * always shows the device passed in the latest call.
	 */
	public static void showFragment(BaseActivity parentActivity, BaseFragment rootFragment, BaseFragment parentFragment, int requestCode, DeviceData device, int minPincodeLen, int maxPincodeLen)
	{
		DeviceSetPasswdUser2Fragment f = (DeviceSetPasswdUser2Fragment)parentActivity.getSupportFragmentManager().findFragmentByTag("DeviceSetPasswdUser2Fragment");
		if (f == null) {
			f = new DeviceSetPasswdUser2Fragment();
		}
		f.mParentActivity = parentActivity;
		f.mRootFragment = rootFragment;
		f.mParentFragment = parentFragment;
		f.mRequestCode = requestCode;
		f.mDevice = device;
		f.mMinPincodeLen = minPincodeLen;
		f.mMaxPincodeLen = maxPincodeLen;

		BaseFragment.showFragment(parentActivity, R.id.top_content_container, f, false, 1);
	}

	@Override
	protected boolean isStaticFragment() {
		return true;
	}
	@Override
	protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The adapter is created before initData runs, because the list callbacks started there
		// call mAdptUserPasswd.setData.
		View v = inflater.inflate(R.layout.device_set_passwd_user2, null, false);

		mLlAddUserPasswd = (LinearLayout)v.findViewById(R.id.device_set_passwd_user_add_passwd);
		mLlAddUserPasswd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A result of 0 means every supported slot is taken, so a message is shown instead
				// of opening the add screen.
				int newSlot = getNewSlot();
				if (newSlot != 0) {
					DeviceSetPasswdUserDetailFragment.showFragment(mParentActivity, mRootFragment,
							DeviceSetPasswdUser2Fragment.this, REQCODE_ADD_CREDENTIAL,
							mDevice, newSlot, mMinPincodeLen, mMaxPincodeLen);
				} else {
					OkDialogFragment okdlg = CommonUI.createOkDialog(R.string.credential_message_05, null);
					okdlg.show(getFragmentManager(), "dinfo");
				}
			}
		});

		mRvUserPasswdList = (RecyclerView) v.findViewById(R.id.device_set_passwd_user_passwd_list);
		mRvUserPasswdList.setLayoutManager(new LinearLayoutManager(getContext()));
		mAdptUserPasswd = new UserPasswdAdapter(mParentActivity, mParentFragment, this, mDevice, mMinPincodeLen, mMaxPincodeLen);
		mRvUserPasswdList.setAdapter(mAdptUserPasswd);

		initAppBar();
		initUI();
		initData();

		return v;
	}
	private void initAppBar()
	{
		setVisibleAppBar(true);
		setAppBarTheme(AppBar.AppBarTheme.LIGHT);
		setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE_TEXT);
		setAppBarLeftImage(AppBar.LeftImageType.BACK, mOnClickAppBarLeft);
		setAppBarRightText(R.string.edit, mOnClickAppBarRight);
		// The edit button stays disabled until a list reply arrives and enables it.
		setAppBarRightTextEnabled(false);

		setAppBarTitle(getString(R.string.APP_BAR_TITLE_28_1));

		setVisibleAppBarShadow(true);
	}
	private void initUI()
	{
		getBackgroundHandler();
	}
	/**
	 * If no stored map can be loaded, nothing is requested, since every list callback reads
	 * mMapCredentialMapInfo.
	 */
	private void initData()
	{
		loadCredentialMapInfo();
		if (mMapCredentialMapInfo == null) {
			closeFragment();
			return;
		}

		if (mDevice.isBridgeConnection()) {
			requestNet74B1GetRegisteredCredentials();
		} else {
			// The BLE listener is registered before the first request so that add and delete
			// events from the device reach onEventProcess.
			BleDeviceManager.getInstance().addNProtocolNormalListener(mNProtocolNormalListener);
			requestBle74B1GetRegisteredCredentials();
		}
	}
	/**
	 * Going back through the system button reports RESULT_OK to the parent, the same as the
	 * app-bar back button.
	 */
	@Override
	public boolean onBackPressed()
	{
		// 부모 프래그먼트로 결과 전달
		if (mRequestCode > 0) {
			mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
		}
		return super.onBackPressed();
	}
	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		// Removed even when it was never added on the bridge path.
		BleDeviceManager.getInstance().removeNProtocolNormalListener(mNProtocolNormalListener);

		super.onDestroy();
	}
	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// The map is reloaded first so that list rows built by the following fetch use names and
		// images saved by the child screen.
		loadCredentialMapInfo();
		if (requestCode == REQCODE_ADD_CREDENTIAL) {
			// Over BLE no request is made here; the refresh comes from the device's add event (49)
			// in onEventProcess.
			if (mDevice.isBridgeConnection()) {
				requestNet74B1GetRegisteredCredentials();
			}
		} else if (requestCode == 5011) {
			// The refresh runs 500 ms later on the background handler, and the method returns
			// without calling super for this request code.
			Runnable r = new Runnable() {
				@Override
				public void run() {
					if (mDevice.isBridgeConnection()) {
						requestNet74B1GetRegisteredCredentials();
					} else {
						notifyDataSetChanged();
					}
				}
			};
			getBackgroundHandler().postDelayed(r, 500);
			return;
		}
		super.onFragmentResult(requestCode, resultCode, data);
	}

	@Override
	public void onFocusChange(boolean hasFocus) {
		super.onFocusChange(hasFocus);

		// On regaining focus the list is redrawn, so changes made while another screen was on top
		// become visible.
		if (hasFocus) {
			initUI();
			notifyDeviceListDataSetChanged();
		}
	}
	/**
	 * Unlike notifyDataSetChanged, this version checks the adapter for null and skips
	 * updateEmptyUI.
	 */
	public void notifyDeviceListDataSetChanged()
	{
		mParentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mAdptUserPasswd != null)
					mAdptUserPasswd.notifyDataSetChanged();
			}
		});
	}

	private SmartLivingService getService() {
		return SmartLivingApplication.getApp().getService();
	}
	public Settings getSettings() {
		return SmartLivingApplication.getApp().getSettings();
	}

	/**
	 * Callers may run on any thread; the adapter update is posted to the UI thread. The adapter
	 * must already exist.
	 */
	private void notifyDataSetChanged()
	{
		mParentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateEmptyUI();
				mAdptUserPasswd.notifyDataSetChanged();
			}
		});
	}

	private void updateEmptyUI()
	{
	}

	View.OnClickListener mOnClickAppBarLeft = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// In edit mode the left button cancels edit mode and clears the selection; otherwise
			// it reports the result and closes the screen.
			if (mAdptUserPasswd.mIsEditMode) {
				initializeNormalModeAppBar();
				mAdptUserPasswd.initSelectedItem();
			} else {
				// 부모 프래그먼트로 결과 전달
				if (mRequestCode > 0) {
					mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
				}
				closeFragment();
			}
		}
	};
	View.OnClickListener mOnClickAppBarRight = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!mAdptUserPasswd.mIsEditMode) {
				changeEditModeAppBar();
			} else {
				// getSelectedItemIndex returns -1 when nothing is selected, so a message is shown
				// instead of the delete prompt.
				if (mAdptUserPasswd.getSelectedItemIndex() != -1) {
					showDeletePopup();
				} else {
					OkDialogFragment dlg = CommonUI.createOkDialog(R.string.credential_message_04, null);
					try {
						dlg.show(getFragmentManager(), "dinfo");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	private void showDeletePopup()
	{
		// If the delete dialog is already visible, a second tap does not open another one.
		if (mDlgDelete != null && mDlgDelete.getDialog() != null && mDlgDelete.getDialog().isShowing()) {
			return;
		}
		mDlgDelete =  CommonUI.createOkCancelDialog(R.string.credential_message_03, -1,
				R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The selection is read again when OK is pressed, and its slot decides
						// which device slot is deleted over the current transport.
						if (mAdptUserPasswd.getSelectedItemIndex() != -1) {
							int slot = mAdptUserPasswd.getSelectedSlot();
							if (mDevice.isBridgeConnection()) {
								reqeustNet13DeleteOneUserCode(slot);
							} else {
								reqeustBle13DeleteOneUserCode(slot);
							}
						} else {
							CommonUI.showToast(mParentActivity, R.string.credential_message_04);
						}
						mDlgDelete.dismiss();
					}
				}, R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mDlgDelete.dismiss();
					}
				}, true);
		try {
			mDlgDelete.show(getFragmentManager(), "dinfo");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Leaves edit mode, clears the selection and enables Edit only when the adapter holds at least
	 * one item.
	 */
	public void initializeNormalModeAppBar()
	{
		setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE_TEXT);
		setAppBarLeftImage(AppBar.LeftImageType.BACK, mOnClickAppBarLeft);
		setAppBarRightText(R.string.edit, mOnClickAppBarRight);
		boolean enable = false;
		if (mAdptUserPasswd != null) {
			mAdptUserPasswd.mIsEditMode = false;
			mAdptUserPasswd.initSelectedItem();
			mAdptUserPasswd.notifyDataSetChanged();
			enable = mAdptUserPasswd.getItemCount() > 0;
		}
		setAppBarRightTextEnabled(enable);
	}
	public void changeEditModeAppBar()
	{
		// The flag is set before the redraw so that rows render in edit mode.
		mAdptUserPasswd.mIsEditMode = true;
		mAdptUserPasswd.notifyDataSetChanged();
		setAppBarType(AppBar.AppBarType.L1_TEXT_TITLE_TEXT);
		setAppBarLeftText(R.string.cancel, mOnClickAppBarLeft);
		setAppBarRightText(R.string.delete, mOnClickAppBarRight);
	}

	private void addUserPasswdItem(int slot, int userStatus, String credentialId)
	{
		if (mLstCredential == null) {
			mLstCredential = new ArrayList<CredentialInfo>();
		}

		CredentialInfo credentialInfo = new CredentialInfo(CredentialInfo.CredentialType.PIN_CODE, slot);
		credentialInfo.userStatus = userStatus;
		credentialInfo.credentialId = credentialId;
		// Builds the same type-and-slot key used for mMapCredentialMapInfo, so the stored name and
		// image can be looked up for this slot.
		String key = String.format("%02d%02d", CredentialInfo.CredentialType.PIN_CODE.v, slot);
		CommonInfo.CredentialMapInfo credentialMapInfo = mMapCredentialMapInfo.get(key);
		if (credentialMapInfo != null) {
			credentialInfo.name = credentialMapInfo.name;
			credentialInfo.imageUrl = credentialMapInfo.imageName;
		} else {
			mLstCredential.add(credentialInfo);
		}

		// Re-sorted by slot after every change to keep the order getNewSlot expects.
		Collections.sort(mLstCredential, new Comparator<CredentialInfo>() {
			@Override
			public int compare(CredentialInfo r1, CredentialInfo r2) {
				return Integer.compare(r1.slot, r2.slot);
			}
		});

		mAdptUserPasswd.setData(mLstCredential);

		notifyDataSetChanged();

		if (!mAdptUserPasswd.mIsEditMode) {
			setAppBarRightTextEnabled(true);
		}
	}

	/**
	 * Does nothing when the slot is not in the list; otherwise it redraws and returns the app bar
	 * to normal mode.
	 */
	private void deleteUserPasswdItem(int slot)
	{
		CredentialInfo item = findUserPasswdItem(slot);
		if (item != null) {
			mLstCredential.remove(item);
			mAdptUserPasswd.setData(mLstCredential);
			notifyDataSetChanged();

			initializeNormalModeAppBar();
		}
	}

	/**
	 * Linear search by slot number; returns null for an empty or unloaded list or when no entry
	 * matches.
	 */
	public CredentialInfo findUserPasswdItem(int slot)
	{
		if (mLstCredential == null || mLstCredential.size() <= 0)
			return null;
		for (CredentialInfo item : mLstCredential) {
			if (item.slot == slot) {
				return item;
			}
		}
		return null;
	}

	public int getNewSlot()
	{
		// 할당되지 않은 슬롯 중에서 가장 낮은 번호를 리턴 한다.
		if (mLstCredential == null || mLstCredential.size() <= 0)
			return 1;

		// Walks the sorted list and compares each position with the slot expected there. With
		// slots [1,2,4] and 5 supported, index 2 holds slot 4 > 3, so 3 is returned. With [1,2,3]
		// and 5 supported, index 3 passes the end of the list and 4 is returned. With [1,2,3] and
		// 3 supported the loop ends and 0 is returned. An empty list returns 1 before
		// mNumOfSupported is checked.
		for (int i = 0; i < mNumOfSupported; i++) {
			if (i >= mLstCredential.size()) {
				// 리스트의 마지막 항목까지 갔다면 마지막 아이템 번호의 다음 번호를 할당한다.
				return i+1;
			}
			CredentialInfo item = mLstCredential.get(i);
			if (item == null || item.slot > i+1) {
				// 중간이 비었다면 비어있는 번호를 할당한다.
				return i+1;
			}
		}

		// 꽉 차있다면, 0 = 할당불가 를 리턴한다.
		return 0;
	}

	private void onEventProcess(int event, int param1, Object data)
	{
		// 핀코드 추가 이벤트
		if (event == 49) {
			showProgress();
			// The refetch is delayed by 500 ms on the background handler instead of being sent
			// straight from the event callback.
			Runnable r = new Runnable() {
				@Override
				public void run() {
					requestBle74B1GetRegisteredCredentials();
				}
			};
			getBackgroundHandler().postDelayed(r, 500);
			CommonUI.showToast(mParentActivity, "핀코드가 추가되었습니다.");
		// 핀코드 삭제 이벤트
		} else if (event == 50) {
			// Here data is expected to be the deleted slot as an Integer. Its stored image file
			// and map entry are removed and saved, then the list is refetched after 300 ms. Events
			// other than 49 and 50 are ignored.
			Runnable r = new Runnable() {
				@Override
				public void run() {
					int slot = (Integer)data;
					String key = String.format("%02d%02d", CredentialInfo.CredentialType.PIN_CODE.v, slot);
					CommonInfo.CredentialMapInfo credentialMapInfo = mMapCredentialMapInfo.get(key);
					if (credentialMapInfo != null) {
						Utils.deleteFile(credentialMapInfo.imageName);
						mMapCredentialMapInfo.remove(key);
						saveCredentialMapInfo();
					}
					requestBle74B1GetRegisteredCredentials();
				}
			};
			getBackgroundHandler().postDelayed(r, 300);
		}
	}

	/**
	 * Only device events and alarm reports are acted on; the other callbacks are empty.
	 */
	private BleDeviceManager.NProtocolNormalListener mNProtocolNormalListener = new NProtocolNormalDefaultListener() {
		@Override
		public void onEvent(BleDeviceInfo deviceInfo, int event, int param1, Object data) {
			onEventProcess(event, param1, data);
		}

		@Override
		public void onAlarmReportData(BleDeviceInfo deviceInfo, final AlarmReportData alarmData) {
			onAlarmProcess(alarmData);
		}

		@Override
		public void onConnected(BleDeviceInfo deviceInfo, final ConnectionData data) {
		}

		@Override
		public void onError(int error, BleDeviceInfo deviceInfo, int subError, int param1) {
		}

		@Override
		public void onDeletedKey(final BleDeviceInfo deviceInfo, final String deviceUuid) {
		}
		@Override
		public void onTraceData(BleDeviceInfo deviceInfo, GetTraceData data) {
		}
	};
	private void onAlarmProcess(final AlarmReportData alarmData)
	{
		if (alarmData == null)
			return;

		Runnable r = new Runnable() {
			@Override
			public void run() {
				// Only alarm type 113 produces a message; other alarm types are ignored.
				if (alarmData.alarmType == 113) {
					CommonUI.showToast(mParentActivity, R.string.credential_message_07);
				}
			}
		};
		getBackgroundHandler().postDelayed(r, 0);
	}


	/**
	 * The map is scoped to the device's module address and the PIN-code type. A null result closes
	 * the screen.
	 */
	private void loadCredentialMapInfo()
	{
		mMapCredentialMapInfo = CommonInfo.getCredentialMapInfo(mParentActivity, mDevice.keyData.module_bdaddr, CredentialInfo.CredentialType.PIN_CODE.v);
		if (mMapCredentialMapInfo == null) {
			closeFragment();
		}
	}
	private void saveCredentialMapInfo()
	{
		CommonInfo.setCredentialMapInfo(mParentActivity, mDevice.keyData.module_bdaddr, CredentialInfo.CredentialType.PIN_CODE.v, mMapCredentialMapInfo);
	}

	public void requestBle74B1GetRegisteredCredentials()
	{
		// The connection address is derived through NCrypto.connMacAddress, whereas the BLE delete
		// uses keyData.getDeviceMacAddress().
		String bdaddr = NCrypto.connMacAddress(mDevice.keyData.module_bdaddr);
		final int type = CredentialInfo.CredentialType.PIN_CODE.v;
		boolean result = BleDeviceManager.getInstance().request74B1GetRegisteredCredentials(bdaddr, type, new NEvent.OnEventListener() {
			@Override
			public void onData(String address, int cmdId, int value, String text, Object data_) {
				hideProgress();

				if (data_ instanceof CredentialListData) {
					CredentialListData data = (CredentialListData) data_;
					if (data == null) {
						return;
					}

					// The whole list is rebuilt from the device reply instead of being merged with
					// the old list.
					mNumOfSupported = data.numOfSupported;
					mLstCredential = new ArrayList<CredentialInfo>();
					// The copy starts with every stored key; each slot the device reports is
					// removed from it, so only keys for slots missing on the device are left. When
					// the device reports no slots, every stored entry ends up here.
					Map<String, CommonInfo.CredentialMapInfo> mapTemp = new HashMap<>();
					mapTemp.putAll(mMapCredentialMapInfo);
					if (data.numOfOccupied != null && data.numOfOccupied.size() > 0) {
						for (int slot : data.numOfOccupied) {
							CredentialInfo credentialInfo = new CredentialInfo(CredentialInfo.CredentialType.getCode(type), slot);
							String key = String.format("%02d%02d", type, slot);
							CommonInfo.CredentialMapInfo credentialMapInfo = mMapCredentialMapInfo.get(key);
							if (credentialMapInfo != null) {
								credentialInfo.name = credentialMapInfo.name;
								credentialInfo.imageUrl = credentialMapInfo.imageName;
							}
							mLstCredential.add(credentialInfo);
							mapTemp.remove(key);
						}
						Collections.sort(mLstCredential, new Comparator<CredentialInfo>() {
							@Override
							public int compare(CredentialInfo r1, CredentialInfo r2) {
								return Integer.compare(r1.slot, r2.slot);
							}
						});
					}
					mAdptUserPasswd.setData(mLstCredential);

					notifyDataSetChanged();

					if (!mAdptUserPasswd.mIsEditMode) {
						runOnUiThreadSetAppBarRightTextEnabled(true);
					}

					// 기기에 등록되지 않은 슬롯의 정보는 삭제한다.
					if (mapTemp.size() > 0) {
						// Stored names for slots the device no longer holds are removed and the
						// map is saved again.
						for (String key : mapTemp.keySet()) {
							mMapCredentialMapInfo.remove(key);
						}
						saveCredentialMapInfo();
					}
				}
			}

			@Override
			public void onError(String address, int cmdId, int errorCode, int detail, String text,
								 Object data) {
				hideProgress();

				// Any error on the list request drops the BLE connection and, when the root is
				// DeviceSettingsFragment, shows its disconnection popup.
				BleDeviceManager.getInstance().disconnectFromDevice(bdaddr);
				if (mRootFragment != null && mRootFragment instanceof DeviceSettingsFragment) {
					((DeviceSettingsFragment) mRootFragment).showDisconnectedPopup();
				}
			}
		});
		// A false return means the request was not sent. If getConnectionState reports 0, only the
		// popup is shown; otherwise the connection is dropped.
		if (!result) {
			hideProgress();
			if (BleDeviceManager.getInstance().getConnectionState(bdaddr) == 0) {
				if (mRootFragment != null && mRootFragment instanceof DeviceSettingsFragment) {
					((DeviceSettingsFragment) mRootFragment).showDisconnectedPopup();
				}
			} else {
				BleDeviceManager.getInstance().disconnectFromDevice(bdaddr);
			}
		}
	}

	private void reqeustBle13DeleteOneUserCode(final int slot)
	{
		String bdaddr = mDevice.keyData.getDeviceMacAddress();
		int type = CredentialInfo.CredentialType.PIN_CODE.v;
		BleDeviceManager.getInstance().request13DeleteUserCode(bdaddr, slot, new NEvent.OnEventListener() {
			@Override
			public void onData(String address, int cmdId, int value, String text, Object data) {
				// On success the stored image file and map entry for the slot are removed and the
				// map is persisted. The list itself is refreshed by the delete event (50) that the
				// listener receives.
				String key = String.format("%02d%02d", CredentialInfo.CredentialType.PIN_CODE.v, slot);
				CommonInfo.CredentialMapInfo credentialMapInfo = mMapCredentialMapInfo.get(key);
				if (credentialMapInfo != null) {
					if (credentialMapInfo.imageName != null && credentialMapInfo.imageName.length() > 0) {
						Utils.deleteFile(credentialMapInfo.imageName);
					}
				}
				mMapCredentialMapInfo.remove(key);
				CommonInfo.setCredentialMapInfo(mParentActivity, mDevice.keyData.module_bdaddr, CredentialInfo.CredentialType.PIN_CODE.v, mMapCredentialMapInfo);

				mParentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						initializeNormalModeAppBar();

						String message = getString(R.string.credential_message_72, slot);
						CommonUI.showToast(mParentActivity, message);
					}
				});
			}

			@Override
			public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
				mParentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

					}
				});
			}
		});

	}
	/**
	 * Sends the list request through the bridge. The reply carries a transaction id that is then
	 * polled through CallbackHandler.runLaterOnce with a 500 ms delay.
	 */
	public void requestNet74B1GetRegisteredCredentials()
	{
		if (mDeviceCtrlHandler != null) {
			return;
		}

		mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
			@Override
			public void onResultOk(NetworkProtocolHandler handler) {
				// Cleared as soon as the first reply arrives, so a later request is not blocked
				// while the transaction is being polled.
				mDeviceCtrlHandler = null;

				if (handler.m_res == null || !(handler.m_res instanceof DeviceCtrlRes)) {
					hideProgress();
					return;
				}

				String module_mac = mDevice.keyData.module_bdaddr;
				DeviceCtrlData data = (DeviceCtrlData)handler.m_res.getData();
				// A missing tid or a tid of "0" means there is no transaction to poll; the progress
				// is hidden and nothing further happens.
				if (data == null || data.tid == null || data.tid.equals("0")) {
					hideProgress();
					return;
				}

				String tid = data.tid;

				CallbackHandler.getInstance().runLaterOnce(
						mCbRequestDeviceCtrlGetResponse, 500,
						new NMessageHelper.OnEventListener() {
							@Override
							public void onData(NetworkProtocolHandler handler_res,
											   int event, int param1, String s,
											   Object object) {
								// Cleared again in the polled result so that the guard is released
								// on every path.
								mDeviceCtrlHandler = null;

								hideProgress();

								if (object instanceof CredentialListData) {
									CredentialListData data = (CredentialListData)object;
									if (data != null) {
										mNumOfSupported = data.numOfSupported;
										// A non-empty slot list is rebuilt and sorted as on the
										// BLE path. Unlike that path, the stored map is not pruned
										// here.
										if (data.numOfOccupied != null && data.numOfOccupied.size() > 0) {
											mLstCredential = new ArrayList<CredentialInfo>();
											for (int slot : data.numOfOccupied) {
												CredentialInfo credentialInfo = new CredentialInfo(CredentialInfo.CredentialType.PIN_CODE, slot);
												String key = String.format("%02d%02d", CredentialInfo.CredentialType.PIN_CODE.v, slot);
												CommonInfo.CredentialMapInfo credentialMapInfo = mMapCredentialMapInfo.get(key);
												if (credentialMapInfo != null) {
													credentialInfo.name = credentialMapInfo.name;
													credentialInfo.imageUrl = credentialMapInfo.imageName;
												}
												mLstCredential.add(credentialInfo);
											}
											Collections.sort(mLstCredential, new Comparator<CredentialInfo>() {
												@Override
												public int compare(CredentialInfo r1, CredentialInfo r2) {
													return Integer.compare(r1.slot, r2.slot);
												}
											});
											mAdptUserPasswd.setData(mLstCredential);
											notifyDataSetChanged();
											if (!mAdptUserPasswd.mIsEditMode) {
												runOnUiThreadSetAppBarRightTextEnabled(true);
											}
										} else {
											// When the device reports no occupied slots, the list
											// is emptied and the Edit button is disabled.
											mLstCredential = new ArrayList<CredentialInfo>();
											mAdptUserPasswd.setData(mLstCredential);
											notifyDataSetChanged();
											if (!mAdptUserPasswd.mIsEditMode) {
												runOnUiThreadSetAppBarRightTextEnabled(false);
											}
										}
									}
								} else {
									// Any result other than a credential list closes the screen.
									closeFragment();
								}
							}

							@Override
							public void onError(NetworkProtocolHandler handler_res,
												int error, int subError, int subError2, String param2,
												Object object) {
								mDeviceCtrlHandler = null;

								hideProgress();

								// A failure while polling the transaction closes the screen, and
								// so does a failure of the first request.
								closeFragment();
							}
						}, "74B1Op", tid, module_mac, handler);

			}

			@Override
			public boolean onError(int errorCode, NetworkProtocolHandler handler) {
				mDeviceCtrlHandler = null;

				hideProgress();

				closeFragment();

				return false;
			}
		});

		// The progress indicator is shown only after the handler is built; every bridge callback
		// path hides it again.
		showProgress();
		int type = CredentialInfo.CredentialType.PIN_CODE.v;
		mDeviceCtrlHandler.request74B1GetRegisteredCredentials(mDevice.keyData, type);
	}

	/**
	 * Bridge delete; this request is also skipped while any bridge request is still in flight.
	 */
	private void reqeustNet13DeleteOneUserCode(final int slot)
	{
		if (mDeviceCtrlHandler != null) {
			return;
		}

		mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
			@Override
			public void onResultOk(NetworkProtocolHandler handler) {
				// Released here so that the refetch at the end of the polled onData is not blocked
				// by this request.
				mDeviceCtrlHandler = null;

				if (handler.m_res == null || !(handler.m_res instanceof DeviceCtrlRes)) {
					hideProgress();
					return;
				}

				String module_mac = mDevice.keyData.module_bdaddr;
				DeviceCtrlData data = (DeviceCtrlData)handler.m_res.getData();
				if (data == null || data.tid == null || data.tid.equals("0")) {
					hideProgress();
					return;
				}

				String tid = data.tid;

				CallbackHandler.getInstance().runLaterOnce(
						mCbRequestDeviceCtrlGetResponse, 500,
						new NMessageHelper.OnEventListener() {
							@Override
							public void onData(NetworkProtocolHandler handler_res,
											   int event, int param1, String s,
											   Object object) {
								// Removes the slot's stored image and name and saves the map
								// before refreshing the list.
								String key = String.format("%02d%02d", CredentialInfo.CredentialType.PIN_CODE.v, slot);
								CommonInfo.CredentialMapInfo credentialMapInfo = mMapCredentialMapInfo.get(key);
								if (credentialMapInfo != null) {
									if (credentialMapInfo.imageName != null && credentialMapInfo.imageName.length() > 0) {
										Utils.deleteFile(credentialMapInfo.imageName);
									}
								}
								mMapCredentialMapInfo.remove(key);
								CommonInfo.setCredentialMapInfo(mParentActivity, mDevice.keyData.module_bdaddr, CredentialInfo.CredentialType.PIN_CODE.v, mMapCredentialMapInfo);

								// Runs directly in the callback, unlike the BLE delete, which
								// posts this to the UI thread.
								initializeNormalModeAppBar();

								String message = getString(R.string.credential_message_72, slot);
								CommonUI.showToast(mParentActivity, message);
								// The bridge path refetches the list itself, while the BLE path
								// waits for the device's delete event.
								requestNet74B1GetRegisteredCredentials();
							}

							@Override
							public void onError(NetworkProtocolHandler handler_res,
												int error, int subError, int subError2, String param2,
												Object object) {
								hideProgress();
							}

							@Override
							public void onEvent(NetworkProtocolHandler handler_res, int event, int param0, Object extra) {
								// Events raised during the bridge transaction go to the same
								// handler the BLE listener uses.
								onEventProcess(event, param0, extra);
							}

						}, "1300Op", tid, module_mac, null);
			}

			@Override
			public boolean onError(int errorCode, NetworkProtocolHandler handler) {
				// A failed delete request only hides the progress indicator; the screen stays open
				// and the list is left unchanged.
				mDeviceCtrlHandler = null;

				hideProgress();

				return false;
			}
		});

		showProgress();
		mDeviceCtrlHandler.request13DeleteUserCode(mDevice.keyData, slot);
	}

	private static final void printLog(String msg) {
	}
}
