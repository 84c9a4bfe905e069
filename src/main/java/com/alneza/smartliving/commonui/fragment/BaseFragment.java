/*
 * Base for the app's screen fragments. It wraps each subclass's content view under a shared app
 * bar, pushes and pops fragments on the host activity's back stack by tag, and manages shared
 * progress and popup dialogs. Subclasses supply their body through getContentView, which
 * onCreateView calls once the base layout is inflated, and then drive the app bar through guarded
 * setter methods. Each network helper runs one request of its kind at a time, using a handler
 * field as an in-flight guard that each result callback clears before handling the reply. The
 * progress dialogs and the touch timestamp are static, so every instance of every subclass shares
 * them.
 */
package com.alneza.smartliving.commonui.fragment;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.CallbackHandler;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.popup.OkDialogFragment;
import com.alneza.smartliving.commonui.popup.ProgressFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.netprotocol.v2.v2handler.DeviceCtrlGetResponseHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.FirmwareCheckHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.RefreshTokenHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.V2Handler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.FirmwareCheckData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.FirmwareCheckRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.RefreshTokenData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.RefreshTokenRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScModuleInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.V2Res;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.NMessageHelper;
import com.alneza.smartliving.ui.main.more.FirmwareListAdapter;
import com.alneza.smartliving.ui.newdeivce.ProgressDialogFragment;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Subclasses must implement getContentView; every other member has a working default.
 */
public abstract class BaseFragment extends ResultFragment
{
	/**
	 * Host activity used directly by closeFragment, setTextRegProgress and the network handlers,
	 * unlike getParentActivity, so it must be set before those calls.
	 */
	public BaseActivity					mParentActivity;
	/**
	 * Receives a canceled result from onBackPressed when mRequestCode is positive.
	 */
	public BaseFragment					mParentFragment;
	/**
	 * Back stack name assigned by showFragment; closeFragment pops back to this entry.
	 */
	public String						mFragmentTag;
	/**
	 * A value of 0 or less means no result is reported on back press.
	 */
	public int							mRequestCode = 0;

    /**
     * Tag under which the info progress dialog is shown and later looked up by setTextRegProgress.
     */
    static String tag = "iprog";
    /**
     * Static, so one info progress dialog is tracked across all fragments; it is reset to null on
     * dismiss.
     */
    static ProgressDialogFragment mInfoProgressFragment;

	/**
	 * Created lazily by getBackgroundHandler.
	 */
	public Handler			mBackgroundHandler;

	private View			mVwRoot = null;
	private AppBar			mContentAppBar = null;
	private View			mContentAppBarShadow = null;
	private FrameLayout		mContentLayout = null;
	protected View			mVwContent = null;

	private boolean			mVisibleAppBar = true;

	private String			mTitle = null;
	private String			mSubtitle = null;

	/**
	 * Shared by all fragments; showProgress reuses the instance already registered under
	 * TAG_PROGRESS before making a new one.
	 */
	protected static ProgressFragment		mProgressDlg;

