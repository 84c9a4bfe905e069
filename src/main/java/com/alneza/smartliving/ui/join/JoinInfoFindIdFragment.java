/*
 * Runs the screen for finding a forgotten account ID: the user enters a name and a mobile number,
 * requests a code, then enters the code to get the matching IDs. Each text change re-runs
 * checkActivation and checkVerification, which keep the confirm and verify buttons in step with
 * the inputs. A successful activation response sets mRequestVerification and starts a 180-second
 * countdown that locks the number field until the code is verified or expires. A successful
 * verification cancels the countdown and opens JoinInfoFindIdSelectFragment with the returned user
 * IDs.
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
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScUserId;
import com.alneza.smartliving.netprotocol.v2.v2protocol.V2Res;
import com.alneza.smartliving.netprotocol.v2.v2protocol.VerificationRes;
import com.alneza.smartliving.ui.main.more.SelectCountryFragment;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.util.TimerTask;

public class JoinInfoFindIdFragment extends BaseFragment {
    private static final String TAG = "";
    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;

    private static final void printLog(String log) {
        SmartLivingApplication.printLog(TAG, log);
    }

    private ExEditText mEtUserName;
    private ExEditText mEtMobileNumber;
    private ExEditText mEtPincode;
    private TextView mTvVerificationDuration;
    private TextView mTvVerify;

    /**
     * True only while the name and phone inputs pass the rules in checkActivation. The confirm
     * click handler reads it to choose between sending a request and showing field messages.
     */
    private boolean mEnabledActiviation = false;
    /**
     * Set when an activation response arrives and cleared when the countdown ends or is cancelled,
     * so the verify button can only be enabled while a requested code is still valid.
     */
    private boolean mRequestVerification = false;

    /**
     * Each handler is non-null only while its request is in flight. requestActivation and
     * requestVerification return early when theirs is set, so repeated presses do not send
     * duplicate requests.
     */
    private ActivationHandler mActivationHandler;
    private VerificationHandler mVerificationHandler;

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initAppBar();

        View v = inflater.inflate(R.layout.fragment_join_info_find_id_verify, null, false);

        mEtUserName = (ExEditText) v.findViewById(R.id.user_name);
        mEtMobileNumber = (ExEditText) v.findViewById(R.id.mobile_number);
        mEtPincode = (ExEditText) v.findViewById(R.id.verification_code);
        mTvVerificationDuration = (TextView) v.findViewById(R.id.verification_duration);
        mTvVerify = (TextView) v.findViewById(R.id.pincode_verify);

        // Runs after all the views are found, because it attaches listeners to them and sets their
        // starting state.
        initUI();

        return v;
    }

    private void initAppBar() {
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);

        // The close button finishes the whole host activity rather than popping this fragment, the
        // same as onBackPressed.
        setAppBarLeftImage(AppBar.LeftImageType.CLOSE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mParentActivity.finish();
            }
        });

        setAppBarTitle(getString(R.string.join_info_find_id_title));
        setVisibleAppBarShadow(true);
    }

    private void initUI() {
        mEtUserName.setMessage(R.string.blank);
        mEtUserName.getEditTextWidget().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence topString, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing only clears the name error, once the length is within 2 to 10. Errors are
                // set when focus leaves the field or when an invalid confirm is pressed.
                if (s.length() >= 2 && s.length() <= 10) {
                    mEtUserName.setErrorMessage(R.string.blank);
                }
                checkActivation();
            }
        });

        mEtUserName.getEditTextWidget().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // On focus loss, an empty name and a name outside 2 to 10 characters get different
                // error messages, and the confirm button is disabled before checkActivation
                // recomputes it.
                if(!b) {
                    String inputText = mEtUserName.getInputText();
                    if ((inputText != null) && (inputText.length() == 0)) {
                        mEnabledActiviation = false;
                        mEtMobileNumber.setEnabledConfirmButton(mEnabledActiviation);
                        mEtUserName.setErrorMessage(R.string.Help_message_8_2_3);
                    } else if (inputText.length() < 2 || inputText.length() > 10) {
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
            public void onClick(View view) {
                // The chosen dial code comes back through onFragmentResult under
                // REQCODE_SELECT_COUNTRY.
                SelectCountryFragment.showFragment(mParentActivity, R.id.content_fragment, JoinInfoFindIdFragment.this, REQCODE_SELECT_COUNTRY);
            }
        });
        String codeofCountry = getString(R.string.default_country_code);
        mEtMobileNumber.setOptionText(codeofCountry);
        mEtMobileNumber.setMessage(R.string.blank);
        mEtMobileNumber.addTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkActivation();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        mEtMobileNumber.setOnClickConfirmButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The press is still handled when the inputs are invalid, and it then runs
                // checkActivationAndShowMessage so the user sees which field is wrong.
                if (mEnabledActiviation) {
                    // Normalizes the number before sending, for example "+82" becomes "82" and
                    // "01012345678" becomes "1012345678". The verify handler applies the same
                    // steps so both requests carry the same number.
                    String cc = mEtMobileNumber.getOptionText().replace("+", "");
                    String pn = mEtMobileNumber.getInputText();
                    if (pn != null && pn.startsWith("0")) {
                        pn = pn.substring(1);
                    }
                    String name = mEtUserName.getInputText();
                    requestActivation(cc, pn, name);
                    // Clears any earlier code error or expiry message when a new code is
                    // requested.
                    mEtPincode.setMessage("");
                } else {
                    checkActivationAndShowMessage();
                }
            }
        });
        // The confirm button starts disabled until checkActivation finds valid inputs.
        mEtMobileNumber.setEnabledConfirmButton(false);

        mEtPincode.setMessage("");
        mEtPincode.addTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkVerification();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        mTvVerificationDuration.setText("");
        mTvVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pc = mEtPincode.getInputText();
                String cc = mEtMobileNumber.getOptionText().replace("+", "");
                String pn = mEtMobileNumber.getInputText();
                if (pn != null && pn.startsWith("0")) {
                    pn = pn.substring(1);
                }
                String name = mEtUserName.getInputText();
                // The verify request sends the entered code with the same name and normalized
                // number that the activation request used.
                requestVerification(pc, cc, pn, name);
            }
        });
        // Verify stays disabled until checkVerification finds a requested code and a numeric
        // pincode.
        mTvVerify.setEnabled(false);
    }

    /**
     * Recomputes mEnabledActiviation without showing messages. The name must be 2 to 10
     * characters, the country code non-empty, and the number at least 10 characters and all
     * digits. For example "ab", "+82" and "1012345678" pass, but "1012-34567" fails on the dash.
     */
    private void checkActivation() {
        String userName = mEtUserName.getInputText();
        String country = mEtMobileNumber.getOptionText();
        String number = mEtMobileNumber.getInputText();
        if (!(userName != null && userName.length() == 0) && userName.length() >= 2 && userName.length() <= 10) {
            if (country != null && country.length() != 0 && (number.length() >= 10 && TextUtils.isDigitsOnly(number))) {
                mEnabledActiviation = true;
            } else {
                mEnabledActiviation = false;
            }
        } else {
            mEnabledActiviation = false;
        }
        // The confirm button stays disabled while a countdown is running, even with valid inputs,
        // so no new code can be requested until it times out or is cancelled.
        mEtMobileNumber.setEnabledConfirmButton(mEnabledActiviation && mActivationCountTask == null);
    }

    /**
     * Applies the same rules as checkActivation but first clears both field messages and then
     * shows the name errors: one message for an empty name and another for the wrong length. An
     * invalid phone number only disables the button and sets no message.
     */
    private void checkActivationAndShowMessage() {
        mEtUserName.setMessage(R.string.blank);
        mEtMobileNumber.setMessage(R.string.blank);

        String userName = mEtUserName.getInputText();
        String country = mEtMobileNumber.getOptionText();
        String number = mEtMobileNumber.getInputText();
        if (userName != null && userName.length() == 0) {
            mEnabledActiviation = false;
            mEtMobileNumber.setEnabledConfirmButton(false);
            mEtUserName.setErrorMessage(R.string.Help_message_8_2_3);
            return;
        } else if (userName.length() >= 2 && userName.length() <= 10) {
            if (country != null && country.length() != 0 && (number.length() >= 10 && TextUtils.isDigitsOnly(number))) {
                mEnabledActiviation = true;
                mEtMobileNumber.setEnabledConfirmButton(true);
                return;
            } else {
                mEnabledActiviation = false;
                mEtMobileNumber.setEnabledConfirmButton(false);
            }
        } else {
            mEnabledActiviation = false;
            mEtMobileNumber.setEnabledConfirmButton(false);
            mEtUserName.setErrorMessage(R.string.Help_message_8_2_2);
        }
    }

    private void checkVerification() {
        // Runs first so that mEnabledActiviation reflects the current inputs before the verify
        // button state is derived from it.
        checkActivation(); // Recheck activation

        String pincode = mEtPincode.getInputText();
        // For example, valid inputs with a code requested and pincode "123456" enable verify,
        // while the pincode "12a4" or an empty pincode keeps it disabled.
        boolean enabled = mEnabledActiviation && mRequestVerification && (pincode.length() > 0) && TextUtils.isDigitsOnly(pincode);
        mTvVerify.setEnabled(enabled);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Only a successful country-picker result that carries data is handled here, and it
        // replaces the dial code with the "selDial" extra. All other results go to the base class.
        if (requestCode == REQCODE_SELECT_COUNTRY && resultCode == Activity.RESULT_OK && null != data) {
            String selDial = data.getStringExtra("selDial");
            mEtMobileNumber.setOptionText(selDial);

        } else {
            super.onFragmentResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onBackPressed() {
        mParentActivity.finish();
        return true;
    }

    @Override
    public void onDestroy() {
        // Stops a running countdown so its task no longer updates this fragment's views after it
        // is destroyed.
        if (mActivationCountTask != null) {
            mActivationCountTask.cancel();
            mActivationCountTask = null;
        }
        super.onDestroy();
    }

    private String getDuration(int count) {
        // Formats remaining seconds as minutes and zero-padded seconds, for example 179 gives
        // "2:59" and 0 gives "0:00".
        return String.format("%d:%02d", count / 60, count % 60);
    }

    /**
     * Remaining countdown seconds. The timer thread decrements it, and the UI thread reads it to
     * update the label.
     */
    private int mCount = REQUEST_ACTIVIATION_DURATION;
    private TimerTask mActivationCountTask;
    private void startActivationTimer() {
        // Replaces any countdown that is still running, so only one task ticks at a time.
        if (mActivationCountTask != null) {
            mActivationCountTask.cancel();
            mActivationCountTask = null;
        }

        mActivationCountTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the shared Timer's thread, so the label update is posted to the UI
                // thread.
                mCount--;
                mParentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTvVerificationDuration.setText(getDuration(mCount));
                    }
                });
                // Starting from 180, the count reaches 0 on the 180th tick, and
                // timeoutActivationTimer then stops the task.
                if (mCount == 0) {
                    timeoutActivationTimer();
                }
            }
        };

        // The count is reset before scheduling. The first tick runs at delay 0, so the label shows
        // "3:00" and then almost at once "2:59".
        mCount = REQUEST_ACTIVIATION_DURATION;
        TimerTaskHandler.getTimer().schedule(mActivationCountTask, 0, 1000);

        // Locks the number field and its confirm button while the requested code is valid, so the
        // verification request uses the number the code was sent to.
        mEtMobileNumber.setEnabled(false);
        mEtMobileNumber.setEnabledConfirmButton(false);
        mTvVerificationDuration.setText(getDuration(mCount));
    }
    /**
     * Called after a successful verification, and it only acts while a countdown is running. It
     * clears the task synchronously, then posts the view reset and the clearing of
     * mRequestVerification to the UI thread.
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
     * Called from the timer thread when the count reaches 0. It performs the same reset as
     * cancelActivationTimer but shows the code-expired error on the pincode field.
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
     * Countdown length in seconds, 180, which displays as 3:00.
     */
    private static int REQUEST_ACTIVIATION_DURATION = 180;    // seconds

    private void requestActivation(String cc, String pn, String name) {
        if (mActivationHandler != null) {
            return;
        }
        mActivationHandler = new ActivationHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler oProtocol) {
                // The handler is cleared before anything else so that a later press can send a new
                // request.
                mActivationHandler = null;
                hideProgress();
                if (oProtocol.m_res != null) {
                    if (oProtocol.m_res instanceof ActivationRes) {
                        // Only an ActivationRes response enables verification and starts the
                        // countdown. The confirmation dialog appears after the countdown has
                        // started.
                        mRequestVerification = true;
                        startActivationTimer();
                        CommonUI.createOkDialog(R.string.app_message_07_title, R.string.app_message_07, null).show(getFragmentManager(), "dwar");
                    }
                }
            }

            @Override
            public boolean onError(int i, NetworkProtocolHandler oProtocol) {
                mActivationHandler = null;
                hideProgress();
                if (oProtocol.m_res != null) {
                    // Only a 404 response is handled here, with its own dialog, and then returns
                    // true. Every other error returns false.
                    if (oProtocol.m_res instanceof V2Res) {
                        V2Res res = (V2Res) oProtocol.m_res;
                        if (res != null && res.code != null) {
                            if (res.code.intValue() == 404 /* CODE_0404_NOT_FOUND */) {
                                CommonUI.createOkDialog(R.string.join_info_error1_popup_title, R.string.join_info_error1_popup_desc, R.string.ok, null).show(getFragmentManager(), "derr");
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        });
        showProgress();
        mActivationHandler.request("YOUR_API_KEY", cc, pn, name, null, "id");
    }

    private void requestVerification(String pc, String cc, String pn, String name) {
        if (mVerificationHandler != null) {
            return;
        }
        mVerificationHandler = new VerificationHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler oProtocol) {
                mVerificationHandler = null;
                hideProgress();
                if (oProtocol.m_res != null) {
                    if (oProtocol.m_res instanceof VerificationRes) {
                        VerificationRes vres = (VerificationRes) oProtocol.m_res;
                        // The ID list is read before cancelActivationTimer, so it is unaffected by
                        // the reset that follows.
                        ScUserId[] ids = vres.data.userIdList;
                        cancelActivationTimer();
                        // Clears the entered code so that it is not shown again when the user
                        // returns to this screen.
                        mEtPincode.setInputText("");
                        JoinInfoFindIdSelectFragment.showFragment(mParentActivity, R.id.content_fragment, JoinInfoFindIdFragment.this, ids);
                    }
                }
            }

            @Override
            public boolean onError(int i, NetworkProtocolHandler oProtocol) {
                mVerificationHandler = null;
                hideProgress();
                // A 400 or 407 response marks the entered code as wrong, and a 404 response shows
                // the not-found dialog. Each of these returns true, while other codes or a missing
                // response return false.
                V2Res res = (V2Res) oProtocol.m_res;
                if (res != null && res.code != null) {
                    if (res.code.intValue() == 400 /* CODE_0400_BAD_REQUEST */ || res.code.intValue() == 407 /* CODE_0407_NOT_AVAILABLE */) {
                        mEtPincode.setErrorMessage(R.string.Help_message_9_7_2);
                        return true;
                    }
                    if (res.code.intValue() == 404 /* CODE_0404_NOT_FOUND */) {
                        CommonUI.createOkDialog(R.string.join_info_error1_popup_title, R.string.join_info_error1_popup_desc, R.string.ok, null).show(getFragmentManager(), "derr");
                        return true;
                    }
                }
                return false;
            }
        });
        showProgress();
        mVerificationHandler.request("YOUR_API_KEY", pc, cc, pn, name, null, "id");
    }

    /**
     * Request code that links SelectCountryFragment's result back to onFragmentResult.
     */
    public static final int REQCODE_SELECT_COUNTRY   = 122;
}
