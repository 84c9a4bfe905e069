/*
 * Runs a multi-page smart lock registration flow. It shows a pager that cannot be swiped, with
 * pages supplied by one of two adapters chosen by the mode, plus a dot indicator and previous and
 * next buttons. Each page decides whether the user may go on, through isEnabledNext and
 * onClickedNext, and stores what it collects in the mTmp fields here, which later pages read back.
 * setMode must be called before the view is created, because getContentView reads the mode only
 * once. Confirming the last page sets the activity result and finishes the activity, while the
 * close button and back both ask for confirmation first.
 */
package com.alneza.smartliving.ui.newdeivce.lock;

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

public class RegSmartLockMiniLockFragment extends BaseFragment {
    /**
     * 0 selects the standard page adapter and 1 selects the alternative one; getContentView treats
     * any value other than 1 as 0.
     */
    private int mMode = 0;
    private RegistrationSmartLockMiniLockPageAdapterBase mPageAdapter;
    private SwipeViewPager mPager;
    private PageIndicator mPageIndicator;

    private LinearLayout mLlLeft;
    private ImageView mIvLeftImage;
    private TextView mTvLeftText;

    private LinearLayout mLlRight;
    private ImageView mIvRightImage;
    private TextView mTvRightText;

    public static void showFragment(BaseActivity parent) {
        // Any instance already on the back stack under this name is popped, together with
        // everything above it, so at most one registration flow is stacked.
        parent.getSupportFragmentManager().popBackStackImmediate("RegSmartLockMiniLockFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        RegSmartLockMiniLockFragment fragment = new RegSmartLockMiniLockFragment();
        fragment.mParentActivity = parent;
        fragment.setMode(0);
        BaseFragment.showFragment(parent, R.id.other_fragment, fragment, false);
    }

    public static void showSelectFragment(BaseActivity parent) {
        parent.getSupportFragmentManager().popBackStackImmediate("RegSmartLockMiniLockFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        RegSmartLockMiniLockFragment fragment = new RegSmartLockMiniLockFragment();
        fragment.mParentActivity = parent;
        fragment.setMode(1);
        BaseFragment.showFragment(parent, R.id.other_fragment, fragment, false);
    }


    public void setMode(int mode) {
        mMode = mode;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initAppBar();

        View rootView = inflater.inflate(R.layout.fragment_registration_smart_lock_mini_lock_pager, null, false);

        // init viewPager
        mPager = (SwipeViewPager) rootView.findViewById(R.id.registration_pager);
        // Swiping is turned off, so pages change only through the buttons and setCurrentItem
        // calls, after the current page has accepted onClickedNext.
        mPager.setSwipeEnable(false);

        if (mMode == 1) {
            // The mode is read here only, so a later setMode call does not change the pages of a
            // view that already exists.
            mPageAdapter = new RegistrationSmartLockMiniLock2PageAdapter(mParentActivity, getFragmentManager(), this);
        } else {
            mPageAdapter = new RegistrationSmartLockMiniLockPageAdapter(mParentActivity, getFragmentManager(), this);
        }
        mPager.setAdapter(mPageAdapter);
        // Page changes update the indicator buttons through mOnPageChangeListener.
        mPager.addOnPageChangeListener(mOnPageChangeListener);

        mPageIndicator = (PageIndicator) rootView.findViewById(R.id.pager_indicator_center);

        mLlLeft = (LinearLayout) rootView.findViewById(R.id.pager_indicator_left_previous);
        mLlLeft.setOnClickListener(mLeftListener);
        mTvLeftText = (TextView) rootView.findViewById(R.id.pager_indicator_left_previous_text);
        mIvLeftImage = (ImageView) rootView.findViewById(R.id.pager_indicator_left_previous_image);

        mLlRight = (LinearLayout) rootView.findViewById(R.id.pager_indicator_right_next);
        mLlRight.setOnClickListener(mRightListener);
        mTvRightText = (TextView) rootView.findViewById(R.id.pager_indicator_right_next_text);
        mIvRightImage = (ImageView) rootView.findViewById(R.id.pager_indicator_right_next_image);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after getContentView, when the pager and indicator views exist, so the indicator
        // can be bound and the first page selected.
        initViewPager();
    }


    @Override
    protected boolean isStaticFragment() {
        return true;
    }


    private void initAppBar() {
        setVisibleAppBar(true);
        setVisibleAppBarShadow(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);
        // The close button does not leave at once: it opens the same cancel confirmation that back
        // opens.
        setAppBarLeftImage(AppBar.LeftImageType.CLOSE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelRegDialog();
            }
        });

        String title = getResources().getString(R.string.registration_smart_lock_mini_lock_pager_title);
        setAppBarTitle(title);
    }


    private void initViewPager() {
        float dotSize = getResources().getDimension(R.dimen.page_indicator_dot);
        float dotPadding = getResources().getDimension(R.dimen.page_indicator_dot_padding);

        Context context = getContext();

        mPageIndicator.setmAnimationType(PageIndicator.AnimationType.NONE);
        mPageIndicator.setPadding(dotPadding);
        mPageIndicator.setRadius(dotSize);
        mPageIndicator.setStrokeColor(ContextCompat.getColor(context, R.color.forward_navigation_dot1));
        mPageIndicator.setSelectedColor(ContextCompat.getColor(context, R.color.forward_navigation_dot1));
        mPageIndicator.setUnselectedColor(ContextCompat.getColor(context, R.color.forward_navigation_dot2));
        // The indicator is bound to the pager after its look is set, so its dots follow the
        // current item.
        mPageIndicator.setViewPager(mPager);

        setPageIndex(0);
    }