	/**
	 * Removes the progress fragment from the fragment manager once its dialog closes, so the next
	 * showProgress finds none and creates a fresh one; failures, such as a detached fragment, only
	 * print a trace.
	 */
	DialogInterface.OnDismissListener mOnDismissProgressDialog = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			try {
				getFragmentManager().beginTransaction().remove(mProgressDlg).commit();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Tracked by setFocusChange so the hook fires only on real changes.
	 */
	private boolean				mHasFocus = false;

	/**
	 * Both flags are compile-time false, so the print helpers at the end of the class log nothing
	 * as set.
	 */
	protected static final boolean		mDebug = false;
	protected static final boolean		mShowLog = false;

	/**
	 * Same values as the platform Activity result codes: canceled 0, OK -1.
	 */
	public static final int RESULT_CANCELED = 0;
	public static final int RESULT_OK = -1;
	public static final int RESULT_ERROR = 1;

	/**
	 * Animation choices for showFragment; any other value falls back to fade.
	 */
	public static final int ANIM_TYPE_FADE_IN_FADE_OUT					= 0;
	public static final int ANIM_TYPE_SLIDE_LEFT_IN_SLIDE_RIGHT_OUT		= 1;
	public static final int ANIM_TYPE_SLIDE_UP_IN_SLIDE_DOWN_OUT	= 2;

	/**
	 * Static, so the debounce in isEnabledTouch spans every fragment: a tap accepted on one screen
	 * also blocks taps on another inside the same window.
	 */
	public static long					mLastTouchTimestamp = 0;

	/**
	 * Deferred form of requestDeviceCtrlGetResponse used for polling. It names that method and
	 * lists its five parameter types in order, so the string and classes must change together with
	 * the method's signature.
	 */
	public Callback						mCbRequestDeviceCtrlGetResponse	= new Callback(this, "requestDeviceCtrlGetResponse",
		NMessageHelper.OnEventListener.class, String.class, String.class, String.class, Object.class);
	/**
	 * Number of replies received in the current polling round; reset by
	 * requestFirstDeviceCtrlGetResponse and after giving up.
	 */
	protected int						mDeviceCtrlGetResponseCount				= 0;

	/**
	 * Non-null while a request is in flight; each request method checks its own field and returns
	 * early if it is set.
	 */
	protected DeviceCtrlGetResponseHandler	mDeviceCtrlGetResponseHandler		= null;
	protected RefreshTokenHandler 			mRefreshTokenHandler					= null;

	/**
	 * Re-runs requestFirmwareCheck after a token refresh.
	 */
	private Callback					mRequestFirmwareCheckCb					= new Callback(this, "requestFirmwareCheck");


	private FirmwareCheckHandler 			mFirmwareCheckHandler				= null;

	public static String TAG_BASE = "";
	static String TAG_PROGRESS = "prog";

	/**
	 * Arguments are copied into the saved-state bundle so getContentView reads both from one
	 * place; putAll overwrites, so an argument wins over a saved value with the same key.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if ( savedInstanceState == null ) {
			savedInstanceState = new Bundle();
		}

		if ( getArguments() != null ) {
			savedInstanceState.putAll(getArguments());
		}

		// The base layout holds the app bar, its shadow and a frame; the subclass view is added to
		// the frame at full size.
		mVwRoot = inflater.inflate(R.layout.fragment_base, null, false);
		mContentAppBar = (AppBar)mVwRoot.findViewById(R.id.content_appbar);
		mContentLayout = (FrameLayout)mVwRoot.findViewById(R.id.content);
		mContentAppBarShadow = mVwRoot.findViewById(R.id.content_appbar_shadow);
		// A clickable view consumes touches, so taps on the content area do not fall through to
		// views beneath it.
		mContentLayout.setClickable(true);
		mVwContent = getContentView(inflater, mContentLayout, savedInstanceState);
		mContentLayout.addView(mVwContent, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));

		return mVwRoot;
	}

	//---------------------------------------------------------------------------------------------
	// Handler
	//---------------------------------------------------------------------------------------------
	public Handler getBackgroundHandler() {
		// new Handler() binds to the Looper of the calling thread, so the first caller's thread
		// decides where posted work runs.
		if ( mBackgroundHandler == null) {
			mBackgroundHandler = new Handler();
		}

		return mBackgroundHandler;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Falls back to the attached activity when mParentActivity is unset. The cast throws if the
	 * host is not a BaseActivity, and the result is null when the fragment is detached.
	 */
	public BaseActivity getParentActivity() {
		if ( mParentActivity != null ) {
			return mParentActivity;
		} else {
			return (BaseActivity) getActivity();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	protected abstract View getContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState);

	/**
	 * Reports a canceled result with null data to the parent only when both a positive request
	 * code and a parent fragment are set, then returns false in every case.
	 */
	public boolean onBackPressed() {
		if ( mRequestCode > 0 && mParentFragment != null )
			mParentFragment.onFragmentResult(mRequestCode, RESULT_CANCELED, null);

		return false;
	}

	/**
	 * Runs the pop on the UI thread; if mParentActivity is null the exception is swallowed and
	 * nothing closes.
	 */
	public void closeFragment() {
        try {
            mParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    popBackStackImmediate();
                }
            });
        } catch (Exception e) {
        }
	}

    private void popBackStackImmediate() {
        try{
            FragmentManager fragmentManager = mParentActivity.getSupportFragmentManager();
            if ( fragmentManager != null ) {
                // Flag 1 is POP_BACK_STACK_INCLUSIVE, so the entry named mFragmentTag and
                // everything pushed after it are popped.
                fragmentManager.popBackStackImmediate(mFragmentTag, 1);
            }
        } catch(IllegalStateException e) {
            // An IllegalStateException, as when state is already saved, reposts the same pop to
            // the background handler, and each further failure reposts again; any other exception
            // ends the attempt.
            getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    popBackStackImmediate();
                }
            });

        } catch(Exception e) {
        }
    }

	/**
	 * Returns null before the view is created or after it is destroyed instead of throwing.
	 */
	public View findViewById(int id) {
		if ( getView() != null )
			return getView().findViewById(id);

		return null;
	}

	/**
	 * Accepts a touch only when more than millies have passed since the last accepted one. With
	 * millies 500 and a last stamp of 1000, a call at 1400 returns false and keeps the stamp; a
	 * call at 1600 returns true and the stamp becomes 1600.
	 */
	public boolean isEnabledTouch(long millies) {
		long currentTime = System.currentTimeMillis();
		if ( currentTime - mLastTouchTimestamp > millies ) {
			mLastTouchTimestamp = currentTime;
			return true;
		}

		return false;
	}

	/**
	 * Subclasses return true to get a fixed tag without a timestamp, so a lookup or pop by class
	 * name can find them.
	 */
	protected boolean isStaticFragment() {
		return false;
	}

	public AppBar getAppBar() {
		return mContentAppBar;
	}

	/**
	 * The app bar is null until onCreateView runs; this setter and the ones below catch the
	 * resulting exception and only print it, though this flag is still stored.
	 */
	public void setVisibleAppBar(boolean mode) {
		mVisibleAppBar = mode;
		try {
			getAppBar().setVisibility(mode ? View.VISIBLE : View.GONE);
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public void setVisibleAppBarShadow(boolean mode) {
		try {
			if ( mContentAppBarShadow != null )
				mContentAppBarShadow.setVisibility(mode ? View.VISIBLE : View.GONE);
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public void setAppBarTheme(AppBar.AppBarTheme theme) {
		try {
			getAppBar().setTheme(theme);
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public void setAppBarType(AppBar.AppBarType type) {
		try {
			getAppBar().setType(type);
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears both stored strings and shows no title; setFocusChange calls this whenever focus is
	 * gained.
	 */
	public void setAppBarTitle() {
		mTitle = null;
		mSubtitle = null;
		setAppBarTitle(null, null);
	}

	/**
	 * Also clears any earlier subtitle.
	 */
	public void setAppBarTitle(String title) {
		mTitle = title;
		mSubtitle = null;
		setAppBarTitle(mTitle, mSubtitle);
	}

	/**
	 * The strings are stored before the app bar call, so they hold the new values even if the app
	 * bar is not yet created.
	 */
	public void setAppBarTitle(String title, String subTitle) {
		mTitle = title;
		mSubtitle = subTitle;
		try {
			getAppBar().setTitle(mTitle, mSubtitle);
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public void setAppBarLeftImage(AppBar.LeftImageType type, View.OnClickListener listener) {
		try {
			getAppBar().setLeftImage(type, listener);
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public void setAppBarRightImage(AppBar.RightImageType type, View.OnClickListener listener) {
		try {
			getAppBar().setRightImage(type, listener);
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public void setAppBarLeftText(int resId, View.OnClickListener listener) {
		try {
			getAppBar().setTextButtonOnClickListener(AppBar.TextButtonType.L_TEXT, resId, listener);
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the text without a listener, unlike the two-argument form.
	 */
	public void setAppBarRightText(int resId) {
		try {
			getAppBar().setTextButton(AppBar.TextButtonType.R_TEXT, resId);
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	public void setAppBarRightText(int resId, View.OnClickListener listener) {
		try {
			getAppBar().setTextButtonOnClickListener(AppBar.TextButtonType.R_TEXT, resId, listener);
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public void setAppBarLeftButtonEnabled(boolean enabled) {
		try {
			getAppBar().setLeftButtonEnabled(enabled);
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public void setAppBarRightButtonEnabled(boolean enabled) {
		try {
			getAppBar().setRightButtonEnabled(enabled);
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public void setAppBarRightButtonVisible(boolean visible) {
		try {
			getAppBar().setRightButtonVisible(visible);
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public void setAppBarLeftTextEnabled(boolean enabled) {
		try {
			getAppBar().setLeftTextEnabled(enabled);
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public void setAppBarRightTextEnabled(boolean enabled) {
		try {
			getAppBar().setRightTextEnabled(enabled);
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when the app bar is not available.
	 */
	public boolean isEnabledRightText() {
		try {
			return getAppBar().isEnabledRightText();
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		return false;
	}

	public void setAppBarRightTextVisible(boolean visible) {
		try {
			getAppBar().setRightTextVisible(visible);
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the fade animation.
	 */
	protected static void showFragment(BaseActivity parentActivity, int resId, BaseFragment targetFragment, boolean isGotoMain) {
		showFragment(parentActivity, resId, targetFragment, isGotoMain, ANIM_TYPE_FADE_IN_FADE_OUT);
	}

	protected static void showFragment(BaseActivity parentActivity, int resId, BaseFragment targetFragment, boolean isGotoMain, int animType) {
		// gotoMain runs before the new fragment's transaction is built.
		if ( isGotoMain && parentActivity != null ) {
			parentActivity.gotoMain();
		}

		try {
			// The timestamp suffix keeps tags unique, so repeated pushes of the same class get
			// separate back stack entries; static fragments use the bare class name instead.
			String tag = targetFragment.getClass().getSimpleName() + "_" + System.currentTimeMillis();
			if ( targetFragment.isStaticFragment() ) {
				tag = targetFragment.getClass().getSimpleName();
			}

            // Stored on the fragment so closeFragment can pop exactly this entry.
            targetFragment.mFragmentTag = tag;

			FragmentTransaction ft = parentActivity.getSupportFragmentManager().beginTransaction();

			// setCustomAnimations takes enter, exit, pop-enter and pop-exit in that order.
			switch ( animType ) {
			case ANIM_TYPE_SLIDE_LEFT_IN_SLIDE_RIGHT_OUT:
				ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right);
				break;
			case ANIM_TYPE_SLIDE_UP_IN_SLIDE_DOWN_OUT:
				ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_down);
				break;
			default:
				ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			}

			// A fragment that is already added is replaced into the container rather than added a
			// second time.
			if ( targetFragment.isAdded() )
				ft.replace(resId, targetFragment, tag);
			else
				ft.add(resId, targetFragment, tag);
			// The back stack name equals the fragment tag, which popBackStackImmediate relies on.
			ft.addToBackStack(tag);
			// Failures, including a commit after state is saved, are swallowed, so the screen
			// simply does not change.
			ft.commit();
		} catch (IllegalStateException e1) {
		} catch (Exception e2) {
		}
	}

	//---------------------------------------------------------------------------------------------
	// Progress Dialog
	//---------------------------------------------------------------------------------------------
	public void showProgress() {
		try {
			// Looks for a dialog already registered under TAG_PROGRESS before creating one, so two
			// fragments do not stack two spinners.
			mProgressDlg = (ProgressFragment) getFragmentManager().findFragmentByTag(TAG_PROGRESS);
			if (mProgressDlg == null) {
				mProgressDlg = new ProgressFragment();
			}

			mProgressDlg.setOnDismissListener(mOnDismissProgressDialog);
			// Returns early if the dialog is already added or showing; the dismiss listener has
			// still been reset to this fragment's.
			if ( mProgressDlg.isAdded() || (mProgressDlg.getDialog() != null && mProgressDlg.getDialog().isShowing()) )
				return;

			try {
				mProgressDlg.show(getFragmentManager(), TAG_PROGRESS);
			} catch (Exception e){
				e.printStackTrace();
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as showProgress, but it also installs the cancel listener, which replaces any earlier
	 * one even when the dialog is already up.
	 */
	public void showProgress(DialogInterface.OnCancelListener cancelListener) {
		try {
			mProgressDlg = (ProgressFragment) getFragmentManager().findFragmentByTag(TAG_PROGRESS);
			if (mProgressDlg == null) {
				mProgressDlg = new ProgressFragment();
			}

			mProgressDlg.setOnDismissListener(mOnDismissProgressDialog);
			mProgressDlg.setOnCancelListener(cancelListener);

			if ( mProgressDlg.isAdded() || (mProgressDlg.getDialog() != null && mProgressDlg.getDialog().isShowing()) )
				return;

			try {
				mProgressDlg.show(getFragmentManager(), TAG_PROGRESS);
			} catch (Exception e){
				e.printStackTrace();
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public void hideProgress() {
		try {
			// Dismisses only when the dialog is added; the dismiss listener then removes it from
			// the fragment manager.
			if ( mProgressDlg != null && mProgressDlg.isAdded() ) {
				mProgressDlg.dismiss();
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
    /**
     * Reuses the static dialog if present. Listeners, text and the show call are applied only when
     * it is not yet added, so a second call while it is showing leaves the text unchanged. Any
     * exception is dropped silently.
     */
    public void showInfoProgress(int strId, DialogInterface.OnCancelListener cancelListener) {
        try {
            if (mInfoProgressFragment == null) {
                mInfoProgressFragment = new ProgressDialogFragment();
            }

            if (!mInfoProgressFragment.isAdded()) {
                mInfoProgressFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clearing the static on dismiss makes the next call build a fresh dialog.
                        mInfoProgressFragment = null;
                    }
                });

                if (cancelListener != null) {
                    mInfoProgressFragment.setOnCancelListener(cancelListener);
                }

                mInfoProgressFragment.setText(strId);
                mInfoProgressFragment.show(getFragmentManager(), tag);
            }
        }catch(Exception e){

        }
    }

    public void hideInfoProgress() {
        try{
            if (mInfoProgressFragment != null) {
                mInfoProgressFragment.dismiss();
                // Clears the static at once rather than waiting for the dismiss listener.
                mInfoProgressFragment = null;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * progress is a string resource id. Its text is joined with the given suffix and shown in the
     * dialog found under the info progress tag, if one exists. Needs mParentActivity set.
     */
    public void setTextRegProgress(int progress, String text) {
        ProgressDialogFragment progressFragment = (ProgressDialogFragment) mParentActivity.getSupportFragmentManager().findFragmentByTag(tag);
        if (progressFragment != null) {
            progressFragment.setText(mParentActivity.getString(progress)+text);
        }
    }

	//---------------------------------------------------------------------------------------------
	// Bridge 차단 Popup
	//---------------------------------------------------------------------------------------------
	OkDialogFragment 	mDlgBridgeBlock;
	public void showBridgeBlockPopup() {
		// Reuses the dialog until it is dismissed, when the listener clears the field; nothing
		// changes while it is showing.
		if (mDlgBridgeBlock == null) {
			mDlgBridgeBlock = new OkDialogFragment();
		}

		if ( mDlgBridgeBlock.isShowing() )
			return;
		
		mDlgBridgeBlock.setTitle(R.string.popup_error_002);

		mDlgBridgeBlock.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDlgBridgeBlock = null;
            }
        });

		mDlgBridgeBlock.show(getFragmentManager(), "block");
	}

	//---------------------------------------------------------------------------------------------
	// Focus 변경
	//---------------------------------------------------------------------------------------------
	public final void setFocusChange(boolean focused) {
		// Does nothing when the state is unchanged, so onFocusChange sees only transitions.
		if ( mHasFocus == focused )
			return;

		getActivity();

		mHasFocus = focused;

		// Gaining focus resets the title to none; subclasses that want a title can set it in
		// onFocusChange, which runs afterwards.
		if ( mHasFocus )
			setAppBarTitle();

		onFocusChange(mHasFocus);
	}

	public boolean hasFocus() {
		return mHasFocus;
	}

	/**
	 * Hook for subclasses; empty by default.
	 */
	public void onFocusChange(boolean forcused) {
	}

	//---------------------------------------------------------------------------------------------
	// Network
	//---------------------------------------------------------------------------------------------
	public void requestRefreshToken() {
		// Only one refresh runs at a time; a call while one is in flight is ignored rather than
		// queued.
		if (mRefreshTokenHandler != null) return;

		mRefreshTokenHandler = new RefreshTokenHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
			@Override
			public void onResultOk(NetworkProtocolHandler n) {
				// Cleared first so a new refresh can start even if the handling below throws.
				mRefreshTokenHandler = null;

				if (n.m_res != null && n.m_res instanceof RefreshTokenRes) {
					RefreshTokenData tokenData = ((RefreshTokenRes)n.m_res).data;
					AccountData accountData = CommonInfo.getAccountData(mParentActivity);
					// Only the new access token is written back into the saved account data.
					accountData.signToken = tokenData.access_token;
					CommonInfo.setAccountData(mParentActivity, accountData);
				}
			}

			@Override
			public boolean onError(int reqId, NetworkProtocolHandler n) {
				mRefreshTokenHandler = null;

				if ( n != null ) {
					V2Res res = (V2Res)n.m_res;
					if ( res != null && res.desc != null ) {
						// A 404 code clears the saved token; any description is shown as a toast
						// whatever the code.
						if ( res.code != null && res.code == 404 ) {
							AccountData accountData = CommonInfo.getAccountData(mParentActivity);
							accountData.signToken = null;
							CommonInfo.setAccountData(mParentActivity, accountData);
						}

						if ( res.desc != null )
							Toast.makeText(mParentActivity, res.desc, Toast.LENGTH_SHORT).show();
					}
				}

				return false;
			}
		});

		mRefreshTokenHandler.request();
	}

	/**
	 * Starts a fresh polling round by resetting the reply count; it is ignored while a request is
	 * in flight.
	 */
	public void requestFirstDeviceCtrlGetResponse(NMessageHelper.OnEventListener listener, String tag, String tid, String deviceId, Object refObject) {
		if ( mDeviceCtrlGetResponseHandler != null )
			return;

		mDeviceCtrlGetResponseCount = 0;
		requestDeviceCtrlGetResponse(listener, tag, tid, deviceId, refObject);
	}

	/**
	 * Fetches the stored ack and report for the control request tid, and passes each non-empty
	 * value to NMessageHelper.onNetData with the listener.
	 */
	public void requestDeviceCtrlGetResponse(NMessageHelper.OnEventListener listener, String tag, String tid, String deviceId, Object refObject) {
        if ( mDeviceCtrlGetResponseHandler != null ) return;

        mDeviceCtrlGetResponseHandler = new DeviceCtrlGetResponseHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler n) {
                mDeviceCtrlGetResponseHandler = null;
                // The count rises on every successful reply, whatever it contains.
                mDeviceCtrlGetResponseCount++;

                // If the handler or its result is null, the listener is not called at all.
                if (n != null && n.m_res != null) {
                    String result = n.m_res.get_TEXT();

                    try {
                        // The reply is expected to hold data.ack and data.report objects, each
                        // searched by recurseKeys for a value; a missing key throws and is
                        // reported as error 0.
                        JSONObject jData = new JSONObject(result).getJSONObject("data");

                        JSONObject json = jData.getJSONObject("ack");
                        String strAck = V2Handler.recurseKeys(json, "value");

                        // When an ack is present it is delivered, then the report is delivered too
                        // if it also has a value; polling stops either way.
                        if (strAck != null && strAck.length() > 0) {
                            NMessageHelper.onNetData(n, deviceId, strAck, listener);

                            json = jData.getJSONObject("report");
                            strAck = V2Handler.recurseKeys(json, "value");

                            if (strAck != null && strAck.length() > 0) {
                                NMessageHelper.onNetData(n, deviceId, strAck, listener);
                            }
                        } else {
                            json = jData.getJSONObject("report");
                            strAck = V2Handler.recurseKeys(json, "value");

                            if (strAck != null && strAck.length() > 0) {
                                NMessageHelper.onNetData(n, deviceId, strAck, listener);
                            } else {
                                // no response yet: poll again, giving up after a few tries
                                if (mDeviceCtrlGetResponseCount <= 4) {
                                    // Replies 1 to 4 each schedule another try in 3000 ms. The
                                    // fifth empty reply has count 5, so after five requests and
                                    // about twelve seconds of waiting, the count resets and the
                                    // listener gets error code 102.
                                    CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 3000L, listener, tag, tid, deviceId, refObject);
                                } else {
                                    mDeviceCtrlGetResponseCount = 0;
                                    if ( listener != null )
                                        listener.onError(n, 0, 102, 0, null, null);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if ( listener != null )
                            listener.onError(n, 0, 0, 0, null, null);
                    }
                }
            }

            @Override
            public boolean onError(int reqId, NetworkProtocolHandler n) {
                // A failed request reports error 0 and does not retry.
                mDeviceCtrlGetResponseHandler = null;
                if ( listener != null )
                    listener.onError(n, 0, 0, 0, null, null);
                return false;
            }
        });
        // The reference object is carried on the handler for the duration of the request.
        mDeviceCtrlGetResponseHandler.mRefObject = refObject;
        mDeviceCtrlGetResponseHandler.request(tid);
    }

	/**
	 * Asks the server for the latest firmware of the saved keys and records the versions on the
	 * matching KeyData entries.
	 */
	public void requestFirmwareCheck() {
		if ( mFirmwareCheckHandler != null )
			return;

		mFirmwareCheckHandler = new FirmwareCheckHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
			@Override
			public void onResultOk(NetworkProtocolHandler n) {
				mFirmwareCheckHandler = null;

				if ( n.m_res != null && n.m_res instanceof FirmwareCheckRes ) {
					final FirmwareCheckData data = (FirmwareCheckData)n.m_res.getData();
					if ( data != null && data.moduleInfoList != null && data.moduleInfoList.length > 0 ) {
						for ( ScModuleInfo info : data.moduleInfoList ) {
							// Modules are matched to saved keys by using module_id as the address;
							// unmatched modules are skipped.
							KeyData keyData = KeyManager.getInstance().getKeyWithAddress(info.module_id);
							if ( keyData != null ) {
								FirmwareListAdapter.FirmwareData fwData = new FirmwareListAdapter.FirmwareData();
								fwData.bridgeId = keyData.bridge_bdaddr;
								fwData.deviceId = keyData.getDeviceId();
								fwData.deviceName = keyData.lock_name;
								fwData.deviceImage = keyData.keyIcon;
								fwData.groupId = keyData.getGroupId();
								fwData.groupName = keyData.getGroupName();

								if (info.module_version != null && info.module_version.latest_ver != null) {
									byte[] latestVersion = NCrypto.hexStringToByteArray(info.module_version.latest_ver);
									// Only a one-byte result is used; & 0xFF reads it unsigned, so
									// a byte of -1 is saved as "255".
									if (latestVersion != null && latestVersion.length == 1) {
										keyData.latestBlePackFwVersion = String.format("%d", latestVersion[0] & 0xFF);
									}
								}

								if (info.lock_version != null && info.lock_version.latest_ver != null) {
									// The lock version string is stored as received.
									keyData.latestLockPackFwVersion = info.lock_version.latest_ver;
								}
							}
						}

						// Saved once after all entries are updated, and only when the list was
						// non-empty.
						KeyManager.getInstance().save();
					}
				}
			}

			@Override
			public boolean onError(int reqId, NetworkProtocolHandler n) {
				mFirmwareCheckHandler = null;

				V2Res res = (V2Res)n.m_res;
				// On an expired token, a refresh is requested with mRequestFirmwareCheckCb, which
				// runs this check again; the handler field was cleared above, so that rerun is not
				// blocked.
				if ( res != null && res.isExpiredToken() ) {
					V2Handler.requestRefreshToken(mParentActivity, getFragmentManager(), mRequestFirmwareCheckCb);
				}

				return true;
			}
		});

		mFirmwareCheckHandler.request();
	}

	//---------------------------------------------------------------------------------------------
	// Permission
	//---------------------------------------------------------------------------------------------
	protected String[] getNotGrantedPermission(String[] permissions) {
		ArrayList<String> notGranted = new ArrayList<String>();

		for ( String permission : permissions ) {
			if ( ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED ) {
				notGranted.add(permission);
			}
		}

		if ( !notGranted.isEmpty() )
			return notGranted.toArray(new String[notGranted.size()]);
		else
			return null;
	}

	protected static final void printLog(Object obj) {
		if ( !mShowLog ) return;

		Log.d(TAG_BASE, ""+obj);
	}

	protected static final void printLogV(Object obj) {
		if ( !mShowLog ) return;

		Log.v(TAG_BASE, ""+obj);
	}

	/**
	 * Logs at info level, unlike the debug level of the untagged form; a null tag falls back to
	 * TAG_BASE.
	 */
	protected static final void printLog(String tag, Object obj) {
		if ( mShowLog ) {
			Log.i(tag != null ? tag : TAG_BASE, ""+obj);
		}
	}

	protected static final void printLogV(String tag, Object obj) {
		if ( !mShowLog ) return;

		Log.v(tag != null ? tag : TAG_BASE, ""+obj);
	}

	/**
	 * Gated by mDebug rather than mShowLog.
	 */
	protected static final void printError(Object obj) {
		if ( !mDebug ) return;

		Log.e(TAG_BASE, ""+obj);
	}

	protected static final void printError(String tag, Object obj) {
		if ( mDebug ) {
			Log.e(tag != null ? tag : TAG_BASE, ""+obj);
		}
	}
}
