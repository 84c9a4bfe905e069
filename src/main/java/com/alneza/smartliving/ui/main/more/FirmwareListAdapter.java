/*
 * Lists firmware entries grouped under per-device headers and drives the download and over-the-air
 * update that each row's button starts. setData sorts the entries and inserts headers;
 * onBindViewHolder compares current and latest versions, checks whether the firmware files exist
 * and labels the button download or update. An update click either sends the OTA start request at
 * once or scans and connects, storing a post callback that the protocol onConnected listener runs
 * later. The request reply hands off to FirmwareUpdateActivity, to a master fragment for older
 * modules, or to status popups. The selected row, pack type and one info dialog live in shared
 * fields.
 */
package com.alneza.smartliving.ui.main.more;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.CallbackHandler;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.popup.FirmwareDownloadPopupFragment;
import com.alneza.smartliving.commonui.popup.OkDialogFragment;
import com.alneza.smartliving.dfu.FirmwareUpdateActivity;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScLockVer;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScModuleVer;
import com.alneza.smartliving.nprotocol.BleAdvertisingData;
import com.alneza.smartliving.nprotocol.BleDeviceInfo;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.NEvent;
import com.alneza.smartliving.nprotocol.NProtocolNormalDefaultListener;
import com.alneza.smartliving.nprotocol.ProductConsts;
import com.alneza.smartliving.nprotocol.pdu.ConnectionData;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Uses the untyped ViewHolder because mLstFirmware mixes Section headers and FirmwareData rows
 * under the common FirmwareBase type.
 */