    private void setPageIndex(final int pageIndex) {
        mPager.setCurrentItem(pageIndex);
    }


    public void setNextPage(final int currentPage) {
        // Moves one page forward from the index given, for example currentPage 1 shows item 2.
        mPager.setCurrentItem(currentPage + 1);
    }

    public void setCurrentItemPage(final int currentPage) {
        // Subtracts one from the value given, for example currentPage 3 shows item 2; with no
        // pager view yet it does nothing.
        if (mPager != null) mPager.setCurrentItem(currentPage - 1);
    }


    /**
     * Sets the enabled state of each button's container, text and image together, so every part of
     * a button looks enabled or disabled at the same time.
     */
    public void updateIndicatorState(boolean enabledLeft, boolean enabledRight) {
        if (mLlLeft != null) mLlLeft.setEnabled(enabledLeft);
        if (mLlRight != null) mLlRight.setEnabled(enabledRight);

        mTvLeftText.setEnabled(enabledLeft);
        mIvLeftImage.setEnabled(enabledLeft);

        mTvRightText.setEnabled(enabledRight);
        mIvRightImage.setEnabled(enabledRight);
    }

    public void setVisibleLeft(boolean show) {
        // INVISIBLE rather than GONE keeps the button's space in the layout, so the right button
        // stays where it is when the left one is hidden.
        if (mLlLeft != null) mLlLeft.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }


    public void setIndicatorRightText(int textResId) {
        mTvRightText.setText(textResId);
    }


    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The adapter may have no fragment registered for this position yet; in that case the
            // indicator is left as it is.
            PageFragment fragment = (PageFragment) mPageAdapter.getRegisteredFragment(position);
            if (fragment != null) {
                fragment.onPageSelected(position);

                boolean enabledRight = fragment.isEnabledNext();

                // On the first page the previous button is hidden and disabled; on any other page
                // it is shown and enabled. The next button always follows the page's
                // isEnabledNext.
                if (position == 0) {
                    setVisibleLeft(false);
                    updateIndicatorState(false, enabledRight);

                } else if (position == mPageAdapter.getLastPage()) {
                    setVisibleLeft(true);
                    updateIndicatorState(true, enabledRight);

                } else {
                    setVisibleLeft(true);
                    updateIndicatorState(true, enabledRight);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };


    private View.OnClickListener mLeftListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Returns without acting when isEnabledTouch(500) is false.
            if (!isEnabledTouch(500)) return;

            int currentItem = mPager.getCurrentItem();
            // Page 0 does nothing; any later page goes back one, for example from item 2 to item
            // 1.
            if (currentItem == 0) {
                // already on the first page

            } else if (currentItem == mPageAdapter.getLastPage()) {
                mPager.setCurrentItem(currentItem - 1);

            } else {
                mPager.setCurrentItem(currentItem - 1);
            }
        }
    };

    private View.OnClickListener mRightListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!isEnabledTouch(500)) return;

            int currentItem = mPager.getCurrentItem();

            PageFragment fragment = (PageFragment) mPageAdapter.getRegisteredFragment(currentItem);
            // The page checks and stores its own input in onClickedNext; a false result leaves the
            // pager where it is.
            if (fragment.onClickedNext()) {
                if (currentItem == mPageAdapter.getLastPage()) {
                    Intent intent = getActivity().getIntent();
                    // -1 is Activity.RESULT_OK, and the intent that started the activity is
                    // returned as the result data.
                    getActivity().setResult(-1, intent);
                    getActivity().finish();
                } else {
                    mPager.setCurrentItem(currentItem + 1);
                }
            }
        }
    };


    private void showCancelRegDialog() {
        OkCancelDialogFragment dialogFragment = CommonUI.createOkCancelDialog(R.string.registration_smart_lock_mini_lock_cancel_popup_title,
                R.string.registration_smart_lock_mini_lock_cancel_popup_message, R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming the cancel asks GroupManager to delete empty groups before
                        // the fragment closes. The cancel button has no listener.
                        GroupManager.getInstance().deleteEmptyGroup();
                        dialog.dismiss();
                        closeFragment();
                    }
                }, R.string.cancel, null, true);
        // Any exception from showing the dialog is printed and not propagated, so the press does
        // nothing in that case.
        try {
            dialogFragment.show(getFragmentManager(), "dinfo");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    public boolean onBackPressed() {
        // Back opens the same confirmation as the close button instead of leaving the flow
        // directly.
        showCancelRegDialog();
        return true;
    }


    /**
     * The index of the location image picked on the first page, or -1 while none has been picked;
     * the group page reads it directly to choose its picture and its new group's image.
     */
    int mTmpSelectedGroupImage = -1;


    public void setNewDeviceInfoP0_1(int groupImage) {
        mTmpSelectedGroupImage = groupImage;
    }


    String mTmpGroupId;

    /**
     * Stores the id of the group that the group name page created or reused.
     */
    public void setNewDeviceInfoP0_2(String groupId) {
        mTmpGroupId = groupId;
    }


    public void setNewDeviceInfoP0_3(String groupId) {
        mTmpGroupId = groupId;
    }


    int mTmpDeivceType;
    String mTmpDeviceName = "";

    /**
     * Stores the group id, device type and device name together, each replacing any earlier value.
     */
    public void setNewDeviceInfoP1(String groupId, int deviceType, String deviceName) {
        mTmpGroupId = groupId;
        mTmpDeivceType = deviceType;
        mTmpDeviceName = deviceName;
    }


    String mTmpModelCode;

    public void setModelCode(String modelCode) {
        mTmpModelCode = modelCode;
    }
}
