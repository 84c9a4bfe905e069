/*
 * Collects a four-digit PIN twice from a number keypad and, when both entries match, stores it as
 * lock type 1 in Settings and closes. Key presses arrive through mOnKeyboardActionListener, which
 * edits mInputText and hands it to onTextChanged. That method lights one dot per digit and, at
 * four digits, runs the next step on the background handler after 50 ms. mFirst decides whether
 * the four digits are the first entry or the confirmation, and initUI resets it along with the
 * stored strings each time the view is built.
 */
package com.alneza.smartliving.ui.main.more;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.NumberKeyboardView;
import com.alneza.smartliving.commonui.view.NumberKeyboardView2;
import com.alneza.smartliving.settings.Settings;
import com.alneza.smartliving3.R;

/**
 * 앱 환경설정 화면
 *
 */
public class AppSettingsScreenLockSetPincodeFragment extends BaseFragment {

	private TextView mTvTitle;

	private TextView mTvGuide;

	private ImageView mIvPincode1;

	private ImageView mIvPincode2;

	private ImageView mIvPincode3;

	private ImageView mIvPincode4;

	private NumberKeyboardView2 mKeyboard;

	/**
	 * True while the first entry is being collected; set false once that entry is stored in
	 * mPincode, and set back to true only by initUI.
	 */
	private boolean mFirst = true;

	private String mPincode = "";

	private String mInputText = "";

	public static void showFragment(final BaseActivity targetActivity, final BaseFragment parentFragment, final int requestCode) {
		AppSettingsScreenLockSetPincodeFragment targetFragment = (AppSettingsScreenLockSetPincodeFragment)targetActivity.getSupportFragmentManager()
				.findFragmentByTag(AppSettingsScreenLockSetPincodeFragment.class.getSimpleName());
		if(targetFragment == null){
			targetFragment = new AppSettingsScreenLockSetPincodeFragment();
		}

		targetFragment.mParentActivity = targetActivity;
		targetFragment.mParentFragment = parentFragment;
		// The caller's request code; onTextChanged reports a result to the parent only when it is
		// above zero.
		targetFragment.mRequestCode = requestCode;

		BaseFragment.showFragment(targetActivity, R.id.top_content_container, targetFragment, false, 1);
	}

	@Override
	protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		initAppBar();

		View contentView = inflater.inflate(R.layout.fragment_more_app_settings_set_pincode, null, false);

		mTvTitle = (TextView) contentView.findViewById(R.id.app_settings_set_title);
		mTvGuide = (TextView) contentView.findViewById(R.id.app_settings_set_message);

		mIvPincode1 = (ImageView) contentView.findViewById(R.id.app_settings_set_pincode_1);
		mIvPincode2 = (ImageView) contentView.findViewById(R.id.app_settings_set_pincode_2);
		mIvPincode3 = (ImageView) contentView.findViewById(R.id.app_settings_set_pincode_3);
		mIvPincode4 = (ImageView) contentView.findViewById(R.id.app_settings_set_pincode_4);

		mKeyboard = (NumberKeyboardView2) contentView.findViewById(R.id.app_settings_set_keyboard);

		initUI();

		return contentView;
	}

	private void initAppBar() {
		setVisibleAppBar(false);
	}

	private void initUI() {

		getBackgroundHandler();

		mTvTitle.setText(R.string.COMPONENT_TITLE_46_10);
		mTvGuide.setText(R.string.GUIDE_TEXT_46_11);

		mFirst = true;
		mPincode = "";
		mInputText = "";

		updatePincodUI(0);

		mKeyboard.setOnKeyboardActionListener(mOnKeyboardActionListener);
	}

	NumberKeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new NumberKeyboardView.OnKeyboardActionListener() {

		@Override
		public void onKey(int primaryCode) {
			// -4: close, -5: delete last digit
			if (primaryCode == -4) {
				closeFragment();
			} else {
				if (primaryCode == -5) {
					if (mInputText.length() <= 0) {
						return;
					}
					mInputText = mInputText.substring(0, mInputText.length() - 1);
				} else {
					// Other codes are taken as character codes, so 55 appends "7".
					mInputText = mInputText + Character.toString((char) primaryCode);
				}
				onTextChanged(mInputText, mInputText.length());
			}
		}
	};


	private void onTextChanged(String password, int inputLen) {

		updatePincodUI(inputLen);

		if(inputLen == 4){

			// The fourth dot is lit just before this, and the 50 ms delay lets it show before the
			// dots are cleared for the next entry.
			getBackgroundHandler().postDelayed(new Runnable() {
				@Override
				public void run() {

					if(mFirst){
						mFirst = false;
						mPincode = password;
						mInputText = "";

						mTvTitle.setText(R.string.COMPONENT_TITLE_46_12);
						mTvGuide.setText(R.string.GUIDE_TEXT_46_13);
					}else{
						if(password.length() == 4){
							// A mismatch falls through: mFirst stays false, so the user retries
							// only the confirmation against the first PIN.
							if(mPincode.equals(password)){

								Settings settings = SmartLivingApplication.getSettings();
								if(settings != null){
									settings.setAppLockType(1, password);

									if(mRequestCode > 0){
										// Lets the parent fragment refresh; it runs only when
										// Settings is available, but closeFragment runs either
										// way.
										mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
									}
								}

								closeFragment();
								return;
							}
						}

						mTvGuide.setText(R.string.GUIDE_TEXT_46_14);
						mInputText = "";
					}

					updatePincodUI(0);
				}
			}, 50);
		}
	}

	/**
	 * Each dot is enabled when at least its count of digits is typed: inputLen 2 enables the first
	 * two and leaves the last two disabled.
	 */
	private void updatePincodUI(int inputLen){

		mIvPincode1.setEnabled(false);
		mIvPincode2.setEnabled(false);
		mIvPincode3.setEnabled(false);
		mIvPincode4.setEnabled(false);

		if(inputLen > 0){
			mIvPincode1.setEnabled(true);
		}

		if(inputLen > 1){
			mIvPincode2.setEnabled(true);
		}

		if(inputLen > 2){
			mIvPincode3.setEnabled(true);
		}

		if(inputLen > 3){
			mIvPincode4.setEnabled(true);
		}
	}

	@Override
	public void onFocusChange(boolean hasFocus) {
		super.onFocusChange(hasFocus);
	}

	@Override
	protected boolean isStaticFragment() {
		return true;
	}

}
