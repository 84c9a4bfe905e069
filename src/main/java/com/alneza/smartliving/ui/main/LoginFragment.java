/*
 * Login screen that takes an id and password, warns when the id differs from the saved account,
 * and signs in through a SignInHandler. Both the password field's Done action and the login button
 * reach login(), which hides the keyboard and calls requestSingIn. The mSignInHandler field also
 * stops a second request from starting while one is running. On success the saved account is
 * cleared or updated with the returned token, name and photo, a job is scheduled and MainFragment
 * is shown. The join, find-id and find-password buttons start other activities through one shared
 * listener, spaced out by mJoinTimestamp, and their results come back through onActivityResult.
 */
package com.alneza.smartliving.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.location2.SmartUnlockJobService;
import com.alneza.smartliving.netprotocol.v2.v2handler.SignInHandler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.SignInData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.SignInRes;
import com.alneza.smartliving.ui.MainActivity;
import com.alneza.smartliving.ui.join.JoinActivity;
import com.alneza.smartliving.ui.join.JoinInfoActivity;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class LoginFragment extends BaseFragment {
	private static final String TAG = "";
    private static final void printLog(String s) { SmartLivingApplication.printLog(TAG, s); }
	/**
	 * Reuses the fragment already registered under the "LoginFragment" tag if there is one,
	 * otherwise creates one, and sets the parent before showing it in the other_fragment
	 * container.
	 */
	public static void showFragment(BaseActivity parent) {
		LoginFragment fragment = (LoginFragment) parent.getSupportFragmentManager().findFragmentByTag("LoginFragment");
		if(fragment == null) {
			fragment = new LoginFragment();
		}
		fragment.mParentActivity = parent;
		showFragment(parent, R.id.other_fragment, fragment, false);
	}
	
	/**
	 * Request codes passed to startActivityFromFragment; onActivityResult matches the join and
	 * find-id codes to tell which screen is returning.
	 */
	private static final int REQCODE_JOIN = 1001;
	private static final int REQCODE_JOIN_INFO_FIND_ID = 1002;
	private static final int REQCODE_JOIN_INFO_FIND_PASSWD = 1003;
	private static final int REQCODE_JOIN_INFO_RESET_PASSWD = 1004;
	

	
	private EditText mEtUserId;
	private EditText mEtUserPasswd;
	private CheckBox mCbAutoLogin;
	
	@Override
	protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setVisibleAppBar(false);
		setAppBarTitle(null);
		
		View view = inflater.inflate(R.layout.fragment_login, null, false);

		mEtUserId = (EditText) view.findViewById(R.id.login_id_text);
		// Private hint to the input method asking for English input on the id field; only input
		// methods that read this option act on it.
		mEtUserId.setPrivateImeOptions("defaultInputmode=english");

		mEtUserPasswd = (EditText) view.findViewById(R.id.login_passwd_text);
		mEtUserPasswd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the Done action triggers login, and other actions return false so the
				// system handles them. This path skips the button's saved-id check and empty-field
				// check.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					login();
					handled = true;
				}
				return handled;			
			}
		});
		
		mCbAutoLogin = (CheckBox) view.findViewById(R.id.auto_login_checkbox);
		// Starts checked; login() reads the state when the user submits, and onResultOk saves it
		// with CommonInfo.setAutoLogin.
		mCbAutoLogin.setChecked(true);
		
		view.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String userId = mEtUserId.getText().toString();
				
				{
					// When an account is already saved, an empty id or one that differs apart from
					// case opens the warning dialog instead of signing in. For example, saved
					// "abc" with typed "ABC" goes through, but typed "xyz" shows the dialog.
					AccountData accountData = CommonInfo.getAccountData(mParentActivity);
					if(accountData != null && accountData.id != null) {
						if(userId == null || userId.length() == 0 ||
						  (accountData.id.equalsIgnoreCase(userId) == false)) { // 다른 id로 로그인 하는 경우라면
							showLoginGuidePopup(); // 계정 초기화 안내 다이얼로그 출력
							return;
						}
					}
				}
				String pw = mEtUserPasswd.getText().toString();

				// Signs in only when both fields are non-empty; otherwise the tap does nothing and
				// shows no message.
				if(userId != null && userId.length() > 0 && pw != null && pw.length() > 0)
					login();
			}			
		});
		
		// All three buttons share mOnClickListener, which dispatches on the view id.
		view.findViewById(R.id.join).setOnClickListener(mOnClickListener);
		view.findViewById(R.id.find_id).setOnClickListener(mOnClickListener);
		view.findViewById(R.id.find_passwd).setOnClickListener(mOnClickListener);
		
		return view;
	}

	@Override
	protected boolean isStaticFragment() {
		return true;
	}

	/**
	 * Hides the soft keyboard for both fields, then starts sign-in with the current field text and
	 * checkbox state; any validation is left to the caller.
	 */
	private void login() {
		// 키보드 숨기기
		InputMethodManager inputManager = (InputMethodManager)mParentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(mEtUserId.getWindowToken(),  0);
		inputManager.hideSoftInputFromWindow(mEtUserPasswd.getWindowToken(),  0);
		
		boolean autoLogin = mCbAutoLogin.isChecked();
		requestSingIn(mEtUserId.getText().toString(), mEtUserPasswd.getText().toString(), autoLogin);
	}	
	
	/**
	 * OK goes ahead with login(); the saved account is cleared only later, in onResultOk, once the
	 * server accepts the new id.
	 */
	private void showLoginGuidePopup() { // 계정 초기화 안내 다이얼로그 출력
		CommonUI.createOkCancelDialog(R.string.alert, R.string.app_message_05, R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				login();
				dlg.dismiss();
			}
		}, R.string.cancel, null, true).show(getFragmentManager(), "dinfo");
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == 1234) {
			String phone = data.getStringExtra("phone");
            Toast.makeText(getActivity(), "Received Phone Number "+phone, Toast.LENGTH_SHORT).show();
        }
		// A successful join goes straight to MainFragment.showFragment, which clears the back
		// stack and comes back to login through init if no token is saved.
		if(requestCode == REQCODE_JOIN) {
			if(resultCode == Activity.RESULT_OK) {
				MainFragment.showFragment((MainActivity)mParentActivity);
			}
		} else if(requestCode == REQCODE_JOIN_INFO_FIND_ID) {
			// A returned IT_FID extra fills in the id and moves focus to the password; any other
			// result just focuses the id field.
			if((resultCode == Activity.RESULT_OK) && data != null && data.hasExtra("IT_FID")) {
				String id = data.getStringExtra("IT_FID");
				mEtUserId.setText(id);
				mEtUserPasswd.requestFocus();
			} else {
				mEtUserId.requestFocus();
			}
		}
	}
	
	/**
	 * Last launch time shared by gotoJoin, gotoFindId and gotoFindPasswd, so a launch within 1000
	 * ms of any other is dropped. For example, join at t=5000 then find-id at t=5800 is ignored,
	 * while find-id at t=6001 opens.
	 */
	private long mJoinTimestamp;
	private void gotoJoin() {
		long timestamp = System.currentTimeMillis();
		if((timestamp - mJoinTimestamp) > 1000) {
			mJoinTimestamp = timestamp;
			
			Intent intent = new Intent(getActivity(), JoinActivity.class);
	        getActivity().startActivityFromFragment(this, intent, REQCODE_JOIN); 
		}
	}
	
	private void gotoFindId() {
		long timestamp = System.currentTimeMillis();
		if((timestamp - mJoinTimestamp) > 1000) {
			mJoinTimestamp = timestamp;
			
			Intent intent = new Intent(getActivity(), JoinInfoActivity.class);
			// onActivityResult reads the found id back from an extra keyed IT_FID, the same string
			// used here as the ITYPE value.
			intent.putExtra("ITYPE", "IT_FID");
	        getActivity().startActivityFromFragment(this, intent, REQCODE_JOIN_INFO_FIND_ID);
		}
	}
	
	private void gotoFindPasswd() {
		long timestamp = System.currentTimeMillis();
		if((timestamp - mJoinTimestamp) > 1000) {
			mJoinTimestamp = timestamp;
			
			Intent intent = new Intent(getActivity(), JoinInfoActivity.class);
			intent.putExtra("ITYPE", "IT_FPW");
	        getActivity().startActivityFromFragment(this, intent, REQCODE_JOIN_INFO_FIND_PASSWD);
		}
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			
			case R.id.join:
				gotoJoin();
				break;
				
			case R.id.find_id:
				gotoFindId();
				break;
				
			case R.id.find_passwd:
				gotoFindPasswd();
				break;
				
			}
		}
	};
	
	@Override
	public boolean onBackPressed() {
		AccountData accountData = CommonInfo.getAccountData(getContext());
		if(accountData == null || accountData.signToken == null) {
			mParentActivity.finish();
		}
		return super.onBackPressed();
	}

	
	/**
	 * Non-null while a sign-in request is running, so requestSingIn returns early for repeated
	 * taps. Both callbacks set it back to null so a later attempt can run.
	 */
	private SignInHandler mSignInHandler;
	private void requestSingIn(final String userId, final String pw, final boolean autoLogin) {
		if(mSignInHandler != null)
			return;
		
		mSignInHandler = new SignInHandler(getActivity(), getFragmentManager(), new NetworkProtocolHandlerReceiver() {
			@Override
			public void onResultOk(NetworkProtocolHandler h) {
				mSignInHandler = null;

				hideProgress();
				
				// The auto-login choice is saved only when sign-in succeeds.
				CommonInfo.setAutoLogin(getActivity(), autoLogin);
				
				AccountData saveAccountData = CommonInfo.getAccountData(getActivity());
				// Compares with case, unlike the button's case-insensitive check. An id that
				// differs only in case therefore still clears the saved account and resets the
				// app.
				if(saveAccountData != null && saveAccountData.id != null && saveAccountData.id.equals(userId) == false) {
					CommonInfo.setAccountData(getActivity(), null); // 다른 id로 접속하는 경우 기존 저장된 정보 초기화
					SmartLivingApplication.getApp().reset();
				}
				
				if(h.m_res != null && h.m_res instanceof SignInRes) {
					SignInData data = (SignInData) h.m_res.getData();
					if(data != null) {
						// Fills the saved AccountData, or a new one when none is saved, with the
						// typed id and the token, name and photo URL from the response, then saves
						// it.
						AccountData accountData = CommonInfo.getAccountData(getActivity());
						if(accountData == null)
							accountData = new AccountData();
						accountData.id = userId;
						accountData.signToken = data.access_token;
						accountData.name = data.user_name;
						accountData.photoUrl = data.profile_img_url;
						
						CommonInfo.setAccountData(getActivity(), accountData);
					}
				}

				// Uses the application context, which outlives this fragment.
				SmartUnlockJobService.schedule(SmartLivingApplication.getApp().getApplicationContext());
				
				MainFragment.showFragment((MainActivity)getParentActivity());
			}

			@Override
			public boolean onError(int error, NetworkProtocolHandler h) {
				mSignInHandler = null;
				hideProgress();
				return false;
			}
		});
		// Progress is shown before the request so the hideProgress call in each callback pairs
		// with it.
		showProgress();
		mSignInHandler.request(userId, pw);
	}
}
