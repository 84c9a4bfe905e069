/*
 * Drives a two-step password-recovery form: the user enters an ID, a name and a mobile number with
 * a country code, requests an activation code, then submits that code for verification. Text
 * watchers and focus listeners feed checkActivation and checkVerification, which recompute
 * mEnabledActiviation and enable or disable the number field's confirm button and the verify view.
 * A successful activation response sets mRequestVerification and starts a one-second TimerTask
 * that counts mCount down, and verify can only be enabled while that flag holds. A successful
 * verification cancels the countdown and opens JoinInfoFindPasswdResetFragment with the returned
 * user number.
 */
package com.alneza.smartliving.ui.join;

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

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.common.TimerTaskHandler;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.commonui.view.ExEditText;
import com.alneza.smartliving.netprotocol.v2.v2handler.ActivationHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.VerificationHandler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ActivationRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.V2Res;
import com.alneza.smartliving.netprotocol.v2.v2protocol.VerificationRes;
import com.alneza.smartliving.ui.main.more.SelectCountryFragment;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.util.TimerTask;

public class JoinInfoFindPasswdFragment extends BaseFragment {

    /**
     * Request code passed to SelectCountryFragment and matched in onFragmentResult to read back
     * the chosen dial code.
     */
    public static final int REQCODE_SELECT_COUNTRY = 122;
    private static final String TAG = "";
    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;
    /**
     * Countdown length in timer ticks; with the one-second period used in startActivationTimer,
     * 180 ticks give three minutes, shown as 3:00.
     */
    private static int REQUEST_ACTIVIATION_DURATION = 180;
    private static final void printLog(String message) {
		SmartLivingApplication.printLog(TAG, message);
	}
    private ExEditText mEtId, mEtUserName, mEtMobileNumber, mEtPincode;
    private TextView mTvVerificationDuration, mTvVerify;

    /**
     * mEnabledActiviation holds the last result of the field checks; mRequestVerification becomes
     * true after an activation succeeds and false again when the countdown is cancelled or times
     * out.
     */
    private boolean mEnabledActiviation = false, mRequestVerification = false;
	/**
	 * Each handler is non-null while its request is in flight, so requestActivation and
	 * requestVerification return early on repeated taps; each receiver callback clears its handler
	 * before looking at the response.
	 */
	private ActivationHandler mActivationHandler;
	private VerificationHandler mVerificationHandler;

	/**
	 * Running countdown task; while it is non-null, checkActivation keeps the confirm button
	 * disabled.
	 */
	private TimerTask mActivationCountTask;

	/**
	 * Remaining seconds, decremented on the timer thread and read on the UI thread when the
	 * duration label is updated.
	 */
	private int mCount = REQUEST_ACTIVIATION_DURATION;

