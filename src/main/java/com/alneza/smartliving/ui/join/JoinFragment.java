/*
 * Drives a five-step sign-up wizard held in a pager with swiping turned off, so pages change only
 * through the left and right indicator buttons or setCurrentItemPage. The adapter builds
 * JoinP1Fragment through JoinP5Fragment and tracks which page instances are live by position. Each
 * button first asks the current page through onClickedPrev or onClickedNext, then moves one step
 * or finishes. onPageSelected sets the button text, visibility and enabled state for each
 * position. Pages send entered data back through the setJoinInfoP2 to setJoinInfoP4 setters, and
 * showFragment empties the back stack before installing a new instance.
 */
package com.alneza.smartliving.ui.join;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving.commonui.view.SwipeViewPager;
import com.alneza.smartliving3.R;

public class JoinFragment extends BaseFragment {
    private final static String TAG = "";
    private final static boolean mShowLog = false;
    private static final boolean mDebug = false;
    private static final void printLog(String contents) {
        SmartLivingApplication.printLog(TAG, contents);
    }

    private SwipeViewPager mPager;
    private JoinPageAdapter mPageAdapter;
    private RelativeLayout mRlLeft;
    private RelativeLayout mRlRight;
    private TextView mTvLeft;
    private TextView mTvRight;

    public static void showFragment(JoinActivity parent) {
        FragmentManager fm = parent.getSupportFragmentManager();

        // Popping a null name with the inclusive flag clears the whole back stack, so the new
        // JoinFragment becomes the only entry.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Sets the static flag that JoinActivity reads in onBackPressed and gotoMain.
        parent.setAliveJoinFragment();
        JoinFragment cf = new JoinFragment();
        cf.mParentActivity = parent;
        cf.mParentFragment = cf;

        BaseFragment.showFragment(parent, R.id.main_fragment, cf, false);
    }

