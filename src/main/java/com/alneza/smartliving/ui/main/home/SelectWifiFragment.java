/*
 * Lets the user pick a Wi-Fi network name from a fresh scan and hands it back to the parent
 * fragment. showFragment stores the parent, request code and preselected name. getContentView
 * builds the list and calls initData, which shows a dialog and closes when Wi-Fi is off, or else
 * registers a scan-results receiver, shows progress and starts a scan. When results arrive, the
 * receiver hides progress and fills the adapter with unique names from the 2.4 GHz band. Picking a
 * row or pressing back calls selectAndClose, which reports RESULT_OK with the name under "selItem"
 * and closes; onStop hides progress and unregisters the receiver.
 */
package com.alneza.smartliving.ui.main.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.popup.OkDialogFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving3.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectWifiFragment extends BaseFragment {

    private RecyclerView mRvApList;
    private SelectWifiApAdapter mAdptApList;

    List<ScanResult> mScanResults;
    WifiManager mWifiManager;
    /**
     * Keyed and valued by SSID, so each network name appears once however many access points
     * advertise it.
     */
    Map<String, String> mMapAp;

    /**
     * unregisterReceiver calls unregister only when this is set, so a fragment stopped before any
     * registration skips the call.
     */
    private boolean registeredReceiver;

    public String mSelectedApName;

    public static void showFragment(BaseActivity activity, int contanerID, BaseFragment parent, int reqCode, String selectedApName) {
        // Reuses a fragment already registered under this tag, overwriting its parent, request
        // code and preselected name.
        SelectWifiFragment f = (SelectWifiFragment) activity.getSupportFragmentManager().findFragmentByTag("SelectWifiFragment");
        if (f == null) {
            f = new SelectWifiFragment();
        }
        f.mParentActivity = activity;
        f.mParentFragment = parent;
        f.mRequestCode = reqCode;
        f.mSelectedApName = selectedApName;

        BaseFragment.showFragment(activity, contanerID, f, false, 1);
    }

    @Override
    protected boolean isStaticFragment() {
        return true;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        initAppBar();

        View v = inflater.inflate(R.layout.fragment_select_wifi, viewGroup, false);

        mRvApList = v.findViewById(R.id.wifi_ap_list);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mRvApList.setLayoutManager(mLayoutManager);

        mAdptApList = new SelectWifiApAdapter(this);

        // Set before initData so that the scan's later setData can turn this name into the checked
        // row.
        mAdptApList.setSelectedAp(mSelectedApName);

        mRvApList.setAdapter(mAdptApList);

        initData();

        return v;
    }

    private void initAppBar() {
        setVisibleAppBar(true);
        setVisibleAppBarShadow(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);

        setAppBarLeftImage(AppBar.LeftImageType.BACK, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back returns whatever name the adapter holds, which is the preselected one
                // unless a row was tapped; a row tap already closes the fragment itself.
                String ap = mAdptApList.getSelectedAp();
                selectAndClose(ap);
            }
        });

        setAppBarTitle(getResources().getString(R.string.registration_smart_hub_p4_bridge_select_ap_title));
    }

    public void selectAndClose(String ap) {
        Intent result = null;
        // A null or empty name sends a null Intent, still with RESULT_OK, so the parent must
        // handle a missing result; mParentFragment must have been set, as showFragment does.
        if (ap != null && ap.length() > 0) {
            result = new Intent();
            result.putExtra("selItem", ap);
        }

        mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, result);

        closeFragment();
    }

    private void initData() {
        if (mWifiManager == null) {
            try {
                mWifiManager = (WifiManager) mParentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mWifiManager != null) {
            // The wifi is not enabled.
            if (!mWifiManager.isWifiEnabled()) {
                // With Wi-Fi off no scan starts, and dismissing the dialog closes this fragment
                // instead.
                OkDialogFragment d = CommonUI.createOkDialog(R.string.DIALOG_TEXT_54_17, null);
                d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        closeFragment();
                    }
                });
                d.show(getFragmentManager(), "dinfo");
                return;
            }

            // The receiver is registered before startScan so that a results broadcast sent right
            // after the scan is not missed.
            registerReceiver();

            showProgress();
            mWifiManager.startScan();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        hideProgress();
        unregisterReceiver();
    }

    private BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                hideProgress();
                updateWifiScanResult();
            }
        }
    };

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // The three-argument registerReceiver with an export flag exists from API 33; older
        // versions use the two-argument form.
        if(android.os.Build.VERSION.SDK_INT >= 33){
            mParentActivity.registerReceiver(mWifiScanReceiver, filter,
                    Context.RECEIVER_EXPORTED);
        }else{
            mParentActivity.registerReceiver(mWifiScanReceiver, filter);
        }
        registeredReceiver = true;
    }

    private void unregisterReceiver() {
        if (mParentActivity != null && registeredReceiver) {
            try {
                mParentActivity.unregisterReceiver(mWifiScanReceiver);
            } catch (Exception e) {e.printStackTrace();}
        }
    }

    private void updateWifiScanResult() {
        mScanResults = mWifiManager.getScanResults();

        if (mMapAp == null) {
            mMapAp = new HashMap<>();
        } else {
            // Cleared on each broadcast so a later scan replaces the list rather than adding to
            // it.
            mMapAp.clear();
        }

        for (ScanResult sr : mScanResults) {
            // only non-empty SSIDs on the 2.4 GHz band
            if (sr.SSID.length() > 0) {
                // frequency is in MHz; for example, 2437 is kept and 5180 is dropped, and an SSID
                // seen on both bands appears only once.
                if (sr.frequency < 3000) {
                    mMapAp.put(sr.SSID, sr.SSID);
                }
            }
        }

        // HashMap key order is unspecified, so the rows are not in scan or signal order.
        mAdptApList.setData(mMapAp.keySet());
        mAdptApList.notifyDataSetChanged();
    }
}
