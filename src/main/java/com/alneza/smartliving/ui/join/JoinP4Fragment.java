/*
 * Runs the phone-verification page of the join pager. The user gets a mobile number either from
 * the web verification screen or by typing it, asks the server for an activation code, then
 * submits that code. The confirm button and onActivityResult both lead to sendVerificationCode,
 * which stores the number on the owning JoinFragment and calls requestActivation; on success, a
 * 180-second countdown starts on the shared TimerTaskHandler timer. Next calls
 * requestVerification, whose success writes the token, country code and number into the stored
 * AccountData and advances the pager. mEnabledNext drives the parent's indicator through
 * updateIndicator, and each handler field doubles as an in-flight flag, so only one request of
 * each kind runs at a time.
 */
package com.alneza.smartliving.ui.join;

import android.app.Activity;
import android.content.DialogInterface;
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
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.common.TimerTaskHandler;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving.commonui.popup.OkCancelDialogFragment;
import com.alneza.smartliving.commonui.view.ExEditText;
import com.alneza.smartliving.netprotocol.v2.v2handler.ActivationHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.VerificationHandler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ActivationRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.V2Res;
import com.alneza.smartliving.netprotocol.v2.v2protocol.VerificationData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.VerificationRes;
import com.alneza.smartliving.ui.main.more.SelectCountryFragment;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.util.TimerTask;

/**
 * 회원 4. 휴대전화번호확인
 */
public class JoinP4Fragment extends PageFragment {

    /**
     * Request code passed to SelectCountryFragment; onFragmentResult accepts a result only when it
     * carries this code.
     */
    public static final int REQCODE_SELECT_COUNTRY=122;
    /**
     * Countdown length in seconds; getDuration renders 180 as "3:00".
     */
    private static int REQUEST_ACTIVIATION_DURATION=180;

    /**
     * Reported to the pager through isEnabledNext and mirrored into the parent indicator by
     * updateIndicator.
     */
    private boolean mEnabledNext=false;

    /**
     * The visible text holds the display string, while the tag holds the dial code, which has any
     * "+" removed wherever it is used.
     */
    private ExEditText mEtCountryCode;
    private ExEditText mEtMobileNumber;
    private ExEditText mEtVerificationCode;

    private TextView mEvVerificationDuration;
    /**
     * Seconds left; decremented on the timer's thread and read on the UI thread when the label is
     * refreshed.
     */
    private int mCount = REQUEST_ACTIVIATION_DURATION;

    /**
     * Non-null only while a countdown is scheduled; cancelActivationTimer uses that to decide
     * whether there is anything to stop and reset.
     */
    private TimerTask mActivationCountTask;

    /**
     * The parent references are set directly on the instance; only the page number and title go
     * through the arguments bundle.
     */
    public static JoinP4Fragment newInstance(BaseActivity activity, JoinFragment fragment, int page, String title) {
        JoinP4Fragment frag = new JoinP4Fragment();
        frag.mParentActivity = activity;
        frag.mParentFragment = fragment;
        frag.setArguments(getPageArgs(page, title));
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.join_p4, container, false);

        mEtCountryCode=rootView.findViewById(R.id.country_code);
        mEtMobileNumber=rootView.findViewById(R.id.mobile_number);
        mEtVerificationCode=rootView.findViewById(R.id.verification_code);
        mEvVerificationDuration=rootView.findViewById(R.id.verification_duration);

