/*
 * Provides the wizard page where the user picks one of five group icons. The choice stays local
 * and shows as each icon's selected state. It is passed to the host fragment only when Next is
 * accepted. After every click the page redraws the icons and updates the host's indicator. The
 * left button stays disabled on this page, and the right button is enabled once an icon is chosen.
 */
package com.alneza.smartliving.ui.newdeivce.lock;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving3.R;

// 그룹 아이콘 선택 페이지
public class RegSmartLockLeverLockP0_1Fragment extends PageFragment {
	
	//*********************************************************************************************
	// page 생성
	//*********************************************************************************************
	
	public RegSmartLockLeverLockFragment mParentFragment;
	
	/**
	 * The activity and host are stored directly on the instance, while the page index and title
	 * travel as arguments built by getPageArgs.
	 */
	public static RegSmartLockLeverLockP0_1Fragment newInstance(BaseActivity activity, RegSmartLockLeverLockFragment parentFragment, int index, String title) {
		final RegSmartLockLeverLockP0_1Fragment fragment = new RegSmartLockLeverLockP0_1Fragment();
		fragment.mParentActivity = activity;
		fragment.mParentFragment = parentFragment;
		fragment.setArguments(PageFragment.getPageArgs(index, title));
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View resultView = inflater.inflate(R.layout.registration_smart_lock_lever_lock_p0_1, container, false);
		
		// Array slots match the five ids in order, so a slot's index is the value stored in
		// mSelectedGroup.
		mIvGroups = new ImageView[5];
		
		mIvGroups[0] = ((ImageView) resultView.findViewById(R.id.view_place_selector_group_1));
		mIvGroups[1] = ((ImageView) resultView.findViewById(R.id.view_place_selector_group_2));
		mIvGroups[2] = ((ImageView) resultView.findViewById(R.id.view_place_selector_group_3));
		mIvGroups[3] = ((ImageView) resultView.findViewById(R.id.view_place_selector_group_4));
		mIvGroups[4] = ((ImageView) resultView.findViewById(R.id.view_place_selector_group_5));
		
		for(ImageView iv: mIvGroups) {
			iv.setOnClickListener(mOnClickListener);
		}
		// Runs right after inflation, so any selection already held in mSelectedGroup is redrawn
		// and the indicator matches it.
		updateButton();
		
		updateIndicator();

		return resultView;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Only delegates to the superclass.
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	//*********************************************************************************************
	// layouts
	//*********************************************************************************************
	
	private ImageView[] mIvGroups;
	
	
	//*********************************************************************************************
	// data
	//*********************************************************************************************

	private int mSelectedGroup = -1;
	
	/**
	 * A value of -1 means nothing is chosen; any value from 0 to 4 marks exactly one icon. For
	 * example, 2 selects only the third icon.
	 */
	private void updateButton() {
		for(int i=0; i<mIvGroups.length; i++) {
			ImageView iv = mIvGroups[i];
			if(mSelectedGroup >= 0) {
				iv.setSelected(mSelectedGroup == i);
			} else {
				iv.setSelected(false);
			}
		}
	}

	//*********************************************************************************************
	// click
	//*********************************************************************************************
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A click from any other id keeps the current choice, but the icons and indicator are
			// still refreshed.
			switch(v.getId()) {
				case R.id.view_place_selector_group_1: {
					mSelectedGroup = 0;
					break;
				}
				case R.id.view_place_selector_group_2: {
					mSelectedGroup = 1;
					break;
				}
				case R.id.view_place_selector_group_3: {
					mSelectedGroup = 2;
					break;
				}
				case R.id.view_place_selector_group_4: {
					mSelectedGroup = 3;
					break;
				}
				case R.id.view_place_selector_group_5: {
					mSelectedGroup = 4;
					break;
				}
			}

			updateButton();
			updateIndicator();
		}
	};

	@Override
	public boolean isEnabledNext() {
		// Clicks only ever set a value from 0 to 4, so once an icon is chosen this stays true.
		return mSelectedGroup != -1;
	}

	@Override
	public boolean onClickedNext() {
		// Nothing is sent before an icon is chosen, and returning false keeps the pager on this
		// page.
		if(isEnabledNext()) {

			// 데이터 전송
			mParentFragment.setNewDeviceInfoP0_1(mSelectedGroup);

			return true;
		}
		return false;
	}
	
	private void updateIndicator() {
		// The host may be null if this page was not built through newInstance. The left button is
		// always false, so from the first page the user can only move forward.
		if(isEnabledNext() && mParentFragment != null) {
			mParentFragment.updateIndicatorState(false, true);
		}
		else if(mParentFragment != null)
		{
			mParentFragment.updateIndicatorState(false, false);
		}
	}
}
