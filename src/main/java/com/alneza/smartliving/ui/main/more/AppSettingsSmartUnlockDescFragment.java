/*
 * Runs a two-page walkthrough driven by buttons and closes the parent activity when the last page
 * is confirmed. A nested FragmentStatePagerAdapter builds the two page fragments and records each
 * live instance by position. The shared right-button listener uses that record to ask the current
 * page, through onClickedNext, whether it may advance. Swiping is off, so the page changes only
 * through the back, next and confirm buttons or through setCurrentItemPage. Each page change
 * resets which of those three bottom buttons are shown and enabled.
 */
package com.alneza.smartliving.ui.main.more;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.commonui.view.PageIndicator;
import com.alneza.smartliving.commonui.view.SwipeViewPager;
import com.alneza.smartliving.ui.main.deviceset.DeviceSetSmartUnlockNewP1Fragment;
import com.alneza.smartliving.ui.main.deviceset.DeviceSetSmartUnlockNewP2Fragment;
import com.alneza.smartliving3.R;

public class AppSettingsSmartUnlockDescFragment extends BaseFragment {

    private AppSettingsSmartUnlockDescPageAdapter mPageAdapter;
    private SwipeViewPager mPager;
    private PageIndicator mPageIndicator;
    private LinearLayout mLlLeft;
    private LinearLayout mLlRight;
    private LinearLayout mLlRightConfirm;

