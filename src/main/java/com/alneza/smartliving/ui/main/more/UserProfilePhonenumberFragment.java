/*
 * Lets the signed-in user change the account's phone number in two server steps. First an
 * activation request sends the dial code and number, then the code the user types is sent for
 * verification. The country field opens a separate country picker, whose choice comes back through
 * onFragmentResult; the field's tag holds the dial code. A successful activation starts a
 * once-per-second countdown that locks the number field until it expires or the fragment closes.
 * Only a successful verification writes the new dial code and number into the stored account data
 * and reports RESULT_OK to the parent fragment.
 */
package com.alneza.smartliving.ui.main.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.common.TimerTaskHandler;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.commonui.view.ExEditText;
import com.alneza.smartliving.netprotocol.v2.v2handler.ActivationHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.V2Handler;
import com.alneza.smartliving.netprotocol.v2.v2handler.VerificationHandler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ActivationRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.V2Res;
import com.alneza.smartliving.netprotocol.v2.v2protocol.VerificationRes;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.util.TimerTask;

public class UserProfilePhonenumberFragment extends BaseFragment {
	/**
	 * Request code handed to the country picker and matched in onFragmentResult to accept its
	 * selection.
	 */
	public final static int REQCODE_SELECT_COUNTRY = 122;

	/**
	 * Counted down by one on each timer tick of one second, so the display runs from 3:00 to 0:00.
	 */
	private static int REQUEST_ACTIVIATION_DURATION = 1 * 60 * 3; // 3분 제한
	private ExEditText mEtCountryCode;
	private ExEditText mEtMobileNumber;
	private ExEditText mEtVerificationCode;
	private TextView mEvVerificationDuration;
	/**
	 * Whether the Save text in the app bar is enabled. It is set from the verification code field,
	 * cleared when an activation succeeds or the countdown expires, and applied through
	 * updateAppBar.
	 */
	private boolean mCanSave = false;

	/**
	 * Non-null only while a request is in flight; each request method returns early while its
	 * handler is set, which blocks duplicate requests.
	 */
	private ActivationHandler mActivationHandler;
	private VerificationHandler mVerificationHandler;
	/**
	 * Each callback names one of the public request methods and its parameter types. It is handed
	 * to the token refresh on an expired-token error, together with the original arguments.
	 */
	private Callback mRequestActivationCb = new Callback(this, "requestActivation", String.class, String.class);
	private Callback mRequestVerificationCb = new Callback(this, "requestVerification", String.class);

	/**
	 * Dial code and number captured when activation was requested. After verification succeeds,
	 * these are saved rather than the current field contents.
	 */
	private String mReqDialCode;
	private String mReqMobileNumber;

	public static void showFragment(BaseActivity parentActivity, BaseFragment parentFragment, int requestCode) {
		// Reuses a fragment already registered under this tag, so the same instance is shown
		// again.
		UserProfilePhonenumberFragment frg = (UserProfilePhonenumberFragment) parentActivity.getSupportFragmentManager().findFragmentByTag("UserProfilePhonenumberFragment");

		if(frg == null) {
			frg = new UserProfilePhonenumberFragment();
		}

		// Parent references and the request code are set on every call, even on a reused instance,
		// so the result goes to the latest caller.
		frg.mParentActivity = parentActivity;
		frg.mParentFragment = parentFragment;
		frg.mRequestCode = requestCode;

		BaseFragment.showFragment(parentActivity, R.id.top_content_container, frg, false, 1);
	}


	@Override
	protected android.view.View getContentView(android.view.LayoutInflater layoutInflater, android.view.ViewGroup viewGroup, android.os.Bundle bundle) {
		View vw = layoutInflater.inflate(R.layout.fragment_main_more_user_profile_phonenumber, null, false);

		mEtCountryCode = (ExEditText)vw.findViewById(R.id.country_code);
		mEtMobileNumber = (ExEditText)vw.findViewById(R.id.mobile_number);
		mEtVerificationCode = (ExEditText)vw.findViewById(R.id.verification_code);
		mEvVerificationDuration = (TextView)vw.findViewById(R.id.verification_duration);

		// The views must be looked up before these calls, because initUI fills and wires them.
		initAppBar();
		initUI();

		return vw;
	}


