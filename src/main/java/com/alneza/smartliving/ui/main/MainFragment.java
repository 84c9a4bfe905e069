/*
 * Main screen that checks for a signed-in account and hosts one of four tab fragments (home,
 * favorite, smart, more) chosen through a BottomTabView. showFragment clears the activity back
 * stack and switches to ScreenLockFragment when an app lock is set and no shadow value is held;
 * otherwise it shows this fragment. getContentView then calls init(true), which picks the starting
 * tab, or falls back to LoginFragment when no sign token is saved. Tab switches replace the child
 * in content_container, reusing any child already under that tab's tag. Pausing may disconnect BLE
 * devices, and back must be pressed twice within two seconds to exit.
 */
package com.alneza.smartliving.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.BottomTabView;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.ui.MainActivity;
import com.alneza.smartliving.ui.main.favorite.FavoriteFragment;
import com.alneza.smartliving.ui.main.home.HomeFragment;
import com.alneza.smartliving.ui.main.more.MoreFragment;
import com.alneza.smartliving.ui.main.smart.SmartFragment;
import com.alneza.smartliving3.R;

public class MainFragment extends BaseFragment {
	private static final String TAG = "";
    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;
    private static final void printLog(String s) { SmartLivingApplication.printLog(TAG, s); }
    private static final void printLogV(String s) {}
	public static void showFragment(MainActivity parent) {
		// Any failure while popping the stack or marking the main fragment alive is swallowed, so
		// the lock check and the display still go ahead.
		try {
			parent.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			parent.setAliveMainFragment();
		} catch(Exception ex) {
		}

		if(SmartLivingApplication.getSettings() != null) {
			AccountData accountData = CommonInfo.getAccountData(parent);
			// Shows the lock only for a signed-in user with a positive app lock type while
			// getShadow() is null. onDestroy sets the shadow back to null, so this check applies
			// again next time.
			if(accountData != null && accountData.signToken != null && accountData.signToken.length() > 0 &&
					SmartLivingApplication.getSettings().getAppLockType() > 0 && CommonInfo.getShadow() == null) {
				ScreenLockFragment.showFragment(parent);
				return;
			}
		}

		MainFragment fragment = (MainFragment) parent.getSupportFragmentManager().findFragmentByTag("MainFragment");
		if(fragment == null) {
			fragment = new MainFragment();
		}
		fragment.mParentActivity = parent;
		showFragment(parent, R.id.main_fragment, fragment, false);
	}
	
	private BottomTabView mTabView;
	/**
	 * Stays -1 until init or an accepted tab tap sets it; read through getCurrTabIndex.
	 */
	private int mCurrTabIndex = -1;
	public static final int TAB_HOME = 0; // 홈 탭
	public static final int TAB_FAVORITE = 1; // 즐겨찾기 탭
	public static final int TAB_SMART = 2; // 스마트 탭
	public static final int TAB_MORE = 3; // 더보기 탭
	/**
	 * Static, so the 300 ms tab window is shared by every MainFragment instance and survives
	 * recreation within the process.
	 */
	static long mTabTimestamp;
    /**
     * Package-visible so CoatchmarkClickListener can hide it.
     */
    ImageView mIvCoatchmark;
	@Override
	protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setVisibleAppBar(false);

		View view = inflater.inflate(R.layout.fragment_main, null, false);

		mIvCoatchmark = (ImageView) view.findViewById(R.id.coatchmark);
		CommonInfo.getCoatchMark(mParentActivity);
		
		mTabView = (BottomTabView) view.findViewById(R.id.main_tab);
		mTabView.setOnTabListener(new BottomTabView.OnTabListener() {
			@Override
			public boolean onTab(int tabIndex) {
				mParentActivity.getSupportFragmentManager().getBackStackEntryCount();
				long timestamp = System.currentTimeMillis();

				// 짧은 시간 내 연속 탭 전환 무시
				if ((timestamp - mTabTimestamp) > 300) {
					mTabTimestamp = timestamp;
					setFragment(tabIndex);
					mCurrTabIndex = tabIndex;
					return true;
				} else {
					return false;
				}
			}
		});
		
		init(true);

