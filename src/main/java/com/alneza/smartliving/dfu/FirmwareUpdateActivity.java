/*
 * Runs a firmware update screen in one of two modes set by the pack type extra. Mode 0 sends a ZIP
 * image to a BLE module through the DFU library service. Mode 1 sends one too, then reconnects to
 * the lock over the normal BLE protocol and polls an OTA start command until the lock reports a
 * final status. On start the screen scans for a device with a fixed DFU name; the upload button
 * then starts the service, sending a bootloader file first when a boot path is given, and a
 * finished boot pass closes the screen with a bootCompleted result instead of marking the update
 * done. DFU events arrive through a registered progress listener and set mIsProcessing,
 * mDfuCompleted and mDfuError, which updateStatus turns into button and text state. On success the
 * key record's firmware fields are saved through KeyManager and, in some cases, pushed to the
 * server or the key deleted.
 */
package com.alneza.smartliving.dfu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.CallbackHandler;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.popup.OkCancelDialogFragment;
import com.alneza.smartliving.commonui.popup.OkDialogFragment;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.netprotocol.v2.v2handler.LockKeysDeleteHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.LockKeysPutHandler;
import com.alneza.smartliving.nprotocol.BleAdvertisingData;
import com.alneza.smartliving.nprotocol.BleDeviceInfo;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.NEvent;
import com.alneza.smartliving.nprotocol.NProtocolNormalDefaultListener;
import com.alneza.smartliving.nprotocol.pdu.ConnectionData;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * The fields below are shared by the button listeners, the scan callback, the two BLE listeners
 * and the DFU progress listener. The DFU listener stays registered from onCreate to onDestroy, so
 * its callbacks can arrive while the screen is paused or stopped.
 */
public class FirmwareUpdateActivity extends AppCompatActivity {
    private static String TAG = "FU";
    /**
     * Both flags are static and shared by every instance. mDebug gates stack traces and the extra
     * error text in lock status messages, while mShowLog gates the verbose log lines.
     */
    private static boolean mDebug;
    private static boolean mShowLog;

    /**
     * Log lines go through the application's shared logger under TAG, while printError below
     * writes straight to Log.e; the string concatenation there turns a null message into the text
     * null.
     */
    private static void printLog(String msg) {
        SmartLivingApplication.printLog(TAG, msg);
    }

    private static void printError(String msg) {
        Log.e(TAG, "" + msg);
    }

    private static final String DFU_FILE_TYPE_APPLICATION = "Application";
    private static final String DFU_FILE_TYPE_BOOTLOADER  = "Bootloader";
    private static final String DFU_FILE_TYPE_SOFT_DEVICE = "Soft Device";
    /**
     * Intent extra keys read in onCreate: the device address used to look up the key record, the
     * pack type (0 for the BLE module, 1 for the lock), the firmware ZIP path, the bootloader ZIP
     * path and the target firmware version string.
     */
    public static final String EXTRA_DEVICE_ID      = "id";
    public static final String EXTRA_PACK_TYPE      = "pt";
    public static final String EXTRA_FIRMWARE_PATH  = "fp";
    public static final String EXTRA_FIRMWARE_BOOT_PATH  = "fvp";
    public static final String EXTRA_FIRMWARE_VERSION = "fv";
    private static final String DFU_FILE_SCOPE_SYSTEM_ONLY      = "System components only";
    private static final String DFU_FILE_SCOPE_APPLICATION_ONLY = "Application only";
    private static final String DFU_FILE_SCOPE_ALL              = "All";
    private static final String DFU_FILE_TYPE_ZIP = " (ZIP)";
    private static final String DFU_DEFUALT_DEVICE = "DEFAULT DFU";

    /**
     * Upper bound on one scan. startScan posts a stop after this many milliseconds, though a batch
     * without the DFU device ends the scan sooner.
     */
    private static final long SCAN_DURATION = 5000; // 5 seconds

    /**
     * Bundle keys for the completion flag and error text saved in onSaveInstanceState, so a
     * recreated screen can replay them in onResume.
     */
    private static final String DATA_DFU_COMPLETED = "dfu_completed";
    private static final String DATA_DFU_ERROR = "dfu_error";

    /**
     * Created with the activity on the main thread, so every runnable posted here (delayed scan
     * start, scan timeout, completion hand-offs) runs on the UI thread and may touch views.
     */
    private final Handler mHandler = new Handler();

    /**
     * The launching intent, kept so the bootloader pass can return it as the result with a
     * bootCompleted extra added.
     */
    private Intent mUserData;
    /**
     * Key record found by the device id extra; it stays null when the extra is absent. Most later
     * steps read and write its firmware fields, then persist them with KeyManager.save.
     */
    private KeyData mData;
    private TextView mTvTitle;
    private TextView mUploadMessageText;

    @SuppressWarnings("unused")
    private ProgressDialog mProgressDlg;
    private ProgressBar mUploadProgressBar;
    private TextView mUploadStatusText;
    private TextView mUploadPercentageText;
    private ImageView mIvUploadCompleted;
    private FrameLayout mFlUploadButtonBase;
    private TextView mUploadButton;
    private TextView mUploadLockButton;
    private RelativeLayout mRlStatusBase;

    private TextView mDeviceName;

    /**
     * Set to 0 when a firmware path is given, and 0 is also its default. startDfuService starts
     * the service only for type 0 and reports an error otherwise.
     */
    private int mFileType;
    private int mFileBootType;
    /**
     * When null, startDfuService sets no scope on the initiator.
     */
    private Integer mScope;
    /**
     * Whether the firmware file is acceptable; it starts true and onUpdatedFirmwareInfo recomputes
     * it from the file extension. Together with a selected device it gates the ready state in
     * updateStatus.
     */
    private boolean mStatusOk = true;

    /**
     * True from startDfuService until the DFU listener reports completion, cancellation or an
     * error. updateStatus checks it first and turns the upload button into a cancel button.
     */
    private boolean mIsProcessing = false;
    /**
     * Marks that the running pass sends the bootloader file, so its completion, or error 1029,
     * finishes the screen with bootCompleted instead of marking the update done.
     */
    private boolean mIsBootProcessing = false;
    /**
     * Checked by the upload listener so a bootloader pass that already succeeded is not sent
     * again.
     */
    private boolean mBootUpdateCompleted = false;
    private int mPackType = 0; // 0: BLE, 1: Lock
    /**
     * Lock-side status from requestBle74BEStartOTA. mLockStatusOk turns true on status 00, and
     * mIsLockProcessing is true while the lock reports 01; both drive updateLockStatus, and
     * mLockStatusOk also drives the back-button guard.
     */
    private boolean mLockStatusOk = false;
    private boolean mIsLockProcessing = false;
    /**
     * Target version from the intent, read two ways: onUploadCompleted parses it as hex bytes for
     * the module version, and the lock success path parses it as a decimal int. So "30" becomes 48
     * in the first and 30 in the second.
     */
    private String mLatestFwVersion;
    /**
     * Connection state for the lock, rebuilt from mData before each reconnect; the BLE listeners
     * attach the device info to it and update its connecting flag.
     */
    private DeviceData mLockDeviceData;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Device picked by the scan. While null, the upload button stays in its idle state and an
     * upload tap fails with a connection error.
     */
    private BluetoothDevice mSelectedDfuDevice;
    private ParcelUuid mDfuUuid;

