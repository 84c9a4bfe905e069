/*
 * Lists firmware update rows for the registered keys and keeps that list current while the screen
 * is open. When the view is built, the list and app bar are set up, and a firmware check is
 * scheduled if any key exists. requestFirmwareCheck sends one FirmwareCheckHandler request at a
 * time. Its success callback matches each returned module to a KeyData by module_id, turns its
 * module and lock versions into FirmwareData rows, saves the keys and hands the rows to
 * FirmwareListAdapter. After the first successful check, a "Download_Done" broadcast receiver
 * refreshes the list, and onStart/onStop register and unregister that receiver. Results from the
 * update activity and from the master-verification fragment are passed back to the adapter or
 * trigger a new check.
 */
package com.alneza.smartliving.ui.main.more;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.netprotocol.v2.v2handler.FirmwareCheckHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.V2Handler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.FirmwareCheckData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.FirmwareCheckRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScModuleInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.V2Res;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.util.ArrayList;
import java.util.List;

public class SmartlivingAppInfoFirmwareFragment extends BaseFragment {

    /** LOG */
    private final static String TAG = "";
    /**
     * When false, printLog writes nothing.
     */
    private static final boolean mShowLog = false;
    private static final boolean mDebug = false;

    /**
     * Results arriving in onFragmentResult under this code are passed to the adapter, and the
     * device-settings stay-connected flag is cleared.
     */
    public static final int REQCODE_FIRMWARE_MASTER_VALIFY = 402;

    boolean mFirstRequest = true;

    /**
     * Set to true only after a successful firmware check. onStart and onStop check it so the
     * download receiver is registered and unregistered only after that point.
     */
    private boolean registeredReceiver;

    //---------------------------------------------------------------------------------------------| Fragment Implements
    public static void showFragment(BaseActivity parent, BaseFragment root, BaseFragment p, int requestCode) {
        // Reuses an instance already registered under the class's simple name, or creates one.
        // Either way, parent, root, parent fragment and request code are then overwritten.
        final FragmentManager fm = parent.getSupportFragmentManager();
        SmartlivingAppInfoFirmwareFragment fragment = (SmartlivingAppInfoFirmwareFragment)fm.findFragmentByTag(SmartlivingAppInfoFirmwareFragment.class.getSimpleName());
        if (fragment == null) {
            fragment = new SmartlivingAppInfoFirmwareFragment();
        }
        // These are plain fields, not fragment arguments, so each call sets them again, including
        // on a reused instance.
        fragment.mParentActivity = parent;
        fragment.mRootFragment = root;
        fragment.mParentFragment = p;
        fragment.mRequestCode = requestCode;
        showFragment(parent, R.id.top_content_container, fragment, false, 1);
    }

    /**
     * Results with this code are ignored by onFragmentResult.
     */
    public static final int REQCODE_FIRMWARE_DOWNLOAD = 401;

