/*
 * Changes the account password in two stages on one screen. At first only the current-password
 * pane is shown, and its verify button is enabled when the text matches an 8 to 10 character
 * pattern. Tapping it stores the text in mCurPasswd and swaps to the new-password pane without any
 * server call. There, Save becomes visible and is enabled when the new password is non-empty and
 * equals its confirmation; it sends the stored current password and the new one through
 * requestUpdateProfile. Success reports RESULT_OK and closes, an expired token triggers a refresh
 * and replay, and after common error processing RESULT_CANCELED is reported and the fragment
 * closes.
 */
package com.alneza.smartliving.ui.main.more;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.commonui.view.ExEditText;
import com.alneza.smartliving.netprotocol.v2.v2handler.UpdateProfileHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.V2Handler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.UpdateProfileRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.V2Res;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.util.regex.Pattern;

public class UserProfilePasswdFragment extends BaseFragment
{
    /**
     * Non-null only while an update request is in flight; requestUpdateProfile returns early while
     * it is set.
     */
    private UpdateProfileHandler mUpdateProfile;

    private LinearLayout mLlVerifyBase;
    private ExEditText mEtCurPasswd;
    private TextView mTvVerifyBtn;

    private LinearLayout mLlNewBase;
    private ExEditText mEtNewPasswd;
    private ExEditText mEtNewPasswdConfirm;

    /**
     * Set only by request01 at the verify step, and sent as the current password when Save is
     * tapped.
     */
    private String mCurPasswd;

    /**
     * Holds the result of whichever new-password listener ran last, and matches the enabled state
     * of Save.
     */
    private boolean mCanSave = false;

    /**
     * Reuses a tagged instance if one exists, rebinding parent activity, parent fragment and
     * request code on it before showing it.
     */
    public static void showFragment(final BaseActivity mParentActivity, BaseFragment mParentFragment, int requestCode)
    {
        UserProfilePasswdFragment fragment =
            (UserProfilePasswdFragment)mParentActivity.getSupportFragmentManager().findFragmentByTag("UserProfilePasswdFragment");

        if (fragment == null)
            fragment = new UserProfilePasswdFragment();

        fragment.mParentActivity = mParentActivity;
        fragment.mParentFragment = mParentFragment;
        fragment.mRequestCode = requestCode;

        showFragment(mParentActivity, R.id.top_content_container, fragment, false, 1);
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_main_more_user_profile_passwd, null, false);

        mLlVerifyBase = view.findViewById(R.id.user_profile_passwd_verify_base);
        mEtCurPasswd = view.findViewById(R.id.user_cur_passwd);
        mTvVerifyBtn = view.findViewById(R.id.user_cur_passwd_verify);

        mLlNewBase = view.findViewById(R.id.user_profile_passwd_new_base);
        mEtNewPasswd = view.findViewById(R.id.user_new_passwd);
        mEtNewPasswdConfirm = view.findViewById(R.id.user_new_passwd_confirm);

        initAppBar();
        initUI();

