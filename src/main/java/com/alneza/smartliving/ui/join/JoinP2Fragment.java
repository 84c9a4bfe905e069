/*
 * Collects a user ID, a password and its confirmation on one page of a multi-page join flow. Each
 * field is checked when it loses focus, and whether Next is allowed is recomputed on every
 * keystroke. The ID must be 4 to 20 characters and must have passed a server check, started from
 * the field's confirm button. The ID that passed is kept in mCheckedDuplicated, so editing the ID
 * afterwards blocks Next until it is checked again. onClickedNext runs a full validation pass
 * before handing the ID and password to the parent JoinFragment.
 */
package com.alneza.smartliving.ui.join;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving.commonui.view.ExEditText;
import com.alneza.smartliving.netprotocol.v2.v2handler.IdCheckHandler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.IdCheckRes;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.util.regex.Pattern;

public class JoinP2Fragment extends PageFragment {

    private ExEditText mEtUserId;
    private ExEditText mEtUserPasswd;
    private ExEditText mEtUserPasswdConfirm;
    /**
     * Result of the last checkEnabledNext pass; isEnabledNext returns it and updateIndicator
     * reflects it in the parent.
     */
    private boolean mEnabledNext = false;
    /**
     * ID text the server last accepted, or null before any successful check; it is compared with
     * equals against the current text, so any edit, including a case change, needs a new check.
     */
    private String mCheckedDuplicated;

    /**
     * Non-null while an ID check request is in flight; requestIdCheck returns early then, and both
     * result callbacks reset it to null.
     */
    IdCheckHandler mIdCheckHandler;