	private void initAppBar() {
		setVisibleAppBar(true);
		setAppBarTheme(AppBar.AppBarTheme.LIGHT);
		setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE_TEXT);

		setAppBarLeftImage(AppBar.LeftImageType.BACK, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEtMobileNumber != null) {
					mEtMobileNumber.hideKeyboard();
				}
				if (mEtVerificationCode != null) {
					mEtVerificationCode.hideKeyboard();
				}

				// The timer is stopped before closing so the countdown posts no more updates
				// afterwards.
				stopActivationTimer();
				closeFragment();
			}
		});

		setAppBarTitle(getResources().getString(R.string.main_more_profile_phonenumber_title));

		setVisibleAppBarShadow(true);
		setAppBarRightText(R.string.save, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Save stays disabled until the verification code field has text.
				String verificationCode = mEtVerificationCode.getInputText();
				requestVerification(verificationCode);
			}
		});

		setAppBarRightTextEnabled(false);
	}


	public void updateAppBar() {
		setAppBarRightTextEnabled(mCanSave);
	}


	private void initUI() {
		AccountData accountData = CommonInfo.getAccountData(getContext());

		mEtCountryCode.setMessage(R.string.blank);
		String curLanguageCountry = getString(R.string.BASIC_TEXT_9_3_1);
		String curDialCode = getString(R.string.default_country_code);
		// The country field shows a readable label, while its tag holds the dial code that is
		// actually sent; both start from string resources.
		mEtCountryCode.setInputText(curLanguageCountry);
		mEtCountryCode.setTag(curDialCode);

		mEtCountryCode.setOnClickConfirmButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectCountryFragment.showFragment(mParentActivity, R.id.other_fragment,
						UserProfilePhonenumberFragment.this, REQCODE_SELECT_COUNTRY);
			}
		});
		// Not focusable in touch mode, so the country changes only through the confirm button and
		// the picker.
		mEtCountryCode.setFocusableInTouchMode(false);

		// A stored country code replaces the default. For "82" the resource label is shown instead
		// of the raw code, but the tag still holds "82".
		if(accountData != null && accountData.countryCode != null) {
			mEtCountryCode.setInputText(accountData.countryCode);
			mEtCountryCode.setTag(accountData.countryCode);

			if(accountData.countryCode.equals("82")) {
				mEtCountryCode.setInputText(curLanguageCountry);
			}
		}

		mEtMobileNumber.setMessage(R.string.blank);
		mEtMobileNumber.addTextChangeListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.length() > 0) {
					mEtMobileNumber.setErrorMessage(R.string.blank);
				}
				// Confirm is enabled only for 10 or more characters that are all digits;
				// "0101234567" passes, while "012345678" and "010-123-45" do not.
				mEtMobileNumber.setEnabledConfirmButton(s.length() >= 10 && TextUtils.isDigitsOnly(s));
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mEtMobileNumber.setOnClickConfirmButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String dialCode = (String) mEtCountryCode.getTag();
				// Any "+" in the tag is removed, so a tag of "+44" is sent as "44".
				dialCode  = dialCode.replace("+", "");

				String mobileNumber = mEtMobileNumber.getInputText();
				// Only one leading zero is dropped: "01012345678" becomes "1012345678".
				if(mobileNumber != null && mobileNumber.startsWith("0")) {
					mobileNumber = mobileNumber.substring(1);
				}
				if (dialCode != null && dialCode.length() > 0
				&& mobileNumber != null && mobileNumber.length() > 0) {
					// Saved so that verification later stores the exact values that were
					// activated.
					mReqDialCode = dialCode;
					mReqMobileNumber = mobileNumber;
					requestActivation(dialCode, mobileNumber);
				}
			}
		});
		if(accountData != null && accountData.mobileNumber != null) {
			mEtMobileNumber.setInputText(accountData.mobileNumber);

			// For dial code "82", a stored number without a leading zero is shown with one, so
			// "1012345678" appears as "01012345678". Confirm strips the zero again before sending.
			if("82".equals(accountData.countryCode) && !accountData.mobileNumber.startsWith("0")) {
				mEtMobileNumber.setInputText("0" + accountData.mobileNumber);
			}

			mEtMobileNumber.requestFocus();
			mEtMobileNumber.showKeyboard();
		}
		mEtVerificationCode.setMessage(R.string.blank);
		mEtVerificationCode.addTextChangeListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Save is enabled as soon as any code is typed and disabled again when the field
				// is cleared.
				mCanSave = (s.length() > 0) ? true : false;
				updateAppBar();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mEtVerificationCode.getEditTextWidget().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing the code field while the number field is empty puts an error message on
				// the number field.
				if (hasFocus) {
					String inputText = mEtMobileNumber.getInputText();
					if (inputText == null || inputText.length() == 0) {
						mEtMobileNumber.setErrorMessage(R.string.Help_message_9_5_2);
					}
				}
			}
		});

		mEvVerificationDuration.setText("");

	}


	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// Only a successful country pick is applied, with the label and dial code taken from the
		// result's extras; super is called in every case.
		if (requestCode == REQCODE_SELECT_COUNTRY && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				String selString = data.getStringExtra("selString");
				String selDial = data.getStringExtra("selDial");
				mEtCountryCode.setInputText(selString);
				mEtCountryCode.setTag(selDial);
			}
		}

		super.onFragmentResult(requestCode, resultCode, data);
	}


	@Override
	public void onDestroy() {
		// Keyboard hiding is wrapped so that a failure there still lets the timer stop and
		// super.onDestroy run.
		try {
			if (mEtMobileNumber != null) {
				mEtMobileNumber.hideKeyboard();
			}

			if (mEtVerificationCode != null) {
				mEtVerificationCode.hideKeyboard();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		// Stopping the timer keeps later ticks from touching the views of a destroyed fragment.
		stopActivationTimer();
		super.onDestroy();
	}


	@Override
	protected boolean isStaticFragment() {
		return true;
	}


	private String getDuration(int duration) {
		// Formats seconds as minutes and zero-padded seconds; 180 gives "3:00" and 65 gives
		// "1:05".
		int min = duration / 60;
		int sec = duration % 60;
		String durationString = String.format("%d:%02d", min, sec);
		return durationString;
	}


	private TimerTask mActivationCountTask;
	/**
	 * Seconds left in the countdown. It is decremented on the timer thread and read when the text
	 * is posted to the UI thread.
	 */
	private int mCount = REQUEST_ACTIVIATION_DURATION;

	private void startActivationTimer() {
		// Any earlier countdown is cancelled first, so only one task ticks at a time.
		if (mActivationCountTask != null) {
			((TimerTask) mActivationCountTask).cancel();
			mActivationCountTask = null;
		}

		mActivationCountTask= new TimerTask() {
			@Override
			public void run() {
				mCount--;

				// Ticks run off the UI thread, so the text update is posted to the UI thread.
				mParentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mEvVerificationDuration.setText(getDuration(mCount));
					}
				});

				// At zero the expiry path runs, which cancels this task and resets the UI.
				if (mCount == 0) {
					cancelActivationTimer();
				}
			}
		};

		// The count is reset before scheduling, so a restarted countdown always begins from the
		// full duration.
		mCount = REQUEST_ACTIVIATION_DURATION;
		TimerTaskHandler.getTimer().schedule(mActivationCountTask, 0, 1000);

		// While counting, the number and its confirm button are locked, so no second activation
		// can be sent.
		mEtMobileNumber.setEnabled(false);
		mEtMobileNumber.setEnabledConfirmButton(false);
		mEvVerificationDuration.setText(getDuration(mCount));
	}


	private void cancelActivationTimer() {
		// Acts only while a countdown task exists, so the expiry reset runs at most once per task.
		if (mActivationCountTask != null) {
			((TimerTask) mActivationCountTask).cancel();
			mActivationCountTask = null;

			mParentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mEtMobileNumber.setEnabled(true);
					mEtMobileNumber.setEnabledConfirmButton(true);
					// After expiry the number can be sent again, the code field shows an expiry
					// message, and Save stays disabled until a code is typed.
					mEtVerificationCode.setErrorMessage(R.string.Help_message_9_7_4);
					mEvVerificationDuration.setText("");

					mCanSave = false;
					updateAppBar();
				}
			});
		}
	}


	/**
	 * Stops the countdown without the expiry UI reset.
	 */
	private void stopActivationTimer() {
		if (mActivationCountTask != null) {
			mActivationCountTask.cancel();
			mActivationCountTask = null;
		}
	}


	public void requestActivation(String dial, String phoneNumber) {
		if (mActivationHandler != null) {
			return;
		}

		// The sign token is read from the stored account data, which must be present here.
		AccountData accountData = CommonInfo.getAccountData(mParentActivity);
		String signToken = accountData.signToken;
		mActivationHandler = new ActivationHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
			@Override
			public void onResultOk(NetworkProtocolHandler handler) {
				// The handler is cleared first on both outcomes, so a new request can be made.
				mActivationHandler = null;
				hideProgress();

				// Only an ActivationRes counts as success: Save is disabled, the countdown starts
				// and a confirmation dialog is shown.
				if (handler.m_res != null && handler.m_res instanceof ActivationRes) {
					mCanSave = false;
					updateAppBar();

					startActivationTimer();
					CommonUI.createOkDialog(R.string.app_message_07_title, R.string.app_message_07, null).show(getFragmentManager(), "dwar");
				}
			}

			@Override
			public boolean onError(int errorCode, NetworkProtocolHandler handler) {
				mActivationHandler = null;
				V2Res res = (V2Res) handler.m_res;
				// An expired token starts a refresh with the same dial code and number and returns
				// true, leaving the progress indicator shown. Any other error hides progress and
				// returns false.
				if (res != null && res.isExpiredToken()) {
					V2Handler.requestRefreshToken(mParentActivity, getFragmentManager(), mRequestActivationCb, dial, phoneNumber);
					return true;
				}
				else {
					hideProgress();
					return false;
				}
			}
		});

		showProgress();
		mActivationHandler.request(signToken, dial, phoneNumber);
	}


	public void requestVerification(String activationCode) {
		if (mVerificationHandler != null) {
			return;
		}

		AccountData accountData = CommonInfo.getAccountData(mParentActivity);
		String signToken = accountData.signToken;
		mVerificationHandler = new VerificationHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
			@Override
			public void onResultOk(NetworkProtocolHandler handler) {
				mVerificationHandler = null;
				hideProgress();

				// The account data is re-read, updated with the values captured at activation and
				// saved before the parent is notified.
				if (handler.m_res != null && handler.m_res instanceof VerificationRes) {
					AccountData savedAccountData = CommonInfo.getAccountData(mParentActivity);
					savedAccountData.countryCode = mReqDialCode;
					savedAccountData.mobileNumber = mReqMobileNumber;
					CommonInfo.setAccountData(mParentActivity, savedAccountData);

					if (mEtMobileNumber != null) {
						mEtMobileNumber.hideKeyboard();
					}

					if (mEtVerificationCode != null) {
						mEtVerificationCode.hideKeyboard();
					}

					// The parent receives RESULT_OK only when a positive request code was given.
					if (mRequestCode > 0) {
						mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
					}

					// The timer is stopped before closing, as with the back button.
					stopActivationTimer();
					closeFragment();
				}
			}

			@Override
			public boolean onError(int errorCode, NetworkProtocolHandler handler) {
				mVerificationHandler = null;
				V2Res res = (V2Res) handler.m_res;
				// Same refresh handling as activation, carrying the typed code instead.
				if (res != null && res.isExpiredToken()) {
					V2Handler.requestRefreshToken(mParentActivity, getFragmentManager(), mRequestVerificationCb, activationCode);

					return true;
				}
				else {
					hideProgress();
					return false;
				}
			}
		});

		showProgress();
		mVerificationHandler.request(signToken, activationCode);
	}
}