    @Override
    protected boolean isStaticFragment() {
        return true;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setVisibleAppBar(false);
        View rootView = inflater.inflate(R.layout.fragment_join_pager, null, false);

        mPager = rootView.findViewById(R.id.join_pager);
        mPager.setSwipeEnable(false);
        // Keeps up to two pages on each side of the current one alive, so getRegisteredFragment
        // usually finds the neighbouring pages.
        mPager.setOffscreenPageLimit(2);
        mPageAdapter = new JoinPageAdapter(mParentActivity, getFragmentManager(), this);
        mPager.setAdapter(mPageAdapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // This is null when the adapter has not built the page yet, and then the
                // indicators are left unchanged.
                PageFragment pf = (PageFragment) mPageAdapter.getRegisteredFragment(position);
                if (pf != null) {
                    pf.onPageSelected(position);
                    // Each case casts to the page class that getItem creates at that position, so
                    // both switches must keep the same order. Positions 0 and 3 show cancel on the
                    // left, position 3 shows CTA_9_9 on the right, and position 4 hides the left
                    // button and always enables the right one.
                    switch (position) {
                        case 0: {
                            setIndicatorText(R.string.cancel, R.string.next);
                            setIndicatorVisible(true, true);
                            boolean enableNext = ((JoinP1Fragment)pf).isEnabledNext();
                            updateIndicatorState(true, enableNext);
                        } break;
                        case 1: {
                            setIndicatorText(R.string.previous, R.string.next);
                            setIndicatorVisible(true, true);
                            boolean enableNext = ((JoinP2Fragment)pf).isEnabledNext();
                            updateIndicatorState(true, enableNext);
                        } break;
                        case 2: {
                            setIndicatorText(R.string.previous, R.string.next);
                            setIndicatorVisible(true, true);
                            boolean enableNext = ((JoinP3Fragment)pf).isEnabledNext();
                            updateIndicatorState(true, enableNext);
                        } break;
                        case 3: {
                            setIndicatorText(R.string.cancel, R.string.CTA_9_9);
                            setIndicatorVisible(true, true);
                            boolean enableNext = ((JoinP4Fragment)pf).isEnabledNext();
                            updateIndicatorState(true, enableNext);
                        } break;
                        case 4:
                            setIndicatorText(R.string.previous, R.string.ok);
                            setIndicatorVisible(false, true);
                            updateIndicatorState(false, true);
                            break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mRlLeft = rootView.findViewById(R.id.join_indicator_left_privous);
        mRlLeft.setOnClickListener(mLeftListener);
        mRlRight = rootView.findViewById(R.id.join_indicator_right_next);
        mRlRight.setOnClickListener(mRightListener);

        mTvLeft = rootView.findViewById(R.id.join_indicator_left_privous_text);
        mTvRight = rootView.findViewById(R.id.join_indicator_right_next_text);

        // These calls set the first page's indicators directly: the left button is hidden and the
        // right button is shown but disabled.
        mPager.setCurrentItem(0);
        setIndicatorText(R.string.previous, R.string.next);
        setIndicatorVisible(false, true);
        updateIndicatorState(false, false);
        return rootView;
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Forwards the result to the page currently shown, and falls back to the base handling
        // when that page is not registered.
        int pos = mPager.getCurrentItem();
        PageFragment pf = (PageFragment) mPageAdapter.getRegisteredFragment(pos);
        if (pf != null) {
            pf.onFragmentResult(requestCode, resultCode, data);
        } else {
            super.onFragmentResult(requestCode, resultCode, data);
        }
    }

    private View.OnClickListener mLeftListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            leftButtonClicked();
        }
    };
    private View.OnClickListener mRightListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int pos = mPager.getCurrentItem();
            PageFragment pf = (PageFragment) mPageAdapter.getRegisteredFragment(pos);
            // The page decides whether it may advance. Positions 0 to 3 move one page forward, and
            // position 4 returns RESULT_OK with the activity's own intent and closes the activity.
            if (pf.onClickedNext()) {
                switch (pos) {
                    case 0: mPager.setCurrentItem(1); break;
                    case 1: mPager.setCurrentItem(2); break;
                    case 2: mPager.setCurrentItem(3); break;
                    case 3: mPager.setCurrentItem(4); break;
                    case 4: {
                        Intent result = getActivity().getIntent();
                        getActivity().setResult(Activity.RESULT_OK, result);

                        getActivity().finish();
                    } break;
                    default:
                        break;
                }
            }
        }
    };

    public void setIndicatorText(int idLeftText, int idRightText) {
        if (mTvLeft != null && idLeftText > 0) mTvLeft.setText(idLeftText);
        if (mTvRight != null && idRightText > 0) mTvRight.setText(idRightText);
    }

    public void setIndicatorVisible(boolean leftVisible, boolean rightVisible) {
        if (mRlLeft != null) mRlLeft.setVisibility(leftVisible ? View.VISIBLE : View.GONE);
        if (mRlRight != null) mRlRight.setVisibility(rightVisible ? View.VISIBLE : View.GONE);
    }

    public void updateIndicatorState(boolean leftEnabled, boolean rightEnabled) {
        if (mRlLeft != null) mRlLeft.setEnabled(leftEnabled);
        if (mRlRight != null) mRlRight.setEnabled(rightEnabled);
    }

    public void setCurrentItemPage(int page) {
        // Takes 1-based page numbers, so page 1 selects pager item 0.
        if (mPager != null) mPager.setCurrentItem(page - 1);
    }

    /**
     * Pager item 2 reports page 3, and the method reports 1 before the pager exists.
     */
    public int getCurrentItemPage() {
        // From 1st
        if (mPager != null) return (mPager.getCurrentItem() + 1);
        else return 1;
    }

    private void leftButtonClicked() {
        int pos = mPager.getCurrentItem();
        PageFragment pf = (PageFragment) mPageAdapter.getRegisteredFragment(pos);
        // Position 0 closes the parent activity and positions 1 to 3 step back one page. Position
        // 4 does not move, and its left button is hidden anyway.
        if (pf.onClickedPrev()) {
            switch (pos) {
                case 0: mParentActivity.finish(); break;
                case 1: mPager.setCurrentItem(0); break;
                case 2: mPager.setCurrentItem(1); break;
                case 3: mPager.setCurrentItem(2); break;
                default: break;
            }
        }
    }

    /**
     * Working copies of the entered sign-up values. The pages fill them through the setters below,
     * and only clearCacheData resets them.
     */
    Integer[] mTmpTos;
    String mTmpAccessToken = "";
    String mTmpId = "";
    String mTmpPasswd = "";
    String mTmpUserName = "";
    String mTmpCountryCode = "";
    String mTmpMobileNumber = "";

    /**
     * Resets the strings to empty rather than null and also clears the shared JoinCacheData
     * singleton.
     */
    public void clearCacheData() {
        mTmpTos = null;
        mTmpAccessToken = "";
        mTmpId = "";
        mTmpPasswd = "";
        mTmpUserName = "";
        mTmpCountryCode = "";
        mTmpMobileNumber = "";

        JoinCacheData.getInstance().clearData();
    }

    public void setJoinInfoP2(String id, String passwd) {
        mTmpId = id;
        mTmpPasswd = passwd;
    }

    /**
     * Only the user name is stored; the profile argument is not kept.
     */
    public void setJoinInfoP3(String username, String profile) {
        mTmpUserName = username;
    }

    public void setJoinInfoP4(String countryCode, String phone) {
        mTmpCountryCode = countryCode;
        mTmpMobileNumber = phone;
    }

    public String getJoinAccessToken() {
        return mTmpAccessToken;
    }

    public static class JoinPageAdapter extends FragmentStatePagerAdapter {
        private BaseActivity mParentActivity;
        private JoinFragment mPagerFragment;
        /**
         * Five pages, matching cases 0 to 4 in getItem.
         */
        private static final int mPageCount = 5;

        /**
         * Holds the page fragments the pager currently keeps. Entries are added in instantiateItem
         * and removed in destroyItem, so a page that was destroyed returns null.
         */
        private SparseArray<Fragment> joinFragments = new SparseArray<>();

        public JoinPageAdapter(BaseActivity activity, FragmentManager fm, JoinFragment pagerFragment) {
            super(fm);
            mParentActivity = activity;
            mPagerFragment = pagerFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass either returns an existing or restored fragment or calls getItem, so
            // restored pages are recorded here as well.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            joinFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            joinFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return joinFragments.get(position);
        }


        @Override
        public Fragment getItem(int position) {
            switch (position) {
                // Each page gets its 1-based number and that number as a string; position 2 gets 3
                // and "3".
                case 0: return JoinP1Fragment.newInstance(mParentActivity,mPagerFragment, (position + 1), Integer.toString(position + 1));
                case 1: return JoinP2Fragment.newInstance(mParentActivity,mPagerFragment, (position + 1), Integer.toString(position + 1));
                case 2: return JoinP3Fragment.newInstance(mParentActivity,mPagerFragment, (position + 1), Integer.toString(position + 1));
                case 3: return JoinP4Fragment.newInstance(mParentActivity,mPagerFragment, (position + 1), Integer.toString(position + 1));
                case 4: return JoinP5Fragment.newInstance(mParentActivity,mPagerFragment, (position + 1), Integer.toString(position + 1));
                default: return null;
            }
        }

        @Override
        public int getCount() {
            return mPageCount;
        }
    }
}
