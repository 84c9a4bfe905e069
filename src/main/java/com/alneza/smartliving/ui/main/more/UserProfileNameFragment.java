/*
 * Lets the user edit their account display name and save it to the server. showFragment reuses or
 * creates the fragment and binds its parent and request code. getContentView builds the app bar
 * and the name field, and each text change runs checkEnabledNext, which enables Save only for 2 to
 * 10 characters. Save calls requestUpdateProfile, which allows one request at a time through
 * mUpdateProfile and, on an expired token, refreshes it and replays itself through
 * mRequestUpdateProfileCb. On success a confirmation dialog is shown, and dismissing it reports
 * RESULT_OK to the parent and closes the fragment.
 */
package com.alneza.smartliving.ui.main.more;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.popup.OkDialogFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.commonui.view.ExEditText;
import com.alneza.smartliving.netprotocol.v2.v2handler.UpdateProfileHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.V2Handler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.UpdateProfileRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.V2Res;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class UserProfileNameFragment extends BaseFragment
{
    /**
     * Non-null only while an update request is in flight. requestUpdateProfile returns early while
     * it is set, and both result callbacks clear it first.
     */
    private UpdateProfileHandler mUpdateProfile;

    private ExEditText mEtUserName;

    /**
     * Mirrors whether the Save text is enabled, as last set by checkEnabledNext.
     */
    private boolean mCanSave = false;

    /**
     * Looks up an existing instance by its tag so a shown fragment is reused. It then rebinds the
     * parent activity, parent fragment and request code on that instance before showing it.
     */
    public static void showFragment(final BaseActivity mParentActivity, BaseFragment mParentFragment, int requestCode)
    {
        UserProfileNameFragment fragment =
            (UserProfileNameFragment)mParentActivity.getSupportFragmentManager().findFragmentByTag("UserProfileNameFragment");

        if (fragment == null)
            fragment = new UserProfileNameFragment();

        fragment.mParentActivity = mParentActivity;
        fragment.mParentFragment = mParentFragment;
        fragment.mRequestCode = requestCode;

        showFragment(mParentActivity, R.id.top_content_container, fragment, false, 1);
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_main_more_user_profile_name, null, false);
        mEtUserName = view.findViewById(R.id.profile_name);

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
        setAppBarTitle(getResources().getString(R.string.main_more_profile_username_title));
        setVisibleAppBarShadow(true);
        // Save starts disabled and only checkEnabledNext enables it. The click handler itself
        // checks only for empty text, so the 2 to 10 character rule depends on the button state.
        setAppBarRightText(R.string.save, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String name = mEtUserName.getInputText();

                if (name == null || name.length() <= 0)
                    return;

                requestUpdateProfile(name);
            }
        });
        setAppBarRightTextEnabled(false);
    }

    private void initUI()
    {
        AccountData acc = CommonInfo.getAccountData(getContext());

        // The field is prefilled and focused only when stored account data has a name. The
        // TextWatcher is attached after this, so the prefilled text does not run checkEnabledNext
        // and Save stays disabled until the user edits the name.
        if (acc != null && acc.name != null)
        {
            mEtUserName.setInputText(acc.name);
            mEtUserName.requestFocus();
            mEtUserName.showKeyboard();
        }

        mEtUserName.getEditTextWidget().addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                checkEnabledNext();
            }

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });
    }

    @Override
    public void onDestroy()
    {
        // Hiding the keyboard is wrapped so that a failure there still lets super.onDestroy run.
        try
        {
            if (mEtUserName != null)
                mEtUserName.hideKeyboard();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Recomputes the Save state from the current text. Empty text shows a help message and
     * disables Save; otherwise the length decides. "Al" (2 characters) or a 10-character name
     * enables Save and clears the message, while "A" (1) or 11 characters disables it and shows an
     * error.
     */
    private void checkEnabledNext()
    {
        String userName = mEtUserName.getInputText();

        if (userName != null && userName.length() == 0)
        {
            mCanSave = false;
            setAppBarRightTextEnabled(false);
            mEtUserName.setMessage(R.string.Help_message_8_2_3);
            return;
        }

        // 닉네임 유효성 검사
        boolean ret = true;
        if (userName.length() < 2 || userName.length() > 10)
            ret = false;

        if (ret) {
            mCanSave = true;
            setAppBarRightTextEnabled(true);
            mEtUserName.setMessage(R.string.blank);

        } else {
            mCanSave = false;
            setAppBarRightTextEnabled(false);
            mEtUserName.setErrorMessage(R.string.Help_message_8_2_2);
        }
    }

    /**
     * Public, and matched by name and parameter type through mRequestUpdateProfileCb, so the token
     * refresh flow can call it again with the same name.
     */
    public void requestUpdateProfile(final String name)
    {
        // A second tap while a request is pending is ignored.
        if (mUpdateProfile != null)
            return;

        mUpdateProfile = new UpdateProfileHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver()
        {
            public void onResultOk(NetworkProtocolHandler handler)
            {
                // Cleared before anything else so a later save is not blocked by the guard.
                mUpdateProfile = null;

                hideProgress();

                // Only an UpdateProfileRes counts as success; any other response just hides
                // progress and leaves the fragment open.
                if (handler.m_res != null && handler.m_res instanceof UpdateProfileRes)
                {
                    // If showing the dialog throws, the parent still hears RESULT_OK and the
                    // fragment closes without the confirmation.
                    try
                    {
                        OkDialogFragment oDlg = CommonUI.createOkDialog(R.string.GUIDE_TEXT_8_1_2, null);
                        // Reporting the result and closing wait until the user dismisses the
                        // confirmation. A request code of zero or less means the parent is not
                        // notified.
                        oDlg.setOnDismissListener(new DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface dialog)
                            {
                                if (mRequestCode > 0)
                                    mParentFragment.onFragmentResult(mRequestCode, BaseActivity.RESULT_OK, null);

                                closeFragment();
                            }
                        });
                        oDlg.show(getFragmentManager(), "dinfo");
                    }
                    catch (Exception e)
                    {
                        if (mRequestCode > 0)
                            mParentFragment.onFragmentResult(mRequestCode, BaseActivity.RESULT_OK, null);

                        closeFragment();
                    }
                }
            }

            public boolean onError(int result, NetworkProtocolHandler handler)
            {
                // Cleared before the refresh so that the replayed requestUpdateProfile call passes
                // the in-flight guard.
                mUpdateProfile = null;

                V2Res res = (V2Res)handler.m_res;

                // On an expired token, progress stays visible, the token is refreshed, the same
                // name is resent through the callback, and true is returned. Any other error hides
                // progress and returns false.
                if (res != null && res.isExpiredToken())
                {
                    V2Handler.requestRefreshToken(mParentActivity, getFragmentManager(), mRequestUpdateProfileCb, name);
                    return true;
                }

                hideProgress();
                return false;
            }
        });

        showProgress();
        mUpdateProfile.requestName(name);
    }

    /**
     * Names requestUpdateProfile with one String parameter. This string and the parameter types
     * must keep matching that method, or the replay after a token refresh will not reach it.
     */
    private Callback mRequestUpdateProfileCb = new Callback(this, "requestUpdateProfile", String.class);

    protected boolean isStaticFragment()
    {
        return true;
    }
}