public class FirmwareListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Intent extra keys that requestBle74BEStartOTA writes when a module needs the older start
     * path and that onFragmentResult reads back; the boot path key is set only when a boot image
     * path exists.
     */
    public static String EXTRA_20_BOOT_PATH = "bootPath";
    public static String EXTRA_20_CONN_ADDR = "addr";
    public static String EXTRA_20_PATH = "path";
    public static String EXTRA_20_VER = "ver";

    private static final String TAG = "";
    private static final boolean mDebug = false;
    private static final boolean mShowLog = mDebug;

    /**
     * View types returned by getItemViewType; onCreateViewHolder and onBindViewHolder both branch
     * on them.
     */
    static final int VT_ITEM = 0;
    static final int VT_SECTION = 1;

    /**
     * Shared by all rows rather than kept per item: each module-row bind resets it and sets it
     * when the needed files are found, and the download dialog's dismiss listener sets it before
     * refreshing.
     */
    boolean isUpdateUI = false;

    BaseActivity mParentActivity;
    SmartlivingAppInfoFirmwareFragment mParentFragment;
    List<FirmwareBase> mLstFirmware;

    /**
     * State of the row whose button was clicked last. The click handler overwrites all three, the
     * update branch reads them, and the BLE listeners update the connection flags of
     * mSelectedDeviceData.
     */
    private FirmwareData    mSelectedFirmwareData;
    private DeviceData      mSelectedDeviceData;
    private int             mSelectedPackType = 0;
    /**
     * At most one info dialog is tracked here; showConnectionFailPopup skips while it is set, and
     * the dismiss listeners put it back to null.
     */
    private OkDialogFragment mFwInfoDlg;

    public FirmwareListAdapter(BaseActivity parentActivity, SmartlivingAppInfoFirmwareFragment parentFragment) {
        super();
        mParentActivity = parentActivity;
        mParentFragment = parentFragment;

        // Registers this adapter's BLE listeners as soon as it is built, replacing any others on
        // the shared manager.
        addListener("fwup");
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header rows only need their title. The cast holds because getItemViewType returns
        // VT_SECTION only for Section objects.
        if (getItemViewType(position) == VT_SECTION) {
            Section section = (Section)mLstFirmware.get(position);
            ((SectionViewHolder) holder).mTvTitle.setText(section.text);
        }
        else {
            FirmwareListItemHolder cellHolder = (FirmwareListItemHolder) holder;
            cellHolder.mVwRoot.setVisibility(View.VISIBLE);
            FirmwareData item = (FirmwareData)mLstFirmware.get(position);

            // 도어락 타입에 따라 베이스판 구분
            try {
                // Picks the base-plate background from the device's key data: lever lock first,
                // then mini lock, otherwise the basic image. Any exception here, such as a missing
                // key, is swallowed so the rest of the row still binds.
                KeyData keyData = KeyManager.getInstance().getKeyWithAddress(item.deviceId);
                boolean isLeverLock = ProductConsts.isLeverLock(keyData.lock_info);
                boolean isMiniLock = ProductConsts.isMiniLock(keyData.lock_info);
                if (isLeverLock) {
                    cellHolder.mRlDeviceImageBase.setBackgroundResource(R.drawable.abata_lever_lock);
                } else if (isMiniLock) {
                    cellHolder.mRlDeviceImageBase.setBackgroundResource(R.drawable.abata_mini2_lock);
                } else {
                    cellHolder.mRlDeviceImageBase.setBackgroundResource(R.drawable.abata_basic);
                }
            }
            catch (Exception ignore) {
            }

            // 이미지
            if (item.deviceImage != null && item.deviceImage.length() > 0) {
                // Loads the stored device image file cropped to a circle. Glide loads run
                // asynchronously into the ImageView.
                Glide.with(mParentActivity)
                        .load(new File(item.deviceImage))
                        .apply(RequestOptions.circleCropTransform())
                        .into(cellHolder.mIvDeviceImage);
            }
            else {
                // Clearing the Glide target cancels a load still pending for this recycled view,
                // so an image requested for an earlier row cannot land here after the bitmap is
                // reset.
                Glide.with(mParentActivity).clear(cellHolder.mIvDeviceImage);
                cellHolder.mIvDeviceImage.setImageBitmap(null);
            }

            cellHolder.mIvBridge.setVisibility(View.GONE);

            // 버전 정보
            boolean isLastestVersion = false;
            // With these defaults the version text stays empty and the row counts as not latest,
            // so the update or download button is shown unless both versions parse to nonzero
            // numbers.
            String strVersionDisplay = "";
            int latestVerInt = 0;
            int cverInt = 0;
            String latest_ver = "0";
            String cver = "1";

            // A module version takes precedence over a lock version for both the title and the
            // version strings used below.
            if (item.moduleVer != null) {
                cellHolder.mTvDeviceName.setText(R.string.home_more_app_settings_firmware_bluetooth_version_info2);
            }
            else if (item.lockVer != null) {
                cellHolder.mTvDeviceName.setText(R.string.home_more_app_settings_firmware_doorlock_version_info2);
            }

            if (item.moduleVer != null) {
                latest_ver = item.moduleVer.latest_ver;
                cver = item.moduleVer.current_ver;
            }
            else if (item.lockVer != null) {
                latest_ver = item.lockVer.latest_ver;
                cver = item.lockVer.current_ver;
            }

            // Each version string is tried as decimal, then as hexadecimal, then falls back to 0.
            // Example: "42" gives 42; "2A" fails decimal and gives 42 from hex; a string that is
            // neither gives 0 and its stack trace is printed.
            try {
                latestVerInt = Integer.parseInt(latest_ver);
            }
            catch (NumberFormatException e) {
                try {
                    latestVerInt = Integer.parseInt(latest_ver, 16);
                }
                catch (Exception e2) {
                    latestVerInt = 0;
                    e2.printStackTrace();
                }
            }
            try {
                cverInt = Integer.parseInt(cver);
            }
            catch (NumberFormatException e) {
                try {
                    cverInt = Integer.parseInt(cver, 16);
                }
                catch (Exception e2) {
                    cverInt = 0;
                    e2.printStackTrace();
                }
            }
            // Versions are shown as tens and units. Example: latest 42 and current 41 become "4.2"
            // and "4.1", and since 42 > 41 the row is not latest; current 42 or higher marks it
            // latest. A zero on either side skips this block.
            if (latestVerInt != 0 && cverInt != 0) {
                int latest_ver_vint = latestVerInt / 10;
                int latest_ver_vmin = latestVerInt % 10;

                int cver_vint = cverInt / 10;
                int cver_vmin = cverInt % 10;

                cver = String.format("%d.%d", cver_vint, cver_vmin);
                latest_ver = String.format("%d.%d", latest_ver_vint, latest_ver_vmin);

                strVersionDisplay = mParentFragment.getString(R.string.home_more_app_settings_firmware_doorlock_version_desc, latest_ver, cver);

                if (latestVerInt > cverInt) {
                    isLastestVersion = false;
                }
                else {
                    isLastestVersion = true;
                }
            }

            // 애니팩 그룹 제목은 제거함
            cellHolder.mTvGroupName.setVisibility(View.GONE);

            // 버전 정보 상세표시
            cellHolder.mTvVersion.setText(strVersionDisplay);

            // 최신 버전이면 업데이트 버튼 그리지 않음
            if (isLastestVersion) {
                // A latest row shows only the latest label; the update view is hidden, so it
                // cannot be clicked.
                cellHolder.mTvUpdate.setVisibility(View.GONE);
                cellHolder.mTvLatest.setVisibility(View.VISIBLE);
            }
            else {
                cellHolder.mTvUpdate.setVisibility(View.VISIBLE);
                cellHolder.mTvLatest.setVisibility(View.GONE);

                String downBootUrl = null;
                String downUrl = null;
                String packName = null;
                String bootPackName = null;
                int packType = 0;
                // Module rows use pack type 0 and may carry a separate boot image URL with its own
                // output path; lock rows use pack type 1 and have only the main image. Both paths
                // come from CommonInfo.getFirmwareOutputPath keyed by pack type, latest version
                // and URL.
                if (item.moduleVer != null) {
                    packType = 0;
                    downBootUrl = item.moduleVer.bl_repository;
                    bootPackName = CommonInfo.getFirmwareOutputPath(mParentActivity, packType, item.moduleVer.latest_ver, downBootUrl);
                    downUrl = item.moduleVer.repository;
                    packName = CommonInfo.getFirmwareOutputPath(mParentActivity, packType, item.moduleVer.latest_ver, downUrl);
                }
                else {
                    packType = 1;
                    downUrl = item.lockVer.repository;
                    packName = CommonInfo.getFirmwareOutputPath(mParentActivity, packType, item.lockVer.latest_ver, downUrl);
                }

                boolean available = false;
                int updateResId = R.string.update;
                if (packType == 0) {
                    try {
                        isUpdateUI = false;
                        File f1 = null;
                        if (packName != null) {
                            f1 = new File(packName);
                        }
                        File f2 = null;
                        if (bootPackName != null) {
                            f2 = new File(bootPackName);
                        }
                        if (downUrl != null && downBootUrl != null) {
                            if (f1 != null && f1.exists() && f2 != null && f2.exists()) {
                                isUpdateUI = true;
                            }
                        } else if (downUrl != null) {
                            if (f1 != null && f1.exists()) {
                                isUpdateUI = true;
                            }
                        } else if (downBootUrl != null) {
                            if (f2 != null && f2.exists()) {
                                isUpdateUI = true;
                            }
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if (packName.startsWith("content://")) {
                                isUpdateUI = true;
                            }
                        }
                        // Only an available result records the paths on the item, where the update
                        // click reads them back. An exception anywhere in this check leaves
                        // available false, so the row offers a download.
                        if (isUpdateUI) {
                            available = true;

                            item.savedFile = packName;
                            item.savedBootFile = bootPackName;
                        }
                    } catch (Exception e) {
                    }
                }
                else {
                    try {
                        if (packName != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                if (packName.startsWith("content://")) {
                                    available = true;
                                }
                            }
                            else {
                                File f = new File(packName);
                                if (f.exists()) {
                                    available = true;
                                }
                            }

                            if (available) {
                                // lock firmware file path 체크
                                item.savedFile = packName;
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                // Without the files the button is relabelled download; the chosen label id is also
                // captured below and decides which click branch runs.
                if (!available) {
                    updateResId = R.string.download;
                }

                cellHolder.mTvUpdate.setText(updateResId);
                // The item rides on the view's tag so the click handler reads the entry bound to
                // this view by its latest bind.
                cellHolder.mTvUpdate.setTag(item);

                // Effectively-final copies let the anonymous listener capture this bind's pack
                // type, URLs, paths and label.
                int mPackType = packType;
                String mDownBootUrl = downBootUrl;
                String mDownUrl = downUrl;
                String mSavedFile = packName;
                String mSavedBootFile = bootPackName;
                int mUpdateResId = updateResId;

                cellHolder.mTvUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        FirmwareData item = (FirmwareData)view.getTag();
                        mSelectedFirmwareData = item;

                        // A row whose device key can no longer be found does nothing on click.
                        KeyData keydata = KeyManager.getInstance().getKeyWithAddress(item.deviceId);
                        if (keydata == null) {
                            return;
                        }
                        mSelectedDeviceData = new DeviceData(keydata);
                        mSelectedPackType = mPackType;

                        // 다운로드 버튼 함
                        if (mUpdateResId == R.string.download) {
                            // A module with a boot URL downloads both images through one dialog;
                            // lock rows and modules without a boot URL request only the main
                            // image.
                            if (mPackType == 0 && mDownBootUrl != null) {
                                showFirmwareDownload(position, mPackType, mDownUrl, mSavedFile, mDownBootUrl, mSavedBootFile);
                            }
                            else {
                                showFirmwareDownload(position, mPackType, mDownUrl, mSavedFile);
                            }
                        }
                        // 업데이트 버튼
                        else {
                            // Before updating, Bluetooth must be on and location enabled; each
                            // failed check shows its own dialog and stops. A failure to show the
                            // dialog is swallowed.
                            if (!BleDeviceManager.getInstance().checkBluetoothState()) {
                                try {
                                    CommonUI.createOkDialog(R.string.DIALOG_TITLE_1_2, null)
                                            .show(mParentFragment.getFragmentManager(), "dwar");
                                } catch (Exception e) {
                                }
                                return;
                            }

                            if (!CommonInfo.isEnabledGpsProvider(mParentActivity)) {
                                try {
                                    CommonUI.createOkDialog(R.string.DIALOG_TITLE_1_3, null)
                                            .show(mParentFragment.getFragmentManager(), "dwar");
                                } catch (Exception e) {
                                }
                                return;
                            }

                            // 업데이트 버튼 동작 ============================================
                            String mac_address = NCrypto.connMacAddress(item.deviceId);
                            String pack74 = mSelectedDeviceData.keyData.fotaBlePackFwStatus;
                            // Module update: addListener runs first so this adapter's listeners
                            // receive the connection events. With state 2 the start request goes
                            // out directly with operation 192 and the boot path; otherwise
                            // scanTest scans, connects and stores mCbBle74BEStartOTA with the same
                            // arguments to run 1000 ms after the protocol connects.
                            if (mSelectedPackType == 0) {
                                addListener("oc");
                                String fpath = mSelectedFirmwareData.savedFile;
                                String fbootpath = mSelectedFirmwareData.savedBootFile;
                                int destination = mSelectedPackType;
                                String fver;
                                if (mSelectedPackType == 0) {
                                    fver = mSelectedFirmwareData.moduleVer.latest_ver;
                                }
                                else {
                                    fver = mSelectedFirmwareData.lockVer.latest_ver;
                                }
                                // 정상적으로 연결 상태면 한번에 명령 실행 함
                                int status = BleDeviceManager.getInstance().getConnectionState(mac_address);
                                if (status == 2) {
                                    requestBle74BEStartOTA(mac_address, fpath, fver, fbootpath, 192, destination);
                                }
                                else {
                                    // 스캔하고 연결하고 한다
                                    scanTest(mac_address, mCbBle74BEStartOTA, 1000, mac_address, fpath, fver, fbootpath, 192, destination);
                                }
                            } // 모듈 업데이트 ============================================

                            // door lock update==============================================
                            else if (mSelectedPackType == 1) {
                                String pack74_lock = mSelectedDeviceData.keyData.fotaLockPackFwStatus;
                                // A lock whose stored status is "completed" is left alone. A
                                // status starting with "ERROR" sends operation 193, any other
                                // status, null included, sends 192, and neither lock path passes a
                                // boot file.
                                if (mSelectedPackType == 1 &&
                                        pack74_lock != null && pack74_lock.equals("completed")) {
                                    return;
                                }
                                else {
                                    addListener("oc");
                                    if (pack74_lock != null && pack74_lock.startsWith("ERROR")) {
                                        String fpath = mSelectedFirmwareData.savedFile;
                                        int destination = mSelectedPackType;
                                        String fver;
                                        if (mSelectedPackType == 0) {
                                            fver = mSelectedFirmwareData.moduleVer.latest_ver;
                                        }
                                        else {
                                            fver = mSelectedFirmwareData.lockVer.latest_ver;
                                        }
                                        // 정상적으로 연결 상태면 한번에 명령 실행 함
                                        int status = BleDeviceManager.getInstance().getConnectionState(mac_address);
                                        if (status == 2) {
                                            requestBle74BEStartOTA(mac_address, fpath, fver, null, 193, destination);
                                        }
                                        else {
                                            // 스캔하고 연결하고 한다
                                            scanTest(mac_address, mCbBle74BEStartOTA, 1000, mac_address, fpath, fver, null, 193, destination);
                                        }
                                    }
                                    else {
                                        String fpath = mSelectedFirmwareData.savedFile;
                                        int destination = mSelectedPackType;
                                        String fver;
                                        if (mSelectedPackType == 0) {
                                            fver = mSelectedFirmwareData.moduleVer.latest_ver;
                                        }
                                        else {
                                            fver = mSelectedFirmwareData.lockVer.latest_ver;
                                        }
                                        // 정상적으로 연결 상태면 한번에 명령 실행 함
                                        int status = BleDeviceManager.getInstance().getConnectionState(mac_address);
                                        if (status == 2) {
                                            requestBle74BEStartOTA(mac_address, fpath, fver, null, 192, destination);
                                        }
                                        else {
                                            // 스캔하고 연결하고 한다
                                            scanTest(mac_address, mCbBle74BEStartOTA, 1000, mac_address, fpath, fver, null, 192, destination);
                                        }
                                    }
                                }
                            } // door lock update==============================================
                        } // 업데이트 버튼 동작 ============================================
                    }
                });
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Header rows inflate the group layout; every other view type inflates the item layout,
        // without attaching to the parent because RecyclerView adds the view itself.
        if (viewType == VT_SECTION) {
            View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.firmware_list_group, parent, false);
            return new SectionViewHolder(layout);
        }

        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.firmware_list_item, parent, false);
        return new FirmwareListItemHolder(layout);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 콜 백 =======================================================================================

    //// 베이스판 OTA 시작
    Callback mCbBle74BEStartOTA = new Callback(this, "requestBle74BEStartOTA",
            String.class,  // connAddress
            String.class,  // fwPath
            String.class,  // fwVersion
            String.class,  // fwBootPath
            Integer.class, // operation (192, 193)
            Integer.class  // destination (0: module, 1: lock)
    );

    /**
     * Re-queued by requestBle74BECheckOTAStatus every 2000 ms while the lock reports progress; the
     * method name and parameter classes mirror that method's signature, so keep them in step.
     */
    Callback mCbBle74BECheckOTAStatus = new Callback(this, "requestBle74BECheckOTAStatus",
            String.class,
            Integer.class  // destination (0: module, 1: lock)
    );

    /**
     * Scheduled 2500 ms after a mode popup from the protocol onConnected is dismissed, with the
     * device address as its only argument, to send the disconnect command.
     */
    Callback mCbBle74B8Disconnect = new Callback(this, "requestBle74B8Disconnect",
            String.class  // connAddress
    );

    ///////////////////////////////////////////////////////////////////////////////////////////
    // EVENT
    ///////////////////////////////////////////////////////////////////////////////////////////

    private BleDeviceManager.ConnectionListener mBleConnectionListener = new BleDeviceManager.ConnectionListener() {
        // Copies the link into the selected device only while it is marked connecting, and records
        // the link as direct rather than through a bridge.
        @Override
        public void onConnected(BleDeviceInfo binfo) {
            if (mSelectedDeviceData != null && mSelectedDeviceData.connecting) {
                mSelectedDeviceData.binfo = binfo;
                mSelectedDeviceData.binfo.bluetoothConnectionSt = true;
                mSelectedDeviceData.setBridgeConnection(false);
            }
        }

        // Disconnect and failed connect both end the progress; the flags are cleared on the
        // callback's binfo, and only while some device is selected.
        @Override
        public void onDisconnected(BleDeviceInfo binfo, int status, int lockConnState) {
            mParentFragment.hideInfoProgress();
            if (mSelectedDeviceData != null) {
                mSelectedDeviceData.connecting = false;
                binfo.bluetoothConnectionSt = false;
                binfo.nprotocolConnectionSt = false;
            }
        }

        @Override
        public void onConnectionFailed(BleDeviceInfo binfo, int status, int lockConnState) {
            mParentFragment.hideInfoProgress();
            if (mSelectedDeviceData != null) {
                mSelectedDeviceData.connecting = false;
                binfo.bluetoothConnectionSt = false;
                binfo.nprotocolConnectionSt = false;
            }
        }

        @Override
        public void onDisconnectedAll() {
        }

        @Override
        public void onDiscovered(BleDeviceInfo binfo) {
            // In normal mode, looks for the listed characteristic inside the listed service, keeps
            // it as the write characteristic and turns on notifications for it.
            if (BleAdvertisingData.Mode.isNormalMode(binfo.mode)) {
                List<BluetoothGattService> services = binfo.mGatt.getServices();
                for (BluetoothGattService s : services) {
                    if ("687AFFE0-EC41-482E-87D9-D05230C28F42".equalsIgnoreCase(s.getUuid().toString())) {
                        List<BluetoothGattCharacteristic> characteristics = s.getCharacteristics();
                        for (BluetoothGattCharacteristic c : characteristics) {
                            if ("687AFFE1-EC41-482E-87D9-D05230C28F42".equalsIgnoreCase(c.getUuid().toString())) {
                                binfo.deviceAddress = binfo.getBleAddress();
                                binfo.characteristicWrite = c;
                                // notification 을 enable
                                binfo.mGatt.setCharacteristicNotification(c, true);
                                // Notifications need both the local setCharacteristicNotification
                                // call and writing ENABLE_NOTIFICATION_VALUE to the standard
                                // client characteristic configuration descriptor. The break leaves
                                // only the characteristic loop, not the service loop.
                                BluetoothGattDescriptor descriptor = c.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                if (descriptor != null) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    binfo.mGatt.writeDescriptor(descriptor);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Protocol-level events for the selected device. onEvent and onProgress ignore their input;
     * any protocol error ends the progress and shows the connection-failure popup.
     */
    private BleDeviceManager.NProtocolNormalListener mNProtocolNormalListener = new NProtocolNormalDefaultListener() {
        @Override
        public void onEvent(BleDeviceInfo binfo, int leveType, int tag, Object payload) {
        }
        @Override
        public void onError(int errorType, BleDeviceInfo binfo, int event, int err) {
            mParentFragment.hideInfoProgress();
            showConnectionFailPopup();
        }
        @Override
        public void onConnected(BleDeviceInfo binfo, ConnectionData conn) {
            // Marks the selected device as connected over both Bluetooth and the protocol. A null
            // conn carries no mode, so the pending flow simply continues through runPostCallback.
            if (mSelectedDeviceData != null) {
                mSelectedDeviceData.binfo = binfo;
                mSelectedDeviceData.connecting = false;

                mSelectedDeviceData.binfo.bluetoothConnectionSt = true;
                mSelectedDeviceData.binfo.nprotocolConnectionSt = true;
                mSelectedDeviceData.setBridgeConnection(false);

                if (conn == null) {
                    runPostCallback();
                    return;
                }

                // 업데이트 후 처리 ================================================================
                // 베이스판 업데이트 ===============================================================
                if (conn.mode == 0) {
                    // Mode 0: when the device reports a nonzero module version, stores it in the
                    // key, clears both stored FOTA statuses and saves the keys. Errors are
                    // swallowed so the pending callback still runs afterward.
                    try {
                        String dev_addr = NCrypto.normalizeMacAddress(binfo.deviceAddress);
                        KeyData keyData = KeyManager.getInstance().getKeyWithAddress(dev_addr);
                        if (keyData != null && binfo.moduleVersion != 0) {
                            keyData.module_version = binfo.moduleVersion;

                            // 업데이트 후 펌웨어 상태 클리어 ============================================
                            keyData.fotaBlePackFwStatus = null;
                            keyData.fotaLockPackFwStatus = null;
                            // manage key==============================================
                            KeyManager.getInstance().save();
                        }
                    } catch (Exception e) {
                    }
                    runPostCallback();
                } // 베이스판 업데이트 ===============================================================

                // 도어락 업데이트 =================================================================
                else if (conn.mode == 1) {   // 업데이트 진행 중
                    // Modes 1, 2 and 238 show the progress, recovery or error popup instead of
                    // running the pending callback; dismissing the popup schedules
                    // mCbBle74B8Disconnect 2500 ms later for this device.
                    try {
                        OkDialogFragment fragment = CommonUI.createOkDialog(R.string.firmware_popup_progress, null);
                        fragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                CallbackHandler.getInstance().runLaterOnce(mCbBle74B8Disconnect, 2500, binfo.deviceAddress);
                            }
                        });
                        fragment.show(mParentFragment.getFragmentManager(), "fwinfo");
                    } catch (Exception e) {
                    }
                } // 업데이트 진행 중 =============================================
                else if (conn.mode == 2) {   // 모듈 업데이트 복구
                    try {
                        OkDialogFragment fragment = CommonUI.createOkDialog(R.string.firmware_popup_recovery, null);
                        fragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                CallbackHandler.getInstance().runLaterOnce(mCbBle74B8Disconnect, 2500, binfo.deviceAddress);
                            }
                        });
                        fragment.show(mParentFragment.getFragmentManager(), "fwinfo");
                    } catch (Exception e) {
                    }
                } // 모듈 업데이트 복구 =============================================
                else if (conn.mode == 238) {   // 오류
                    try {
                        OkDialogFragment fragment = CommonUI.createOkDialog(R.string.firmware_popup_error, null);
                        fragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                CallbackHandler.getInstance().runLaterOnce(mCbBle74B8Disconnect, 2500, binfo.deviceAddress);
                            }
                        });
                        fragment.show(mParentFragment.getFragmentManager(), "fwinfo");
                    } catch (Exception e) {
                    }
                } // 오류 =============================================
                // 업데이트 후 처리 ================================================================

                else {
                    // Any other mode continues the pending flow like a null conn.
                    runPostCallback();
                }
            }
        }

        @Override
        public void onProgress(BleDeviceInfo binfo, int action, int value) {
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE
    ///////////////////////////////////////////////////////////////////////////////////////////

    private long mPostCallbackDelay = 0;

    /**
     * Pending callback with its delay and arguments, stored by scanTest on a scan result and run
     * from the protocol onConnected listener.
     */
    private Callback mPostCallback;
    /**
     * Stores one pending callback; a later call replaces the previous one.
     */
    private void setPostCallback(Callback cb, long delay, Object... args) {
        mPostCallback = cb;
        mPostCallbackDelay = delay;
        mPostCallbackArgs = args;
    }
    private Object[] mPostCallbackArgs;
    /**
     * Schedules the stored callback through CallbackHandler.runLaterOnce. The field is not cleared
     * here, so a later connect runs the same stored callback again.
     */
    private void runPostCallback() {
        if (mPostCallback != null) {
            CallbackHandler.getInstance().runLaterOnce(mPostCallback, mPostCallbackDelay, mPostCallbackArgs);
        }
    }
    /**
     * Shows a cancellable progress and scans up to 5000 ms for the lock address. Cancelling the
     * progress clears the manager's mScanningForLock flag; a scan failure ends the progress, and a
     * timeout also shows a not-found dialog.
     */
    private void scanTest(String connAddress, Callback cb, long delay, Object... args) {
        mParentFragment.showInfoProgress(R.string.PROGRESS_TEXT_21_5, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                BleDeviceManager.getInstance().mScanningForLock = false;
            }
        });

        BleDeviceManager.getInstance().scanForLockList(connAddress, 5*1000, new BleDeviceManager.OnScanForDeviceResultListener() {
            @Override
            public void onScanResult(ScanResult result) {
                // The post callback is stored before connecting so it is in place when the
                // protocol onConnected arrives. A null module version or a refused connect ends
                // the progress and leaves the callback stored.
                setPostCallback(cb, delay, args);

                String dev_addr = NCrypto.normalizeMacAddress(connAddress);
                KeyData keyData = KeyManager.getInstance().getKeyWithAddress(dev_addr);
                Integer mvCode = keyData.module_version;

                if(mvCode == null || !BleDeviceManager.getInstance().connectToNormalDevice(mBleConnectionListener, connAddress, mvCode)) {
                    mParentFragment.hideInfoProgress();
                }
            }

            @Override
            public void onScanFailed(int errcode) {
                mParentFragment.hideInfoProgress();
            }

            @Override
            public void onScanTimeout() {
                try {
                    mParentFragment.hideInfoProgress();
                    CommonUI.createOkDialog(R.string.popup_02_message_01, null)
                            .show(mParentFragment.getFragmentManager(), "dwar");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows at most one connection-failure dialog at a time: skipped while mFwInfoDlg is set,
     * reset on dismiss, and reset at once if showing throws, so a later failure can try again.
     */
    private void showConnectionFailPopup() {
        if (mFwInfoDlg != null) {
            return;
        }
        // 연결 실패한 경우 입니다.
        mFwInfoDlg = CommonUI.createOkDialog(R.string.DIALOG_CONTENTS_21_5_1, null);
        mFwInfoDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mFwInfoDlg = null;
            }
        });
        try {
            mFwInfoDlg.show(mParentFragment.getFragmentManager(), "derr");
        }
        catch(Exception e) {
            mFwInfoDlg = null;
        }
    }

    /**
     * Result of the master fragment opened for older modules. Only RESULT_OK with data proceeds:
     * the address, path, version and optional boot path are read from the EXTRA_20 keys and the
     * old-style OTA starts 200 ms later on the fragment's background handler.
     */
    public void onFragmentResult(int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            // old mode
            mParentFragment.getBackgroundHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String connAddress = data.getStringExtra(FirmwareListAdapter.EXTRA_20_CONN_ADDR);
                    String fpath = data.getStringExtra(FirmwareListAdapter.EXTRA_20_PATH);
                    String fver = data.getStringExtra(FirmwareListAdapter.EXTRA_20_VER);
                    String bootPath = null;
                    if (data.hasExtra(FirmwareListAdapter.EXTRA_20_BOOT_PATH)) {
                        bootPath = data.getStringExtra(FirmwareListAdapter.EXTRA_20_BOOT_PATH);
                    }

                    requestBleOld74BEStartOTA(connAddress, fpath, fver, bootPath);
                }
            }, 200);
        }
    }

    /*
     * old mode for 2nd Module Firmware Update
     */
    public void module2ndFirmwareUpdate(final Intent data) {
        // Reads the "id", "fp" and "fv" extras, the same keys showModuleUpdate writes, turns the
        // id back into a connection address and repeats the module OTA with operation 192 and no
        // boot path, always by scanning and connecting first.
        if (data != null) {
            String connAddress = NCrypto.connMacAddress(data.getStringExtra("id"));
            String fpath = data.getStringExtra("fp");
            String fver = data.getStringExtra("fv");

            addListener("2fw");
            scanTest(connAddress, mCbBle74BEStartOTA, 1000, connAddress, fpath, fver, null, 192, 0);
        }
    }


    @Override
    public int getItemCount() {
        // Counts headers and firmware rows together; before any data is set the list is null and
        // the count is 0.
        if (mLstFirmware != null) {
            return mLstFirmware.size();
        }

        return 0;
    }

    /**
     * The type depends only on the object's class, so headers must be Section instances and
     * everything else binds as a firmware row.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item instanceof Section) {
            return VT_SECTION;
        }
        return VT_ITEM;
    }

    /**
     * Returns null when no data has been set; otherwise the position must lie within the list.
     */
    public Object getItem(int position) {
        if (mLstFirmware != null) {
            return mLstFirmware.get(position);
        }

        return null;
    }

    /**
     * Null or empty input returns at once and keeps the current rows. The adapter is not notified
     * here, so the caller has to refresh it after setting data.
     */
    public void setData(List<FirmwareData> aLst) {
        if (aLst == null || aLst.size() == 0) {
            return;
        }

        // Sorts by device id with null ids last; within one device the module entry comes before
        // the lock entry. Example: B lock, A lock, A module sorts to A module, A lock, B lock.
        Collections.sort(aLst, new Comparator<FirmwareData>() {
            @Override
            public int compare(FirmwareData d1, FirmwareData d2) {
                if (d1.deviceId == null || d2.deviceId == null) {
                    return d1.deviceId == null ? (d2.deviceId == null ? 0 : 1) : -1;
                }
                int result = d1.deviceId.compareTo(d2.deviceId);

                if (result == 0) {
                    if (d1.moduleVer != null && d2.moduleVer == null) {
                        return -1;
                    }
                    else if (d1.moduleVer == null && d2.moduleVer != null) {
                        return 1;
                    }
                }

                return result;
            }
        });

        if (mLstFirmware == null) {
            mLstFirmware = new ArrayList<>();
        }
        else {
            mLstFirmware.clear();
        }

        // Inserts a "name (group)" header whenever the device id changes, so the example above
        // becomes header A, A module, A lock, header B, B lock. Entries with a null id are left
        // out.
        String oldId = null;
        for (FirmwareData firmwareData : aLst) {
            if (firmwareData.deviceId != null) {
                if (oldId == null || !oldId.equals(firmwareData.deviceId)) {
                    oldId = firmwareData.deviceId;
                    KeyData keyData = KeyManager.getInstance().getKeyWithAddress(firmwareData.deviceId);
                    String deviceName = keyData.lock_name;
                    String groupName = keyData.getGroupName();
                    String groupTitle = String.format("%s (%s)", deviceName, groupName);
                    mLstFirmware.add(new Section(groupTitle));
                }

                mLstFirmware.add(firmwareData);
            }
        }
    }

    /**
     * Empties the list in place without notifying the adapter; getItemCount then returns 0.
     */
    public void clearData() {
        if (mLstFirmware != null) {
            mLstFirmware.clear();
        }
    }

    /**
     * One download dialog instance is reused for every row; showFirmwareDownload returns early
     * while it is still added.
     */
    FirmwareDownloadPopupFragment mDownloadDlg;

    /**
     * Single-image download: passes no boot URL or boot path.
     */
    public void showFirmwareDownload(final int position, final int mPackType, final String downUrl, final String savedFile) {
        showFirmwareDownload(position, mPackType, downUrl, savedFile, null, null);
    }

    public void showFirmwareDownload(final int position, final int mPackType, final String downUrl, final String savedFile, final String downBootUrl, final String bootSavedFile) {
        // With no network only a toast is shown and no dialog opens.
        if (NetworkManager.getNetworkState(mParentActivity) == NetworkManager.NetworkState.OFFLINE) {
            try {
                CommonUI.showToast(mParentActivity, R.string.excepton_str_network_error);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        try {
            FragmentManager fragmentManager = mParentActivity.getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();

            Fragment prev = fragmentManager.findFragmentByTag("FirmwareDownloadPopupFragment");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            if (mDownloadDlg == null) {
                mDownloadDlg = new FirmwareDownloadPopupFragment();
            }

            if (mDownloadDlg.isAdded()) {
                return;
            }

            // Hands the dialog the parent activity, pack type, download URL and target path; boot
            // values are assigned only when a boot URL is given.
            mDownloadDlg.mParentActivity = mParentActivity;
            mDownloadDlg.mPackType = mPackType;
            mDownloadDlg.downUrl = downUrl;
            mDownloadDlg.savedPath = savedFile;

            // 개별 다운 받는거에 따른 변경점
            if (downBootUrl != null) {
                mDownloadDlg.downBootUrl = downBootUrl;
                mDownloadDlg.savedBootPath = bootSavedFile;
            }

            mDownloadDlg.show(mParentFragment.getFragmentManager(), "DND");
            // Running pending transactions completes the show so the dialog exists before the
            // listener is attached; if it is still null, no listener is set and the row is not
            // refreshed after the download.
            mParentActivity.getSupportFragmentManager().executePendingTransactions();
            if (mDownloadDlg.getDialog() != null) {
                mDownloadDlg.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Copies the downloaded paths into the row at the captured position and
                        // redraws every row, which re-runs the file check and can turn the
                        // download button into update.
                        FirmwareData item = (FirmwareData) getItem(position);
                        item.savedFile = mDownloadDlg.mDownloadedPath;
                        item.savedBootFile = mDownloadDlg.mDownloadedBootPath;

                        isUpdateUI = true;
                        notifyDataSetChanged();
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Module update without a separate boot image.
     */
    public void showModuleUpdate(String addr, String fpath, String fver) {
        showModuleUpdate(addr, fpath, fver, null);
    }

    /**
     * Extras for FirmwareUpdateActivity: "id" address, "pt" pack type 0 for the module, "fp" path,
     * "fv" version and, only when present, "fvp" boot path.
     */
    public void showModuleUpdate(String addr, String fpath, String fver, String fbootpath) {
        // 베이스판 업데이트
        Intent intent = new Intent(mParentActivity, FirmwareUpdateActivity.class);
        try {
            intent.putExtra("id", addr);
            intent.putExtra("pt", 0);
            intent.putExtra("fp", fpath);
            intent.putExtra("fv", fver);  // "11"형태로 받음

            if (fbootpath != null) {
                intent.putExtra("fvp", fbootpath);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Detaches this adapter's BLE listeners and sets the global stay-connected flag before
        // starting the update activity with request code 1401.
        removeListener("smu");

        // AppInfoFirmware 에서의 연결 유지를 하게 하고 동작.
        CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
        mParentFragment.startActivityForResult(intent, 1401);
    }

    /**
     * Same hand-off as showModuleUpdate for the lock: pack type 1 and never a boot path.
     */
    public void showLockUpdate(String addr, String fpath, String fver) {
        // 도어락 업데이트
        Intent intent = new Intent(mParentActivity, FirmwareUpdateActivity.class);
        try {
            intent.putExtra("id", addr);
            intent.putExtra("pt", 1);
            intent.putExtra("fp", fpath);
            intent.putExtra("fv", fver);  // "11"형태로 받음
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        removeListener("slu");

        // AppInfoFirmware 에서의 연결 유지를 하게 하고 동작.
        CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
        mParentFragment.startActivityForResult(intent, 1401);
    }

    /**
     * Shows the module update guide dialog; a failure to show it is swallowed.
     */
    private void showModuleFwUpdateGuidePopup() {
        try {
            CommonUI.createOkDialog(R.string.firmware_update_message_02, null)
                    .show(mParentFragment.getFragmentManager(), "dinfo");
        } catch (Exception e) {
        }
    }

    /**
     * Header row whose text is the "name (group)" title built in setData.
     */
    public static final class Section extends FirmwareBase {
        public final String text;

        public Section(String text) {
            this.text = text;
        }
    }

    /**
     * Common base so headers and firmware rows can share one list.
     */
    public static abstract class FirmwareBase {
    }

    /**
     * One firmware entry for a device: moduleVer is set for the Bluetooth module, lockVer for the
     * lock. savedFile and savedBootFile are filled once the files are found on bind or downloaded.
     */
    public static class FirmwareData extends FirmwareBase implements Cloneable {
        public int         bridgeRegStatus;
        public String      groupId;
        public String      groupName;
        public String      deviceId;
        public String      deviceName;
        public String      deviceImage;
        public String      bridgeId;
        public ScModuleVer moduleVer;
        public ScLockVer   lockVer;
        public String      savedFile;
        public String      savedBootFile;

        /**
         * True only with a non-empty bridge id and a registration status of at least 2.
         */
        public boolean hasBridge() {
            return bridgeId != null && ! bridgeId.isEmpty() && bridgeRegStatus >= 2;
        }

        /**
         * Object.clone copies fields one by one, so the version objects and strings are shared
         * with the original.
         */
        @Override
        public FirmwareData clone() throws CloneNotSupportedException {
            return (FirmwareData)super.clone();
        }
    }

    /**
     * Holds the title view for header rows.
     */
    class SectionViewHolder extends RecyclerView.ViewHolder {
        protected TextView mTvTitle;
        public SectionViewHolder(View view) {
            super(view);
            mTvTitle = (TextView)view.findViewById(R.id.firmware_group_version);
        }
    }

    private static final void printLog(String message) {
    }

    private void showDebugToast(String message) {
    }

    private void showDebugToast(int resid) {
    }

    /**
     * Removes every connection and protocol listener from the shared manager, not only this
     * adapter's, then registers this adapter's two, so afterward only these receive events.
     */
    public void addListener(String msg) {
        BleDeviceManager bleDeviceManager = BleDeviceManager.getInstance();
        bleDeviceManager.removeAllConnectionListener();
        bleDeviceManager.removeAllNProtocolNormalListener();

        bleDeviceManager.addConnectionListener(mBleConnectionListener);
        BleDeviceManager.getInstance().addNProtocolNormalListener(mNProtocolNormalListener);
    }

    /**
     * Removes only this adapter's two listeners, leaving any others registered.
     */
    public void removeListener(String msg) {
        BleDeviceManager.getInstance().removeConnectionListener(mBleConnectionListener);
        BleDeviceManager.getInstance().removeNProtocolNormalListener(mNProtocolNormalListener);
    }

    /**
     * Example: operation 192 to destination 0 with module version 40 and a product id other than
     * "0020" takes the older path below; version 41, or version 40 with product id "0020", sends
     * the start command directly. A null module version also takes the older path.
     */
    public void requestBle74BEStartOTA(final String connAddress, final String fwPath, final String fwVersion, final String fwBootPath, final Integer operation, final Integer destination) {
        String keyId = NCrypto.normalizeMacAddress(connAddress);
        KeyData keyData = KeyManager.getInstance().getKeyWithAddress(keyId);
        // 베이스판 업데이트 (0x74BE 명령어를 지원하는지 체크 함)
        if (operation == 192 &&
                destination == 0 &&
                (keyData.module_version == null ||
                        (keyData.module_version < 41 && keyData.moduleProductId.equals("0020") == false) ) ) {

            // Bundles the arguments under the EXTRA_20 keys and opens the master fragment with
            // code 402 instead of sending the command; its result comes back through
            // onFragmentResult.
            Intent intent = new Intent();
            String deviceId = connAddress;
            intent.putExtra(FirmwareListAdapter.EXTRA_20_CONN_ADDR, deviceId);
            intent.putExtra(FirmwareListAdapter.EXTRA_20_PATH, fwPath);
            intent.putExtra(FirmwareListAdapter.EXTRA_20_VER, fwVersion);  // "11"형태로 받음
            if (fwBootPath != null) {
                intent.putExtra(FirmwareListAdapter.EXTRA_20_BOOT_PATH, fwBootPath);
            }
            mParentFragment.hideInfoProgress();

            // 연결 유지하게 설정
            CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;

            SmartlivingAppInfoFirmwareMasterFragment.showFragment(mParentActivity, mParentFragment, 402, intent);
            return;
        }

        // The reply arrives on this listener, which ends the progress in every case; a false
        // return means no request was made and is handled like an error reply.
        boolean r = BleDeviceManager.getInstance().request74BEStartOTA(connAddress, operation, destination, new NEvent.OnEventListener() {
            @Override
            public void onData(String deviceId, int leveType, int tag, String data, Object payload) {
                mParentFragment.hideInfoProgress();

                String dev_addr = NCrypto.normalizeMacAddress(connAddress);
                KeyData keyData = KeyManager.getInstance().getKeyWithAddress(dev_addr);

                // 모듈 업데이트 ===================================================================
                if (operation == 192) {
                    // 업데이트 가능 상태이면 리부트 시키고 업데이트 상태에서 연결 되면 성공함
                    // 대상이 베이스판
                    BleDeviceManager.getInstance().disconnectFromDevice(connAddress);
                    // Operation 192: disconnects first, then opens the module update screen for
                    // destination 0 or the lock update screen for destination 1, both using the
                    // normalized address.
                    if (destination == 0) {
                        showModuleUpdate(dev_addr, fwPath, fwVersion, fwBootPath);
                    }
                    // 대상이 도어락
                    else if (destination == 1) {
                        showLockUpdate(dev_addr, fwPath, fwVersion);
                    }
                }  // 모듈 업데이트  ===================================================================
                // 도어락 펌웨어 업데이트 ===================================================================
                else if (destination == 1 && operation == 193) {
                    // 대상이 도어락
                    if (data != null) {
                        // Lock status replies: "00" clears both stored statuses, "02" clears them
                        // and shows a recovery popup, "01" shows a progress popup and "EE" an
                        // error popup; dismissing any popup sends the disconnect command. Other
                        // values do nothing.
                        if (data.equals("00")) {
                            keyData.fotaBlePackFwStatus = null;
                            keyData.fotaLockPackFwStatus = null;
                            KeyManager.getInstance().save();
                        }
                        else if (data.equals("01")) {  // 펌웨어 업데이트 진행 중이거나 라이센스가 만료 상태인 경우
                            try {
                                mFwInfoDlg = CommonUI.createOkDialog(R.string.firmware_popup_progress, null);
                                mFwInfoDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        mFwInfoDlg = null;
                                        BleDeviceManager.getInstance().reqeust74B8Disconnect(connAddress, null);
                                    }
                                });
                                mFwInfoDlg.show(mParentFragment.getFragmentManager(), "fwinfo");
                            } catch (Exception e) {
                            }
                        }
                        else if (data.equals("02")) {
                            keyData.fotaBlePackFwStatus = null;
                            keyData.fotaLockPackFwStatus = null;
                            KeyManager.getInstance().save();

                            try {
                                // 도어락이 복구한다는 팝업
                                mFwInfoDlg = CommonUI.createOkDialog(R.string.firmware_popup_recovery, null);
                                mFwInfoDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        mFwInfoDlg = null;
                                        BleDeviceManager.getInstance().reqeust74B8Disconnect(connAddress, null);
                                    }
                                });
                                mFwInfoDlg.show(mParentFragment.getFragmentManager(), "fwinfo");
                            } catch (Exception e) {
                            }
                        }
                        else if (data.equals("EE")) {
                            try {
                                mFwInfoDlg = CommonUI.createOkDialog(R.string.firmware_popup_error, null);
                                mFwInfoDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        mFwInfoDlg = null;
                                        BleDeviceManager.getInstance().reqeust74B8Disconnect(connAddress, null);
                                    }
                                });
                                mFwInfoDlg.show(mParentFragment.getFragmentManager(), "fwinfo");
                            } catch (Exception e) {
                            }
                        }
                    }
                }  // 도어락 펌웨어 업데이트 ===================================================================
            }

            @Override
            public void onError(String deviceId, int leveType, int tag, int ext, String command, Object payload) {
                mParentFragment.hideInfoProgress();
                showConnectionFailPopup();
            }
        });
        if (!r) {
            mParentFragment.hideInfoProgress();
            showConnectionFailPopup();
        }
    }

    /**
     * Polls the lock's OTA status with operation 193. "00" replaces any open info dialog with a
     * completed popup that disconnects all devices when dismissed; "01" and "02" ask again 2000 ms
     * later through mCbBle74BECheckOTAStatus. Errors and other replies end the polling.
     */
    public void requestBle74BECheckOTAStatus(final String connAddress, final Integer destination) {

        BleDeviceManager.getInstance().request74BEStartOTA(connAddress, 193, destination, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                if (text != null) {
                    if (text.equals("00")) {  // complete
                        if (mFwInfoDlg != null && mFwInfoDlg.isShowing()) {
                            mFwInfoDlg.dismiss();
                        }

                        mFwInfoDlg = CommonUI.createOkDialog(R.string.firmware_popup_completed, null);
                        mFwInfoDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                mFwInfoDlg = null;
                                BleDeviceManager.getInstance().disconnectAll();
                            }
                        });
                        try {
                            mFwInfoDlg.show(mParentFragment.getFragmentManager(), "fwinfo");
                        } catch (Exception e) {
                        }
                    }
                    else if (text.equals("01")) {  // progress
                        CallbackHandler.getInstance().runLaterOnce(mCbBle74BECheckOTAStatus, 2000,
                                connAddress, destination);
                    }
                    else if (text.equals("02")) {  // otaing
                        CallbackHandler.getInstance().runLaterOnce(mCbBle74BECheckOTAStatus, 2000,
                                connAddress, destination);
                    }
                }
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
            }
        });

    }

    //// 베이스판 OTA 시작 - 구 버전
    public void requestBleOld74BEStartOTA(final String connAddress, final String fwPath, final String fwVersion, final String fwBootPath) {
        // Older start request without operation or destination. When accepted, the device is
        // disconnected 500 ms later on the background handler and the module update screen opens
        // with the normalized address.
        boolean r = BleDeviceManager.getInstance().request74BEStartOTA(connAddress, null);

        if (r) {
            mParentFragment.getBackgroundHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 연결 해제 시킴
                    BleDeviceManager.getInstance().disconnectFromDevice(connAddress);
                    // 베이스판 업데이트
                    String dev_addr = NCrypto.normalizeMacAddress(connAddress);
                    showModuleUpdate(dev_addr, fwPath, fwVersion, fwBootPath);
                }
            }, 500);
        }
        // 어떻게 되든 프로그래스는 제거 함
        mParentFragment.hideInfoProgress();
    }

    /**
     * Sends the disconnect command with no listener; this is the target of mCbBle74B8Disconnect.
     */
    public void requestBle74B8Disconnect(String connAddr) {
        BleDeviceManager.getInstance().reqeust74B8Disconnect(connAddr, null);
    }
}
