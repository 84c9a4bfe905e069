/*
 * Shows the smart-unlock settings screen: a row that opens the description activity and two
 * switches that edit one stored notification setting. The setting is kept as bit flags, and each
 * switch owns one bit. On each click, a switch re-reads the stored value and writes it back with
 * only its own bit changed, so the two switches never overwrite each other's choice.
 */
package com.alneza.smartliving.ui.main.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.settings.Settings;
import com.alneza.smartliving3.R;

public class AppSettingsSmartUnlockFragment extends BaseFragment {

    /**
     * Request code for launching the description activity.
     */
    private int REQCODE_SMART_UNLOCK_DESC = 30001;
    private LinearLayout mLlService;
    private SwitchCompat mSwNotiHome;
    private SwitchCompat mSwNotiOutside;

    /**
     * Creates the fragment, sets its parent activity and parent fragment directly on the instance,
     * then shows it in the top content container.
     */
    public static void showFragment(final BaseActivity parentActivity, final BaseFragment parentFragment) {
        AppSettingsSmartUnlockFragment fragment = new AppSettingsSmartUnlockFragment();
        fragment.mParentActivity = parentActivity;
        fragment.mParentFragment = parentFragment;
        BaseFragment.showFragment(parentActivity, R.id.top_content_container, fragment, false, 1);
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The app bar's back button closes only this fragment, not the activity.
        initAppBar();
        View view = inflater.inflate(R.layout.fragment_more_app_settings_smart_unlock, null, false);
        mLlService = (LinearLayout) view.findViewById(R.id.app_settings_smart_unlock_service_base);
        mSwNotiHome = (SwitchCompat) view.findViewById(R.id.app_settings_smart_unlock_noti_home);
        mSwNotiOutside = (SwitchCompat) view.findViewById(R.id.app_settings_smart_unlock_noti_outside);

        initUI();
        return view;
    }

    private void initAppBar() {
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);
        setAppBarLeftImage(AppBar.LeftImageType.BACK, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });
        setAppBarTitle(getResources().getString(R.string.APP_BAR_TITLE_49_1));
        setVisibleAppBarShadow(true);
    }

    private void initUI() {
        // Opens the walkthrough as a separate activity, launched for a result under
        // REQCODE_SMART_UNLOCK_DESC.
        mLlService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mParentActivity, AppSettingsSmartUnlockDescActivity.class);
                startActivityForResult(intent, REQCODE_SMART_UNLOCK_DESC);
            }
        });

        // Bit flags: 1 = notify at home, 2 = notify outside
        Settings settings = SmartLivingApplication.getSettings();
        // Read once to set both switches' starting states. The click handlers read the stored
        // value again because this copy would be stale once the other switch changes.
        int notiSetting = settings.getSmartUnlockNotification();
        boolean enableHome = (notiSetting & 1) == 1;
        mSwNotiHome.setChecked(enableHome);
        mSwNotiHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings settings = SmartLivingApplication.getSettings();
                int newValue = settings.getSmartUnlockNotification();
                // Only bit 1 changes: with a stored value of 3, turning home off gives 3 & ~1 = 2,
                // which keeps the outside bit.
                newValue = (mSwNotiHome.isChecked()) ? (newValue | 1) : (newValue & ~1);
                settings.setSmartUnlockNotification(newValue);
            }
        });

        boolean enableOutside = (notiSetting & 2) == 2;
        mSwNotiOutside.setChecked(enableOutside);
        mSwNotiOutside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings settings = SmartLivingApplication.getSettings();
                int newValue = settings.getSmartUnlockNotification();
                // Same for bit 2: with a stored value of 1, turning outside on gives 1 | 2 = 3.
                newValue = (mSwNotiOutside.isChecked()) ? (newValue | 2) : (newValue & ~2);
                settings.setSmartUnlockNotification(newValue);
            }
        });
    }

    @Override
    public void onFragmentResult(int reqCode, int resultCode, Intent data) {
        super.onFragmentResult(reqCode, resultCode, data);
    }
}
