/*
 * Runs a six-step registration wizard inside a view pager, with an app bar that can close it and a
 * bottom bar holding a dot indicator and previous/next buttons. The pager never creates pages
 * directly: the nested adapter builds the six page fragments on demand and records each live
 * instance by position, so the host can reach the current page. Each page change asks that page
 * whether "next" is enabled and updates the buttons to match. A "next" press first asks the
 * current page through onClickedNext; on the last page it finishes the activity with RESULT_OK,
 * otherwise it advances one page.
 */
package com.alneza.smartliving.ui.newdeivce.hub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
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
import com.alneza.smartliving.ui.main.home.DeviceData;

public class RegSmartHubBridgeFragment extends BaseFragment {

    public Fragment mParentFragment;
    public Fragment mOwnerFragment;

    private SwipeViewPager mPager;

    private ConstraintLayout mClIndicatorBase;
    private LinearLayout mLlLeft;
    private TextView mTvLeftText;
    private ImageView mIvLeftImage;
    private PageIndicator mPageIndicator;
    private LinearLayout mLlRight;
    private TextView mTvRightText;
    private ImageView mIvRightImage;

    private RegistrationSmartHubBridgePageAdapter mPageAdapter;

    /**
     * Values are assigned straight to fields rather than passed as arguments; the new fragment is
     * then placed in the other_fragment container of the given activity.
     */
    public static void showFragment(BaseActivity parentActivity, BaseFragment ownerFragment, BaseFragment parentFragment) {
        RegSmartHubBridgeFragment bridgeFragment = new RegSmartHubBridgeFragment();
        bridgeFragment.mParentActivity = parentActivity;

        bridgeFragment.mOwnerFragment = ownerFragment;
        bridgeFragment.mParentFragment = parentFragment;

        showFragment(parentActivity, com.alneza.smartliving3.R.id.other_fragment, bridgeFragment, false);
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {

        // The app bar is set up before inflation, so it is ready by the time the returned view is
        // attached.
        initAppBar();

        // Inflated without a parent, so layout params from a container are not applied to the
        // root.
        View view = inflater.inflate(com.alneza.smartliving3.R.layout.fragment_registration_smart_hub_bridge_pager, null, false);

        mPager = (SwipeViewPager) view.findViewById(com.alneza.smartliving3.R.id.registration_pager);
        // Swiping is switched off here, so page moves in this class come from the left/right
        // listeners and setPageIndex.
        mPager.setSwipeEnable(false);
        // ViewPager treats any limit below 1 as 1, so the neighbours of the current page stay
        // instantiated and remain in the adapter's registered map.
        mPager.setOffscreenPageLimit(0);

        // Pages are added to the activity's own fragment manager, not a child manager of this
        // fragment; the adapter also receives this host so some pages can reach it.
        mPageAdapter = new RegistrationSmartHubBridgePageAdapter(mParentActivity,
                mParentActivity.getSupportFragmentManager(), this);

        mPager.setAdapter(mPageAdapter);
        // Registered before the buttons are looked up; onPageSelected uses those button views, so
        // it must not run before this method completes.
        mPager.addOnPageChangeListener(mOnPageChangeListener);


        mClIndicatorBase = (ConstraintLayout) view.findViewById(com.alneza.smartliving3.R.id.registration_page_indicator_base);
        mPageIndicator = (PageIndicator) view.findViewById(com.alneza.smartliving3.R.id.pager_indicator_center);

        mLlLeft = (LinearLayout) view.findViewById(com.alneza.smartliving3.R.id.pager_indicator_left_previous);
        mLlLeft.setOnClickListener(mLeftListener);
        mTvLeftText = (TextView) view.findViewById(com.alneza.smartliving3.R.id.pager_indicator_left_previous_text);
        mIvLeftImage = (ImageView) view.findViewById(com.alneza.smartliving3.R.id.pager_indicator_left_previous_image);

        mLlRight = (LinearLayout) view.findViewById(com.alneza.smartliving3.R.id.pager_indicator_right_next);
        mLlRight.setOnClickListener(mRightListener);
        mTvRightText = (TextView) view.findViewById(com.alneza.smartliving3.R.id.pager_indicator_right_next_text);
        mIvRightImage = (ImageView) view.findViewById(com.alneza.smartliving3.R.id.pager_indicator_right_next_image);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after getContentView, because it needs the pager and indicator found there and a
        // context for the colour lookups.
        initViewPager();
    }

    private void initAppBar() {
        setVisibleAppBar(true);
        setVisibleAppBarShadow(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);
        setAppBarLeftImage(AppBar.LeftImageType.CLOSE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });
        setAppBarTitle(getResources().getString(com.alneza.smartliving3.R.string.APP_BAR_TITLE_54_1));
    }

