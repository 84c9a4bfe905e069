/*
 * Hosts a paged lever lock registration wizard. The static show method picks the mode: 0 from
 * showFragment and 1 from showSelectFragment. The mode decides which page adapter builds the
 * pages. Swiping is off, so pages move only through the left and right indicator buttons. The
 * right button first asks the current PageFragment to accept the page through onClickedNext; on
 * the last page it returns RESULT_OK to the activity and finishes it. Pages hand their data back
 * through the setNewDeviceInfo and setModelCode setters and drive the buttons through
 * updateIndicatorState. Both close and back open a cancel dialog, which deletes an empty group and
 * closes the wizard.
 */
package com.alneza.smartliving.ui.newdeivce.lock;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving.commonui.popup.OkCancelDialogFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.commonui.view.PageIndicator;
import com.alneza.smartliving.commonui.view.SwipeViewPager;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving3.R;

public class RegSmartLockLeverLockFragment extends BaseFragment {

	@Override
	protected boolean isStaticFragment() {
		return true;
	}

	//*********************************************************************************************
	// Fragment show method
	//*********************************************************************************************
	
	public static void showFragment(BaseActivity activity) {
		// Popping by this class name, inclusive, removes any earlier instance of the wizard and
		// everything above it before the new one is added.
		FragmentManager fm = activity.getSupportFragmentManager();
		fm.popBackStackImmediate("RegSmartLockLeverLockFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		RegSmartLockLeverLockFragment fragment = new RegSmartLockLeverLockFragment();
		fragment.mParentActivity = activity;
		fragment.setMode(0);
		BaseFragment.showFragment(activity, R.id.other_fragment, fragment, false);
	}
	
	/**
	 * Same as showFragment except for mode 1, which makes getContentView build the second page
	 * adapter.
	 */
	public static void showSelectFragment(BaseActivity activity) {
		FragmentManager fm = activity.getSupportFragmentManager();
		fm.popBackStackImmediate("RegSmartLockLeverLockFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		RegSmartLockLeverLockFragment fragment = new RegSmartLockLeverLockFragment();
		fragment.mParentActivity = activity;
		fragment.setMode(1);
		BaseFragment.showFragment(activity, R.id.other_fragment, fragment, false);
	}
	
	//*********************************************************************************************
	// variable
	//*********************************************************************************************
	
	private int mMode = 0;
	
	/**
	 * Must be called before getContentView, because mMode is read only when the adapter is
	 * created.
	 */
	public void setMode(int _mode) {
		mMode = _mode;
	}
	
	//*********************************************************************************************
	// Fragment layout
	//*********************************************************************************************
	
	@Override
	protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initAppBar();

		View resultView = inflater.inflate(R.layout.fragment_registration_smart_lock_lever_lock_pager, null, false);
		
		mPager = (SwipeViewPager) resultView.findViewById(R.id.registration_pager);
		// With swiping off, a page can change only through the buttons, so the right button always
		// lets the current page validate before the pager advances.
		mPager.setSwipeEnable(false);
		
		if(mMode == 1) {
			// The host fragment is passed in so the pages can call back into it, for example
			// through updateIndicatorState or the data setters.
			mPageAdapter = new RegistrationSmartLockLeverLock2PageAdapter(mParentActivity, getFragmentManager(), this);
		} else {
			mPageAdapter = new RegistrationSmartLockLeverLockPageAdapter(mParentActivity, getFragmentManager(), this);
		}
		mPager.setAdapter(mPageAdapter);
		mPager.addOnPageChangeListener(mOnPageChangeListener);
		
		mPageIndicator = (PageIndicator) resultView.findViewById(R.id.pager_indicator_center);
		mLlLeft = (LinearLayout) resultView.findViewById(R.id.pager_indicator_left_previous);
		mLlLeft.setOnClickListener(mLeftListener);
		mTvLeftText = (TextView) resultView.findViewById(R.id.pager_indicator_left_previous_text);
		mIvLeftImage = (ImageView) resultView.findViewById(R.id.pager_indicator_left_previous_image);
		mLlRight = (LinearLayout) resultView.findViewById(R.id.pager_indicator_right_next);
		mLlRight.setOnClickListener(mRightListener);
		mTvRightText = (TextView) resultView.findViewById(R.id.pager_indicator_right_next_text);
		mIvRightImage = (ImageView) resultView.findViewById(R.id.pager_indicator_right_next_image);
		
		return resultView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after getContentView has found mPager and mPageIndicator; called earlier, those
		// fields would still be null.
		initViewPager();
	}
	
	private void initAppBar() {
		setVisibleAppBar(true);
		setVisibleAppBarShadow(true);
		setAppBarTheme(AppBar.AppBarTheme.LIGHT);
		setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);
		setAppBarLeftImage(AppBar.LeftImageType.CLOSE, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showCancelRegDialog();
			}
		});
		setAppBarTitle(getResources().getString(R.string.registration_smart_lock_lever_lock_pager_title));
	}
		
	private void initViewPager() {
		float radius = getResources().getDimension(R.dimen.page_indicator_dot);
		float dotPadding = getResources().getDimension(R.dimen.page_indicator_dot_padding);

		mPageIndicator.setmAnimationType(PageIndicator.AnimationType.NONE);
		mPageIndicator.setPadding(dotPadding);
		mPageIndicator.setRadius(radius);
		
		Context context = getContext();
		mPageIndicator.setStrokeColor(ContextCompat.getColor(context, R.color.forward_navigation_dot1));
		// The selected dot and the stroke share one color, and unselected dots use a second color.
		mPageIndicator.setSelectedColor(ContextCompat.getColor(context, R.color.forward_navigation_dot1));
		mPageIndicator.setUnselectedColor(ContextCompat.getColor(context, R.color.forward_navigation_dot2));
		
		mPageIndicator.setViewPager(mPager);
		setPageIndex(0);
	}
	
	//*********************************************************************************************
	// layouts
	//*********************************************************************************************
	
	private RegistrationSmartLockLeverLockPageAdapterBase mPageAdapter;
	private SwipeViewPager mPager;
	private PageIndicator mPageIndicator;
	private LinearLayout mLlLeft;
	private TextView mTvLeftText;
	private ImageView mIvLeftImage;
	private LinearLayout mLlRight;
	private TextView mTvRightText;
	private ImageView mIvRightImage;
	
	private void setPageIndex(int index) {
		mPager.setCurrentItem(index);
	}
	
	public void setNextPage(int curpage) {
		// curpage is the zero-based current index; for example, 2 moves the pager to index 3.
		mPager.setCurrentItem(curpage + 1);
	}
	
	/**
	 * curpage is one-based here: passing 1 shows index 0. The null check allows pages to call this
	 * before the pager exists.
	 */
	public void setCurrentItemPage(int curpage) {
		if(mPager != null) {
			mPager.setCurrentItem(curpage-1);
		}
	}
	
	/**
	 * Disables the container together with its text and icon, so the control both looks disabled
	 * and, being a disabled view, no longer fires its click listener.
	 */
	public void updateIndicatorState(boolean isLeft, boolean isRight) {
		if(mLlLeft != null) {
			mLlLeft.setEnabled(isLeft);
		}
		if(mLlRight != null) {
			mLlRight.setEnabled(isRight);
		}
		mTvLeftText.setEnabled(isLeft);
		mIvLeftImage.setEnabled(isLeft);
		mTvRightText.setEnabled(isRight);
		mIvRightImage.setEnabled(isRight);
	}

	public void setVisibleLeft(boolean isVisibility) {
		if(mLlLeft != null) {
			// INVISIBLE rather than GONE keeps the left button's space, so the right button does
			// not move.
			mLlLeft.setVisibility(isVisibility ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	public void setIndicatorRightText(int strId) {
		mTvRightText.setText(strId);
	}
	
	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		@Override
		public void onPageSelected(int position) {
			// The adapter may not have created the page yet; in that case the indicator keeps its
			// previous state.
			PageFragment pageFragment = (PageFragment)mPageAdapter.getRegisteredFragment(position);
			if(pageFragment != null) {
				pageFragment.onPageSelected(position);
				// The right button follows the page's own isEnabledNext. The left button is hidden
				// and disabled on page 0 and shown and enabled on every later page.
				boolean isRight = pageFragment.isEnabledNext();
				
				if(position == 0) {
					setVisibleLeft(false);
					updateIndicatorState(false, isRight);
				} else if(position == mPageAdapter.getLastPage()) {
					setVisibleLeft(true);
					updateIndicatorState(true, isRight);
				} else {
					setVisibleLeft(true);
					updateIndicatorState(true, isRight);
				}
			}
		}
		@Override public void onPageScrollStateChanged(int state) {}
	};
	
	private View.OnClickListener mLeftListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks rejected by isEnabledTouch(500) leave the pager where it is.
			if(!isEnabledTouch(500)) return;
			
			int cur = mPager.getCurrentItem();
			
			// Going back never asks the page to validate; on page 0 the click does nothing.
			if(cur == 0) {
				// disable
			} else if(cur == mPageAdapter.getLastPage()) {
				mPager.setCurrentItem(cur-1);
			} else {
				mPager.setCurrentItem(cur-1);
			}
		}
	};
	
	private View.OnClickListener mRightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!isEnabledTouch(500)) return;
			
			int cur = mPager.getCurrentItem();
			PageFragment pageFragment = (PageFragment)mPageAdapter.getRegisteredFragment(cur);
			// The page validates and stores its data in onClickedNext, and the wizard moves only
			// when it returns true.
			if(pageFragment.onClickedNext()) {
				// On the last page the activity's own intent is returned with RESULT_OK and the
				// activity finishes, which ends the whole registration.
				if(cur == mPageAdapter.getLastPage()) {
					Intent intent = getActivity().getIntent();
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				} else {
					mPager.setCurrentItem(cur+1);
				}
			}
		}
	};
	
	//*********************************************************************************************
	// cancel dialog
	//*********************************************************************************************

	private void showCancelRegDialog() {
		OkCancelDialogFragment dialogFragment = CommonUI.createOkCancelDialog(
				R.string.registration_smart_lock_lever_lock_cancel_popup_title,
				R.string.registration_smart_lock_lever_lock_cancel_popup_message,
				R.string.ok, new DialogInterface.OnClickListener() {
					// OK first deletes the group through GroupManager if it is empty, then
					// dismisses the dialog and closes this fragment.
					@Override
					public void onClick(DialogInterface dialog, int id) {

						// 빈그룹일 경우 그룹을 삭제
						GroupManager.getInstance().deleteEmptyGroup();
						
						dialog.dismiss();
						closeFragment();
					}
				},
				R.string.cancel, null, true
		);
		// Exceptions from show, such as those raised once the fragment state is already saved, are
		// printed, and no dialog appears.
		try {
			dialogFragment.show(getFragmentManager(), "dinfo");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onBackPressed() {
		// Back never leaves the wizard directly; it opens the same cancel dialog as the close
		// button and always returns true.
		showCancelRegDialog();
		return true;
	}
	
	//*********************************************************************************************
	// new device info
	//*********************************************************************************************
	
	// 1 set data
	int mTmpSelectedGroupImage = -1;		// 그룹 아이콘 인덱스
	
	// 2 set data
	String mTmpGroupId;						// 그룹 아이디
	/**
	 * Filled through setModelCode, separately from the page setters.
	 */
	String mTmpModelCode;					// 모델
	
	// 3 set data
	int mTmpDeivceType;					// 디바이스 타입
	/**
	 * Starts as an empty string, so the name is non-null until setNewDeviceInfoP1 assigns another
	 * value.
	 */
	String mTmpDeviceName = "";			// 디바이스 이름
	
	public void setNewDeviceInfoP0_1(int index) {
		// The P0_1 page calls this only after an icon is chosen, so the value is 0 to 4.
		mTmpSelectedGroupImage = index;
	}

	public void setNewDeviceInfoP0_2(String gid) {
		// This setter and setNewDeviceInfoP0_3 both write mTmpGroupId, so whichever runs last
		// wins.
		mTmpGroupId = gid;
	}
	
	public void setNewDeviceInfoP0_3(String gid) {
		mTmpGroupId = gid;
	}
	
	public void setNewDeviceInfoP1(String groupId, int deviceType, String deviceName) {
		// Also overwrites any group id stored earlier by the P0 setters.
		mTmpGroupId = groupId;
		mTmpDeivceType = deviceType;
		mTmpDeviceName = deviceName;
	}
	
	public void setModelCode(String modelCode) {
		mTmpModelCode = modelCode;
	}
}
