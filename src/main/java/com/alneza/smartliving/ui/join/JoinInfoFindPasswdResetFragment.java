package com.alneza.smartliving.ui.join;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.popup.OkDialogFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.commonui.view.ExEditText;
import com.alneza.smartliving.netprotocol.v2.v2handler.UpdateProfileHandler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.UpdateProfileRes;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.util.regex.Pattern;

/**
 * Last step of the password search: the user verified by SMS enters a new password twice. Save
 * sends it with the user number from the verification, and a success returns to the login screen.
 */
public class JoinInfoFindPasswdResetFragment extends BaseFragment {

	/**
	 * Same rule as the sign-up password: 8 to 10 letters and digits with at least one of each.
	 */
	private static final String PASSWD_PATTERN = "(^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{8,10}$)";

	private ExEditText mEtNewPasswd, mEtNewPasswdConfirm;
	private int mUserNo;
	private UpdateProfileHandler mUpdateProfileHandler;

	/**
	 * Reuses a fragment already registered under this tag; userNo is the user_no of the
	 * verification reply.
	 */
	public static void showFragment(BaseActivity activity, int container, BaseFragment previousFragment, int userNo) {
		JoinInfoFindPasswdResetFragment fragment = (JoinInfoFindPasswdResetFragment) activity.getSupportFragmentManager().findFragmentByTag("JoinInfoFindPasswdResetFragment");
		if(fragment == null) {
			fragment = new JoinInfoFindPasswdResetFragment();
		}

		fragment.mParentActivity = activity;
		fragment.mParentFragment = previousFragment;
		fragment.mUserNo = userNo;

		BaseFragment.showFragment(activity, container, fragment, false);
	}

	@Override
	protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initAppBar();
		View view = inflater.inflate(R.layout.fragment_join_info_reset_passwd, null, false);
		mEtNewPasswd = view.findViewById(R.id.reset_new_passwd);
		mEtNewPasswdConfirm = view.findViewById(R.id.reset_new_passwd_confirm);
		initUI();
		return view;
	}

	private void initAppBar() {
		setVisibleAppBar(true);
		setAppBarTheme(AppBar.AppBarTheme.LIGHT);
		setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE_TEXT);
		setAppBarLeftImage(AppBar.LeftImageType.CLOSE, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mParentActivity.finish();
			}
		});
		setAppBarTitle(getString(R.string.join_info_find_passwd_title));
		setVisibleAppBarShadow(true);
		setAppBarRightText(R.string.save, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(checkInputData()) {
					requestResetPasswd(mEtNewPasswd.getInputText());
				}
			}
		});
		setAppBarRightTextEnabled(false);
	}

	private void initUI() {
		mEtNewPasswd.setMessage(R.string.blank);
		mEtNewPasswd.addTextChangeListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkEnabledSave();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mEtNewPasswd.getEditTextWidget().setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					String passwd = mEtNewPasswd.getInputText();
					if(passwd == null || passwd.length() == 0) {
						mEtNewPasswd.setErrorMessage(R.string.Help_message_7_1_3);
					} else if(!Pattern.matches(PASSWD_PATTERN, passwd)) {
						mEtNewPasswd.setErrorMessage(R.string.Help_message_7_1_2);
					} else {
						mEtNewPasswd.setMessage(R.string.blank);
					}
				}
			}
		});

		mEtNewPasswdConfirm.setMessage(R.string.blank);
		mEtNewPasswdConfirm.addTextChangeListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkEnabledSave();
				String confirmPasswd = mEtNewPasswdConfirm.getInputText();
				// Silent until the confirmation reaches the minimum length.
				if(confirmPasswd == null || confirmPasswd.length() < 8) {
					return;
				}
				String passwd = mEtNewPasswd.getInputText();
				if(passwd != null && !passwd.equals(confirmPasswd)) {
					mEtNewPasswdConfirm.setErrorMessage(R.string.Help_message_7_2_2);
				} else {
					mEtNewPasswdConfirm.setMessage(R.string.blank);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Save is enabled only while the password matches the rule and the confirmation equals it.
	 */
	private void checkEnabledSave() {
		String passwd = mEtNewPasswd.getInputText();
		String confirmPasswd = mEtNewPasswdConfirm.getInputText();
		boolean enabled = passwd != null && Pattern.matches(PASSWD_PATTERN, passwd)
				&& passwd.equals(confirmPasswd);
		setAppBarRightTextEnabled(enabled);
	}

	/**
	 * Checks both fields without stopping at the first failure, so each shows its own message.
	 */
	private boolean checkInputData() {
		boolean bOK = true;
		String passwd = mEtNewPasswd.getInputText();
		if(passwd == null || passwd.length() == 0) {
			mEtNewPasswd.setErrorMessage(R.string.Help_message_7_1_3);
			bOK = false;
		} else if(!Pattern.matches(PASSWD_PATTERN, passwd)) {
			mEtNewPasswd.setErrorMessage(R.string.Help_message_7_1_2);
			bOK = false;
		} else {
			mEtNewPasswd.setMessage(R.string.blank);
		}

		String confirmPasswd = mEtNewPasswdConfirm.getInputText();
		if(confirmPasswd == null || confirmPasswd.length() == 0) {
			mEtNewPasswdConfirm.setErrorMessage(R.string.Help_message_7_2_3);
			bOK = false;
		} else if(!confirmPasswd.equals(passwd)) {
			mEtNewPasswdConfirm.setErrorMessage(R.string.Help_message_7_2_2);
			bOK = false;
		} else {
			mEtNewPasswdConfirm.setMessage(R.string.blank);
		}
		return bOK;
	}

	@Override
	public boolean onBackPressed() {
		// Like the other search screens, back closes the whole activity.
		mParentActivity.finish();
		return true;
	}

	@Override
	protected boolean isStaticFragment() {
		return true;
	}

	/**
	 * Only one request may be in flight. Without a sign-in token the request carries the same
	 * Authorization as the activation and verification of this search; the user is named by
	 * user_no, and the new password goes in both password fields since the old one is unknown.
	 */
	private void requestResetPasswd(final String newPasswd) {
		if(mUpdateProfileHandler != null) {
			return;
		}
		mUpdateProfileHandler = new UpdateProfileHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {

			@Override
			public void onResultOk(NetworkProtocolHandler handler) {
				mUpdateProfileHandler = null;
				hideProgress();

				if(handler.m_res == null || handler.m_res instanceof UpdateProfileRes == false) {
					return;
				}

				// Back to the login screen once the notice is closed.
				OkDialogFragment dlg = CommonUI.createOkDialog(R.string.join_info_reset_passwd_done, null);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						mParentActivity.finish();
					}
				});
				try {
					dlg.show(getFragmentManager(), "dinfo");
				} catch(Exception e) {
					mParentActivity.finish();
				}
			}

			@Override
			public boolean onError(int errCode, NetworkProtocolHandler handler) {
				mUpdateProfileHandler = null;
				hideProgress();
				return false;
			}
		});

		showProgress();
		mUpdateProfileHandler.requestPasswd("YOUR_API_KEY", newPasswd, newPasswd, mUserNo);
	}
}