    /**
     * Acts only on the second page; on the first page it does nothing and leaves the pager where
     * it is.
     */
    private View.OnClickListener mLeftListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPager.getCurrentItem() == 1) {
                mPager.setCurrentItem(0);
            }
        }
    };

    /**
     * Shared by the next and confirm buttons. The page fragment can veto first: if onClickedNext
     * returns false, nothing moves. Otherwise page 0 advances to page 1, and page 1 finishes the
     * whole parent activity, which ends the walkthrough.
     */
    private View.OnClickListener mRightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int currentPage = mPager.getCurrentItem();

            // Takes the live fragment from the adapter's registry instead of calling getItem,
            // which would build a new instance that is not attached.
            PageFragment pageFragment = (PageFragment) mPageAdapter.getRegisteredFragment(currentPage);
            boolean result = pageFragment.onClickedNext();
            if (!result) {
                return;
            }
            switch (currentPage) {
                case 0:
                    mPager.setCurrentItem(1);
                    break;
                case 1:
                    mParentActivity.finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initAppBar();
        View view = inflater.inflate(R.layout.fragment_smart_unlock_desc_pager, null, false);

        mPager = (SwipeViewPager) view.findViewById(R.id.smart_unlock_desc_pager);
        // With swiping off, every forward move goes through mRightListener and so through the
        // page's onClickedNext check.
        mPager.setSwipeEnable(false);
        // A limit of 2 covers both pages, so neither page is destroyed while the other is shown,
        // and both stay in the adapter's registry.
        mPager.setOffscreenPageLimit(2);
        // This fragment is passed in so the adapter can hand it to each page fragment's
        // newInstance.
        mPageAdapter = new AppSettingsSmartUnlockDescPageAdapter(mParentActivity, getFragmentManager(), this);
        mPager.setAdapter(mPageAdapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                if (position == 1) {
                    setIndicatorVisible(true, true);
                    updateIndicatorState(true, true);
                    setVisibleRightConfirm(true);
                } else {
                    setIndicatorVisible(false, true);
                    updateIndicatorState(false, true);
                    setVisibleRightConfirm(false);
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mPageIndicator = (PageIndicator) view.findViewById(R.id.pager_indicator_center);
        mLlLeft = (LinearLayout) view.findViewById(R.id.pager_indicator_left_previous);
        mLlLeft.setOnClickListener(mLeftListener);
        mLlRight = (LinearLayout) view.findViewById(R.id.pager_indicator_right_next);
        mLlRight.setOnClickListener(mRightListener);
        mLlRightConfirm = (LinearLayout) view.findViewById(R.id.pager_indicator_right_confirm);
        mLlRightConfirm.setOnClickListener(mRightListener);

        // Runs last because it configures mPageIndicator and the button layouts, which are looked
        // up just above.
        initViewPager();
        return view;
    }

    private void initAppBar() {
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);
        setAppBarLeftImage(AppBar.LeftImageType.CLOSE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mParentActivity.finish();
            }
        });
        setAppBarTitle(getResources().getString(R.string.APP_BAR_TITLE_49_6));
        setVisibleAppBarShadow(true);
    }

    /**
     * Gives the indicator dots a fixed size, spacing and colours with no animation and binds them
     * to the pager. It then puts the screen in its page-0 state, with next shown and confirm and
     * back hidden.
     */
    private void initViewPager() {
        Resources res = getResources();
        float dotSize = res.getDimension(R.dimen.page_indicator_dot);
        float dotPadding = res.getDimension(R.dimen.page_indicator_dot_padding);
        mPageIndicator.setmAnimationType(PageIndicator.AnimationType.NONE);
        mPageIndicator.setPadding(dotPadding);
        mPageIndicator.setRadius(dotSize);
        Context baseContext = getContext();
        mPageIndicator.setStrokeColor(ContextCompat.getColor(baseContext, R.color.forward_navigation_dot1));
        mPageIndicator.setSelectedColor(ContextCompat.getColor(baseContext, R.color.forward_navigation_dot1));
        mPageIndicator.setUnselectedColor(ContextCompat.getColor(baseContext, R.color.forward_navigation_dot2));
        mPageIndicator.setViewPager(mPager);
        mPageIndicator.setSelection(0);
        setPageIndex(0);
        setIndicatorVisible(false, true);
    }

    /**
     * Makes the next/confirm pair match the target page before moving there: index 1 shows
     * confirm, and any other index shows next.
     */
    private void setPageIndex(int index) {
        if (index == 1) {
            setVisibleRightConfirm(true);
        } else {
            setVisibleRightConfirm(false);
        }

        mPager.setCurrentItem(index);
    }

    /**
     * Takes a 1-based page number, matching the numbers the adapter gives each page, so page 2
     * selects pager item 1. Does nothing before getContentView has created the pager.
     */
    public void setCurrentItemPage(int page) {
        if (mPager != null) {
            mPager.setCurrentItem(page - 1);
        }
    }

    /**
     * GONE also frees the button's space. The null checks let this run before the views have been
     * looked up.
     */
    private void setIndicatorVisible(boolean left, boolean right) {
        if (mLlLeft != null) {
            mLlLeft.setVisibility((left) ? View.VISIBLE : View.GONE);
        }
        if (mLlRight != null) {
            mLlRight.setVisibility((right) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Changes only the enabled state of back and next, not their visibility, and never touches
     * confirm.
     */
    public void updateIndicatorState(boolean leftEnabled, boolean rightEnabled) {
        if (mLlLeft != null) {
            mLlLeft.setEnabled(leftEnabled);
        }
        if (mLlRight != null) {
            mLlRight.setEnabled(rightEnabled);
        }
    }

    /**
     * Next and confirm share one slot, so exactly one of them is visible after this call. If
     * either view is still null, nothing changes.
     */
    public void setVisibleRightConfirm(boolean isConfirm) {
        if (mLlRight != null && mLlRightConfirm != null) {
            if (isConfirm) {
                mLlRightConfirm.setVisibility(View.VISIBLE);
                mLlRight.setVisibility(View.GONE);
            } else {
                mLlRightConfirm.setVisibility(View.GONE);
                mLlRight.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the two page fragments and keeps a map from position to each fragment currently
     * instantiated, which the outer fragment uses to reach the visible page.
     */
    public static class AppSettingsSmartUnlockDescPageAdapter extends FragmentStatePagerAdapter {
        private static final int mPageCount = 2;
        private BaseActivity mParentActivity;
        private AppSettingsSmartUnlockDescFragment mPagerFragment;
        /**
         * Filled in instantiateItem and cleared in destroyItem, so it holds only the fragments the
         * pager currently has.
         */
        private SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public AppSettingsSmartUnlockDescPageAdapter(BaseActivity parentActivity,
                                                     FragmentManager fm,
                                                     AppSettingsSmartUnlockDescFragment pagerFragment) {
            super(fm);
            mParentActivity = parentActivity;
            mPagerFragment = pagerFragment;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // super either returns the fragment the manager already holds for this position or
            // creates one through getItem; recording the returned object covers both cases.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removed here so the map never keeps a fragment the pager has released.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        /**
         * Page numbers given to the fragments are 1-based: position 0 becomes page 1 and "1", and
         * position 1 becomes page 2 and "2". The pager asks only for positions below getCount, so
         * the null branch is not reached through it.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return DeviceSetSmartUnlockNewP1Fragment.newInstance(mParentActivity, mPagerFragment, position + 1, String.valueOf(position + 1));
                case 1:
                    return DeviceSetSmartUnlockNewP2Fragment.newInstance(mParentActivity, mPagerFragment, position + 1, String.valueOf(position + 1));
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return mPageCount;
        }
    }
}