    /**
     * Receives onFragmentResult with RESULT_OK when this screen closes and mRequestCode is
     * positive.
     */
    BaseFragment mParentFragment;
    BaseFragment mRootFragment;
    RecyclerView mRvFirmwareList;
    /**
     * Created in getContentView, so lifecycle methods that may run without a view check it for
     * null.
     */
    FirmwareListAdapter mAdptFirmwareList;

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_more_smartliving_app_info_firmware, null, false);
        mRvFirmwareList = view.findViewById(R.id.firmware_list);
        mRvFirmwareList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter receives both the activity and this fragment.
        mAdptFirmwareList = new FirmwareListAdapter(mParentActivity, this);
        mRvFirmwareList.setAdapter(mAdptFirmwareList);

        initAppBar();
        initUI();
        initData();

        // Opening this screen clears the firmware dot indicator flag.
        CommonInfo.setFirmwareDotVisible(mParentActivity, false);

        return view;
    }

    private void initAppBar() {
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);
        setAppBarLeftImage(AppBar.LeftImageType.BACK, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment closes first, then the parent is told RESULT_OK. This only happens
                // when a positive request code was given.
                closeFragment();
                if (mRequestCode > 0)
                    mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
            }
        });
        setAppBarTitle(getResources().getString(R.string.home_more_app_settings_firmware_title));
        setVisibleAppBarShadow(true);
    }

    private static final void printLog(String logMsg) {
        if (mShowLog) Log.d(TAG, logMsg);
    }

    private void initData() {
        // With no keys registered, no request is made and the list stays empty.
        if (KeyManager.getInstance().getKeyCount() > 0) {
            // The check starts 200 ms later through the background handler instead of during view
            // creation.
            getBackgroundHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestFirmwareCheck();
                }
            }, 200);
        }
    }

    private void initUI() {
    }

    @Override
    public boolean onBackPressed() {
        if (mRequestCode > 0)
            mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
        return super.onBackPressed();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public final static int REQCODE_FIRMWARE_UPDATE = 1401;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful update whose result carries bootCompleted=true is passed to the adapter's
        // second-stage handling and does not trigger a recheck. Any other successful update
        // refreshes the versions with a new check.
        if (requestCode == REQCODE_FIRMWARE_UPDATE && resultCode == Activity.RESULT_OK) {
            if ((data != null) && (data.hasExtra("bootCompleted")) && (data.getBooleanExtra("bootCompleted", false))) {
                mAdptFirmwareList.module2ndFirmwareUpdate(data);
                return;
            }
            requestFirmwareCheck();
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Download results need no action here.
        if (requestCode == REQCODE_FIRMWARE_DOWNLOAD) {
            return;
        }

        if (requestCode == REQCODE_FIRMWARE_MASTER_VALIFY) {
            mAdptFirmwareList.onFragmentResult(resultCode, data);
            CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = false;
            return;
        }

        super.onFragmentResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        // Adds the adapter listener under the key "fwf" on each resume. onStop removes it with the
        // same key, so the two strings must match.
        if (mAdptFirmwareList != null) {
            mAdptFirmwareList.addListener("fwf");
            mAdptFirmwareList.notifyDataSetChanged();
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        if (mAdptFirmwareList != null) {
            mAdptFirmwareList.removeListener("fwf");
        }

        // unregisterReceiver throws if the receiver is not currently registered. That exception is
        // caught and printed so onStop still reaches super.onStop.
        if (downloadDoneReceiver != null && registeredReceiver) {
            try {
                getContext().unregisterReceiver(downloadDoneReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-registers when the screen returns to the foreground, but only after a check has
        // succeeded.
        if (downloadDoneReceiver != null && registeredReceiver) {
            registerDownloadDoneReceiver();
        }
    }

    private void registerDownloadDoneReceiver() {
        IntentFilter intentFilter = new IntentFilter("Download_Done");

        // From API 33, the overload that takes a flag is used with RECEIVER_EXPORTED, so
        // broadcasts sent from other apps are delivered too.
        if (Build.VERSION.SDK_INT >= 33) {
            getContext().registerReceiver(downloadDoneReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            getContext().registerReceiver(downloadDoneReceiver, intentFilter);
        }
    }

    //---------------------------------------------------------------------------------------------| Request & Response

    private BroadcastReceiver downloadDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each Download_Done broadcast only redraws the rows. The intent's contents are not
            // read.
            mAdptFirmwareList.notifyDataSetChanged();
        }
    };

    /**
     * Non-null while a request is in flight. Both callbacks reset it to null, so only one request
     * runs at a time.
     */
    private FirmwareCheckHandler mFirmwareCheckHandler;
    /**
     * Passed to V2Handler.requestRefreshToken in onError. It carries this fragment and the method
     * name "requestFirmwareCheck", so renaming that method must be matched here.
     */
    private Callback mRequestFirmwareCheckCb = new Callback(this, "requestFirmwareCheck");
    @Override
    public void requestFirmwareCheck() {

        // A call made while a request is pending is dropped, not queued.
        if (mFirmwareCheckHandler != null)
            return;

        mFirmwareCheckHandler = new FirmwareCheckHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler np) {
                // Cleared before any early return, so a later call can start a new request even if
                // this response holds no data.
                mFirmwareCheckHandler = null;
                hideProgress();

                if (np.m_res == null)
                    return;

                if (np.m_res instanceof FirmwareCheckRes) {
                    final FirmwareCheckRes res = (FirmwareCheckRes)np.m_res;
                    final FirmwareCheckData data = (FirmwareCheckData)res.getData();
                    // An empty or missing module list returns before setData. The adapter keeps
                    // its previous rows and the receiver is not registered.
                    if (data == null || data.moduleInfoList == null || data.moduleInfoList.length <= 0)
                        return;

                    if (data.moduleInfoList != null && data.moduleInfoList.length > 0) {
                        List<FirmwareListAdapter.FirmwareData> fwList = new ArrayList<>();
                        for (ScModuleInfo moduleInfo : data.moduleInfoList) {
                            // Modules whose module_id matches no stored key produce no rows.
                            final KeyData keyData = KeyManager.getInstance().getKeyWithAddress(moduleInfo.module_id);
                            if (keyData != null) {
                                // Holds the device fields shared by both row kinds. It is cloned
                                // per version, so one module can add up to two rows: a module row
                                // and a lock row.
                                FirmwareListAdapter.FirmwareData fitem = new FirmwareListAdapter.FirmwareData();
                                fitem.bridgeId = keyData.bridge_bdaddr;
                                fitem.bridgeRegStatus = keyData.bridge_reg_status;
                                fitem.deviceId = keyData.getDeviceId();
                                fitem.deviceName = keyData.lock_name;
                                fitem.deviceImage = keyData.keyIcon;
                                fitem.groupId = keyData.getGroupId();
                                fitem.groupName = keyData.getGroupName();

                                if (moduleInfo.module_version != null) {
                                    try {
                                        int latestModuleVer = 0;
                                        int currentModuleVer = 0;

                                        // If latest_ver converts to exactly one byte, that byte is
                                        // stored as an unsigned decimal string. The & 0xFF turns a
                                        // byte of -1 into "255" instead of "-1".
                                        byte[] swVerList = NCrypto.hexStringToByteArray(moduleInfo.module_version.latest_ver);
                                        if (swVerList != null && swVerList.length == 1) {
                                            keyData.latestBlePackFwVersion = String.format("%d", swVerList[0] & 0xFF);
                                        }

                                        // Decimal is tried first and hex only on failure. For
                                        // example, "12" gives 12 (not 18), and "1A" fails as
                                        // decimal and then gives 26. If both fail, the value stays
                                        // 0.
                                        try {
                                            latestModuleVer = Integer.parseInt(moduleInfo.module_version.latest_ver);
                                        } catch (NumberFormatException e) {
                                            // 16진수 반환일 경우 예외처리
                                            try {
                                                latestModuleVer = Integer.parseInt(moduleInfo.module_version.latest_ver, 16);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }

                                        try {
                                            currentModuleVer = Integer.parseInt(moduleInfo.module_version.current_ver);
                                        } catch (NumberFormatException e) {
                                            // 16진수 반환일 경우 예외처리
                                            try {
                                                currentModuleVer = Integer.parseInt(moduleInfo.module_version.current_ver, 16);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }

                                        // A row is added only when both versions parsed to
                                        // non-zero values. The two versions are not compared here.
                                        if (latestModuleVer != 0 && currentModuleVer != 0) {
                                            FirmwareListAdapter.FirmwareData moduleFw = fitem.clone();
                                            moduleFw.moduleVer = moduleInfo.module_version;
                                            fwList.add(moduleFw);
                                        }

                                    } catch (CloneNotSupportedException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Lock rows require both a lock protocol version on the key and
                                // lock_version data in the response.
                                if (keyData.lockProtocolVersion != null) {
                                    if (moduleInfo.lock_version != null) {
                                        try {
                                            int latestLockVer = 0;
                                            int currentLockVer = 0;

                                            // Unlike the module version, the lock version is
                                            // stored as the raw string.
                                            keyData.latestLockPackFwVersion = moduleInfo.lock_version.latest_ver;
                                            try {
                                                latestLockVer = Integer.parseInt(moduleInfo.lock_version.latest_ver);
                                            } catch (NumberFormatException e) {
                                                // 16진수 반환일 경우 예외처리
                                                try {
                                                    latestLockVer = Integer.parseInt(moduleInfo.lock_version.latest_ver, 16);
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }

                                            try {
                                                currentLockVer = Integer.parseInt(moduleInfo.lock_version.current_ver);
                                            } catch (NumberFormatException e) {
                                                // 16진수 반환일 경우 예외처리
                                                try {
                                                    currentLockVer = Integer.parseInt(moduleInfo.lock_version.current_ver, 16);
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }

                                            if (latestLockVer != 0 && currentLockVer != 0) {
                                                FirmwareListAdapter.FirmwareData lockFw = fitem.clone();
                                                lockFw.lockVer = moduleInfo.lock_version;

                                                // The lock row is dropped when moduleProductId is
                                                // null or equals "0020".
                                                if (keyData.moduleProductId != null && !keyData.moduleProductId.equals("0020")) {
                                                    fwList.add(lockFw);
                                                }
                                            }
                                        } catch (CloneNotSupportedException e) {
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }

                        // Saves the latest-version fields just written into the KeyData objects.
                        KeyManager.getInstance().save();
                        // Replaces all rows, including when every module was skipped and fwList is
                        // empty.
                        mAdptFirmwareList.setData(fwList);
                        mAdptFirmwareList.notifyDataSetChanged();

                        // download done broadcast
                        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                            registerDownloadDoneReceiver();
                        }


                        registeredReceiver = true;
                    }
                }
            }

            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler np) {
                mFirmwareCheckHandler = null;
                V2Res res = (V2Res)np.m_res;
                // An expired token starts a refresh carrying mRequestFirmwareCheckCb and returns
                // true. Progress stays visible on that path.
                if (res != null && res.isExpiredToken()) {
                    V2Handler.requestRefreshToken(mParentActivity, getFragmentManager(), mRequestFirmwareCheckCb);
                    return true;
                }
                else {
                    // For any other error, progress is hidden and false is returned to the
                    // handler.
                    hideProgress();
                    return false;
                }
            }
        });

        // Progress is hidden in onResultOk and on non-token errors.
        showProgress();
        mFirmwareCheckHandler.request();
    }
}
