/*
 * Runs a three-page wizard in a pager whose pages change through on-screen back, next and confirm
 * buttons rather than swipes. showFragment clears the activity's back stack and adds a new
 * instance carrying a location and a zero-based start page. getContentView builds the app bar,
 * pager and buttons, then initViewPager styles the dot indicator and jumps to the start page. The
 * inner adapter records each live page fragment by position, so the page-change listener and the
 * next/confirm listener can ask the current page for isEnabledNext and onClickedNext. Page 0 hides
 * the back button, and page 2 shows confirm in place of next.
 */
package com.alneza.smartliving.ui.main.deviceset;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.commonui.view.PageIndicator;
import com.alneza.smartliving.commonui.view.SwipeViewPager;
import com.alneza.smartliving3.R;

public class DeviceSetSmartUnlockNewFragment extends BaseFragment {

    public LatLng mSavedLoc;
    /**
     * Zero-based page index read by initViewPager; it must be set before the view is created, as
     * showFragment does.
     */
    public int mStartPage;

    private SwipeViewPager mPager;
    private DeviceSetSmartUnlockPageAdapter mPageAdapter;
    private PageIndicator mPageIndicator;
    private LinearLayout mLlLeft, mLlRight, mLlRightConfirm;

    /**
     * Pops every back-stack entry, including the bottom one, before adding, so the new wizard
     * replaces any fragments stacked earlier in this activity.
     */
    public static void showFragment(DeviceSetSmartUnlockNewActivity mParentActivity, LatLng location, int startPage) {
        mParentActivity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        DeviceSetSmartUnlockNewFragment fragment = new DeviceSetSmartUnlockNewFragment();
        fragment.mParentActivity = mParentActivity;
        fragment.mSavedLoc = location;
        fragment.mStartPage = startPage;
        showFragment(mParentActivity, R.id.main_fragment, fragment, true);
    }

    @Nullable
    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initAppBar();
        // Inflated with a null root, so the layout's root layout params are not resolved against a
        // parent here.
        View view = inflater.inflate(R.layout.fragment_device_set_smart_unlock_new_pager, null, false);

        mPager = view.findViewById(R.id.set_smart_unlock_pager);
        // With swiping off, page changes come only from the button listeners, setCurrentItemPage
        // and the start-page jump.
        mPager.setSwipeEnable(false);
        // A limit of 3 on each side covers all three pages, so once created they stay instantiated
        // and registered instead of being destroyed when the user moves two pages away.
        mPager.setOffscreenPageLimit(3);
        mPageAdapter = new DeviceSetSmartUnlockPageAdapter(mParentActivity, getChildFragmentManager(), this);
        mPager.setAdapter(mPageAdapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                printLog("ViewPager", "onPageScrolled");
            }

            @Override
            public void onPageSelected(int position) {
                printLog("ViewPager", "onPageSelected");

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The lookup returns null if the adapter has not instantiated this
                        // position yet; in that case the buttons are left as they were.
                        PageFragment fragment = (PageFragment) mPageAdapter.getRegisteredFragment(position);
                        if (fragment != null) {
                            fragment.onPageSelected(position);
                            boolean nextEnable = fragment.isEnabledNext();
                            // Back is hidden on page 0 and enabled on pages 1 and 2; next takes
                            // its enabled state from the page. setVisibleRightConfirm runs last
                            // because it overrides the next button's visibility set just before
                            // it.
                            switch (position) {
                                case 0: {
                                    setIndicatorVisible(false, true);
                                    updateIndicatorState(false, nextEnable);
                                    setVisibleRightConfirm(false);
                                    break;
                                }
                                case 1: {
                                    setIndicatorVisible(true, true);
                                    updateIndicatorState(true, nextEnable);
                                    setVisibleRightConfirm(false);
                                    break;
                                }
                                case 2: {
                                    setIndicatorVisible(true, true);
                                    updateIndicatorState(true, nextEnable);
                                    setVisibleRightConfirm(true);
                                    break;
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                printLog("ViewPager", "onPageScrollStateChanged");
            }
        });

        mPageIndicator = view.findViewById(R.id.pager_indicator_center);
        mLlLeft = view.findViewById(R.id.pager_indicator_left_previous);
        mLlLeft.setOnClickListener(mLeftListener);
        mLlRight = view.findViewById(R.id.pager_indicator_right_next);
        mLlRight.setOnClickListener(mRightListener);
        // Confirm shares the next listener, so on the last page the page's onClickedNext still
        // runs, but no page change follows because only positions 0 and 1 advance.
        mLlRightConfirm = view.findViewById(R.id.pager_indicator_right_confirm);
        mLlRightConfirm.setOnClickListener(mRightListener);

        // Must come after the findViewById calls, since it uses mPager and mPageIndicator.
        initViewPager();

        return view;
    }

