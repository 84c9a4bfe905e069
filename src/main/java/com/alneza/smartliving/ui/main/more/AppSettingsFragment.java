/*
 * Shows the app settings screen with three rows: an app-lock row that opens the screen-lock
 * screen, a switch that writes the default-home-favorite flag straight to Settings, and a
 * smart-unlock row that opens its own screen. Each view is looked up once in getContentView, and
 * updateUI reads the shared Settings object to set the switch and show or hide the two info
 * labels. updateUI runs when the view is built and again whenever the fragment gains focus, so
 * values changed on the other screens appear once focus is back.
 */
package com.alneza.smartliving.ui.main.more;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.settings.Settings;
import com.alneza.smartliving3.R;

/**
 * 앱 환경설정 화면
 *
 */
public class AppSettingsFragment extends BaseFragment {

	private TextView mTvAppLock;

	private SwitchCompat mSwDefaultHomeFavorete;

	private TextView mTvSmartUnlockNotification;

	/**
	 * Reuses the instance already registered under the class's simple name if there is one, else
	 * creates a new one. The parent activity and fragment are set before showing because the row
	 * click handlers pass mParentActivity on to the child screens.
	 */
	public static void showFragment(final BaseActivity targetActivity, final BaseFragment parentFragment) {
		AppSettingsFragment targetFragment = (AppSettingsFragment)targetActivity.getSupportFragmentManager()
				.findFragmentByTag(AppSettingsFragment.class.getSimpleName());
		if(targetFragment == null){
			targetFragment = new AppSettingsFragment();
		}

		targetFragment.mParentActivity = targetActivity;
		targetFragment.mParentFragment = parentFragment;

		BaseFragment.showFragment(targetActivity, R.id.top_content_container, targetFragment, false, 1);
	}

	@Override
	protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		initAppBar();

		View contentView = inflater.inflate(R.layout.fragment_more_app_settings, null, false);

		contentView.findViewById(R.id.more_app_settings_app_lock).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppSettingsScreenLockFragment.showFragment(mParentActivity, AppSettingsFragment.this);
			}
		});
		mTvAppLock = (TextView) contentView.findViewById(R.id.more_app_settings_app_lock_info);

		mSwDefaultHomeFavorete = (SwitchCompat) contentView.findViewById(R.id.more_app_settings_default_home_favorite);
		// Handled on click rather than on checked change, so the setChecked call in updateUI does
		// not write the value back to Settings.
		mSwDefaultHomeFavorete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean checked = mSwDefaultHomeFavorete.isChecked();
				SmartLivingApplication.getSettings().setDefaultHomeFavorite(checked);
			}
		});

		contentView.findViewById(R.id.more_app_settings_smart_unlock_notification).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppSettingsSmartUnlockFragment.showFragment(mParentActivity, AppSettingsFragment.this);
			}
		});
		mTvSmartUnlockNotification = (TextView) contentView.findViewById(R.id.more_app_settings_smart_unlock_notification_info);

		updateUI();

		return contentView;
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

		// 타이틀
		setAppBarTitle(getResources().getString(R.string.APP_BAR_TITLE_45_1));

		// set shadow
		setVisibleAppBarShadow(true);
	}

	private void updateUI() {

		Settings settings = SmartLivingApplication.getSettings();

		if(mTvAppLock != null){
			int appLockType = settings.getAppLockType();
			// The hint shows only when the lock type is 0; any other type hides it.
			mTvAppLock.setVisibility(appLockType == 0 ? View.VISIBLE : View.GONE);
		}

		if (mSwDefaultHomeFavorete != null) {
			boolean favorite = settings.getDefaultHomeFavorite();
			mSwDefaultHomeFavorete.setChecked(favorite);
		}

		if(mTvSmartUnlockNotification != null){
			int remindDays = settings.getSmartUnlockNotification();
			// Shown when the stored value is zero or negative, hidden for any positive value.
			mTvSmartUnlockNotification.setVisibility(remindDays <= 0 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onFocusChange(boolean hasFocus) {
		super.onFocusChange(hasFocus);

		if(hasFocus){
			updateUI();
		}
	}

	@Override
	protected boolean isStaticFragment() {
		return true;
	}

}
