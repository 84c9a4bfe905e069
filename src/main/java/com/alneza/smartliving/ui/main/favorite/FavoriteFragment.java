/*
 * Shows the locks of the favorite group in a swipe-to-refresh list, or an animated guide when that
 * group has no devices. It also drives Bluetooth LE scanning and connection for those locks.
 * Lifecycle hooks register four listeners with BleDeviceManager and BridgeConnectionManager. A
 * scan result for a favorite device starts connectToNormalDevice, and the connection and NProtocol
 * listeners then update each DeviceData's connecting flag and its BleDeviceInfo status flags.
 * After a protocol-level connection, follow-up requests are scheduled through CallbackHandler with
 * the Callback fields, and trace records fetched from a lock are parsed into events and stored
 * through DatabaseManager.
 */
package com.alneza.smartliving.ui.main.favorite;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.SmartLivingService;
import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.CallbackHandler;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.common.DatabaseManager;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.popup.OkDialogFragment;
import com.alneza.smartliving.group.GroupData;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.netprotocol.v2.BridgeConnectionManager;
import com.alneza.smartliving.nprotocol.BleAdvertisingData;
import com.alneza.smartliving.nprotocol.BleDeviceInfo;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.NEvent;
import com.alneza.smartliving.nprotocol.NProtocolNormalDefaultListener;
import com.alneza.smartliving.nprotocol.pdu.AlarmReportData;
import com.alneza.smartliving.nprotocol.pdu.ConnectionData;
import com.alneza.smartliving.nprotocol.pdu.GetTraceData;
import com.alneza.smartliving.ui.main.event.EventFragment;
import com.alneza.smartliving.ui.main.event.EventHistoryData;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving3.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FavoriteFragment extends BaseFragment {
	private static final String TAG = "";
	private static final boolean mDebug = false;
	private static final boolean mShowLog = mDebug | false;
	
	/**
	 * Request codes matched in onFragmentResult; the key-info case is compared there as the
	 * literal 802.
	 */
	public static final int REQCODE_DEVICE_DETAIL = 301;
	public static final int REQCODE_DEVICE_EVENT = 302;
	public static final int REQCODE_DEVICE_SETTGINS = 801;
	public static final int REQCODE_KEY_INFO = 802;
	
	
	
	//// UI
	private LinearLayout mLlEmptyDevice;
	/**
	 * Shown only while the favorite group lists devices; its spinner is stopped by the scan
	 * listener's onStopScan and onScanFailed.
	 */
	private SwipeRefreshLayout mSrReflesh;
	private RecyclerView mRvDeviceList;
	
	//// Adapter
	private FavoriteDeviceAdapter mAdptDevice;
	
	//// Data
	public GroupData mGroup;
	/**
	 * Each Callback pairs this fragment with the named public request method below, which takes
	 * the device address String passed to runLaterOnce; keep the strings in step with the method
	 * names when renaming.
	 */
	Callback mCbBle11GetLockStatus = new Callback(this, "requestBle11GetLockStatus", String.class);
	Callback mCbBle74B6LatestTraceData = new Callback(this, "requestBle74B6LatestTraceData", String.class);
	Callback mCbBle74B8Disconnect = new Callback(this, "requestBle74B8Disconnect", String.class);
	Callback mCbBle7479GetLockProtocolVersion = new Callback(this, "requestBle7479GetLockProtocolVersion", String.class);
	
	@Override
	protected View getContentView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		setVisibleAppBar(false);
		setAppBarTitle(null);
		
		// Inflated with no parent and attachToRoot false, so the root's layout params are not
		// taken from container.
		View v = inflater.inflate(R.layout.fragment_main_favorite, null, false);
		
		mLlEmptyDevice = (LinearLayout) v.findViewById(R.id.main_home_empty_device);
		
		mSrReflesh = (SwipeRefreshLayout) v.findViewById(R.id.main_home_device_swipe_refresh);
		mSrReflesh.setColorSchemeResources(android.R.color.holo_blue_bright, 
	            android.R.color.holo_green_light, 
	            android.R.color.holo_orange_light, 
	            android.R.color.holo_red_light);
		
		
		mSrReflesh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A scan starts only if there are rows, at least one is disconnected, Bluetooth is
				// on and the GPS provider is enabled. Otherwise the spinner is stopped at once,
				// since no scan-stop callback would arrive to stop it.
				if(mAdptDevice.getItemCount()>0 && mAdptDevice.getDisconnectedItemCount()>0 && BleDeviceManager.getInstance().checkBluetoothState() && CommonInfo.isEnabledGpsProvider(mParentActivity)){
					
					startScan();
				}else{
					mSrReflesh.setRefreshing(false);
				}
			}
		});
		mRvDeviceList = (RecyclerView) v.findViewById(R.id.main_home_device_list);
		mRvDeviceList.setLayoutManager(new LinearLayoutManager(getContext()));
		
		//adapter 
		mAdptDevice= new FavoriteDeviceAdapter(getParentActivity(), this, mBleConnectionListener);
		mRvDeviceList.setAdapter(mAdptDevice);
		
		return v;
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// mParentActivity must be set here because notifyDeviceListDataSetChanged posts through
		// its runOnUiThread.
		mParentActivity = (BaseActivity) activity;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Groups must be loaded before updateUI reads the favorite group. Listeners are registered
		// afterwards and again in onResume and onFragmentResult, but are removed only in
		// onDestroy.
		GroupManager.getInstance().load();
		updateUI();
		addListener("cv");
	}
	
	/**
	 * Picks the empty view when the group is null, has a null device list or has zero devices;
	 * otherwise it rebuilds the rows through initData.
	 */
	public void updateUI(){
		mGroup = GroupManager.getInstance().getFavoriteGroup();
		if(mGroup==null || mGroup.devices==null || mGroup.devices.size()<=0){
			mLlEmptyDevice.setVisibility(View.VISIBLE);
			mSrReflesh.setVisibility(View.GONE);
			mRvDeviceList.setVisibility(View.GONE);
			
			initAnimation(getView());
		}else{
			mLlEmptyDevice.setVisibility(View.GONE);
			mSrReflesh.setVisibility(View.VISIBLE);
			mRvDeviceList.setVisibility(View.VISIBLE);
			
			initData();
		}
	}
	
	/**
	 * Keys are reloaded first so that every favorite id is looked up against current key data. Ids
	 * with no key are skipped, so a group of 3 ids with one key deleted yields 2 rows. binfo may
	 * be null for a lock not yet seen, which the scan listener treats as not connected.
	 */
	private void initData() {
		KeyManager.getInstance().load();
		
		mAdptDevice.clearData();
		List<DeviceData> listData = new ArrayList<DeviceData>();
		if(mGroup!=null && mGroup.devices!=null && mGroup.devices.size()>0){
			for(String deviceId : mGroup.devices){
				KeyData kdata = KeyManager.getInstance().getKeyWithAddress(deviceId);
				if(kdata!=null){
					DeviceData d = new DeviceData(kdata);
					String mac = kdata.getDeviceMacAddress();
					d.binfo = BleDeviceManager.getInstance().getBleDeviceInfo(mac);
					listData.add(d);
				}
			}
		}
		mAdptDevice.setData(listData);
		mAdptDevice.notifyDataSetChanged();
		
	}
	
	/**
	 * Falls back to getView when given null and does nothing if there is still no view. The guide
	 * image's background must be an AnimationDrawable, or the cast fails; fades last 1000 ms each
	 * way.
	 */
	private void initAnimation(View view){
		if(view==null) view = getView();
		
		if(view!=null){
			View iv = view.findViewById(R.id.favorite_guide_image);
			AnimationDrawable animationDrawable = (AnimationDrawable) iv.getBackground();
			animationDrawable.setEnterFadeDuration(1000);
			animationDrawable.setExitFadeDuration(1000);
			animationDrawable.start();
		}
	}
	
	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// DEVICE_DETAIL and 803 rebuild rows only on RESULT_OK but always refresh, and
		// DEVICE_EVENT refreshes only on RESULT_OK. These three return without calling super,
		// while settings and 802 fall through to it.
		addListener("of");
		if(requestCode == REQCODE_DEVICE_DETAIL){
			if(resultCode == Activity.RESULT_OK){
				initData();
			}
			
			notifyDeviceListDataSetChanged();
			return;
		}else if(requestCode == REQCODE_DEVICE_EVENT){
			if(resultCode == Activity.RESULT_OK){
				notifyDeviceListDataSetChanged();
			}
			return;
		}else if(requestCode == REQCODE_DEVICE_SETTGINS){
			notifyDeviceListDataSetChanged();
		}else if(requestCode == 802){
			notifyDeviceListDataSetChanged();
		}else if(requestCode == 803){
			if(resultCode == Activity.RESULT_OK){
				initData();
			}
			
			notifyDeviceListDataSetChanged();
			return;
		}
		super.onFragmentResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		addListener("or");
		notifyDeviceListDataSetChanged();
		// Unlike the swipe refresh, this path does not check the GPS provider. The scan is posted
		// 200 ms later on the background handler.
		if(mAdptDevice.getItemCount()>0 && mAdptDevice.getDisconnectedItemCount()>0 && BleDeviceManager.getInstance().checkBluetoothState()){
			getBackgroundHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					startScan();
				}
			}, 200);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		removeListener("od");
	}
	
	private SmartLivingService getService(){
		return SmartLivingApplication.getApp().getService();
	}
	/**
	 * Nothing happens while the application has no service. The scan matches only devices
	 * advertising the name given in the filter, uses low-latency mode, and is given a limit
	 * argument of 7000 that BleDeviceManager applies.
	 */
	public void startScan(){
		if(getService()!=null){
			List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
			ScanFilter localNameFilter = new ScanFilter.Builder()
			.setDeviceName("iRe_PK")
			.build();
			scanFilters.add(localNameFilter);
			ScanSettings scanSettings = new ScanSettings.Builder()
			.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
			.build();
			BleDeviceManager.getInstance().startLeScan(scanFilters, scanSettings, 7000L);
		}
	}
	
	/**
	 * Posts to the UI thread, so the listener callbacks may call it from whichever thread delivers
	 * them. The empty branch restarts the guide animation in the same way updateUI does.
	 */
	public void notifyDeviceListDataSetChanged(){
		mParentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mGroup!=null && mGroup.devices!=null && mGroup.devices.size()>0){
					mLlEmptyDevice.setVisibility(View.GONE);
					mRvDeviceList.setVisibility(View.VISIBLE);
					
					if(mAdptDevice!=null)
						mAdptDevice.notifyDataSetChanged();
				}else{
					mLlEmptyDevice.setVisibility(View.VISIBLE);
					mRvDeviceList.setVisibility(View.GONE);
					
					initAnimation(getView());
				}
			}
		});
	}
	
	/**
	 * Any data reply only refreshes the list; errors are ignored.
	 */
	public void requestBle11GetLockStatus(String address) {
		BleDeviceManager.getInstance().request11GetLockStatus(address, new NEvent.OnEventListener() {
			@Override
			public void onData(String address, int cmdId, int value, String text, Object data) {
				address = NCrypto.normalizeMacAddress(address);
				DeviceData deviceData = mAdptDevice.getData(address);
				
				try {
					notifyDeviceListDataSetChanged();
				}catch (Exception e){}
			}
			@Override
			public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {}
		});
	}
	
	public void requestBle74B8Disconnect(String address){
		BleDeviceManager.getInstance().reqeust74B8Disconnect(address, null);
	}

	/**
	 * The arguments 0x4, 0, 0 are passed through to the lock unchanged. A reply is stored only
	 * when its log parses and EventFragment.parseLogData returns an event. The row is looked up by
	 * the normalized address of the original request, not by the address in the reply.
	 */
	public void requestBle74B6LatestTraceData(String connAddress){
		BleDeviceManager.getInstance().request74B6GetAllTraceData(connAddress, 0x4, 0, 0, 
				new NEvent.OnEventListener() {
			@Override
			public void onData(String address, int cmdId, int value, String text, Object data) {
				if(data instanceof GetTraceData){
					GetTraceData traceData = (GetTraceData) data;
					if(traceData != null){
						GetTraceData.LogData logData = GetTraceData.LogData.parse(traceData.logData);
						if(logData!=null){
							String mac = NCrypto.normalizeMacAddress(connAddress);
							DeviceData deviceData = mAdptDevice.getData(mac);
							EventHistoryData eventData = EventFragment.parseLogData(mParentActivity, deviceData, logData, null, null);
							if(eventData!=null){
								String traceDataHex = NCrypto.byteArrayToHexString(traceData.logData);
								String did = deviceData.keyData.getDeviceId();
								int slot = deviceData.keyData.keySlot;
								int eventType = eventData.m_eEventType.v;
								// The 1000L literal makes the product a long, so 3,000,000 becomes
								// 3,000,000,000 without int overflow.
								long timeGab = logData.offlineUTC*1000L;
								String msg = eventData.getLogString();
								DatabaseManager.getInstance().insertEvent(did, slot, traceDataHex, eventType, timeGab, msg, null, null);
								notifyDeviceListDataSetChanged();
							}
						}
					}
				}
			}
			@Override
			public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {}
		});
	}
	
	public void requestBle7479GetLockProtocolVersion(String address){
		BleDeviceManager.getInstance().request7479GetLockProtocolVersion(address, null);
	}

	private BleDeviceManager.OnScanResultListener mBleScanResultListener = new BleDeviceManager.OnScanResultListener() {
		@Override public void onStartScan(List<ScanFilter> filters) {}
		@Override
		public void onScanResult(BleAdvertisingData.Mode mode, int refBleVersion, String name, BluetoothDevice device) {
			// Acts only on normal-mode adverts from devices that have a key, are in the favorite
			// group, have a row, and are neither BLE-connected nor on a bridge.
			if(BleAdvertisingData.Mode.isNormalMode(mode)){
				final String address = device.getAddress();
				String mac = NCrypto.normalizeMacAddress(address);
				KeyData key = KeyManager.getInstance().getKeyWithAddress(mac);
				if(key!=null && mGroup!=null && mGroup.hasDevice(mac)){
					DeviceData deviceData = mAdptDevice.getData(mac);
					if(deviceData!=null && !deviceData.isConnectedBle() && !deviceData.isBridgeConnection()){
						
						deviceData.refBleVersion = refBleVersion;
						
						// connecting is set before connectToNormalDevice and is cleared only by
						// onDisconnected, onConnectionFailed, NProtocol onConnected and the bridge
						// timeout. While it is set, repeated adverts from the same lock cannot
						// start a second connection.
						if(!deviceData.connecting){
							// A connection is attempted when binfo is null or either status flag
							// is false; if both are already true, the list is only refreshed.
							if(deviceData.binfo==null || !deviceData.binfo.bluetoothConnectionSt || !deviceData.binfo.nprotocolConnectionSt){
								deviceData.connecting = true;
								notifyDeviceListDataSetChanged();
								BleDeviceManager.getInstance().connectToNormalDevice(mBleConnectionListener, address, refBleVersion);
							}else{
								notifyDeviceListDataSetChanged();
							}
						}
					}
				}
			}
		}
		
		@Override
		public void onScanFailed(int errorCode) {
			// Both scan-end paths stop the refresh spinner and reset the adapter's scan state.
			mSrReflesh.setRefreshing(false);
			mAdptDevice.onStopScan();
			notifyDeviceListDataSetChanged();
		}
		
		@Override
		public void onStopScan() {
			mSrReflesh.setRefreshing(false);
			mAdptDevice.onStopScan();
			notifyDeviceListDataSetChanged();
		}
	};
	
	private BleDeviceManager.ConnectionListener mBleConnectionListener = new BleDeviceManager.ConnectionListener(){
		@Override
		public void onConnected(BleDeviceInfo binfo) {
			String mac = NCrypto.normalizeMacAddress(binfo.getBleAddress());
			// Locks the service is auto-unlocking are left to it, so their rows are not touched.
			if(getService().hasAutoUnlock(mac)) return;
			
			DeviceData deviceData = mAdptDevice.getData(mac);
			if(deviceData!=null){
				deviceData.setBridgeConnection(false);
				deviceData.binfo = binfo;
				// The Bluetooth flag is set only when this fragment started the connection. The
				// NProtocol flag waits for the protocol-level onConnected.
				if(deviceData.connecting) binfo.bluetoothConnectionSt =true;
			}
		}

		@Override
		public void onDisconnected(BleDeviceInfo binfo, int reason,int status) {
			
			String mac = NCrypto.normalizeMacAddress(binfo.getBleAddress());
			DeviceData deviceData = mAdptDevice.getData(mac);
			if(deviceData!=null){
				// Both status flags are cleared on the BleDeviceInfo passed in, and only when a
				// row exists for that address.
				deviceData.connecting = false;
				binfo.bluetoothConnectionSt =false;
				binfo.nprotocolConnectionSt = false;
				notifyDeviceListDataSetChanged();
			}
		}

		// Resets the adapter's scan state; exceptions from the adapter are swallowed.
		@Override public void onDisconnectedAll() {
			try {
				if(mAdptDevice!=null) mAdptDevice.onStopScan();
			}catch (Exception e){}
		}

		@Override
		public void onConnectionFailed(BleDeviceInfo binfo, int error, int status) {
			String mac = NCrypto.normalizeMacAddress(binfo.getBleAddress());
			DeviceData deviceData = mAdptDevice.getData(mac);
			if(deviceData!=null){
				deviceData.connecting = false;
				binfo.bluetoothConnectionSt =false;
				binfo.nprotocolConnectionSt = false;
				notifyDeviceListDataSetChanged();
			}
		}

		@Override
		public void onDiscovered(BleDeviceInfo binfo) {
			// Services and characteristics are matched by case-insensitive UUID string comparison.
			// deviceAddress is copied here, and the NProtocol listener later normalizes it to find
			// the row.
			if(BleAdvertisingData.Mode.isNormalMode(binfo.mode)){
				String sUUIDService = "687AFFE0-EC41-482E-87D9-D05230C28F42";
				String sUUIDCharacteristicsWrite	= "687AFFE1-EC41-482E-87D9-D05230C28F42";

				for (BluetoothGattService srv : binfo.mGatt.getServices()) {
					if(sUUIDService.equalsIgnoreCase(srv.getUuid().toString())){
						List<BluetoothGattCharacteristic> listCharacteristic = srv.getCharacteristics();
						for(BluetoothGattCharacteristic c: listCharacteristic){
							if(sUUIDCharacteristicsWrite.equalsIgnoreCase(c.getUuid().toString())){
								binfo.deviceAddress = binfo.getBleAddress();
								binfo.characteristicWrite = c;
								binfo.mGatt.setCharacteristicNotification(c, true);
								
								// Notifications are enabled locally and then written to this
								// descriptor on the lock. The break leaves only the characteristic
								// loop once the write is issued; if the descriptor is missing, no
								// write happens and the loops continue.
								UUID uuid		= UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
								BluetoothGattDescriptor descWrite = c.getDescriptor(uuid);
								if (descWrite != null) {
									descWrite.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
									binfo.mGatt.writeDescriptor(descWrite);
									break;
								}
							}
						}
					}
				}
			}
		}

		

		
	};
	
	
	
	////NProtocol
	private BleDeviceManager.NProtocolNormalListener mNProtocolNormalListener = new NProtocolNormalDefaultListener() {
		// Returns early when there is no row or the service is auto-unlocking. Otherwise it marks
		// the device fully connected before checking the mode.
		@Override
		public void onConnected(final BleDeviceInfo binfo, ConnectionData data) {
			String mac = NCrypto.normalizeMacAddress(binfo.deviceAddress);
			DeviceData deviceData = mAdptDevice.getData(mac);
			if(deviceData!=null){
				if(getService().hasAutoUnlock(mac)) return;
				
				deviceData.binfo = binfo;
				deviceData.connecting =false;
				
				binfo.bluetoothConnectionSt = true;
				binfo.nprotocolConnectionSt = true;
				if(data!=null){
					// For each of these three modes, the dialog named by its string resource is
					// shown, and a disconnect is scheduled with a 2500 delay after it is
					// dismissed. The follow-up requests below are skipped.
					if(data.mode == 0x01){
						//펌웨어 업데이트중.
						OkDialogFragment dlg = CommonUI.createOkDialog(R.string.firmware_popup_progress, null);
						dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								CallbackHandler.getInstance().runLaterOnce(mCbBle74B8Disconnect, 2500, binfo.deviceAddress);
							}
						});
						dlg.show(getFragmentManager(), "fwinfo");
						return;
					}else if(data.mode == 0x02){
						OkDialogFragment dlg = CommonUI.createOkDialog(R.string.firmware_popup_recovery, null);
						dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								CallbackHandler.getInstance().runLaterOnce(mCbBle74B8Disconnect, 2500, binfo.deviceAddress);
							}
						});
						dlg.show(getFragmentManager(), "fwinfo");
						return;
					}else if(data.mode == 0xEE){
						OkDialogFragment dlg = CommonUI.createOkDialog(R.string.firmware_popup_error, null);
						dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								CallbackHandler.getInstance().runLaterOnce(mCbBle74B8Disconnect, 2500, binfo.deviceAddress);
							}
						});
						dlg.show(getFragmentManager(), "fwinfo");
						return;
					}
				}
				
				
				// The delays stagger the follow-ups. With module_version 0x28 on a non-Sec lock,
				// lock status is requested at 2500 and trace at 3500, and no protocol version is
				// requested. With module_version 0x30 on a Sec lock and no stored
				// lockProtocolVersion, trace is requested at 4500 and version at 5500. A null
				// module_version schedules only the trace request.
				if(deviceData.keyData!=null && deviceData.keyData.module_version!=null && deviceData.keyData.module_version<0x29){
					//버전에 따라 다름. 
					CallbackHandler.getInstance().runLaterOnce(mCbBle11GetLockStatus, 2500, binfo.deviceAddress);
				}
				
				if(BleDeviceInfo.isSecVersion(binfo.moduleVersion, binfo.mode)){
					CallbackHandler.getInstance().runLaterOnce(mCbBle74B6LatestTraceData, 4500, binfo.deviceAddress);
				}else{
					CallbackHandler.getInstance().runLaterOnce(mCbBle74B6LatestTraceData, 3500, binfo.deviceAddress);
				}
				
				if(deviceData.keyData!=null && deviceData.keyData.module_version!=null && deviceData.keyData.module_version>=0x29){
					if(deviceData.keyData.lockProtocolVersion==null || deviceData.keyData.lockProtocolVersion==0){
						//정보가 없음. 
						if(BleDeviceInfo.isSecVersion(binfo.moduleVersion, binfo.mode)){
							CallbackHandler.getInstance().runLaterOnce(mCbBle7479GetLockProtocolVersion, 5500, binfo.deviceAddress);
						}else{
							CallbackHandler.getInstance().runLaterOnce(mCbBle7479GetLockProtocolVersion, 4500, binfo.deviceAddress);
						}
						
					}
				}
			}
			
		}
		
		@Override
		public void onProgress(BleDeviceInfo binfo, int progress, int subprogress) {
			String mac = NCrypto.normalizeMacAddress(binfo.deviceAddress);
			if(getService().hasAutoUnlock(mac)) return;
			
			if(progress==0x38){
				CallbackHandler.getInstance().runLaterOnce(mCbBle11GetLockStatus, 1000, binfo.deviceAddress);
			}
		}

		@Override
		public void onEvent(BleDeviceInfo binfo, int event, int subEvent, Object extra) {
			// 0x57 also fetches the latest trace after 500, 0x59 only refreshes, and other events
			// are ignored.
			if(event==0x57){
				notifyDeviceListDataSetChanged();
				CallbackHandler.getInstance().runLaterOnce(mCbBle74B6LatestTraceData, 500, binfo.deviceAddress);
			}else if(event == 0x59){
				notifyDeviceListDataSetChanged();
				
			}else if(event == 0x11){
				if(extra!=null){
					if(extra instanceof Integer){
						Integer state = (Integer) extra;
						// The extra state is applied only while the lock's state is unknown, so a
						// known state is never overwritten by this event.
						if(BleDeviceInfo.LockState.LS_DOOR_UNKNOWN_STATE == binfo.getState()){
							binfo.setState(state);
						}
					}
				}
				notifyDeviceListDataSetChanged();
			}
			
		}

		@Override
		public void onAlarmReportData(BleDeviceInfo binfo, AlarmReportData adata) {
			String mac = NCrypto.normalizeMacAddress(binfo.deviceAddress);
			DeviceData deviceData = mAdptDevice.getData(mac);
			
			// All listed types refresh the list, and 0x13, 0x16 and 0x19 also fetch the latest
			// trace after 500. 0x9c only reads alarmLevle, and other types do nothing.
			switch (adata.alarmType) {
			case 0x12:
				notifyDeviceListDataSetChanged();
				break;

			case 0x13:
			case 0x16:
			case 0x19:
				notifyDeviceListDataSetChanged();
				CallbackHandler.getInstance().runLaterOnce(mCbBle74B6LatestTraceData, 500, binfo.deviceAddress);
				break;
			case 0x15:
			case 0x18:
				notifyDeviceListDataSetChanged();
				break;
			case 0x1b:
				notifyDeviceListDataSetChanged();
				break;
			case 0x23:
				notifyDeviceListDataSetChanged();
				break;
			case 0x9c:
				int smartControlValue = adata.alarmLevle;
				break;
			default:
				break;
			}
		}
		
		@Override
		public void onTraceData(BleDeviceInfo bi, GetTraceData data) {
			
		}

		@Override
		public void onCompletedBridgeProvision(BleDeviceInfo bi, int ip) {}
		@Override
		public void onDeletedKey(BleDeviceInfo bi, String did) {
			mParentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					initData();
					updateUI();
				}
			});
		}
		
		@Override
		public void onError(int arg0, BleDeviceInfo binfo, int error, int sub_error) {
			notifyDeviceListDataSetChanged();
		}
	};

	/**
	 * For command 0x74B6, data is cast to GetTraceData, so data of any other type there throws
	 * ClassCastException.
	 */
	private NEvent.OnEventListener mNProtocolOnEventListener = new NEvent.OnEventListener() {
		@Override
		public void onData(String address, int cmdId, int value, String text, Object data) {
			address = NCrypto.normalizeMacAddress(address);
			DeviceData deviceData = mAdptDevice.getData(address);
			if(cmdId==0x74B6){
				GetTraceData traceData = (GetTraceData) data;
			}

			
		}
		@Override
		public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {}
	};
	
	
	
	
	/**
	 * The DeviceData is handed over directly, so no address lookup is needed; clearing connecting
	 * lets the next scan result retry this lock.
	 */
	BridgeConnectionManager.OnBridgeTimerListener mBridgeConnectionListener = new BridgeConnectionManager.OnBridgeTimerListener() {
		@Override
		public void onBridgeConnectionTimeout(DeviceData d) {
			d.setBridgeConnection(false);
			d.connecting =false;
			notifyDeviceListDataSetChanged();
		}
	};
	
	/**
	 * Registers the scan, connection, NProtocol and bridge timer listeners; removeListener undoes
	 * each one, using deleteOnBridgeTimerListener for the bridge.
	 */
	private void addListener(String prefix) {
		BleDeviceManager bm = BleDeviceManager.getInstance();
		bm.addOnScanResultListener(mBleScanResultListener);
		bm.addConnectionListener(mBleConnectionListener);
		BleDeviceManager.getInstance().addNProtocolNormalListener(mNProtocolNormalListener);
		BridgeConnectionManager.getInstance().addOnBridgeTimerListener(mBridgeConnectionListener);
	}
	
	private void removeListener(String prefix) {
		BleDeviceManager bm = BleDeviceManager.getInstance();
		bm.removeOnScanResultListener(mBleScanResultListener);
		bm.removeConnectionListener(mBleConnectionListener);
		BleDeviceManager.getInstance().removeNProtocolNormalListener(mNProtocolNormalListener);
		BridgeConnectionManager.getInstance().deleteOnBridgeTimerListener(mBridgeConnectionListener);
	}
	
	private static final void printLog(String msg) {
	}
	
}