    private void initAppBar() {
        setVisibleAppBar(true);
        setVisibleAppBarShadow(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);
        setAppBarLeftImage(AppBar.LeftImageType.CLOSE, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    getParentActivity().finish();
                } catch (Exception e) {
                }
            }
        });
        setAppBarTitle(getResources().getString(R.string.APP_BAR_TITLE_33_1));
    }

    /**
     * Sizes and colours the indicator dots from resources, binds the indicator to the pager, then
     * selects mStartPage on both the indicator and the pager.
     */
    private void initViewPager() {
        float indicatorRadius = getResources().getDimension(R.dimen.page_indicator_dot);
        float indicatorRadiusPadding = getResources().getDimension(R.dimen.page_indicator_dot_padding);

        mPageIndicator.setmAnimationType(PageIndicator.AnimationType.NONE);
        mPageIndicator.setPadding(indicatorRadiusPadding);
        mPageIndicator.setRadius(indicatorRadius);

        Context context = getContext();
        mPageIndicator.setStrokeColor(ContextCompat.getColor(context, R.color.forward_navigation_dot1));
        mPageIndicator.setSelectedColor(ContextCompat.getColor(context, R.color.forward_navigation_dot1));
        mPageIndicator.setUnselectedColor(ContextCompat.getColor(context, R.color.forward_navigation_dot2));
        mPageIndicator.setViewPager(mPager);
        mPageIndicator.setSelection(mStartPage);

        setPageIndex(mStartPage);
    }

    /**
     * Sets the confirm button directly because the page-change listener only adjusts buttons for a
     * page whose fragment is already registered. For example, page 2 shows confirm and hides next,
     * and any other page does the reverse.
     */
    private void setPageIndex(int page) {
        if (page == 2) {
            setVisibleRightConfirm(true);
        } else {
            setVisibleRightConfirm(false);
        }
        mPager.setCurrentItem(page);
    }

    /**
     * Takes a one-based page number: setCurrentItemPage(3) selects index 2, the confirm page. It
     * does nothing before the view has been created.
     */
    public void setCurrentItemPage(int page) {
        if (mPager != null) {
            mPager.setCurrentItem(page - 1);
        }
    }

    /**
     * Controls visibility, GONE or VISIBLE, while updateIndicatorState controls only the enabled
     * state. The null checks let both be called before the buttons exist.
     */
    private void setIndicatorVisible(boolean left, boolean right) {
        if (mLlLeft != null) {
            mLlLeft.setVisibility(left ? View.VISIBLE : View.GONE);
        }
        if (mLlRight != null) {
            mLlRight.setVisibility(right ? View.VISIBLE : View.GONE);
        }
    }

    public void updateIndicatorState(boolean left, boolean right) {
        if (mLlLeft != null) {
            mLlLeft.setEnabled(left);
        }
        if (mLlRight != null) {
            mLlRight.setEnabled(right);
        }
    }

    /**
     * Next and confirm are never both visible after this call; nothing changes unless both views
     * have been found.
     */
    public void setVisibleRightConfirm(boolean confirm) {
        if ((mLlRight != null) && (mLlRightConfirm != null)) {
            if (confirm) {
                mLlRightConfirm.setVisibility(View.VISIBLE);
                mLlRight.setVisibility(View.GONE);
            } else {
                mLlRightConfirm.setVisibility(View.GONE);
                mLlRight.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Steps back one page from index 2 or 1; on index 0 there is no matching case, so a click does
     * nothing.
     */
    private View.OnClickListener mLeftListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int item = mPager.getCurrentItem();
                    switch (item) {
                        case 2: {
                            mPager.setCurrentItem(1);
                            break;
                        }
                        case 1: {
                            mPager.setCurrentItem(0);
                            break;
                        }
                    }
                }
            });
        }
    };

    /**
     * Advances only when the current page's onClickedNext returns true, which lets a page refuse
     * to move on. For example, on index 1 a true result selects index 2.
     */
    private View.OnClickListener mRightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int item = mPager.getCurrentItem();
                    PageFragment fragment = (PageFragment) mPageAdapter.getRegisteredFragment(item);
                    if (fragment.onClickedNext()) {
                        switch (item) {
                            case 0: {
                                mPager.setCurrentItem(1);
                                break;
                            }
                            case 1: {
                                mPager.setCurrentItem(2);
                                break;
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * A FragmentStatePagerAdapter that also keeps a position-to-fragment map, so the host can
     * reach the page currently shown.
     */
    public static class DeviceSetSmartUnlockPageAdapter extends FragmentStatePagerAdapter {

        /**
         * Filled in instantiateItem and emptied in destroyItem, so it holds only pages the adapter
         * currently has live.
         */
        private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
        /**
         * Matches the three cases in getItem and the 0 to 2 positions handled by the host's
         * listeners.
         */
        private static final int mPageCount = 3;
        private BaseActivity mParentActivity;
        private DeviceSetSmartUnlockNewFragment mPagerFragment;

        public DeviceSetSmartUnlockPageAdapter(BaseActivity activity, FragmentManager fm, DeviceSetSmartUnlockNewFragment fragment) {
            super(fm);
            mParentActivity = activity;
            mPagerFragment = fragment;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The superclass returns an existing or state-restored fragment, or else calls
            // getItem. Recording the fragment here captures all three cases, which overriding
            // getItem alone would miss.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed before destruction so getRegisteredFragment returns null for a page that is
            // going away.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        @Override
        public Fragment getItem(int page) {
            switch (page) {
                case 0: {
                    return DeviceSetSmartUnlockNewP1Fragment.newInstance(mParentActivity, mPagerFragment, 1, "1");
                }
                case 1: {
                    return DeviceSetSmartUnlockNewP2Fragment.newInstance(mParentActivity, mPagerFragment, 2, "2");
                }
                case 2: {
                    return DeviceSetSmartUnlockNewP3Fragment_New.newInstance(mParentActivity, mPagerFragment, 3, "3");
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            return mPageCount;
        }
    }

}// end DeviceSetSmartUnlockNewFragment{} class