    /**
     * The parent activity and fragment are assigned straight to fields, while the page number and
     * title go into the arguments bundle built by getPageArgs.
     */
    public static JoinP2Fragment newInstance(BaseActivity parentActivity, JoinFragment parentFragment, int godPageNo,
            String title) {
        JoinP2Fragment pageFragment = new JoinP2Fragment();
        pageFragment.mParentActivity = parentActivity;
        pageFragment.mParentFragment = parentFragment;
        Bundle args = PageFragment.getPageArgs(godPageNo, title);
        pageFragment.setArguments(args);
        return pageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.join_p2, container, false);
        mEtUserId = (ExEditText) view.findViewById(R.id.user_id);
        // Passes a private IME option string as a hint to keyboards that read it.
        mEtUserId.getEditTextWidget().setPrivateImeOptions("defaultInputmode=english");
        mEtUserId.setMessage(R.string.blank);
        mEtUserId.setOnClickConfirmButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = mEtUserId.getInputText();
                // Empty and out-of-range IDs both get message 6_2_2 here, whereas losing focus
                // uses 6_2_4 for empty; for example "abc" (3 characters) is rejected and "abcd" is
                // sent for checking.
                if (id == null || id.length() == 0) {
                    mEtUserId.setErrorMessage(R.string.Help_message_6_2_2);
                    return;
                }
                if (id.length() < 4 || id.length() > 20) {
                    mEtUserId.setErrorMessage(R.string.Help_message_6_2_2);
                    return;
                }
                mEtUserId.setMessage(R.string.blank);
                requestIdCheck(id);
            }
        });
        mEtUserId.addTextChangeListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, so changing the ID after a successful check turns Next
                // off, because the text no longer equals mCheckedDuplicated.
                checkEnabledNext();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mEtUserId.getEditTextWidget().setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Checks run in order (empty, then length, then whether this exact ID passed the
                // server check), and only the first failure's message is shown.
                if (hasFocus == false) {
                    String id = mEtUserId.getInputText();
                    if (id == null || id.length() == 0) {
                        mEtUserId.setErrorMessage(R.string.Help_message_6_2_4);
                    } else if (id.length() < 4 || id.length() > 20) {
                        mEtUserId.setErrorMessage(R.string.Help_message_6_2_2);
                    } else {
                        if (mCheckedDuplicated == null || mCheckedDuplicated.equals(id) == false) {
                            mEtUserId.setErrorMessage(R.string.Help_message_6_2_3);
                        } else {
                            mEtUserId.setMessage(R.string.blank);
                        }
                    }
                }
            }
        });

        mEtUserPasswd = (ExEditText) view.findViewById(R.id.user_passwd);
        mEtUserPasswd.setMessage(R.string.blank);
        mEtUserPasswd.addTextChangeListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkEnabledNext();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mEtUserPasswd.getEditTextWidget().setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only an empty password gets 7_1_3; any other failure of the pattern below shows
                // 7_1_2.
                if (hasFocus == false) {
                    String passwd = mEtUserPasswd.getInputText();
                    if (passwd == null || passwd.length() == 0) {
                        mEtUserPasswd.setErrorMessage(R.string.Help_message_7_1_3);
                    } else {
                        // Accepts 8 to 10 characters drawn only from letters and digits,
                        // with at least one of each; "abcd1234" passes, "abcdefgh" (no digit) and
                        // "abc123" (too short) fail.
                        boolean bResult = Pattern.matches("(^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{8,10}$)", passwd);
                        if (bResult == false) {
                            mEtUserPasswd.setErrorMessage(R.string.Help_message_7_1_2);
                        } else {
                            mEtUserPasswd.setMessage(R.string.blank);
                        }
                    }
                }
            }
        });

        mEtUserPasswdConfirm = (ExEditText) view.findViewById(R.id.user_passwd_confirm);
        mEtUserPasswdConfirm.setMessage(R.string.blank);
        mEtUserPasswdConfirm.addTextChangeListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputes Next before the early return below, so the indicator stays current
                // even while no message is updated.
                checkEnabledNext();
                String confirmPasswd = mEtUserPasswdConfirm.getInputText();
                // Below 8 characters the confirmation cannot match a valid password, so no
                // mismatch is reported while typing; "abcd123" shows nothing, while "abcd1235"
                // against "abcd1234" shows 7_2_2.
                if (confirmPasswd == null || confirmPasswd.length() < 8) {
                    return;
                }
                String passwd = mEtUserPasswd.getInputText();
                // When the password text is null the comparison is skipped and the message is
                // cleared.
                if (passwd != null) {
                    if (passwd.equals(confirmPasswd) == false) {
                        mEtUserPasswdConfirm.setErrorMessage(R.string.Help_message_7_2_2);
                        return;
                    }
                }
                mEtUserPasswdConfirm.setMessage(R.string.blank);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mEtUserPasswdConfirm.getEditTextWidget().setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    String confirmPasswd = mEtUserPasswdConfirm.getInputText();
                    // On focus loss an empty confirmation gets its own message, and unlike the
                    // text watcher no minimum length is waited for.
                    if (confirmPasswd == null || confirmPasswd.length() == 0) {
                        mEtUserPasswdConfirm.setErrorMessage(R.string.Help_message_7_2_3);
                    } else {
                        String passwd = mEtUserPasswd.getInputText();
                        if (passwd != null) {
                            if (passwd.equals(confirmPasswd) == false) {
                                mEtUserPasswdConfirm.setErrorMessage(R.string.Help_message_7_2_2);
                                return;
                            }
                        }
                        mEtUserPasswdConfirm.setMessage(R.string.blank);
                    }
                }
            }
        });
        return view;
    }

    private JoinFragment getJoinFragment() {
        JoinFragment joinFragment = (JoinFragment) mParentFragment;
        return joinFragment;
    }

    /**
     * The first argument is always true; only the second follows mEnabledNext.
     */
    private void updateIndicator() {
        if (mEnabledNext == true) {
            if (getJoinFragment() != null) {
                getJoinFragment().updateIndicatorState(true, true);
            }
        } else {
            if (getJoinFragment() != null) {
                getJoinFragment().updateIndicatorState(true, false);
            }
        }
    }

    @Override
    public boolean isEnabledNext() {
        return mEnabledNext;
    }

    @Override
    public boolean onClickedNext() {
        // checkInputData sets messages on all three fields rather than stopping at the first
        // failure, so every problem is shown at once.
        boolean bResult = checkInputData();
        if (bResult == true) {
            String id = mEtUserId.getInputText();
            String passwd = mEtUserPasswd.getInputText();
            // Only reached when every check in checkInputData passed, so the parent receives an ID
            // that matches the last server check and a password equal to its confirmation.
            getJoinFragment().setJoinInfoP2(id, passwd);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The do/while(false) acts as a block that can be left early: the first failing condition
     * breaks out with flag still false. It applies the same rules as checkInputData but sets no
     * field messages, so it can run on every keystroke without showing errors.
     */
    private void checkEnabledNext() {
        boolean flag = false;
        do {
            String id = mEtUserId.getInputText();
            if (id == null || id.length() < 4 || id.length() > 20) {
                break;
            }
            // A valid-length ID still fails here until the server check succeeds for exactly this
            // text.
            if (mCheckedDuplicated == null || id.equals(mCheckedDuplicated) == false) {
                break;
            }
            String passwd = mEtUserPasswd.getInputText();
            if (passwd == null) {
                break;
            }
            // Same pattern as the password field's focus check: 8 to 10 letters or digits, with at
            // least one of each.
            boolean bResult = Pattern.matches("(^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{8,10}$)", passwd);
            if (bResult == false) {
                break;
            }
            String confirmPasswd = mEtUserPasswdConfirm.getInputText();
            // An exact match is required; it is tested after the pattern, so a matching pair of
            // invalid passwords still fails.
            if (confirmPasswd == null || confirmPasswd.equals(passwd) == false) {
                break;
            }

            flag = true;
        } while (false);
        // Stored and pushed to the parent on every call, even when the value has not changed.
        mEnabledNext = flag;
        updateIndicator();
    }

    /**
     * Each field is validated on its own and sets its own error or clears it; bOK ends true only
     * when all three pass.
     */
    private boolean checkInputData() {
        boolean bOK = true;
        String id = mEtUserId.getInputText();
        if (id == null || id.length() == 0) {
            mEtUserId.setErrorMessage(R.string.Help_message_6_2_4);
            bOK = false;
        } else if (id.length() < 4 || id.length() > 20) {
            mEtUserId.setErrorMessage(R.string.Help_message_6_2_2);
            bOK = false;
        } else {
            // Length alone is not enough: the ID must equal the one stored by a successful server
            // check.
            if (mCheckedDuplicated == null || id.equals(mCheckedDuplicated) == false) {
                mEtUserId.setErrorMessage(R.string.Help_message_6_2_3);
                bOK = false;
            } else {
                mEtUserId.setMessage(R.string.blank);
            }
        }

        String passwd = mEtUserPasswd.getInputText();
        if (passwd == null || passwd.length() == 0) {
            mEtUserPasswd.setErrorMessage(R.string.Help_message_7_1_3);
            bOK = false;
        } else {
            boolean bResult = Pattern.matches("(^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{8,10}$)", passwd);
            if (bResult == false) {
                mEtUserPasswd.setErrorMessage(R.string.Help_message_7_1_2);
                bOK = false;
            } else {
                mEtUserPasswd.setMessage(R.string.blank);
            }
        }

        String confirmPasswd = mEtUserPasswdConfirm.getInputText();
        if (confirmPasswd == null || confirmPasswd.length() == 0) {
            mEtUserPasswdConfirm.setErrorMessage(R.string.Help_message_7_2_3);
            bOK = false;
        } else {
            // The confirmation is compared with the password even when the password itself failed
            // the pattern, so both fields can show errors at once.
            if (passwd.equals(confirmPasswd) == false) {
                mEtUserPasswdConfirm.setErrorMessage(R.string.Help_message_7_2_2);
                bOK = false;
            } else {
                mEtUserPasswdConfirm.setMessage(R.string.blank);
            }
        }
        return bOK;

    }

    private void showMessagePopup(int msgId) {
        // Shows a one-button dialog with the given message under the fragment tag "dinfo".
        CommonUI.createOkDialog(msgId, null).show(getFragmentManager(), "dinfo");
    }

    /**
     * Does nothing while a check is already pending. Otherwise it shows progress and sends the ID,
     * and either callback hides progress again. The id is captured by the callbacks, so the value
     * stored on success is the text sent, not the text at reply time.
     */
    public void requestIdCheck(final String id) {
        if (mIdCheckHandler != null) {
            return;
        }
        mIdCheckHandler = new IdCheckHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {

            @Override
            public void onResultOk(NetworkProtocolHandler protocolHandler) {
                mIdCheckHandler = null;

                hideProgress();

                // If the user edited the field while the request was pending, the checkEnabledNext
                // call below still sees a mismatch and keeps Next off.
                mCheckedDuplicated = id;
                mEtUserId.setMessage(R.string.blank);
                checkEnabledNext();
                showMessagePopup(R.string.DIALOG_TITLE_6_3_1);
            }

            @Override
            public boolean onError(int errCode, NetworkProtocolHandler protocolHandler) {
                mIdCheckHandler = null;

                hideProgress();

                IdCheckRes httpRes = (IdCheckRes) protocolHandler.m_res;
                // A response code of 409 or 402 is treated as the ID being unavailable: it sets an
                // error on the field, shows a popup, and this is the only case that returns true.
                if (httpRes != null && httpRes.code != null
                        && (httpRes.code.intValue() == 409 || httpRes.code.intValue() == 402)) {
                    mEtUserId.setErrorMessage(R.string.Help_message_6_2_5);
                    showMessagePopup(R.string.DIALOG_TITLE_6_4);
                    return true;
                }
                // For any other error mCheckedDuplicated is left unchanged, so rerunning the full
                // validation refreshes every field message, and the ID field shows 6_2_3 unless
                // this ID had passed before.
                checkInputData();
                return false;
            }
        });
        // Progress is shown before the request is issued, so a fast reply can still hide it in its
        // callback.
        showProgress();
        mIdCheckHandler.request(id);
    }
}