        return view;
    }

    private void initAppBar()
    {
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE_TEXT);
        setAppBarLeftImage(AppBar.LeftImageType.BACK, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closeFragment();
            }
        });
        setAppBarTitle(getResources().getString(R.string.main_more_profile_passwd_title));
        setVisibleAppBarShadow(true);
        // Save is both disabled and hidden here, and changePasswdUI reveals it. The click can
        // therefore only happen after the verify step has set mCurPasswd.
        setAppBarRightText(R.string.save, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String newPasswd = mEtNewPasswd.getInputText();

                requestUpdateProfile(mCurPasswd, newPasswd);
            }
        });
        setAppBarRightTextEnabled(false);
        setAppBarRightTextVisible(false);
    }

    private void initUI()
    {
        // The screen starts on the verify pane, with the new-password pane removed from layout.
        mLlVerifyBase.setVisibility(View.VISIBLE);
        mLlNewBase.setVisibility(View.GONE);

        mEtCurPasswd.addTextChangeListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2)
            {
                String curPasswd = mEtCurPasswd.getInputText();

                if (curPasswd != null)
                {
                    // Requires 8 to 10 characters, all from the A-z range or digits, with at least
                    // one of each. "abc12345" enables the button; "abcdefgh" (no digit) and
                    // "abc1234567x" (11 characters) leave it disabled.
                    if (Pattern.matches("(^(?=.*[A-z])(?=.*\\d)[A-z\\d]{8,10}$)", curPasswd))
                        mTvVerifyBtn.setEnabled(true);
                    else
                        mTvVerifyBtn.setEnabled(false);
                }
                else
                {
                    mTvVerifyBtn.setEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            public void afterTextChanged(Editable editable) {}
        });

        mTvVerifyBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String curPasswd = mEtCurPasswd.getInputText();

                // Empty input is ignored even though the button state should already prevent it.
                if (curPasswd == null || curPasswd.length() <= 0)
                    return;

                request01(curPasswd);
            }
        });
        // Disabled until the typed current password matches the pattern.
        mTvVerifyBtn.setEnabled(false);

        mEtNewPasswd.getEditTextWidget().addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable)
            {
                String newPasswd = mEtNewPasswd.getInputText();
                String newPasswdConfirm = mEtNewPasswdConfirm.getInputText();

                // equals is called on the new password, so a null confirmation gives false. For
                // example, "pass1" with confirmation "pass1" enables Save, and with confirmation
                // "pass" it disables it.
                mCanSave = newPasswd != null && newPasswd.length() > 0 && newPasswd.equals(newPasswdConfirm);

                setAppBarRightTextEnabled(mCanSave);
            }
        });

        // Save is recomputed when either new-password field changes. It requires a non-empty new
        // password and a confirmation equal to it.
        mEtNewPasswdConfirm.getEditTextWidget().addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable)
            {
                String newPasswd = mEtNewPasswd.getInputText();

                if (newPasswd == null || newPasswd.length() <= 0)
                {
                    mCanSave = false;
                }
                else
                {
                    String newPasswdConfirm = mEtNewPasswdConfirm.getInputText();

                    if (newPasswdConfirm.equals(newPasswd))
                        mCanSave = true;
                    else
                        mCanSave = false;
                }

                setAppBarRightTextEnabled(mCanSave);
            }
        });
    }

    /**
     * Swaps to the new-password pane and shows Save, which stays disabled until both new-password
     * fields agree.
     */
    private void changePasswdUI()
    {
        mLlVerifyBase.setVisibility(View.GONE);
        mLlNewBase.setVisibility(View.VISIBLE);

        setAppBarRightTextEnabled(false);
        setAppBarRightTextVisible(true);
    }

    /**
     * Makes no server call. The entered current password is only kept here and is sent together
     * with the new password on save.
     */
    private void request01(final String curPasswd)
    {
        mCurPasswd = curPasswd;
        changePasswdUI();
    }

    /**
     * Public, and matched by name and its two String parameter types through
     * mRequestUpdateProfileCb, so the refresh flow can resend both passwords.
     */
    public void requestUpdateProfile(final String passwd, final String newPasswd)
    {
        // A second tap while a request is pending is ignored.
        if (mUpdateProfile != null)
            return;

        mUpdateProfile = new UpdateProfileHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver()
        {
            public void onResultOk(NetworkProtocolHandler handler)
            {
                // Cleared first so that a later request is not blocked.
                mUpdateProfile = null;

                hideProgress();

                // Only an UpdateProfileRes counts as success. Unlike the name screen, the parent
                // is notified and the fragment closes at once, with no confirmation dialog.
                if (handler.m_res != null && handler.m_res instanceof UpdateProfileRes)
                {
                    if (mRequestCode > 0)
                        mParentFragment.onFragmentResult(mRequestCode, BaseActivity.RESULT_OK, null);

                    closeFragment();
                }
            }

            public boolean onError(int result, NetworkProtocolHandler handler)
            {
                // Cleared before the refresh so that the replayed call passes the in-flight guard.
                mUpdateProfile = null;

                V2Res res = (V2Res)handler.m_res;

                // On an expired token, progress stays visible, the token is refreshed, both
                // passwords are resent through the callback, and true is returned. Any other error
                // hides progress and returns false.
                if (res != null && res.isExpiredToken())
                {
                    V2Handler.requestRefreshToken(mParentActivity, getFragmentManager(), mRequestUpdateProfileCb, passwd, newPasswd);
                    return true;
                }

                hideProgress();
                return false;
            }

            // Runs after the handler's common error processing. It reports RESULT_CANCELED when
            // the request code is positive and closes the fragment, so the user is not left on
            // this screen after an error.
            @Override
            public void onCompletedCommonErrorProcess()
            {
                if (mRequestCode > 0)
                    mParentFragment.onFragmentResult(mRequestCode, BaseActivity.RESULT_CANCELED, null);

                closeFragment();
            }
        });

        showProgress();
        mUpdateProfile.requestPasswd(passwd, newPasswd);
    }

    /**
     * Names requestUpdateProfile with two String parameters, ordered current password then new
     * password, matching the arguments handed to requestRefreshToken.
     */
    private Callback mRequestUpdateProfileCb = new Callback(this, "requestUpdateProfile", String.class, String.class);

    @Override
    protected boolean isStaticFragment() { return true; }
}
