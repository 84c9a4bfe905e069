/*
 * Shows the screen-lock settings, where a PIN switch and a fingerprint switch both drive one
 * integer lock type in Settings. The code treats 0 as off, 1 as the level a confirmed PIN sets,
 * and 2 as the level the fingerprint switch sets, and updateUI maps that number back onto the two
 * switches. Turning the PIN switch on opens the PIN entry screen with REQCODE_SET_PINCODE, and
 * that screen reports back through onFragmentResult. updateUI also runs on every focus gain, and
 * initUI hides the fingerprint row when the device check says fingerprint auth is unavailable.
 */
package com.alneza.smartliving.ui.main.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.settings.Settings;
import com.alneza.smartliving3.R;

/**
 * 앱 환경설정 화면
 *
 */
public class AppSettingsScreenLockFragment extends BaseFragment {

	/**
	 * Passed to the PIN entry screen and matched in onFragmentResult to refresh the switches after
	 * a PIN is saved.
	 */
	private final int REQCODE_SET_PINCODE = 901;

	private TextView mTvFingerprint;

	private LinearLayout mLlFingerprintBase;

	private SwitchCompat mSwPincode;

	private SwitchCompat mSwFingerprint;

	private TextView mTvPincode;

	public static void showFragment(final BaseActivity targetActivity, final BaseFragment parentFragment) {
		AppSettingsScreenLockFragment targetFragment = (AppSettingsScreenLockFragment)targetActivity.getSupportFragmentManager()
				.findFragmentByTag(AppSettingsScreenLockFragment.class.getSimpleName());
		if(targetFragment == null){
			targetFragment = new AppSettingsScreenLockFragment();
		}

		targetFragment.mParentActivity = targetActivity;
		targetFragment.mParentFragment = parentFragment;

		BaseFragment.showFragment(targetActivity, R.id.top_content_container, targetFragment, false, 1);
	}

	@Override
	protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		initAppBar();

		View contentView = inflater.inflate(R.layout.fragment_more_app_settings_screen_lock, null, false);

		mSwPincode = (SwitchCompat) contentView.findViewById(R.id.app_settings_lock_pincode_switch);
		mSwPincode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Settings settings = SmartLivingApplication.getSettings();
				if(settings == null){
					return;
				}

				// Any nonzero type means a lock is on, so tapping clears it to 0 with no PIN; from
				// 0 the PIN entry screen opens instead, and the type only changes once a PIN is
				// confirmed there.
				if(settings.getAppLockType() > 0)
				{
					settings.setAppLockType(0, null);
					updateUI();
				}
				else
				{
					// 핀번호 설정으로 이동
					AppSettingsScreenLockSetPincodeFragment.showFragment(mParentActivity, AppSettingsScreenLockFragment.this, REQCODE_SET_PINCODE);
				}
			}
		});

		mLlFingerprintBase = (LinearLayout) contentView.findViewById(R.id.app_settings_lock_fingerprint_base);
		mSwFingerprint = (SwitchCompat) contentView.findViewById(R.id.app_settings_lock_fingerprint_switch);
		mSwFingerprint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Settings settings = SmartLivingApplication.getSettings();
				if(settings == null){
					return;
				}

				// The switch has already toggled when onClick runs, so unchecked with type 2 means
				// it was turned off and the type drops to 1. Every other case, including a tap
				// while the type is 1, sets 2 and forces the switch on.
				if(!mSwFingerprint.isChecked() && settings.getAppLockType() == 2)
				{
					settings.setAppLockType(1, null);
					mSwFingerprint.setChecked(false);
				}
				else
				{
					settings.setAppLockType(2, null);
					mSwFingerprint.setChecked(true);
					CommonUI.showToast(mParentActivity, R.string.TOAST_POP_UP_46_16);
				}
			}
		});

		initUI();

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
		setAppBarTitle(getResources().getString(R.string.APP_BAR_TITLE_46_1));

		// set shadow
		setVisibleAppBarShadow(true);
	}

	private void initUI() {

		// 지문인증이 되지 않으면 지문 스위치를 제거한다.
		boolean isAvailableFingerprintAuth = CommonInfo.isAvailableFingerprintAuth(mParentActivity);
		mLlFingerprintBase.setVisibility(isAvailableFingerprintAuth ? View.VISIBLE : View.GONE);
	}

	private void updateUI() {

		Settings settings = SmartLivingApplication.getSettings();
		if(settings == null){
			return;
		}

		// Both switches are reset first so each type gives a fixed result: 0 leaves both off with
		// fingerprint disabled, 1 checks PIN and enables fingerprint unchecked, and 2 or above
		// checks both.
		mSwPincode.setChecked(false);
		mSwFingerprint.setChecked(false);

		int appLockType = settings.getAppLockType();
		if(appLockType > 0)
		{
			mSwPincode.setChecked(true);
			mSwFingerprint.setEnabled(true);
		}
		else
		{
			mSwFingerprint.setEnabled(false);
		}

		// 지문인증
		if(appLockType > 1)
		{
			mSwFingerprint.setEnabled(true);
			mSwFingerprint.setChecked(true);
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
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQCODE_SET_PINCODE:
				// Other result codes for this request are ignored without calling super.
				if(resultCode == Activity.RESULT_OK){
					updateUI();
				}
				return;
		}

		super.onFragmentResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean isStaticFragment() {
		return true;
	}

}