    private void initViewPager() {

        // Both values are read from dimension resources in pixels and passed to the indicator as
        // floats.
        float dotSize = getResources().getDimension(com.alneza.smartliving3.R.dimen.page_indicator_dot);
        float dotPadding = getResources().getDimension(com.alneza.smartliving3.R.dimen.page_indicator_dot_padding);

        mPageIndicator.setmAnimationType(PageIndicator.AnimationType.NONE);
        mPageIndicator.setPadding(dotPadding);
        mPageIndicator.setRadius(dotSize);
        mPageIndicator.setStrokeColor(ContextCompat.getColor(getContext(), com.alneza.smartliving3.R.color.forward_navigation_dot1));
        // Stroke and selected dots share one colour; only unselected dots use the second colour.
        mPageIndicator.setSelectedColor(ContextCompat.getColor(getContext(), com.alneza.smartliving3.R.color.forward_navigation_dot1));
        mPageIndicator.setUnselectedColor(ContextCompat.getColor(getContext(), com.alneza.smartliving3.R.color.forward_navigation_dot2));
        mPageIndicator.setViewPager(mPager);

        // Shows page 0 once the indicator is bound to the pager.
        setPageIndex(0);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Results go only to the page currently shown; if that page has no live instance in the
        // adapter, the result is dropped.
        int currentIndex = mPager.getCurrentItem();
        PageFragment currentFragment =
                (PageFragment) mPageAdapter.getRegisteredFragment(currentIndex);

        if (currentFragment != null) {
            currentFragment.onFragmentResult(requestCode, resultCode, data);
        }
    }

    public void setPageIndex(int page) {
        mPager.setCurrentItem(page);
    }

    /**
     * Enables or disables each button container together with its text and image, so the child
     * views render in the same state as the clickable container. Only the containers are
     * null-checked; the children are assumed to exist.
     */
    public void updateIndicatorState(boolean bLeftEnable, boolean bRightEnable) {
        if (mLlLeft != null) {
            mLlLeft.setEnabled(bLeftEnable);
        }
        if (mLlRight != null) {
            mLlRight.setEnabled(bRightEnable);
        }
        mTvLeftText.setEnabled(bLeftEnable);
        mIvLeftImage.setEnabled(bLeftEnable);
        mTvRightText.setEnabled(bRightEnable);
        mIvRightImage.setEnabled(bRightEnable);
    }

    /**
     * GONE removes the whole bottom bar from layout, unlike hideIndicatorButton, which uses
     * INVISIBLE so the dots keep their place.
     */
    public void hideIndicator() {
        mClIndicatorBase.setVisibility(View.GONE);
    }