    /**
     * Error text, set when no device is selected at upload time or restored from saved state.
     * While it is non-null, the upload tap just closes the screen. onResume replays it once and
     * then clears it.
     */
    private String mDfuError;
    private boolean mDfuCompleted;
    /**
     * Tracks whether the screen sits between onResume and onPause.
     */
    private boolean mResumed;
    /**
     * Lets onUploadCompleted do its work once per instance, since both onDfuCompleted and onResume
     * can call it.
     */
    private boolean mUploadCompletedHandled;

    /**
     * Upload button handler with three outcomes, checked in order: close when finished or failed,
     * offer cancellation when the DFU service is already running, and otherwise start a DFU pass.
     */
    private View.OnClickListener mClickedUpload = new View.OnClickListener() {

        @SuppressLint("MissingPermission")
        @Override
        public void onClick(View view) {
            if(mShowLog) {
                printLog(">> onClickedUpload() dfuc:" + mDfuCompleted);
            }

            // 에러가 발생한 경우 단순 창 닫기
            if(mDfuError != null || (mPackType == 0 && mDfuCompleted)) {
                // Reached when an error is recorded or, in mode 0, the upload has finished. Any
                // exception here, including one from a missing key record, falls through to the
                // plain close below.
                try {
                    // For modules below version 41 whose BLE pack status reads completed, and only
                    // outside a bootloader pass, the key is removed locally and on the server
                    // before closing.
                    if(mData.module_version < 41) {
                        if(!mIsBootProcessing && mData.fotaBlePackFwVersion != null&& mData.fotaBlePackFwStatus.equalsIgnoreCase("completed")) {
                            String moduleMacAddress = "";
                            try {
                                moduleMacAddress = mData.module_bdaddr;
                                // The local key is deleted and saved before the server request is
                                // sent, so the device copy is gone whatever the request returns.
                                // Failures in these steps are only printed when mDebug is set.
                                KeyManager.getInstance().deleteKey(moduleMacAddress);
                                KeyManager.getInstance().save();
                                requestLockKeysDelete(moduleMacAddress);
                            } catch (Exception e) {
                                if (mDebug) {
                                    e.printStackTrace();
                                }
                            }

                            // The notice cannot be cancelled, and its dismiss listener is the only
                            // way this branch closes the screen; that is why the code returns
                            // right after showing it.
                            OkDialogFragment dlg = CommonUI.createOkDialog(R.string.firmware_update_message_04, null);
                            dlg.setCancelable(false);
                            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    closeActivity();
                                }
                            });
                            dlg.show(getSupportFragmentManager(), "dinfo");
                            return;
                        }
                    }
                } catch(Exception e) {
                    if(mDebug) {
                        e.printStackTrace();
                    }
                }
                closeActivity();
                return;
            }

            // A tap while the DFU service runs means cancel, so the confirmation dialog appears
            // instead of a second pass.
            if (isDfuServiceRunning()) {
                showUploadCancelDialog();
                if(mShowLog) {
                    printLog(">> isDfuServiceRunning(): true");
                }
                return;
            }

            // The GATT server connection state is only logged. Any failure reading it is swallowed
            // and leaves the value at 0.
            int connectionState = 0;
            try {
                BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if(manager != null) {
                    connectionState = manager.getConnectionState(mSelectedDfuDevice, BluetoothGatt.GATT_SERVER);
                }
            } catch(Exception e) {
                if(mDebug) {
                    e.printStackTrace();
                }
            }
            if(mShowLog) {
                printLog(">> Selected device status: " + connectionState);
            }

            // Without a scanned device there is nothing to send to. Setting mDfuError makes the
            // next tap on this button close the screen instead of retrying.
            if(mSelectedDfuDevice == null) {
                if(mShowLog) {
                    printError(">> Bluetooth selected device is null");
                }
                String errorMsg = getString(R.string.dfu_fail_connection);
                mDfuError = errorMsg;
                onError(errorMsg);
                return;
            }

            // A non-empty bootloader path that has not yet succeeded is sent first.
            // mIsBootProcessing routes that pass's completion to the early finish in the progress
            // listener.
            if(mFileBootPath != null && mFileBootPath.length() > 0 && !mBootUpdateCompleted) {
                // 부트 업데이트를 먼저 한다.
                mIsBootProcessing = true;
                startDfuService(mFileBootPath);

            } else {
                // With no bootloader path, or one already done, the main firmware file is sent.
                startDfuService(mFilePath);
            }
        }
    };

    /**
     * Lock button handler; the button is visible only after setPackTypeTheme(1) swaps it in. After
     * a finished DFU in mode 1 it either retries the lock connection or leaves the screen;
     * otherwise it only offers cancellation while the DFU service runs.
     */
    private View.OnClickListener mClickedUploadLock = new View.OnClickListener() {

        @SuppressLint("MissingPermission")
        @Override
        public void onClick(View view) {
            if(mShowLog) {
                printLog(">> onClickedUpload() dfuc:" + mDfuCompleted);
            }

            if(mPackType == 1 && mDfuCompleted) {
                // Retry path: the lock is not yet OK and no OTA is in progress, so it reconnects
                // exactly as onStart does. When the lock is OK or busy, the tap goes through
                // onBackPressed, which closes only once mLockStatusOk is true.
                if(mData != null && !mLockStatusOk && !mIsLockProcessing) {
                    showProgress();
                    // addListener first clears every listener on the shared BleDeviceManager, so
                    // only this screen receives the connection and protocol events that follow.
                    addListener("cv");
                    String macAddress = mData.getDeviceMacAddress();
                    Integer moduleVersion = mData.module_version;
                    mLockDeviceData = new DeviceData(mData);
                    // No connection is attempted when the record has no module version, and the
                    // screen keeps waiting.
                    if (moduleVersion != null) {
                        BleDeviceManager.getInstance().connectToNormalDevice(mBleConnectionListener, macAddress, moduleVersion, true);
                    }
                } else {
                    onBackPressed();
                }
                return;
            }

            if (isDfuServiceRunning()) {
                showUploadCancelDialog();
                if(mShowLog) {
                    printLog(">> isDfuServiceRunning(): true");
                }
                return;
            }
        }
    };

    private String mFilePath = null;
    private Uri mFileStreamUri = null;

    private String mFileBootPath = null;

    private boolean mIsScanning;

    LockKeysPutHandler      mLockKeysPutHandler;
    LockKeysDeleteHandler   mLockKeysDeleteHandler;

    /**
     * Scans in low-latency mode with no filters and reports results in one-second batches to
     * onBatchScanResults, where names are matched in code. A timer stops the scan after
     * SCAN_DURATION.
     */
    @SuppressLint("MissingPermission")
    private void startScan() {
        if(mShowLog) {
            printLog("startScan()...");
        }

        showProgress();

        final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        final ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(1000)
                .setUseHardwareBatchingIfSupported(false)
                .build();

        final List<ScanFilter> filters = new ArrayList<>();
        scanner.startScan(null, settings, scanCallback);

        mIsScanning = true;
        // The timer checks mIsScanning, so it does nothing when a match or a batch without a match
        // has already stopped the scan.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mIsScanning) {
                    stopScan();
                }
            }
        }, SCAN_DURATION);
    }

    /**
     * Idempotent through mIsScanning, so the match path, the timer and onStop can each call it
     * without stopping the scanner twice.
     */
    private void stopScan() {
        if (mIsScanning) {
            final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            scanner.stopScan(scanCallback);
            hideProgress();
            mIsScanning = false;
        }
    }

    private void showProgress() {
    }

    private void hideProgress() {
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            if(mShowLog) {
                printLog(">> onScanResult() " + result.toString() + ", " + mIsScanning);
            }

            hideProgress();
        }
        @SuppressLint("MissingPermission")
        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            // Empty batches are ignored and scanning goes on. In a non-empty batch, unnamed
            // devices are skipped and the first device with the fixed DFU name is selected. If a
            // batch has no such device, scanning stops at once instead of waiting out the timer.
            if(results.size() > 0) {
                for (ScanResult result : results) {
                    final BluetoothDevice devItem = result.getDevice();
                    String devName = devItem.getName();
                    String devAddr = devItem.getAddress();
                    if(devName == null) { continue; }
                    if(mShowLog) {
                        printLog(">> Result: " + devName + ", " + devAddr);
                    }
                    if(devName != null && devName.equals("iRe_PK_DFU")) {
                        onSelectedDfuDevice(devItem, devName);
                        stopScan();
                        return;
                    }
                }
                if(mShowLog) {
                    printLog(">> Not found!!! ");
                }
                stopScan();
            }
        }

        // A failed scan only hides the progress indicator. mIsScanning keeps its value, so the
        // timer still calls stopScan.
        @Override
        public void onScanFailed(final int errorCode) {
            if(mShowLog) {
                printLog(">> onScanFailed() " + errorCode + ", " + mIsScanning);
            }
            hideProgress();
        }
    };

    /**
     * Sets mStatusOk from the firmware path extension and enables the upload button accordingly.
     * @param name the name of the file
     * @param size selected file size in bytes
     * @param message
     */
    @SuppressLint("MissingPermission")
    private void onUpdatedFirmwareInfo(final String name, final long size, final int message) {
        // The check is case-sensitive, so a path ending in .ZIP leaves mStatusOk false and both
        // upload controls disabled. mFilePath must be set before this runs.
        mStatusOk = mFilePath.endsWith(".zip");

        mScope = null;
        mFlUploadButtonBase.setEnabled(mSelectedDfuDevice != null && mStatusOk);
        mUploadButton.setEnabled(mSelectedDfuDevice != null && mStatusOk);
    }

    /**
     * GATT-level events for the lock reconnection after DFU. They update the shared
     * mLockDeviceData and its device info; the OTA command itself waits for the protocol-level
     * onConnected in mNProtocolNormalListener.
     */
    private BleDeviceManager.ConnectionListener mBleConnectionListener = new BleDeviceManager.ConnectionListener() {

        @Override
        public void onConnected(BleDeviceInfo binfo) {

            if (mShowLog) {
                printLog("BL|onConnected()");
                if (binfo != null) {
                    printLog("\t" + binfo.getBleName() + ", " + binfo.getBleAddress());
                }
            }

            DeviceData device = mLockDeviceData;
            // The device info is attached only while the record's connecting flag is set, so a
            // connect event for a record already marked as not connecting leaves it untouched.
            if (device != null && device.connecting) {
                device.binfo = binfo;
                binfo.bluetoothConnectionSt = true;
                device.setBridgeConnection(false);
            }

        // The labelled block only groups the log output; nothing breaks out of it.
        debug:
            {
                if (mShowLog) {
                    if (device != null && binfo != null) {
                        printLog("connection state2: " + device.connecting + " / "
                                + binfo.bluetoothConnectionSt + " / " + binfo.nprotocolConnectionSt);
                    }
                }
            }
        }

        @Override
        public void onDisconnected(BleDeviceInfo binfo, int state, int reason) {

            hideProgress();

            if (mShowLog) {
                printLog("BL|onDisconnected()");
                if (binfo != null) {
                    printLog("\t" + binfo.getBleName() + ", " + binfo.getBleAddress());
                }
            }
            // On a disconnect, as on a failed connection, the record stops counting as connecting
            // and both status flags on the device info are cleared. The screen itself is not
            // updated.
            DeviceData device = mLockDeviceData;
            if (device != null) {
                device.connecting = false; // disconnected 상태에서는 접속하지 않은 것으로 간주
                binfo.bluetoothConnectionSt = false;
                binfo.nprotocolConnectionSt = false;
            }

        debug:
            {
                if (mShowLog) {
                    if (device != null) {
                        printLog("connection state11: " + device.connecting + " / "
                                + binfo.bluetoothConnectionSt + " / " + binfo.nprotocolConnectionSt);
                    } else {
                        printLog("connection state11: " + binfo.bluetoothConnectionSt + " / " + binfo.nprotocolConnectionSt);
                    }
                }
            }
        }

        @Override
        public void onDisconnectedAll() {
            if (mShowLog) {
                printLog("BL|onDisconnectedAll()");
            }
        }

        @Override
        public void onConnectionFailed(BleDeviceInfo binfo, int state, int reason) {

            if (mShowLog) {
                printLog("BL|onConnectionFailed()");
                if (binfo != null) {
                    printLog("\t" + binfo.getBleName() + ", " + binfo.getBleAddress());
                }
            }
            DeviceData device = mLockDeviceData;
            if (device != null) {
                device.connecting = false; // disconnected 상태이므로 접속하지 않은 것으로 간주
                binfo.bluetoothConnectionSt = false;
                binfo.nprotocolConnectionSt = false;
            }

        debug:
            {
                if (mShowLog) {
                    printLog("connection state12: " + device.connecting + " / "
                            + binfo.bluetoothConnectionSt + " / " + binfo.nprotocolConnectionSt);
                }
            }
        }

        // Once services are discovered in normal mode, the handler looks for one fixed service and
        // characteristic by UUID. It stores that characteristic as the write channel and
        // subscribes to its notifications.
        @Override
        public void onDiscovered(BleDeviceInfo binfo) {
            if (mShowLog) {
                printLog("BL|onDiscovered() " + binfo.getBleName() + ", " + binfo.getBleAddress());
            }

            if (BleAdvertisingData.Mode.isNormalMode(binfo.mode)) {

                for (BluetoothGattService service : binfo.mGatt.getServices()) {
                    UUID uuid = service.getUuid();
                    if (mShowLog) {
                        printLog("GattService UUID: " + uuid.toString());
                    }
                    if ("687AFFE0-EC41-482E-87D9-D05230C28F42".equalsIgnoreCase(uuid.toString())) {
                        for (BluetoothGattCharacteristic gattChar : service.getCharacteristics()) {
                            UUID cuuid = gattChar.getUuid();
                            if (mShowLog) {
                                printLog("GattChar UUID: " + cuuid.toString());
                            }
                            if ("687AFFE1-EC41-482E-87D9-D05230C28F42".equalsIgnoreCase(cuuid.toString())) {
                                binfo.deviceAddress = binfo.getBleAddress();
                                binfo.characteristicWrite = gattChar;

                                // Enabling notification on the Android side only routes incoming
                                // values locally; the descriptor write below is what asks the
                                // device to start sending them.
                                binfo.mGatt.setCharacteristicNotification(gattChar, true);

                                // The descriptor write goes out only when the characteristic has
                                // that descriptor. The break then ends the characteristic loop for
                                // this service, while the outer loop still checks the remaining
                                // services.
                                BluetoothGattDescriptor gattDescriptor = gattChar.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                if (gattDescriptor != null) {
                                    gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    binfo.mGatt.writeDescriptor(gattDescriptor);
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
     * Protocol-level events. onConnected is the step that starts the lock OTA; the other three
     * handlers only log, printing group and command as hex.
     */
    private BleDeviceManager.NProtocolNormalListener mNProtocolNormalListener = new NProtocolNormalDefaultListener() {

        @Override
        public void onConnected(BleDeviceInfo binfo, ConnectionData data) {
            if (mShowLog) {
                printLog("NP|onConnected() " + binfo.deviceAddress);
            }

            DeviceData device = mLockDeviceData;
            if (device != null) {
                device.binfo = binfo;
                device.connecting = false;
                binfo.bluetoothConnectionSt = true;
                binfo.nprotocolConnectionSt = true;
                device.setBridgeConnection(false);

            debug:
                {
                    if (mShowLog) {
                        printLog("connection state3: " + device.connecting + " / "
                                + binfo.bluetoothConnectionSt + " / " + binfo.nprotocolConnectionSt);
                    }
                }

                // Clears the status text; updateLockStatus does nothing unless mDfuCompleted is
                // true.
                updateLockStatus("");
                // After a two-second delay, the OTA request runs with the lock address, the target
                // version and file attribute 1. requestBle74BEStartOTA then reschedules itself
                // while the lock reports progress.
                CallbackHandler.getInstance().runLaterOnce(mCbBle74BEStartOTA, 2000, binfo.deviceAddress, mLatestFwVersion, 1);
            }
        }

        @Override
        public void onProgress(BleDeviceInfo info, int group, int command) {
            if (mShowLog) {
                printLog("NP|onProgress() " + String.format("%s, E:0x%2X, SE:0x%2X", info.deviceAddress, group, command));
            }
        }

        @Override
        public void onEvent(BleDeviceInfo info, int group, int command, Object data) {
            if (mShowLog) {
                printLog("NP|onEvent() " + info.deviceAddress + ", " + String.format("%s, E:0x%2X, SE:0x%2X", info.deviceAddress, group, command));
            }
        }

        @Override
        public void onError(int errorCode, BleDeviceInfo info, int group, int command) {
            if (mShowLog) {
                printLog("NP|onError() " + errorCode + ", " + String.format("%s, E:0x%2X, SE:0x%2X", info.deviceAddress, group, command));
            }
        }
    };

    /**
     * The target is named by string together with its parameter types. requestBle74BEStartOTA must
     * keep this name and its (String, String, Integer) parameters for the scheduled calls to reach
     * it.
     */
    Callback mCbBle74BEStartOTA = new Callback(this, "requestBle74BEStartOTA", String.class, String.class, Integer.class);

    /**
     * Reads the extras before building the layout, because the title and mode texts depend on
     * mData and mPackType.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(mShowLog) {
            printLog("onCreate()");
        }
        super.onCreate(savedInstanceState);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // The same intent object is kept in mUserData and later returned as the result of the
        // bootloader pass.
        Intent intent = mUserData = getIntent();
        if(intent != null) {
            if (intent.hasExtra(EXTRA_DEVICE_ID)) {
                String deviceId = intent.getStringExtra(EXTRA_DEVICE_ID);
                mData = KeyManager.getInstance().getKeyWithAddress(deviceId);
            }
            if (intent.hasExtra(EXTRA_PACK_TYPE)) {
                mPackType = intent.getIntExtra(EXTRA_PACK_TYPE, 0);
            }
            if (intent.hasExtra(EXTRA_FIRMWARE_PATH)) {
                mFileType = 0;
                mFilePath = intent.getStringExtra(EXTRA_FIRMWARE_PATH);
            }
            if (intent.hasExtra(EXTRA_FIRMWARE_BOOT_PATH)) {
                mFileBootType = 0;
                mFileBootPath = intent.getStringExtra(EXTRA_FIRMWARE_BOOT_PATH);
            }
            if (intent.hasExtra(EXTRA_FIRMWARE_VERSION)) {
                mLatestFwVersion = intent.getStringExtra(EXTRA_FIRMWARE_VERSION);
            }
            if(mShowLog) {
                printLog("onCreate() FileBootPath: " + mFileBootPath);
            }

        }

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Dims what lies behind at 70 percent so the screen looks like a popup. Keeping the screen
        // on stops the device sleeping during a long upload.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.7f;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.popup_firmware_update_ble);

        mTvTitle = findViewById(R.id.popup_title);
        if(mData != null && mData.lock_name != null) {
            mTvTitle.setText(mData.lock_name);
        }

        mRlStatusBase   = findViewById(R.id.upload_status_base);
        mRlStatusBase.setVisibility(View.VISIBLE);
        mUploadMessageText = findViewById(R.id.popup_message1);
        mUploadProgressBar = findViewById(R.id.upload_progressbar);
        mUploadStatusText = findViewById(R.id.popup_state1);
        mUploadPercentageText = findViewById(R.id.upload_percentage_text);
        mDeviceName = findViewById(R.id.device_name);
        mDeviceName.setText(DFU_DEFUALT_DEVICE);

        mIvUploadCompleted = findViewById(R.id.upload_completed);
        mIvUploadCompleted.setVisibility(View.GONE);

        mFlUploadButtonBase = findViewById(R.id.update_button_base);
        mUploadButton = findViewById(R.id.update_button);
        mUploadButton.setOnClickListener(mClickedUpload);
        mUploadButton.setVisibility(View.VISIBLE);

        mUploadLockButton = findViewById(R.id.update_lock_button);
        mUploadLockButton.setOnClickListener(mClickedUploadLock);
        // The lock button stays hidden until setPackTypeTheme(1) shows it after a mode 1 upload.
        mUploadLockButton.setVisibility(View.GONE);

        final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager.getAdapter();
        mDfuUuid = new ParcelUuid(null);

        // restore saved state
        if (savedInstanceState != null) {
            // DFU is in progress or has finished with success or error
            mUploadButton.setEnabled(mSelectedDfuDevice != null && mStatusOk);

            // On a recreated instance no device is selected yet, so the line above leaves the
            // button disabled. The restored completion flag and error text are replayed by
            // onResume.
            mDfuCompleted   = savedInstanceState.getBoolean(DATA_DFU_COMPLETED);
            mDfuError       = savedInstanceState.getString(DATA_DFU_ERROR);
        }

        // Mode 1 starts with the lock-specific subtitle and status texts, mode 0 with the BLE
        // module ones.
        if(mPackType == 1) {
            mUploadMessageText.setText(R.string.popup_03_subtitle_01);
            mUploadStatusText.setText(R.string.popup_04_message);
        } else {
            mUploadMessageText.setText(R.string.popup_02_subtitle_01);
            mUploadStatusText.setText(R.string.popup_05_message);
        }

        // 오레오 이상에서 DFU 알림 채널 생성
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this);
        }

        // Registered here and removed in onDestroy, so DFU events still reach this screen while it
        // is paused or in the background.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if(mShowLog) {
            printLog("onActivityResult()");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        if(mShowLog) {
            printLog("onSaveInstanceState()");
        }

        super.onSaveInstanceState(outState);
        // Only the completion flag and error text survive recreation; the selected device, the
        // processing flags and the lock state start over.
        outState.putBoolean(DATA_DFU_COMPLETED, mDfuCompleted);
        outState.putString(DATA_DFU_ERROR, mDfuError);
    }

    /**
     * Runs on every start, including a return from the background. A recreated mode 1 screen whose
     * DFU already finished reconnects to the lock; any other case schedules a scan half a second
     * later.
     */
    @Override
    protected void onStart() {
        if(mShowLog) {
            printLog("onStart() " + mPackType + ", " + mDfuCompleted);
        }

        super.onStart();
        if(mPackType == 1 && mDfuCompleted) {
            showProgress();
            addListener("cv");
            String macAddress = mData.getDeviceMacAddress();
            Integer moduleVersion = mData.module_version;
            mLockDeviceData = new DeviceData(mData);
            if (moduleVersion != null) {
                BleDeviceManager.getInstance().connectToNormalDevice(mBleConnectionListener, macAddress, moduleVersion, true);
            }

        } else {
            if(mHandler != null) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startScan();
                    }
                }, 500);
            }
        }
    }

    @Override
    protected void onStop() {
        if(mShowLog) {
            printLog("onStop()");
        }

        stopScan();
        // Clears the app-wide stay-connected flag in CommonInfo whenever this screen stops.
        CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = false;
        super.onStop();
    }

    @Override
    protected void onResume() {
        if(mShowLog) {
            printLog("onResume()");
        }

        super.onResume();
        mResumed = true;
        // A completion or error present at resume is replayed through its handler. The completion
        // work runs only once per instance, and the error flag is cleared so the next resume does
        // not repeat it.
        if (mDfuCompleted){
            onUploadCompleted();
        }
        if (mDfuError != null) {
            onUploadError(mDfuError, 0);
        }
        if (mDfuError != null) {
            mDfuError = null;
        }
        // Passing 0 instead of -1 keeps updateStatus out of its ready branch. An idle screen
        // therefore shows the disabled start-update state until a scan match calls updateStatus().
        updateStatus(0);
    }

    @Override
    protected void onPause() {
        if(mShowLog) {
            printLog("onPause()");
        }

        super.onPause();
        mResumed = false;
    }

    @Override
    protected void onDestroy() {
        if(mShowLog) {
            printLog("onDestroy()");
        }
        super.onDestroy();
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
        // removeListener takes out only this screen's two listeners, unlike addListener, which
        // clears them all.
        removeListener("od");
    }

    /**
     * Back leaves only when the work is done: in mode 0 the DFU must have completed, and in mode 1
     * the lock must report success. Otherwise the cancel dialog appears.
     */
    @Override
    public void onBackPressed() {
        if(mPackType == 0 && !mDfuCompleted) {
            showUploadCancelDialog();
            return;
        }
        if(mPackType == 1 && !mLockStatusOk) {
            showUploadCancelDialog();
            return;
        }

        super.onBackPressed();
    }

    /**
     * Switches the progress ring, colours, completion image and visible button between the lock
     * theme (1) and the BLE theme (any other value). It then resets the percentage text and shows
     * the status area again.
     */
    private void setPackTypeTheme(int type) {
        if(type == 1) {
            Drawable shape_progress_bg = getDrawable(R.drawable.circle_progress_bar_lock); // android: by applying XML shape
            mUploadProgressBar.setProgressDrawable(shape_progress_bg);
            ColorStateList progress_text_color_state = (ColorStateList) getResources().getColorStateList(R.color.s3); // android: by applying XML color
            mUploadPercentageText.setTextColor(progress_text_color_state);

            ColorStateList state_text_color_state = (ColorStateList) getResources().getColorStateList(R.color.s3);
            mUploadStatusText.setTextColor(state_text_color_state);
            mUploadStatusText.setText(R.string.popup_04_message);
            mIvUploadCompleted.setImageResource(R.drawable.s88_img6_setting_done_s3);

            mUploadButton.setVisibility(View.GONE);
            mUploadLockButton.setVisibility(View.VISIBLE);

        } else {
            Drawable shape_progress_bg = getDrawable(R.drawable.circle_progress_bar_ble); // android: by applying XML shape
            mUploadProgressBar.setProgressDrawable(shape_progress_bg);
            ColorStateList progress_text_color_state = (ColorStateList) getResources().getColorStateList(R.color.p2); // android: by applying XML color
            mUploadPercentageText.setTextColor(progress_text_color_state);

            ColorStateList state_text_color_state = (ColorStateList) getResources().getColorStateList(R.color.p2);
            mUploadStatusText.setTextColor(state_text_color_state);
            mUploadStatusText.setText(R.string.popup_05_message);
            mIvUploadCompleted.setImageResource(R.drawable.s88_img6_update3);

            mUploadButton.setVisibility(View.VISIBLE);
            mUploadLockButton.setVisibility(View.GONE);
        }

        mUploadPercentageText.setText("");


        mRlStatusBase.setVisibility(View.VISIBLE);
        mIvUploadCompleted.setVisibility(View.GONE);
    }

    @SuppressLint("MissingPermission")
    private void onSelectedDfuDevice(final BluetoothDevice item, final String name) {
        if(mShowLog) {
            printLog("onSelectedDfuDevice() " + item.getAddress() + ", " + name);
        }

        mSelectedDfuDevice = item;
        mDeviceName.setText(name);

        // The no-argument overload passes -1, the only value that lets updateStatus enter its
        // ready branch.
        updateStatus();
    }

    /**
     * Called when the DFU upload has completed
     */
    private void onUploadCompleted() {
        if(mShowLog) {
            printLog("onUploadCompleted()");
        }

        // onDfuCompleted schedules this call, and onResume repeats it while mDfuCompleted is true.
        // The flag keeps the key updates, the server request and the lock reconnect from running
        // twice.
        if (mUploadCompletedHandled) {
            return;
        }
        mUploadCompletedHandled = true;

        mIsProcessing = false;
        updateStatus(0);

        // Mode 0 records the new BLE pack version; mode 1 records that the DFU finished and moves
        // on to updating the lock itself.
        if(mPackType == 0) {
            try {
                // Unboxing module_version throws when it is null, and the catch below then skips
                // every update in this branch. The value is read before any overwrite, so the
                // server push below depends on the old version.
                int moduleVersion = mData.module_version;
                if(moduleVersion >= 48) {
                    // For modules at 48 or above, the version string is read as hex and used only
                    // when it is exactly one byte. "30" gives 0x30, so module_version becomes 48,
                    // while "0130" yields two bytes and leaves it unchanged. The mask keeps values
                    // above 0x7F positive.
                    byte[] buf = NCrypto.hexStringToByteArray(mLatestFwVersion);
                    if(buf != null && buf.length == 1) {
                        mData.module_version = (int)(buf[0] & 0xFF); // unsigned
                    }
                }

                // The completed status set here is what the upload button's close path checks for
                // modules below 41.
                mData.fotaBlePackFwVersion = mLatestFwVersion;
                mData.fotaBlePackFwStatus = "completed";

                KeyManager.getInstance().save();

                if(moduleVersion >= 48) {
                    requestLockKeysPut(mData);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if(mPackType == 1){
            // dfuCompleted marks the lock pack as sent but not yet installed.
            // requestBle74BEStartOTA later replaces it with completed or an ERROR status.
            mData.fotaLockPackFwVersion = mLatestFwVersion;
            mData.fotaLockPackFwStatus = "dfuCompleted";
            KeyManager.getInstance().save();

            setPackTypeTheme(1);

            // After one second, the lock connection is opened with the same listener setup and
            // connect call as the lock button's retry.
            mLockDeviceData = new DeviceData(mData);
            if(mHandler != null) {
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        addListener("ouc");
                        String macAddress = mData.getDeviceMacAddress();
                        Integer moduleVersion = mData.module_version;
                        if (moduleVersion != null) {
                            BleDeviceManager.getInstance().connectToNormalDevice(mBleConnectionListener, macAddress, moduleVersion, true);
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * Called when Upload has been cancelled
     */
    private void onUploadCanceled() {
        if(mShowLog) {
            printLog("onUploadCanceled()");
        }

        // Cancellation only clears the processing flag; the completion and error state stay as
        // they were.
        mIsProcessing = false;
        updateStatus(0);
    }

    /**
     * The DFU error code arrives as message. Whenever that code is not -1, updateStatus skips its
     * ready branch and shows the idle start-update state.
     */
    private void onUploadError(final String error, int message) {
        if(mShowLog) {
            printLog("onUploadError() " + error);
        }

        mIsProcessing = false;
        mUploadStatusText.setText(R.string.popup_03_state_03);
        updateStatus(message);
    }

    /**
     * Used for local failures (no device, wrong file type). Unlike onUploadError, it passes 0 to
     * updateStatus.
     */
    private void onError(final String error) {
        if(mShowLog) {
            printLog("onError() " + error);
        }

        mIsProcessing = false;
        mUploadStatusText.setText(R.string.popup_03_state_03);

        updateStatus(0);
    }

    private void updateStatus() {
        updateStatus(-1);
    }

    /**
     * Picks one of four states by precedence: processing, then completed, then ready only when
     * message is -1, then idle. For example, with a device selected and a valid file,
     * updateStatus(0) from onResume lands in the idle branch, while updateStatus() lands in ready.
     */
    private void updateStatus(final int message) {
        if (mIsProcessing) {
            // DFU in progress
            mFlUploadButtonBase.setEnabled(false);
            mUploadButton.setText(R.string.cancel);
            mUploadButton.setSelected(true);
            mUploadButton.setEnabled(true);

        } else if (mDfuCompleted) {
            // DFU completed
            if(mDfuError == null) {
                // A finished mode 1 upload changes nothing here; updateLockStatus drives that
                // screen from then on.
                if(mPackType == 0) {
                    mFlUploadButtonBase.setEnabled(true);
                    mUploadButton.setText(R.string.ok);
                    mUploadButton.setSelected(false);

                    mRlStatusBase.setVisibility(View.GONE);
                    mIvUploadCompleted.setVisibility(View.VISIBLE);
                }

            } else {
                // A recorded error with the completed flag turns the button into an OK button,
                // whose tap closes the screen.
                mFlUploadButtonBase.setEnabled(true);
                mUploadButton.setText(R.string.ok);
                mUploadButton.setSelected(false);
            }

        } else if (mSelectedDfuDevice != null && mStatusOk && message == -1) {
            // The ready branch keeps the button's current text and only swaps the status message
            // by mode.
            mFlUploadButtonBase.setEnabled(true);
            mUploadButton.setSelected(false);

            if(mPackType == 0) {
                mUploadStatusText.setText(R.string.popup_07_message);

            } else if(mPackType == 1){
                mUploadStatusText.setText(R.string.popup_06_message);
            }

        } else {
            mFlUploadButtonBase.setEnabled(false);
            mUploadButton.setText(R.string.start_update);
            mUploadButton.setSelected(true);
        }
    }

    /**
     * Ignored until the DFU step has completed, so lock progress never overwrites the upload ring
     * early. runOnUiThread lets the OTA event handler call it from any thread.
     */
    private void updateLockProgress(final int percent) {
        if(mDfuCompleted) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mUploadProgressBar.setProgress(percent);
                    mUploadPercentageText.setText(String.format("%d%%", percent));
                }
            });
        }
    }

    private void updateLockStatus(final int message) {
        updateLockStatus(getString(message));
    }

    /**
     * Sets the status text and the lock button state. A busy lock shows Cancel, a successful one
     * shows OK with the completion image, and a failed or idle one shows Cancel with the base
     * disabled.
     */
    private void updateLockStatus(final String message) {
        if(mDfuCompleted) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mUploadStatusText.setText(message);

                    if (mIsLockProcessing) {
                        mFlUploadButtonBase.setEnabled(false);
                        mUploadLockButton.setText(R.string.cancel);
                        mUploadLockButton.setSelected(true);

                    } else {
                        if (mLockStatusOk) {
                            mFlUploadButtonBase.setEnabled(true);
                            mUploadLockButton.setText(R.string.ok);
                            mUploadLockButton.setSelected(false);

                            mRlStatusBase.setVisibility(View.GONE);
                            mIvUploadCompleted.setVisibility(View.VISIBLE);

                        } else {
                            mFlUploadButtonBase.setEnabled(false);
                            mUploadLockButton.setText(R.string.cancel);
                            mUploadLockButton.setSelected(true);
                        }
                    }
                }
            });
        }
    }


    /**
     * Resets the UI to its initial state
     */
    private void clearUI() {
        mUploadProgressBar.setProgress(0);
        mUploadPercentageText.setText(null);
        mUploadStatusText.setText(null);

        mUploadButton.setEnabled(false);
        mFlUploadButtonBase.setEnabled(false);
        mUploadLockButton.setEnabled(false);

        // Restores the BLE theme, which also shows the upload button and hides the lock button,
        // before the completion image is hidden again.
        setPackTypeTheme(0);
        mIvUploadCompleted.setVisibility(View.GONE);

        mDeviceName.setText(DFU_DEFUALT_DEVICE);
    }

    /**
     * Receives events from the DFU library service. Each intermediate stage shows the same
     * in-progress text; completion, abort and error hand off to the screen's own handlers.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            if(mShowLog) {
                printLog(">> onDeviceConnecting() " + deviceAddress);
            }
            String message = getString(R.string.popup_03_state_01);
            mUploadStatusText.setText(message);
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            if(mShowLog) {
                printLog(">> onDfuProcessStarting() " + deviceAddress);
            }
            String message = getString(R.string.popup_03_state_01);
            mUploadStatusText.setText(message);
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            if(mShowLog) {
                printLog(">> onEnablingDfuMode() " + deviceAddress);
            }
            String message = getString(R.string.popup_03_state_01);
            mUploadStatusText.setText(message);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            if(mShowLog) {
                printLog(">> onFirmwareValidating() " + deviceAddress);
            }
            String message = getString(R.string.popup_03_state_01);
            mUploadStatusText.setText(message);
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            if(mShowLog) {
                printLog(">> onDeviceDisconnecting() " + deviceAddress);
            }
            String message = getString(R.string.popup_03_state_01);
            mUploadStatusText.setText(message);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            if(mShowLog) {
                printLog(">> onDfuCompleted() " + deviceAddress + ", boot: " + mIsBootProcessing);
            }

            // A bootloader pass does not mark the update done. Two seconds later the screen
            // returns RESULT_OK with the bootCompleted extra and finishes.
            if(mIsBootProcessing) {
                mBootUpdateCompleted = true;

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mUserData.putExtra("bootCompleted", true); // 성공
                        setResult(Activity.RESULT_OK, mUserData);
                        finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                    }
                }, 2000);

                return;
            }

            // The flags are set before updateStatus so it takes its completed branch.
            // onUploadCompleted follows half a second later through the handler.
            mDfuCompleted = true;
            mIsProcessing = false;
            updateStatus(0);

            mUploadStatusText.setText(R.string.complete);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onUploadCompleted();
                }
            }, 500);
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            if(mShowLog) {
                printLog(">> onDfuAborted() " + deviceAddress);
            }

            mUploadStatusText.setText(R.string.popup_03_state_03);
            // The abort text shows at once, and the processing flag is cleared 200 ms later.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onUploadCanceled();
                }
            }, 200);
        }

        // Progress for whichever pass is running. When mDebug is set, a bootloader pass is tagged
        // (BL) so the two passes can be told apart.
        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            printLog(">> onProgressChanged() " + percent);
            mUploadProgressBar.setProgress(percent);
            mUploadPercentageText.setText(String.format("%d%%", percent));

            String message = null;
            if (partsTotal > 1) {
                message = getString(R.string.popup_03_state_01);
            } else {
                message = getString(R.string.popup_03_state_01);
            }

            if(mIsBootProcessing && mDebug) {
                message = "(BL) " + message;
            }
            mUploadStatusText.setText(message);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            if(mShowLog) {
                printLog(">> onError() " + error + ", " + message);
            }

            // 부트로더 업데이트 성공은 블루투스 연결이 끊기는 것으로 판정.
            if(mIsBootProcessing && error == 1029) {
                // Handled the same way as the bootloader branch of onDfuCompleted, and returns
                // before any error UI is shown.
                mBootUpdateCompleted = true;

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mUserData.putExtra("bootCompleted", true); // 성공
                        setResult(Activity.RESULT_OK, mUserData);
                        finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                    }
                }, 2000);

                return;
            }

            // Code 4096 adds a disconnect notice, and the flow still falls through to the normal
            // error handling below.
            if(error == 4096) {
                // 접속해제에러를 코드로 잡고 별도로 처리
                showDisconnectedPopup();
            }

            // mDfuError is not set here, so a later upload tap starts a new pass instead of
            // closing the screen.
            if (mResumed) {
                onUploadError(message, error);
            } else {
                onUploadError(message, error);
            }
        }

    };

    /**
     * Sets RESULT_CANCELED and then goes through onBackPressed, so the same guards apply and the
     * cancel dialog may appear instead of closing.
     */
    public void onClickedLeftButton(View v) {
        Intent userData = new Intent();
        setResult(Activity.RESULT_CANCELED, userData);
        onBackPressed();
    }

    /**
     * Finishes with RESULT_OK and no data; the transition override follows finish so the closing
     * animation uses a fade.
     */
    private void closeActivity() {
        setResult(Activity.RESULT_OK, null);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Starts the DFU service with the given firmware file
     */
    private void startDfuService(String firmwareFilePath) {

        // Marks the run as processing before anything else, so updateStatus shows the cancel state
        // for the whole pass.
        mIsProcessing = true;
        updateStatus();
        mUploadStatusText.setText(R.string.popup_03_state_01);

        String receiptValueText = String.valueOf(12);
        int receiptValue = 12;
        try {
            receiptValue = Integer.parseInt(receiptValueText);
        } catch (NumberFormatException e) {
        }

        // mSelectedDfuDevice is non-null here because the upload listener rejects a null device
        // before calling.
        final String address = mSelectedDfuDevice.getAddress();
        final String name = mSelectedDfuDevice.getName();

        // The initiator drops bonding, does not force DFU, hides the service notification, turns
        // packet receipt notifications off and enables the experimental buttonless service for
        // Secure DFU.
        final DfuServiceInitiator starter = new DfuServiceInitiator(address)
                .setDeviceName(name)
                .setKeepBond(false)
                .setForceDfu(false)
                .setDisableNotification(true)
                .setPacketsReceiptNotificationsEnabled(false)
                .setPacketsReceiptNotificationsValue(receiptValue)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

        if (mFileType == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Starting from Android Q it's possible to use ZIP file from URI
                final String[] tokens = firmwareFilePath.split("/"); // 파일 동적 처리
                // On Android Q and later only the file name is kept and resolved to a URI, so a
                // path ending in /fw/pack.zip becomes pack.zip, looked up through
                // CommonInfo.getUri. Older versions pass the path as is.
                final String fileName = tokens[tokens.length - 1];
                final Uri uri = CommonInfo.getUri(getApplicationContext(), fileName);
                starter.setForeground(false);
                starter.setZip(uri, null);
            } else {
                // Old way, available on all Androids but don't support Scoped Storage
                starter.setZip(null, firmwareFilePath);
            }
            if (mScope != null)
                starter.setScope(mScope);

            if(mShowLog) {
                printLog(">> start Firmware upload");
            }
            // DfuService is the service class the library starts; isDfuServiceRunning looks for
            // the same class name.
            starter.start(this, DfuService.class);
            return;
        }

        if(mShowLog) {
            printError(">> firmware file type is not zip");
        }
        // Any file type other than 0 reports the generic connection failure.
        onError(getString(R.string.dfu_fail_connection));
    }


    /**
     * OK aborts a running DFU service through the library's local broadcast, returns
     * RESULT_CANCELED and finishes; Cancel just closes the dialog.
     */
    private void showUploadCancelDialog() {

        OkCancelDialogFragment dlg;
        dlg = CommonUI.createOkCancelDialog(R.string.firmware_update_message_01,
                -1, R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // DFU 서비스가 실행 중이라면 업데이트 중지를 진행한다.
                        if(isDfuServiceRunning()) {
                            // The action string and the extra name must match what the library's
                            // service listens for, or the abort is not seen.
                            final Intent abortAction = new Intent("no.nordicsemi.android.dfu.broadcast.BROADCAST_ACTION");
                            abortAction.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_ACTION", 2); // abort
                            LocalBroadcastManager.getInstance(FirmwareUpdateActivity.this).sendBroadcast(abortAction);
                        }

                        Intent data = new Intent();
                        setResult(Activity.RESULT_CANCELED, data);

                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        finish();
                        dialog.dismiss();
                    }
                },
                R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, true);
        // show can throw once the activity has saved its state, so failures are only printed.
        try {
            dlg.show(getSupportFragmentManager(), "dinfo");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies a raw resource to a file in 1 KB chunks until read returns 0 or less, closing both
     * streams in the finally block. An IO error is logged only when mShowLog is set and otherwise
     * leaves the copy incomplete without any signal.
     */
    private static void copyRawResource(final Context context, final int fileId, final File destination) {
        try {
            InputStream is = context.getResources().openRawResource(fileId);
            FileOutputStream fos = new FileOutputStream(destination);
            byte[] buffer = new byte[1024];
            int count;
            try {
                while ((count = is.read(buffer)) > 0)
                    fos.write(buffer, 0, count);
            } finally {
                is.close();
                fos.close();
            }
        } catch (IOException e) {
            if(mShowLog) {
                FirmwareUpdateActivity.printError("Error while copying HEX file " + e.toString());
            }
        }
    }

    /**
     * Checks the running services for DfuService by class name. On newer Android versions the list
     * holds only this app's own services, which still covers DfuService.
     */
    private boolean isDfuServiceRunning() {
        final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the OTA start command to the lock and reacts to its status text. 00 records success
     * and pushes the key; 01 updates progress and asks again a second later; 02 records an error
     * and also asks again; EE records an error and stops. Any other status text changes nothing.
     * It is reached through mCbBle74BEStartOTA.
     */
    public void requestBle74BEStartOTA(
            final String connectedAddress,
            final String fwVersion,
            final Integer fileattr
    ) {

        if(!BleDeviceManager.getInstance().request74BEStartOTA(
                connectedAddress,
                0xC1,
                fileattr,
                new NEvent.OnEventListener() {
                    @Override
                    public void onData(String address, int cmdId, int value, String text, Object data) {

                        hideProgress();

                        if(mShowLog) {
                            printLog("Lock ST:" + text);
                        }
                        if(text.equals("00")) { // ST code

                            // 성공
                            mLockStatusOk = true;
                            mIsLockProcessing = false;
                            updateLockStatus(R.string.popup_03_state_02);
                            updateLockProgress(100);

                            // 업데이트 성공 시 잠금장치의 펌웨어 버전 업데이트
                            try {
                                // The version string is parsed as decimal here, so "30" stores
                                // lockFwVersion 30. A non-numeric string leaves lockFwVersion
                                // unchanged, and the other fields are still saved.
                                int version = Integer.parseInt(mLatestFwVersion);
                                mData.lockFwVersion = version;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            mData.fotaLockPackFwVersion = mLatestFwVersion;
                            mData.fotaLockPackFwStatus = "completed";
                            KeyManager.getInstance().save();
                            // 업데이트 성공 시 펌웨어 업데이트 정보를 서버로 전송한다.
                            requestLockKeysPut(mData);

                        } else if(text.equals("01")) { // ST code
                            // 진행중
                            if(mShowLog) {
                                printLog("LockUpdate processing: " + value);
                            }
                            // On 01 the value is shown as the lock's progress percentage on the
                            // ring.
                            mIsLockProcessing = true;
                            updateLockStatus(R.string.popup_03_state_01);
                            updateLockProgress(value);

                            CallbackHandler.getInstance().runLaterOnce(
                                    mCbBle74BEStartOTA,
                                    1000,
                                    connectedAddress,
                                    mLatestFwVersion,
                                    1
                            );

                        } else if(text.equals("02")) { // ST code
                            // 에러1
                            if(mShowLog) {
                                printLog("LockUpdate Error1: " + value);
                            }
                            // Unlike EE, status 02 keeps polling with the same one-second
                            // reschedule after saving the ERROR02 status.
                            mIsLockProcessing = false;
                            mLockStatusOk = false;
                            String msg = getString(R.string.popup_03_state_04);
                            if(mDebug) {
                                msg = msg + " ERR:" + text;
                            }
                            updateLockStatus(msg);

                            mData.fotaLockPackFwVersion = mLatestFwVersion;
                            mData.fotaLockPackFwStatus = "ERROR" + text;
                            KeyManager.getInstance().save();

                            CallbackHandler.getInstance().runLaterOnce(
                                    mCbBle74BEStartOTA,
                                    1000,
                                    connectedAddress,
                                    mLatestFwVersion,
                                    1
                            );

                        } else if(text.equals("EE")) { // ST code
                            // 에러2
                            mIsLockProcessing = false;
                            // EE saves ERROREE as the lock pack status and schedules no further
                            // request; a retry is then left to the lock button.
                            mLockStatusOk = false;
                            String msg = getString(R.string.popup_03_state_03);
                            if(mDebug) {
                                msg = msg + " ERR:" + text;
                            }
                            updateLockStatus(msg);

                            mData.fotaLockPackFwVersion = mLatestFwVersion;
                            mData.fotaLockPackFwStatus = "ERROR" + text;
                            KeyManager.getInstance().save();

                            mIsLockProcessing = false;
                            mLockStatusOk = false;
                        }
                    }
                    @Override
                    public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {

                        hideProgress();

                        if(mShowLog) {
                            printLog("LockUpdate Error2: ");
                        }

                        // A transport error clears both lock flags without changing the screen
                        // text.
                        mIsLockProcessing = false;
                        mLockStatusOk = false;
                    }

                })) {

            // When the request cannot be sent, only the progress is hidden and a log written; no
            // retry is scheduled.
            hideProgress();

            if(mShowLog) {
                printLog("LockUpdate Error3: ");
            }
        }

    }

    private void showDisconnectedPopup() {
        OkDialogFragment dlg;
        dlg = CommonUI.createOkDialog(R.string.popup_title_disconnected, null);
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // 팝업을 닫아도 화면은 유지한다.
            }
        });
        try {
            dlg.show(getSupportFragmentManager(), "derr");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every connection and protocol listener on the shared BleDeviceManager before adding
     * this screen's two, so repeated calls never register them twice. The tag only appears in the
     * log.
     */
    private void addListener(String tag) {
        BleDeviceManager instance = BleDeviceManager.getInstance();
        if (mShowLog) {
            printLog("addListener(D) " + tag + ", " + instance.getScanResultListenerCount());
        }
        instance.removeAllConnectionListener();
        instance.removeAllNProtocolNormalListener();
        instance.addConnectionListener(mBleConnectionListener);
        BleDeviceManager.getInstance().addNProtocolNormalListener(mNProtocolNormalListener);
    }

    private void removeListener(String tag) {
        BleDeviceManager instance = BleDeviceManager.getInstance();
        if (mShowLog) {
            printLog("removeListener(D) " + tag + ", " + instance.getScanResultListenerCount());
        }
        instance.removeConnectionListener(mBleConnectionListener);
        BleDeviceManager.getInstance().removeNProtocolNormalListener(mNProtocolNormalListener);
    }

    /**
     * One request at a time: a pending request makes further calls return at once, and both result
     * callbacks clear the field so the next call can proceed.
     */
    private void requestLockKeysPut(KeyData keyData) {

        if (mLockKeysPutHandler != null) {
            return;
        }
        mLockKeysPutHandler = new LockKeysPutHandler(this, getSupportFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mLockKeysPutHandler = null;
                hideProgress();
            }

            @Override
            public boolean onError(int resultCode, NetworkProtocolHandler handler) {
                mLockKeysPutHandler = null;
                hideProgress();
                return false;
            }
        });

        showProgress();
        mLockKeysPutHandler.request(keyData);
    }

    /**
     * Same single-request guard as requestLockKeysPut, sending the module address so the key is
     * deleted on the server.
     */
    private void requestLockKeysDelete(String moduleMacAddress) {

        if (mLockKeysDeleteHandler != null) {
            return;
        }
        mLockKeysDeleteHandler = new LockKeysDeleteHandler(this, getSupportFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mLockKeysDeleteHandler = null;
                hideProgress();
            }

            @Override
            public boolean onError(int resultCode, NetworkProtocolHandler handler) {
                mLockKeysDeleteHandler = null;
                hideProgress();
                return true;
            }
        });

        showProgress();
        mLockKeysDeleteHandler.request(moduleMacAddress);
    }
}
