/*
 * Shows the smart lock registration menu with two rows, and each row opens its lock registration
 * flow. When GroupManager already holds at least one group, the row opens the group-selection
 * variant of that flow. showFragment clears the whole back stack, sets the activity, owner and
 * parent references, then shows the menu in other_fragment. getContentView builds the app bar and
 * attaches both rows to one shared listener, which tells the rows apart by comparing view
 * references.
 */
package com.alneza.smartliving.ui.newdeivce.lock;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving3.R;

public class RegSmartLockFragment extends BaseFragment {
	
	/**
	 * Set by showFragment together with mParentActivity and mParentFragment, before the fragment
	 * is shown.
	 */
	public BaseFragment mOwnerFragment;

	// layouts
	private LinearLayout mLlMenu01;
	private LinearLayout mLlMenu02;



	public static void showFragment(BaseActivity activity, BaseFragment ownerFragment, BaseFragment parentFragment) {
		FragmentManager fm = activity.getSupportFragmentManager();
		// A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, so the menu
		// always starts on an empty stack.
		fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		RegSmartLockFragment fragment = new RegSmartLockFragment();
		// The references are assigned before showing, so getContentView and the click listener can
		// use mParentActivity as soon as the view exists.
		fragment.mParentActivity = activity;
		fragment.mOwnerFragment = ownerFragment;
		fragment.mParentFragment = parentFragment;
		BaseFragment.showFragment(activity, R.id.other_fragment, fragment, false, 1);
	}

	@Override
	protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setVisibleAppBar(true);
		setAppBarTheme(AppBar.AppBarTheme.LIGHT);
		setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);
		setAppBarLeftImage(AppBar.LeftImageType.BACK, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Any exception from gotoMain is swallowed, so the back button cannot crash
					// the menu.
					getParentActivity().gotoMain();
				} catch (Exception e) {}
			}
		});
		setAppBarTitle(getResources().getString(R.string.APP_BAR_TITLE_62_1));
		
		
		View resultView = inflater.inflate(R.layout.fragment_registration_smart_lock, null, false);

		// Rows are kept in fields because the shared listener identifies the clicked row by
		// reference equality.
		mLlMenu01 = (LinearLayout) resultView.findViewById(R.id.registration_smart_lock_menu01);
		mLlMenu01.setOnClickListener(mOnClickListener);

		mLlMenu02 = (LinearLayout) resultView.findViewById(R.id.registration_smart_lock_menu02);
		mLlMenu02.setOnClickListener(mOnClickListener);
		
		// Forces the second row to be visible whatever visibility the layout gives it.
		mLlMenu02.setVisibility(View.VISIBLE);
		

		return resultView;
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v == mLlMenu01) {
				// For example, with 0 groups the lever lock flow opens through showFragment (mode
				// 0); with 1 or more groups it opens through showSelectFragment (mode 1).
				if(GroupManager.getInstance().getGroupCount() > 0) {
					RegSmartLockLeverLockFragment.showSelectFragment(mParentActivity);
				} else {
					RegSmartLockLeverLockFragment.showFragment(mParentActivity);
				}
			} else if(v == mLlMenu02) {
				if(GroupManager.getInstance().getGroupCount() > 0) {
					RegSmartLockMiniLockFragment.showSelectFragment(mParentActivity);
				} else {
					RegSmartLockMiniLockFragment.showFragment(mParentActivity);
				}
			}
		}
	};
	
}
