/*
 * Shows and changes the smart-unlock setting stored in a device's key data. getContentView wires
 * the switch and two rows, then syncs the switch and the settings section with
 * keyData.autoUnlock(). When the setting is off, it launches DeviceSetSmartUnlockNewActivity at
 * once to pick a location. onActivityResult either stores the returned "curloc" position, saves
 * the keys and starts the service, or on any other result reports to the parent fragment and
 * closes. The shared flag CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED is raised before another
 * activity starts and lowered when a result arrives or the fragment stops.
 */
package com.alneza.smartliving.ui.main.deviceset;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;
import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.SmartLivingService;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.location2.SmartUnlockService;
import com.alneza.smartliving.nprotocol.pdu.SettingsData;
import com.alneza.smartliving.settings.Settings;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving.ui.main.more.AppSettingsSmartUnlockDescActivity;
import com.alneza.smartliving3.R;

public class DeviceSetSmartUnlockFragment extends DeviceSetCredentialBaseFragment
{
    private static final String TAG="";

    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;

    private static final int REQCODE_DEVICE_SET_SMART_UNLOCK = 9001;

    /**
     * Device whose keyData holds the auto-unlock flag and coordinates. It is set only by
     * showFragment and read from getContentView onward, so it must be set before the view is
     * built.
     */
    private DeviceData mDevice;
    private LinearLayout mLlService;
    private LinearLayout mLlSettings;
    private LinearLayout mLlEditLocation;

    private SwitchCompat mSwSmartUnlock;

    private SettingsData.LockOperationMode mLockOpMode = SettingsData.LockOperationMode.NORMAL;

    private BaseFragment mRootFragment;
    /**
     * Receives RESULT_OK with null data on each back and cancel path; a null value skips the
     * report.
     */
    private BaseFragment mParentFragment;

    public static void showFragment(BaseActivity parentActivity, BaseFragment rootFragment, BaseFragment parentFragment, int requestCode, SettingsData.LockOperationMode mode, DeviceData device)
    {
        // Reuses a fragment already registered under this tag, so its fields are overwritten with
        // the new arguments.
        DeviceSetSmartUnlockFragment fragment = (DeviceSetSmartUnlockFragment)parentActivity.getSupportFragmentManager().findFragmentByTag("DeviceSetSmartUnlockFragment");
        if(fragment == null)
            fragment = new DeviceSetSmartUnlockFragment();

        fragment.mParentActivity = parentActivity;
        fragment.mRootFragment = rootFragment;
        fragment.mParentFragment = parentFragment;
        fragment.mRequestCode = requestCode;
        fragment.mLockOpMode = mode;
        fragment.mDevice = device;

        showFragment(parentActivity, R.id.top_content_container, fragment, false);
    }