	@Override
	protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initUI must run after the findViewById calls below, because it attaches listeners to
		// every one of these views.
		initAppBar();
		View view = inflater.inflate(R.layout.fragment_join_info_find_passwd_verify, null, false);
		mEtId = view.findViewById(R.id.user_id);
		// Asks the input method for English input mode on the ID field through a private IME
		// option.
		mEtId.getEditTextWidget().setPrivateImeOptions("defaultInputmode=english");
		mEtUserName = view.findViewById(R.id.user_name);
		mEtMobileNumber = view.findViewById(R.id.mobile_number);
		mEtPincode = view.findViewById(R.id.verification_code);
		mTvVerificationDuration = view.findViewById(R.id.verification_duration);
		mTvVerify = view.findViewById(R.id.pincode_verify);
		initUI();
		return view;
	}

	private void initAppBar() {
		setVisibleAppBar(true);
		setAppBarTheme(AppBar.AppBarTheme.LIGHT);
		setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);
		setAppBarLeftImage(AppBar.LeftImageType.CLOSE, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Closing finishes the whole host activity rather than only this fragment, the
				// same as onBackPressed.
				mParentActivity.finish();
			}
		});


		setAppBarTitle(getString(R.string.join_info_find_passwd_title));
		setVisibleAppBarShadow(true);
	}

	private void initUI() {
		mEtId.setMessage(R.string.blank);
		mEtId.getEditTextWidget().addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// While typing, an existing error is cleared once the ID reaches 4 to 20
				// characters; new errors are only shown by the focus listener.
				if(s.length() >= 4 && s.length() <= 20){
					mEtId.setErrorMessage(R.string.blank);
				}
				checkActivation();
			}
		});
		mEtId.getEditTextWidget().setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Errors are shown only when focus leaves the field, and an empty ID and an
				// out-of-range ID get the same message.
				if(!hasFocus){
					String id = mEtId.getInputText();
					if(id == null || id.length() == 0){
						mEnabledActiviation = false;
						mEtMobileNumber.setEnabledConfirmButton(mEnabledActiviation);
						mEtId.setErrorMessage(R.string.Help_message_6_2_2);
					} else if(id.length() < 4 || id.length() > 20){
						mEnabledActiviation = false;
						mEtMobileNumber.setEnabledConfirmButton(mEnabledActiviation);
						mEtId.setErrorMessage(R.string.Help_message_6_2_2);
					}
					// checkActivation then recomputes the flag from all fields and the countdown
					// state, so the button does not depend on this field alone.
					checkActivation();
				}
			}
		});
		mEtUserName.setMessage(R.string.blank);
		mEtUserName.getEditTextWidget().addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Valid name length is 2 to 10 characters, the same range checkActivation uses.
				if(s.length() >= 2 && s.length() <= 10){
					mEtUserName.setErrorMessage(R.string.blank);
				}
				checkActivation();
			}
		});
		mEtUserName.getEditTextWidget().setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					String userName = mEtUserName.getInputText();
					// An empty name and a name of the wrong length get different messages.
					if(userName != null && userName.length() == 0){
						mEnabledActiviation = false;
						mEtMobileNumber.setEnabledConfirmButton(mEnabledActiviation);
						mEtUserName.setErrorMessage(R.string.Help_message_8_2_3);
					} else if(userName.length() < 2 || userName.length() > 10){
						mEnabledActiviation = false;
						mEtMobileNumber.setEnabledConfirmButton(mEnabledActiviation);
						mEtUserName.setErrorMessage(R.string.Help_message_8_2_2);
					}
					checkActivation();
				}
			}
		});
		mEtMobileNumber.setOnClickOption(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the country picker with this fragment as target; the chosen dial code
				// comes back through onFragmentResult.
				SelectCountryFragment.showFragment(mParentActivity,
						R.id.content_fragment,
						JoinInfoFindPasswdFragment.this,
						REQCODE_SELECT_COUNTRY);
			}
		});
		String countryCode = getString(R.string.default_country_code);
		mEtMobileNumber.setOptionText(countryCode);
		mEtMobileNumber.setMessage(R.string.blank);
		mEtMobileNumber.addTextChangeListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Rechecks on every change to the number, so the confirm button follows the
				// number's length and digits as the user types.
				checkActivation();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mEtMobileNumber.setOnClickConfirmButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If the fields fail the checks, the tap runs checkActivationAndShowMessage
				// instead, which puts an error message on the ID or name field that failed.
				if(mEnabledActiviation){
					// The plus sign is removed from the dial code, so an option text of +44 is
					// sent as 44.
					String countryCode = mEtMobileNumber.getOptionText().replace("+", "");
					String mobileNumber = mEtMobileNumber.getInputText();
					// the country code is sent separately, so drop the leading trunk zero
					if(mobileNumber != null && mobileNumber.startsWith("0")){
						mobileNumber = mobileNumber.substring(1);
					}
					String userName = mEtUserName.getInputText();
					String userId = mEtId.getInputText();
					requestActivation(countryCode, mobileNumber, userName, userId);
					// Clears any earlier pincode and message so the new request starts from an
					// empty code field.
					mEtPincode.setInputText("");
					mEtPincode.setMessage("");
				} else{
					checkActivationAndShowMessage();
				}
			}
		});
		// Starts disabled until checkActivation finds every field valid.
		mEtMobileNumber.setEnabledConfirmButton(false);

		mEtPincode.setMessage("");
		mEtPincode.addTextChangeListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkVerification();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mTvVerificationDuration.setText("");
		mTvVerify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds the country code and the number with its leading zero removed in the same
				// way as the confirm handler before sending the code for verification.
				String pincode = mEtPincode.getInputText();
				String countryCode = mEtMobileNumber.getOptionText().replace("+", "");
				String mobileNumber = mEtMobileNumber.getInputText();
				if(mobileNumber != null && mobileNumber.startsWith("0")){
					mobileNumber = mobileNumber.substring(1);
				}
				String userName = mEtUserName.getInputText();
				String userId = mEtId.getInputText();
				requestVerification(pincode, countryCode, mobileNumber, userName, userId);
				mEtPincode.setMessage("");
				// Clears the label at once, but the countdown task keeps running and writes the
				// label again on its next tick until a successful verification cancels it.
				mTvVerificationDuration.setText("");
			}
		});
		// Verify stays disabled until checkVerification sees valid fields, a successful activation
		// and a digits-only pincode.
		mTvVerify.setEnabled(false);
	}

	/**
	 * Checks the fields in a fixed order and stops at the first failure: ID of 4 to 20 characters,
	 * name of 2 to 10, a non-empty country code, then a number of at least 10 characters made only
	 * of digits. For example, ID abcd, name ab, code +44 and number 0123456789 pass, while the
	 * number 012345678 fails on length.
	 */
	private void checkActivation() {
		String id = mEtId.getInputText();
		String userName = mEtUserName.getInputText();
		String countryCode = mEtMobileNumber.getOptionText();
		String mobileNumber = mEtMobileNumber.getInputText();

		if(id == null || id.length() == 0){
			mEnabledActiviation = false;
		} else if(id.length() < 4 || id.length() > 20){
			mEnabledActiviation = false;
		} else if(userName != null && userName.length() == 0){
			mEnabledActiviation = false;
		} else if(userName.length() < 2 || userName.length() > 10){
			mEnabledActiviation = false;
		} else if(countryCode == null || countryCode.length() == 0){
			mEnabledActiviation = false;
		} else if(mobileNumber.length() < 10 || TextUtils.isDigitsOnly(mobileNumber) == false){
			mEnabledActiviation = false;
		} else{
			mEnabledActiviation = true;
		}
		// The confirm button also stays off while a countdown runs, even when every field is
		// valid, so a second code cannot be requested before the timer ends.
		mEtMobileNumber.setEnabledConfirmButton(mEnabledActiviation && mActivationCountTask == null);
	}

	/**
	 * Runs the same checks as checkActivation but first resets the three fields' messages, then
	 * marks the failing ID or name field; a failing country code or number only leaves the flag
	 * false.
	 */
	private void checkActivationAndShowMessage() {
		mEtId.setMessage(R.string.blank);
		mEtUserName.setMessage(R.string.blank);
		mEtMobileNumber.setMessage(R.string.blank);

		String id = mEtId.getInputText();
		String userName = mEtUserName.getInputText();
		String countryCode = mEtMobileNumber.getOptionText();
		String mobileNumber = mEtMobileNumber.getInputText();

		if(id == null || id.length() == 0){
			mEnabledActiviation = false;
			mEtId.setErrorMessage(R.string.Help_message_6_2_2);
		} else if(id.length() < 4 || id.length() > 20){
			mEnabledActiviation = false;
			mEtId.setErrorMessage(R.string.Help_message_6_2_2);
		} else if(userName != null && userName.length() == 0){
			mEnabledActiviation = false;
			mEtUserName.setErrorMessage(R.string.Help_message_8_2_3);
		} else if(userName.length() < 2 || userName.length() > 10){
			mEnabledActiviation = false;
			mEtUserName.setErrorMessage(R.string.Help_message_8_2_2);
		} else if(countryCode == null || countryCode.length() == 0){
			mEnabledActiviation = false;
		} else if(mobileNumber.length() < 10 || TextUtils.isDigitsOnly(mobileNumber) == false){
			mEnabledActiviation = false;
		} else{
			mEnabledActiviation = true;
		}
		// Here the button follows the field checks alone, without the countdown condition that
		// checkActivation adds.
		mEtMobileNumber.setEnabledConfirmButton(mEnabledActiviation);
	}

	private void checkVerification() {
		// checkActivation runs first so that mEnabledActiviation is current before it is combined
		// with the activation flag and the pincode test.
		checkActivation();

		String pincode = mEtPincode.getInputText();

		boolean enabledVerification = false;
		if (mEnabledActiviation && mRequestVerification && pincode.length() > 0 && TextUtils.isDigitsOnly(pincode)) {
			enabledVerification = true;
		}
		mTvVerify.setEnabled(enabledVerification);
	}

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Only a successful selection that carries data is handled here; every other result goes
        // to the base class.
        if (requestCode == REQCODE_SELECT_COUNTRY && resultCode == Activity.RESULT_OK && data != null) {
            // The picked dial code arrives in the selDial extra and replaces the option text,
            // which checkActivation then reads.
            String country = data.getStringExtra("selDial");
            mEtMobileNumber.setOptionText(country);
            return;
        }

        super.onFragmentResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onBackPressed() {
        mParentActivity.finish();
        return true;
    }

    @Override
    public void onDestroy() {
        // Cancels the countdown so the task stops touching this fragment's views once it is
        // destroyed.
        if (mActivationCountTask != null) {
            mActivationCountTask.cancel();
            mActivationCountTask = null;
        }
        super.onDestroy();
    }

    private String getDuration(int count) {
    	// Formats seconds as minutes and zero-padded seconds: 180 gives 3:00 and 65 gives 1:05.
    	return String.format("%d:%02d", count / 60, count % 60);
    }

	private void startActivationTimer() {
		// Cancels any earlier countdown so that only one task decrements mCount at a time.
		if (mActivationCountTask != null) {
			mActivationCountTask.cancel();
			mActivationCountTask = null;
		}

		mActivationCountTask = new TimerTask() {

			@Override
			public void run() {
				// Runs on the timer's thread, so the label update is posted to the UI thread,
				// where views may be changed.
				mCount--;
				mParentActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mTvVerificationDuration.setText(getDuration(mCount));
					}
				});

				// At zero the task cancels itself through timeoutActivationTimer, so it runs no
				// more and mCount stops at zero.
				if (mCount == 0) {
					timeoutActivationTimer();
				}
			}
		};
		// mCount is reset before scheduling; with a delay of 0 the first tick runs at once, so the
		// label shows 3:00 and then 2:59 almost immediately.
		mCount = REQUEST_ACTIVIATION_DURATION;
    	TimerTaskHandler.getTimer().schedule(mActivationCountTask, 0, 1000);
    	// The number field and its confirm button stay locked while the countdown runs.
    	mEtMobileNumber.setEnabled(false);
    	mEtMobileNumber.setEnabledConfirmButton(false);
    	mTvVerificationDuration.setText(getDuration(mCount));
	}

	/**
	 * Used after a successful verification: stops the countdown, and on the UI thread unlocks the
	 * number field, clears the pincode message and the label, and sets mRequestVerification back
	 * to false so verify is disabled again.
	 */
	private void cancelActivationTimer() {
		if (mActivationCountTask != null) {
			mActivationCountTask.cancel();
			mActivationCountTask = null;

			mParentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
			    	mEtMobileNumber.setEnabled(true);
			    	mEtMobileNumber.setEnabledConfirmButton(true);

			        mEtPincode.setMessage(R.string.blank);
					mTvVerificationDuration.setText("");
					mRequestVerification = false;
					checkVerification();
				}
			});
		}
	}

	/**
	 * Called from the timer thread when mCount reaches zero; resets the same state as
	 * cancelActivationTimer, but puts a timeout error on the pincode field instead of clearing its
	 * message.
	 */
	private void timeoutActivationTimer() {
		if (mActivationCountTask != null) {
			mActivationCountTask.cancel();
			mActivationCountTask = null;

			mParentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
			    	mEtMobileNumber.setEnabled(true);
			    	mEtMobileNumber.setEnabledConfirmButton(true);

			    	mEtPincode.setErrorMessage(R.string.Help_message_9_7_4);
					mTvVerificationDuration.setText("");
					mRequestVerification = false;
					checkVerification();
				}
			});
		}
	}

	/**
	 * Sends the key string, the number details and the pwd purpose value; the receiver below
	 * handles the result.
	 */
	private void requestActivation(final String countryCode, final String mobileNumber, final String userName, final String userId) {
		if (mActivationHandler != null) {
			return;
		}
		mActivationHandler = new ActivationHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {

			@Override
			public void onResultOk(NetworkProtocolHandler handler) {
				mActivationHandler = null;
				hideProgress();

				// A result that is not an ActivationRes is ignored, so the countdown does not
				// start.
				if (handler.m_res == null || handler.m_res instanceof ActivationRes == false) {
					return;
				}

				// The flag is set before the timer starts, so verify can be enabled as soon as a
				// pincode is typed.
				mRequestVerification = true;
				startActivationTimer();
				CommonUI.createOkDialog(R.string.app_message_07_title, R.string.app_message_07, null)
						.show(getFragmentManager(), "dwar");
			}

			@Override
			public boolean onError(int errCode, NetworkProtocolHandler handler) {
				mActivationHandler = null;
				hideProgress();

				// Returns false for anything this receiver does not handle itself; only code 404
				// gets its own dialog and returns true.
				if (handler.m_res == null || handler.m_res instanceof V2Res == false) {
					return false;
				}

				V2Res res = (V2Res) handler.m_res;

				if (res == null || res.code == null) {
					return false;
				}

				switch (res.code.intValue()) {
				case 404:
					CommonUI.createOkDialog(R.string.join_info_error1_popup_title, R.string.join_info_error1_popup_desc, R.string.ok, null)
							.show(getFragmentManager(), "derr");
					return true;
				default:
					break;
				}

				return false;
			}
		});

		showProgress();
		mActivationHandler.request("YOUR_API_KEY", countryCode, mobileNumber, userName, userId, "pwd");
	}

	private void requestVerification(final String pincode, final String countryCode, final String mobileNumber, final String userName, final String userId) {
		if (mVerificationHandler != null) {
			return;
		}
		mVerificationHandler = new VerificationHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {

			@Override
			public void onResultOk(NetworkProtocolHandler handler) {
				mVerificationHandler = null;
				hideProgress();

				if (handler.m_res == null || handler.m_res instanceof VerificationRes == false) {
					return;
				}

				VerificationRes res = (VerificationRes) handler.m_res;
				// A missing user_no falls back to 0 before it is passed to the reset screen.
				int userNo = (res.data.user_no != null) ? res.data.user_no.intValue() : 0;
				// The countdown is cancelled and the pincode cleared before moving on, so the
				// number field is unlocked if the user comes back to this screen.
				cancelActivationTimer();
				mEtPincode.setInputText("");
				JoinInfoFindPasswdResetFragment.showFragment(mParentActivity,
						R.id.content_fragment,
						JoinInfoFindPasswdFragment.this,
						userNo);
			}

			@Override
			public boolean onError(int errCode, NetworkProtocolHandler handler) {
				mVerificationHandler = null;
				hideProgress();

				V2Res res = (V2Res) handler.m_res;
				if (res == null) {
					return false;
				}

				// Codes 400 and 407 put an error on the pincode field, and 404 shows the same
				// dialog as the activation receiver; any other code returns false.
				if (res.code != null) {
					if (res.code.intValue() == 400 || res.code.intValue() == 407) {
						mEtPincode.setErrorMessage(R.string.Help_message_9_7_2);
						return true;
					} else if (res.code.intValue() == 404) {
						CommonUI.createOkDialog(R.string.join_info_error1_popup_title, R.string.join_info_error1_popup_desc, R.string.ok, null)
								.show(getFragmentManager(), "derr");
						return true;
					}
				}

				return false;
			}
		});

		// Progress is shown just before the request and hidden in both receiver callbacks.
		showProgress();
		mVerificationHandler.request("YOUR_API_KEY", pincode, countryCode, mobileNumber, userName, userId, "pwd");
	}
}