        initUI();
        return rootView;
    }

    private void initUI() {
        mEtCountryCode.setMessage(R.string.blank);
        String selString = getString(R.string.SELECT_BUTTON_9_4_2);
        String selDial = getString(R.string.default_country_code);
        mEtCountryCode.setInputText(selString);
        // The dial code rides on the tag rather than the visible text, so sendVerificationCode and
        // the verification callback both read getTag.
        mEtCountryCode.setTag(selDial);
        mEtCountryCode.setOnClickConfirmButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectCountryFragment.showFragment(mParentActivity, R.id.other_fragment, mParentFragment, REQCODE_SELECT_COUNTRY);
            }
        });
        // The field can't take typed focus; a new value arrives only through onFragmentResult from
        // the country selector.
        mEtCountryCode.setFocusableInTouchMode(false);
        mEtCountryCode.setEnabledConfirmButton(false);

        mEtMobileNumber.setMessage(R.string.blank);
        mEtMobileNumber.addTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: "0101234567" (10 digits) enables the button, but "010-123-4567" is long
                // enough and still fails isDigitsOnly.
                mEtMobileNumber.setEnabledConfirmButton(s.length() >= 10 && TextUtils.isDigitsOnly(s));

                // Once the text reaches 10 characters, Next and the code button are turned on;
                // shortening the text afterwards does not turn them off here.
                if(s.length() >= 10) {
                    mEtVerificationCode.setEnabledConfirmButton(true); // 추가 - 인증번호 버튼을 활성화 시키기 위함.
                    mEnabledNext = true;
                    updateIndicator();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        mEtMobileNumber.setOnClickConfirmButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same 10-character threshold as the watcher above, so a short number
                // always routes to the web screen instead of a request.
                String string = mEtMobileNumber.getInputText();

                // No usable number yet: verify the user through the web page first
                if (string == null || string.isEmpty() || string.length() < 10) {
                    verifyUserByUsingNICE();
                } else {
                    sendVerificationCode();
                }
            }
        });

        // In NICE mode the number field is disabled, so the number can only arrive from
        // onActivityResult.
        if (JoinActivity.ID_VERIFICATION_MODE == JoinActivity.VerificationMode.NICE) {
            mEtMobileNumber.setEnabled(false);
        } else {
            mEtMobileNumber.setEnabled(true);
            mEtMobileNumber.setEnabledConfirmButton(false);
        }

        mEtVerificationCode.setMessage(R.string.blank);

        mEtVerificationCode.addTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The code's confirm button needs digits only, but Next is enabled by any
                // non-empty text.
                mEtVerificationCode.setEnabledConfirmButton((s.length() > 0 && TextUtils.isDigitsOnly(s)));

                mEnabledNext = s.length() > 0;
                updateIndicator();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        mEvVerificationDuration.setText("");
    }

    @Override
    public void onResume() {
        super.onResume();

        // An empty number field gets one button label and a filled one gets the other; this runs
        // on every resume, so it follows text set by onActivityResult.
        String string = mEtMobileNumber.getInputText();

        if (string == null || string.isEmpty()) {
            mEtMobileNumber.setButtonText(getString(R.string.CHECK_BUTTON_9_6_1));
        } else {
            mEtMobileNumber.setButtonText(getString(R.string.CHECK_BUTTON_9_6));
        }
    }

    /**
     * Does nothing outside NICE mode; the web screen's answer comes back through onActivityResult
     * under request code 1234.
     */
    private void verifyUserByUsingNICE() {
        if (JoinActivity.ID_VERIFICATION_MODE == JoinActivity.VerificationMode.NICE) {
            Intent intent = new Intent(getContext(), JoinWebViewActivity.class);
            startActivityForResult(intent, 1234);
        }
    }

    private void sendVerificationCode() {
        // Example: a tag of "+1" becomes "1", and "0101234567" becomes "101234567" after dropping
        // its single leading zero.
        String countryCode = ((String)mEtCountryCode.getTag()).replace("+","");
        String phoneNumber = mEtMobileNumber.getInputText();
        if(phoneNumber!=null && phoneNumber.startsWith("0")) {
            phoneNumber = phoneNumber.substring(1);
        }

        // If either part is empty, the method returns here, before anything is stored or sent.
        if(countryCode==null || countryCode.length()<=0) return;
        if(phoneNumber==null || phoneNumber.length()<=0) return;

        // The number is saved on the owner before the request is made, whatever the request's
        // outcome.
        getOwnerFragment().setJoinInfoP4(countryCode, phoneNumber);
        requestActivation(getOwnerFragment().getJoinAccessToken(), countryCode, phoneNumber);
    }

    @Override
    public void onDestroyView() {
        // Stops the countdown, because its task keeps posting label updates to
        // mEvVerificationDuration, which belongs to this view.
        cancelActivationTimer();
        super.onDestroyView();
    }

    @Override
    public void onFragmentResult(int reqCode, int resultCode, Intent intent) {
        // Only the country selector's result is handled; the label and the dial-code tag are
        // replaced together so they stay matched.
        if(reqCode==REQCODE_SELECT_COUNTRY && resultCode==Activity.RESULT_OK && intent!=null) {
            String selString = intent.getStringExtra("selString");
            String selDial = intent.getStringExtra("selDial");
            mEtCountryCode.setInputText(selString);
            mEtCountryCode.setTag(selDial);
        }

        super.onFragmentResult(reqCode, resultCode, intent);
    }

    private JoinFragment getJoinFragment() {
        return ((JoinFragment)mParentFragment);
    }

    /**
     * The first flag is always true and the second mirrors mEnabledNext; nothing happens without
     * an owner fragment.
     */
    private void updateIndicator() {
        if(getOwnerFragment()!=null) {
            if(mEnabledNext) {
                getOwnerFragment().updateIndicatorState(true, true);
            }else {
                getOwnerFragment().updateIndicatorState(true, false);
            }
        }
    }

    /**
     * Each time this page becomes current in NICE mode, the web verification screen opens again.
     */
    @Override
    public void onPageSelected(int page) {
        super.onPageSelected(page);
        verifyUserByUsingNICE();
    }

    @Override
    public boolean isEnabledNext() {
        return mEnabledNext;
    }

    @Override
    public boolean onClickedPrev() {
        // Confirming abandons the whole join: the countdown stops, the stored account data and
        // cached join data are cleared, and the activity finishes. Cancel only closes the dialog.
        OkCancelDialogFragment dialogFragment= CommonUI.createOkCancelDialog(R.string.DIALOG_TITLE_6_5_1, R.string.DIALOG_TITLE_6_5_2, R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelActivationTimer();
                CommonInfo.setAccountData(mParentActivity, null); // Clear Account Data.
                getJoinFragment().clearCacheData();
                dialog.dismiss();
                mParentActivity.finish();
            }
        }, R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, true);
        try {
            dialogFragment.show(getFragmentManager(), "dinfo");
        }catch(Exception e) { e.printStackTrace(); }
        // Returns false in every case; leaving the page happens only through the dialog's confirm
        // action.
        return false;
    }

    @Override
    public boolean onClickedNext() {
        // The pager does not advance from here; the page moves only in requestVerification's
        // success callback. An empty code sends nothing.
        String code = mEtVerificationCode.getInputText();
        if(code!=null && code.length()>0) {
            requestVerification(getOwnerFragment().getJoinAccessToken(), code);
        }

        return false;
    }

    private JoinFragment getOwnerFragment() {
        return (JoinFragment)mParentFragment;
    }

    /**
     * Example: 180 gives "3:00", 65 gives "1:05", and 0 gives "0:00".
     */
    private String getDuration(int sec) {
        int outputM = sec/60;
        int outputS = sec%60;
        String output = String.format("%d:%02d", outputM, outputS);

        return output;
    }

    /**
     * Any earlier task is cancelled directly, not through cancelActivationTimer, so a restart
     * replaces the countdown without the expiry reset of the UI.
     */
    private void startActivationTimer() {
        if(mActivationCountTask!=null) {
            mActivationCountTask.cancel();
            mActivationCountTask = null;
        }

        mActivationCountTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread. The label update is posted to the UI thread, and at 0
                // the task stops itself through cancelActivationTimer.
                mCount--;

                mParentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mEvVerificationDuration.setText(getDuration(mCount));
                    }
                });

                if(mCount==0) {
                    cancelActivationTimer();
                }
            }
        };

        // Reset before scheduling. With delay 0 the first run follows at once, so the label set
        // below as "3:00" soon shows "2:59".
        mCount = REQUEST_ACTIVIATION_DURATION;
        TimerTaskHandler.getTimer().schedule(mActivationCountTask, 0, 1000);

        // The number stays locked while a code is pending; only cancelActivationTimer unlocks it
        // again.
        mEtMobileNumber.setEnabled(false);
        mEtMobileNumber.setEnabledConfirmButton(false);
        mEvVerificationDuration.setText(getDuration(mCount));
    }

    /**
     * Can run on the timer thread, so UI changes go through runOnUiThread. A repeat call finds the
     * task null and does nothing.
     */
    private void cancelActivationTimer() {
        if(mActivationCountTask!=null) {
            mActivationCountTask.cancel();
            mActivationCountTask=null;

            // The UI reset and the expiry message apply only when this page is the pager's current
            // page; otherwise only the task is stopped.
            if(mPage==getJoinFragment().getCurrentItemPage()) {
                mParentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mEtMobileNumber.setEnabled(true);
                        mEtMobileNumber.setEnabledConfirmButton(true);
                        mEtVerificationCode.setErrorMessage(R.string.Help_message_9_7_4);
                        mEvVerificationDuration.setText("");
                        // Next stays off until the code field's text changes or a new activation
                        // succeeds.
                        mEnabledNext=false;
                        updateIndicator();
                    }
                });
            }
        }
    }

    /**
     * Non-null while an activation request is in flight; a second call returns at once and sends
     * nothing.
     */
    private ActivationHandler mActivationHandler;
    private void requestActivation(String accessToken, String countryCode, String mobileNumber) {
        if(mActivationHandler!=null) return;
        mActivationHandler = new ActivationHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mActivationHandler=null;
                hideProgress();

                // Only an ActivationRes response enables Next, relabels the indicator, starts the
                // countdown and shows the notice. An error just hides the progress.
                if(handler.m_res!=null && handler.m_res instanceof ActivationRes) {
                    mEnabledNext = true;
                    updateIndicator();

                    getOwnerFragment().setIndicatorText(R.string.cancel, 0);
                    startActivationTimer();
                    // A failure to show the notice is ignored; the countdown is already running by
                    // then.
                    try {
                        CommonUI.createOkDialog(R.string.app_message_07_title, R.string.app_message_07, null).show(getFragmentManager(), "dwar");
                    }catch(Exception e){}
                }
            }

            @Override
            public boolean onError(int code, NetworkProtocolHandler handler) {
                mActivationHandler=null;
                hideProgress();
                return false;
            }
        });

        showProgress();
        mActivationHandler.request(accessToken, countryCode, mobileNumber);
    }

    /**
     * Non-null while a verification request is in flight; a repeat tap on Next returns at once.
     */
    private VerificationHandler mVerificationHandler;
    private void requestVerification(String accessToken, String code) {
        if(mVerificationHandler!=null) return;
        mVerificationHandler = new VerificationHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mVerificationHandler = null;
                hideProgress();

                if(handler.m_res!=null && handler.m_res instanceof VerificationRes) {
                    // The response's access_token becomes signToken. The country code and number
                    // are taken again from the fields, with the same "+" and leading-zero
                    // stripping as sendVerificationCode.
                    VerificationData data = (VerificationData)handler.m_res.getData();
                    AccountData accountData = CommonInfo.getAccountData(mParentActivity);
                    accountData.signToken = data.access_token;
                    accountData.countryCode = ((String)mEtCountryCode.getTag()).replace("+","");
                    String phoneNumber = mEtMobileNumber.getInputText();
                    if(phoneNumber!=null && phoneNumber.startsWith("0")) {
                        phoneNumber = phoneNumber.substring(1);
                    }
                    accountData.mobileNumber = phoneNumber;

                    // The page advances only after the account data is saved and the join cache is
                    // cleared.
                    CommonInfo.setAccountData(mParentActivity, accountData); // SAVE PHONE NUMBER.
                    JoinCacheData.getInstance().clearData();
                    getOwnerFragment().setCurrentItemPage(mPage+1);
                }
            }

            @Override
            public boolean onError(int code, NetworkProtocolHandler handler) {
                mVerificationHandler = null;
                hideProgress();

                V2Res v2Res = (V2Res)handler.m_res;
                // Codes 400 and 407 show the wrong-code message under the field and return true.
                // Any other failure, or a response with no code, returns false and shows nothing
                // from this page.
                if(v2Res!=null && v2Res.code!=null && (v2Res.code==400||v2Res.code==407)) {
                    mEtVerificationCode.setErrorMessage(R.string.Help_message_9_7_2);
                    return true;
                }

                return false;
            }
        });

        showProgress();
        mVerificationHandler.request(accessToken, code);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Expects the "phone" extra as "number:name". For example, "1012345678" is shown as
        // "01012345678", and sendVerificationCode strips that zero again before sending. The name
        // part is read but not used.
        if (requestCode == 1234 && data != null && data.hasExtra("phone")) {
            String info = data.getStringExtra("phone");
            String[] infos = info.split(":");
            String targetPhoneNumber = "0" + infos[0];
            String name = infos[1];

            mEtMobileNumber.setInputText(targetPhoneNumber);

            sendVerificationCode();
        } else {
            // Any other request code, or a result without the extra, leaves through the base
            // class's onClickedPrev rather than this class's override, so no confirm dialog
            // appears.
            printLog("No Data return, ERROR Going Back");
            super.onClickedPrev();
        }
    }
}