    public DeviceSetSmartUnlockFragment()
    {

    }
    @Override
    protected boolean isStaticFragment()
    {   return true;    }
    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.device_set_smart_unlock, null, false);

        mSwSmartUnlock = (SwitchCompat)view.findViewById(R.id.device_set_samrt_unlock_switch);
        // A click listener rather than a change listener, so the setChecked calls in
        // enableSmartUnlock and onActivityResult do not re-enter this code.
        mSwSmartUnlock.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // isChecked already reflects the state after the tap. Example: turning the switch
                // on with no saved location opens the picker, and the switch stays checked until
                // the picker's result either confirms it or closes the screen.
                if(mSwSmartUnlock.isChecked())
                {
                    if (!mDevice.keyData.autoUnlock())
                        showSmartUnlockNewActivity(null, 0);
                    else
                    {
                        // Reached when the switch reads on although the key already has
                        // auto-unlock; the setting is then turned off the same way as in the off
                        // branch.
                        mDevice.keyData.unsetAutoUnlock();
                        KeyManager.getInstance().save();
                        removeGeofence(mDevice.keyData.module_bdaddr);
                    }
                }
                else
                {
                    // Turning off clears the flag, persists the keys through KeyManager and hides
                    // the settings section.
                    mDevice.keyData.unsetAutoUnlock();
                    KeyManager.getInstance().save();
                    removeGeofence(mDevice.keyData.module_bdaddr);
                }
            }
        });
        mLlService = (LinearLayout)view.findViewById(R.id.device_set_smart_unlock_service_base);
        mLlService.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Raised before the description screen starts; onStop and onActivityResult lower
                // it again.
                CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;

                Intent intent = new Intent(mParentActivity, AppSettingsSmartUnlockDescActivity.class);
                startActivity(intent);
            }
        });
        mLlSettings = (LinearLayout)view.findViewById(R.id.device_set_smart_unlock_settings_base);
        mLlEditLocation = (LinearLayout)view.findViewById(R.id.device_set_smart_unlock_location_base);
        mLlEditLocation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Editing is offered only while auto-unlock is on. The saved coordinates and map
                // type 2 reach the picker as "savedloc" and "page".
                if(mDevice.keyData.autoUnlock())
                {
                    LatLng latLng = new LatLng(mDevice.keyData.latitude, mDevice.keyData.longitude);
                    showSmartUnlockNewActivity(latLng, 2);
                }
            }
        });

        initAppBar();
        initData();

        // Opening this screen while auto-unlock is off goes straight to the picker; cancelling the
        // picker then closes this fragment through onActivityResult.
        if(!mDevice.keyData.autoUnlock())
            showSmartUnlockNewActivity(null, 0);
        return view;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode)
        {
            case REQCODE_DEVICE_SET_SMART_UNLOCK:
                // Lowered whatever the outcome, matching the raise in showSmartUnlockNewActivity.
                CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = false;

                try
                {
                    // Only an OK result carrying "curloc" enables the feature. A cancel, or a
                    // result without the extra, falls through to reporting and closing.
                    if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("curloc"))
                    {
                        mSwSmartUnlock.setChecked(true);
                        LatLng targetLatLng = (LatLng) data.getExtras().get("curloc");
                        // These stored coordinates are what the location row later passes back to
                        // the picker.
                        mDevice.keyData.setAutoUnlock(targetLatLng.latitude, targetLatLng.longitude);
                        KeyManager.getInstance().save();
                        addGeofence(mDevice.keyData.module_bdaddr);
                    }
                    else
                    {
                        if (mParentFragment != null)
                            mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
                        closeFragment();
                    }
                }
                catch(Exception e){}

                break;
        }
    }

    /**
     * Updates the UI first, then starts SmartUnlockService with an action string and the given
     * address. Any exception from either step is caught and dropped.
     */
    private void addGeofence(String macdresss)
    {
        try
        {
            enableSmartUnlock(true);
            SmartUnlockService.init(mParentActivity, "smartliving.service.NO_LOCK_OP", macdresss);
        }
        catch (Exception e){}
    }
    /**
     * Only switches the UI to the off state; the callers clear and save the key data before
     * calling it.
     */
    public void removeGeofence(String macaddress)
    {
        try
        {
            enableSmartUnlock(false);
        }
        catch (Exception e){}
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }
    @Override
    public void onStop()
    {
        super.onStop();
        // Lowers the stay-connected flag whenever this fragment stops.
        CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = false;
    }
    @Override
    public boolean onBackPressed()
    {
        if(mParentFragment != null)
            mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
        return super.onBackPressed();
    }
    private void initAppBar()
    {
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);
        setAppBarLeftImage(AppBar.LeftImageType.BACK, new View.OnClickListener()
        {
            public void onClick(View paramView)
            {
                if(mParentFragment != null)
                    mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
                closeFragment();
            }
        });
        setAppBarTitle(getString(R.string.APP_BAR_TITLE_33_1));
        setVisibleAppBarShadow(true);
    }
    private void initData()
    {
        enableSmartUnlock(mDevice.keyData.autoUnlock());
    }
    /**
     * Keeps the switch and the settings section in step: the section is visible only while the
     * switch is on.
     */
    private void enableSmartUnlock(boolean enable)
    {
        if(enable)
        {
            mSwSmartUnlock.setChecked(true);
            mLlSettings.setVisibility(View.VISIBLE);
        }
        else
        {
            mSwSmartUnlock.setChecked(false);
            mLlSettings.setVisibility(View.GONE);
        }
    }
    @Override
    public void onFocusChange(boolean gainFocus)
    {
        super.onFocusChange(gainFocus);
    }
    private SmartLivingService getService()
    {   return SmartLivingApplication.getApp().getService();    }
    public Settings getSettings()
    {   return SmartLivingApplication.getApp().getSettings();   }
    /**
     * Pops the back stack only when a fragment manager is attached; exceptions are dropped.
     */
    private void popBackStack()
    {
        try
        {
            FragmentManager fragmentManager = getFragmentManager();
            if(fragmentManager != null)
                fragmentManager.popBackStack();
        }
        catch(Exception e){}
    }
    /**
     * Extras are added only when given: a null position or a map type of 0 leaves them out, and
     * DeviceSetSmartUnlockNewActivity then falls back to null and 0.
     */
    private void showSmartUnlockNewActivity(LatLng latLng, int mapType)
    {
        Intent intent = new Intent(getActivity(), DeviceSetSmartUnlockNewActivity.class);
        if(latLng != null)
            intent.putExtra("savedloc", latLng);

        if(mapType > 0)
            intent.putExtra("page", mapType);

        CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
        // The result comes back to onActivityResult under this request code.
        startActivityForResult(intent, REQCODE_DEVICE_SET_SMART_UNLOCK);
    }

    private static final void printLog(String message)
    {
    }
}