		return view;
	}
	
	public void init() {
		init(false);
	}
	
	/**
	 * With updateTab, the default-home-favorite setting can open the favorite tab first; init()
	 * passes false and always resets to home. Either way it selects the child, syncs the tab view
	 * through setControl and may show the battery prompt.
	 */
	public void init(boolean updateTab) {
		AccountData accountData = CommonInfo.getAccountData(mParentActivity);
		if(accountData != null && accountData.signToken != null) {
			int initTabIndex;
			if(updateTab && SmartLivingApplication.getSettings().getDefaultHomeFavorite()) {
				initTabIndex = TAB_FAVORITE;
			} else {
				initTabIndex = TAB_HOME;
			}
			setFragment(initTabIndex);
			mTabView.setControl(initTabIndex);
			mCurrTabIndex = initTabIndex;
			showPowerSaveSettingDialog();
		} else {
			// No sign token means not signed in, so the login screen is shown instead of the tabs.
			LoginFragment.showFragment(mParentActivity);
		}
	}
	
	final static int REQCODE_IGNORE_BATTERY = 100;

    /**
     * Starts the system request for a battery optimization exemption with startActivityForResult
     * only when the package is not already exempt. The package: URI names this app in that
     * request.
     */
    public void showPowerSaveSettingDialog() {
        Intent intent = new Intent();
        String packageName = mParentActivity.getPackageName();
        PowerManager pm = (PowerManager) mParentActivity.getSystemService(Context.POWER_SERVICE);
        if (pm.isIgnoringBatteryOptimizations(packageName)) {
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        } else {
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            startActivityForResult(intent, REQCODE_IGNORE_BATTERY);
        }
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Keeps mParentActivity set even when the system restores the fragment rather than
		// showFragment creating it.
		mParentActivity = (BaseActivity) activity;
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
	public void onPause() {
		// Unless the stay-connected setting is on, BleDeviceManager is asked to disconnect all
		// devices whenever this screen pauses.
		if(CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED == false) {
			BleDeviceManager.getInstance().requestDisconnectAll();
		}	
		
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		CommonInfo.setShadow(null);
	}

	public int getCurrTabIndex() {
		return mCurrTabIndex;
	}

	public void updateTabDotUI() {
		mTabView.updateDotUI();
	}
	
	/**
	 * Looks up the child by its tab tag and reuses it if present, otherwise creates one. An index
	 * with no tag returns early and changes nothing.
	 */
	private void setFragment(int index) {
		FragmentManager fm = getChildFragmentManager();
		String currentFragmentTag = getCurrentFragmentTag(index);
		if(currentFragmentTag == null || currentFragmentTag.length() == 0)
			return;
		
		Fragment fr = fm.findFragmentByTag(currentFragmentTag);
		if(fr == null) {
	        switch(index) {
	        case TAB_HOME:
	        default:
	        	fr = new HomeFragment();
	            break;
	        case TAB_FAVORITE:
	        	fr = new FavoriteFragment();
	            break;
	        case TAB_SMART:
	        	fr = new SmartFragment();
	            break;
	        case TAB_MORE:
	        	fr = new MoreFragment();
	            break;
	        }
		}
		
		if(fr != null)
			fm.beginTransaction().replace(R.id.content_container, fr, currentFragmentTag).commit();
	}
	
	private String getCurrentFragmentTag(int index) {
		switch(index) {
        case TAB_HOME:
            return "HomeFragment";
        case TAB_FAVORITE:
            return "FavoriteFragment";
        case TAB_SMART:
            return "SmartFragment";
        case TAB_MORE:
            return "MoreFragment";
        default:
            return null;
        }
	}

	/**
	 * Set by the first back press and cleared 2000 ms later. Presses at t=0 and t=1500 exit, while
	 * presses at t=0 and t=2500 only show the toast twice.
	 */
	private boolean mIsPressedBackButton = false;
	@Override
	public boolean onBackPressed() {
		if(mIsPressedBackButton) {
			// The second press within the window disconnects all BLE devices and finishes the
			// activity.
			BleDeviceManager.getInstance().disconnectAll();
			getParentActivity().finish();
		}else {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						mIsPressedBackButton = false;
					}
				}, 2000);
			mIsPressedBackButton = true;
			Toast.makeText(getContext(), getString(R.string.back_button_toast_for_app_finish), Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	@Override
	protected boolean isStaticFragment() {
		return true;
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
	}
}