    public void hideIndicatorButton() {
        if (mLlLeft != null) {
            mLlLeft.setVisibility(View.INVISIBLE);
        }
        if (mLlRight != null) {
            mLlRight.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A hidden button is set to INVISIBLE, not GONE, so the indicator stays centred between the
     * two slots.
     */
    public void setVisibleIndicator(boolean bLeftVisible, boolean bRightVisible) {
        if (mLlLeft != null) {
            mLlLeft.setVisibility(bLeftVisible ? View.VISIBLE : View.INVISIBLE);
        }
        if (mLlRight != null) {
            mLlRight.setVisibility(bRightVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private View.OnClickListener mLeftListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Passes 500 to isEnabledTouch and returns early when it reports false.
            if (!isEnabledTouch(500)) return;

            int currentPage = mPager.getCurrentItem();

            // No going back from the first or the last page
            if (currentPage == 0 || currentPage == mPageAdapter.getLastPage()) {
            } else {
                // Example: on page 3 this moves to page 2; on page 0 or on the last page (5)
                // nothing happens.
                mPager.setCurrentItem(currentPage - 1);
            }
        }
    };

    private View.OnClickListener mRightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (!isEnabledTouch(500)) return;

            int currentPage = mPager.getCurrentItem();
            // The current page is always the one being viewed, so it is normally present in the
            // registered map.
            PageFragment pageFragment = (PageFragment) mPageAdapter.getRegisteredFragment(currentPage);


            // The page decides whether moving on is allowed, for example after checking its own
            // input; a false result leaves the pager where it is.
            if (pageFragment.onClickedNext() == true) {
                if (currentPage == mPageAdapter.getLastPage()) {
                    // On the last page (index 5) the activity returns RESULT_OK with its own
                    // launching intent as the result data, then finishes.
                    Intent intent = getActivity().getIntent();

                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                } else {
                    mPager.setCurrentItem(currentPage + 1);
                }
            }
        }
    };

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // The page may not be registered yet; in that case neither the page nor the buttons
            // are updated for this change.
            PageFragment pageFragment = (PageFragment) mPageAdapter.getRegisteredFragment(position);

            if (pageFragment != null) {
                pageFragment.onPageSelected(position);
                // Asked after onPageSelected, so the page can update its state before reporting
                // whether "next" is allowed.
                boolean isEnabled = pageFragment.isEnabledNext();

                // Page 0 hides and disables "previous"; the last page enables it but leaves its
                // visibility as it was; middle pages show both buttons.
                if (position == 0) {
                    updateIndicatorState(false, isEnabled);
                    setVisibleIndicator(false, true);
                } else if (position == mPageAdapter.getLastPage()) {
                    updateIndicatorState(true, isEnabled);


                } else {
                    updateIndicatorState(true, isEnabled);
                    setVisibleIndicator(true, true);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public boolean onBackPressed() {

        return super.onBackPressed();
    }

    @Override
    protected boolean isStaticFragment() {
        return true;
    }

    /**
     * Values collected for the bridge setup; both strings start empty and the group id and device
     * start null until setRegBridgeInfoP3 runs.
     */
    String mTmpSelectedGroupId;
    DeviceData mTmpSelectedDevice ;
    String mTmpApName = "";
    String mTmpApPasswd = "";

    /**
     * Replaces all four values in one call, including with null or empty strings.
     */
    public void setRegBridgeInfoP3(String mSelectedGroupId, DeviceData mSelectedDevice, String apName, String apPwd) {
        mTmpSelectedGroupId = mSelectedGroupId;
        mTmpSelectedDevice = mSelectedDevice;
        mTmpApName = apName;
        mTmpApPasswd = apPwd;
    }


    /**
     * Static so it holds no implicit reference to the host; the host and activity are passed in
     * explicitly.
     */
    public static class RegistrationSmartHubBridgePageAdapter extends FragmentStatePagerAdapter {

        private static final int mPageCount = 6;
        /**
         * Maps each pager position to its live fragment, filled in instantiateItem and cleared in
         * destroyItem, so lookups for destroyed pages return null.
         */
        private SparseArray<Fragment> registeredFragments = new SparseArray<>();
        BaseActivity mParentActivity;
        RegSmartHubBridgeFragment mParentFragment;

        public RegistrationSmartHubBridgePageAdapter(BaseActivity parentActivity, FragmentManager fm, RegSmartHubBridgeFragment parentfragment) {
            super(fm);

            this.mParentActivity = parentActivity;
            this.mParentFragment = parentfragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // The superclass returns either a restored fragment or one from getItem; recording it
            // here is the only way the host learns the instance.
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed before the superclass destroys the page, so the map never points at a
            // fragment that is being torn down.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            // Position n maps to the page with number n+1 and tag "n+1". Positions 0, 2, 4 and 5
            // also receive the activity and host; positions 1 and 3 get only number and tag.
            switch (position) {
                case 0:
                    return RegSmartHubBridgeP1Fragment.newInstance(mParentActivity, mParentFragment, 1, "1");
                case 1:
                    return RegSmartHubBridgeP2Fragment.newInstance(2, "2");
                case 2:
                    return RegSmartHubBridgeP3Fragment.newInstance(mParentActivity, mParentFragment, 3, "3");
                case 3:
                    return RegSmartHubBridgeP4Fragment.newInstance(4, "4");
                case 4:
                    return RegSmartHubBridgeP5Fragment.newInstance(mParentActivity, mParentFragment, 5, "5");
                case 5:
                    return RegSmartHubBridgeP6Fragment.newInstance(mParentActivity, mParentFragment, 6, "6");
            }
            // Not reached while getCount returns 6, since positions then stay within 0–5.
            return null;
        }

        @Override
        public int getCount() {
            return mPageCount;
        }

        /**
         * With six pages this is 5; the host compares against it to find the final step.
         */
        public int getLastPage() {
            return mPageCount - 1;
        }
    }
}
