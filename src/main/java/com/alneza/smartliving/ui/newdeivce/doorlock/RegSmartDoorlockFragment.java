/*
 * Runs a step-by-step door lock registration flow as a ViewPager of page fragments that the user
 * cannot swipe. The bottom previous and next buttons are the only way to move between pages. The
 * mode, chosen by the static show methods before the view is built, decides which page adapter
 * supplies the pages. Each page decides through isEnabledNext and onClickedNext whether the flow
 * may advance, and pages push their collected values into this fragment through the
 * setNewDeviceInfo and setModelCode setters. On the last page, next looks up the new key by the
 * stored device name, returns its group id to the activity and finishes it. Closing or pressing
 * back first asks for confirmation and deletes empty groups.
 */
package com.alneza.smartliving.ui.newdeivce.doorlock;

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
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving3.R;

public class RegSmartDoorlockFragment extends BaseFragment {

    /**
     * 0 selects RegistrationSmartDoorlockPageAdapter and 1 selects
     * RegistrationSmartDoorlock2PageAdapter; it must be set before getContentView runs, as the
     * static show methods do.
     */
    private int mMode = 0;
    private SwipeViewPager mPager;

    public KeyData mNewKeyData;

    /**
     * 인디케이터
     */
    private PageIndicator mPageIndicator;

    /**
     * 페이지 관리: 페이지 생성
     */
    private RegistrationSmartDoorlockPageAdapterBase mPageAdapter;


    /**
     * 하단의 인디케이터의 좌측 버튼 컨테이너 (이전)
     */
    private LinearLayout mLlLeft;
    /**
     * 하단의 인디케이터의 좌측 버튼 안의 text
     */
    private TextView mTvLeftText;
    /**
     * 하단의 인디케이터의 좌측 버튼 안의 image
     */
    private ImageView mIvLeftImage;
    /**
     * 하단의 인디케이터의 우측 버튼 컨테이너 (다음)
     */
    private LinearLayout mLlRight;
    /**
     * 하단의 인디케이터의 우측 버튼 컨테이너 (등록하기)
     */
    private LinearLayout mLlRightConfirm;
    /**
     * 하단의 인디케이터의 우측 버튼 안의 text
     */
    private TextView mTvRightText;
    /**
     * 하단의 인디케이터의 우측 버튼 image
     */
    private ImageView mIvRightImage;


    /**
     * Starts the flow in mode 0 with the new fragment as its own parent fragment. First, any back
     * stack entry tagged with this class name is popped, inclusive, so only one registration flow
     * stays stacked.
     */
    public static void showFragment(BaseActivity activity, BaseFragment fragment) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        fragmentManager.popBackStackImmediate("RegSmartDoorlockFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);

        RegSmartDoorlockFragment newFragment = new RegSmartDoorlockFragment();
        newFragment.mParentActivity = activity;
        newFragment.mParentFragment = newFragment;
        newFragment.setMode(0);
        BaseFragment.showFragment(activity, R.id.other_fragment, newFragment, false);
    }


    /**
     * Same as showFragment, but in mode 1, and the given fragment becomes the parent fragment
     * instead of the new one.
     */
    public static void showSelectFragment(BaseActivity activity, BaseFragment baseFragment) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        fragmentManager.popBackStackImmediate("RegSmartDoorlockFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);

        RegSmartDoorlockFragment newFragment = new RegSmartDoorlockFragment();
        newFragment.mParentActivity = activity;
        newFragment.mParentFragment = baseFragment;
        newFragment.setMode(1);
        BaseFragment.showFragment(activity, R.id.other_fragment, newFragment, false);
    }


    public void setMode(int mode) {
        mMode = mode;
    }


    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initAppBar();

        // Page Fragment 영역
        View contentView = inflater.inflate(R.layout.fragment_registration_smart_doorlock_pager, null, false);
        mPager = (SwipeViewPager) contentView.findViewById(R.id.registration_pager);
        // Swiping is off so pages change only through the buttons, which let each page refuse to
        // advance.
        mPager.setSwipeEnable(false);
        // ViewPager raises a limit below 1 to 1, so neighbouring pages are still created.
        mPager.setOffscreenPageLimit(0);
        if (mMode == 1) {
            // Both adapters receive this fragment so their pages can report back into it.
            mPageAdapter = new RegistrationSmartDoorlock2PageAdapter(mParentActivity, this, getFragmentManager(), this);
        } else {
            mPageAdapter = new RegistrationSmartDoorlockPageAdapter(mParentActivity, this, getFragmentManager(), this);
        }
        mPager.setAdapter(mPageAdapter);
        // Each page change refreshes the bottom buttons from the new page's state.
        mPager.addOnPageChangeListener(mOnPageChangeListener);

        // Page Indicator 영역
        mPageIndicator = (PageIndicator) contentView.findViewById(R.id.pager_indicator_center);

        // 좌측 버튼
        mLlLeft = (LinearLayout) contentView.findViewById(R.id.pager_indicator_left_previous);
        mLlLeft.setOnClickListener(mLeftListener);
        mTvLeftText = (TextView) contentView.findViewById(R.id.pager_indicator_left_previous_text);
        mIvLeftImage = (ImageView) contentView.findViewById(R.id.pager_indicator_left_previous_image);

        // 우측 버튼
        mLlRight = (LinearLayout) contentView.findViewById(R.id.pager_indicator_right_next);
        mLlRight.setOnClickListener(mRightListener);
        mTvRightText = (TextView) contentView.findViewById(R.id.pager_indicator_right_next_text);
        mIvRightImage = (ImageView) contentView.findViewById(R.id.pager_indicator_right_next_image);

        // 우측 버튼 (확인)
        mLlRightConfirm = (LinearLayout) contentView.findViewById(R.id.pager_indicator_right_confirm);
        // The confirm button shares the next handler, so it runs the same advance-or-finish logic.
        mLlRightConfirm.setOnClickListener(mRightListener);

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViewPager();
    }

    /**
     * AppBar를 초기화한다.
     */
    private void initAppBar() {
        setVisibleAppBar(true);
        setVisibleAppBarShadow(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);

        // 좌측 닫기 버튼
        setAppBarLeftImage(AppBar.LeftImageType.CLOSE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelRegDialog();
            }
        });

        String appBarTitle = getResources().getString(R.string.APP_BAR_TITLE_17_1);
        setAppBarTitle(appBarTitle);
    }

    /**
     * ViewPager 초기화
     */
    private void initViewPager() {
        // getDimension returns pixel values, so the indicator gets sizes already scaled for the
        // screen.
        float dotRadius = getResources().getDimension(R.dimen.page_indicator_dot);
        float dotRadiusPadding = getResources().getDimension(R.dimen.page_indicator_dot_padding);

        mPageIndicator.setmAnimationType(PageIndicator.AnimationType.NONE);
        mPageIndicator.setPadding(dotRadiusPadding);
        mPageIndicator.setRadius(dotRadius);
        Context context = getContext();
        mPageIndicator.setStrokeColor(ContextCompat.getColor(context, R.color.forward_navigation_dot1));
        mPageIndicator.setSelectedColor(ContextCompat.getColor(context, R.color.forward_navigation_dot1));
        mPageIndicator.setUnselectedColor(ContextCompat.getColor(context, R.color.forward_navigation_dot2));
        mPageIndicator.setViewPager(mPager);
        // Starts with the previous button hidden and the plain next button shown rather than the
        // confirm one.
        setVisibleLeft(false);
        setVisibleRightConfirm(false);

        // ViewPager fires no page-selected callback when the item does not change, so at start the
        // button state depends on what the page itself sets.
        setPageIndex(0);
    }

    /**
     * page index를 설정한다. ViewPager의 변화를 설정한다.
     *
     * @param pageIndex 페이지 넘버.
     */
    private void setPageIndex(int pageIndex) {
        mPager.setCurrentItem(pageIndex);
    }

    /**
     * page index를 설정한다. ViewPager의 변화를 설정한다.
     *
     * @param pageIndex 페이지 넘버.
     */
    public void setNextPage(int pageIndex) {
        // Advances to the page after the given index; for example, index 2 shows the page at index
        // 3.
        mPager.setCurrentItem(pageIndex + 1);
    }

    /**
     * Takes a one-based page number, so page 1 shows index 0; it does nothing before the pager is
     * built.
     */
    public void setCurrentItemPage(int page) {
        if (mPager != null) {
            mPager.setCurrentItem(page - 1);
        }

    }


    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // The fragment may not be registered yet, in which case the buttons keep their
            // previous state.
            PageFragment fragment = (PageFragment) mPageAdapter.getRegisteredFragment(position);
            if (fragment != null) {
                fragment.onPageSelected(position);
                // The next button's enabled state follows whether the page can advance right now.
                boolean canNext = fragment.isEnabledNext();

                // The previous button is hidden on the first and last pages and shown in between.
                // It is enabled everywhere except the first page, though on the last page it stays
                // invisible.
                if (position == 0) { // 첫번째
                    setVisibleLeft(false);
                    updateIndicatorState(false, canNext);
                } else if (position == mPageAdapter.getLastPage()) { // 마지막
                    setVisibleLeft(false);
                    updateIndicatorState(true, canNext);
                } else {
                    setVisibleLeft(true);
                    updateIndicatorState(true, canNext);
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };


    private View.OnClickListener mLeftListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Returns early whenever isEnabledTouch, given 500 ms, refuses the tap.
            if (!isEnabledTouch(500L))
                return;

            int position = mPager.getCurrentItem();
            // Going back is also blocked on the first and last pages, matching the hidden button
            // there.
            if (position == 0 || position == mPageAdapter.getLastPage()) {
                return;
            }

            mPager.setCurrentItem(position - 1);

        }
    };


    private View.OnClickListener mRightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isEnabledTouch(500L))
                return;

            int position = mPager.getCurrentItem();
            PageFragment fragment = (PageFragment) mPageAdapter.getRegisteredFragment(position);
            // The page checks and stores its own input; false keeps the user on the current page.
            boolean isRun = fragment.onClickedNext();
            if (isRun) { // 실행함
                if (position == mPageAdapter.getLastPage()) {
                    // Any exception while building the result is swallowed so the activity still
                    // finishes.
                    try {
                        //방금생성한 키 정보 보내주기
                        KeyData keyData = KeyManager.getInstance().getKeyWithName(mTmpDeviceName);
                        if (keyData != null) {
                            String gid = keyData.getGroupId();
                            Intent intent = new Intent();
                            // The extras carry tab 0 and the key's group id back to the starting
                            // activity.
                            intent.putExtra("tab", 0);
                            intent.putExtra("gid", gid);
                            mParentActivity.setResult(Activity.RESULT_OK, intent);
                        }

                    } catch (Exception ignore) {

                    }

                    // finish runs whether or not a result was set.
                    mParentActivity.finish();
                } else {
                    // Middle pages advance by one only after the page has accepted the step.
                    mPager.setCurrentItem(position + 1);
                }
            }
        }
    };

    /**
     * 페이지의 변화에 따라 좌,우 버튼의 상태를 업데이트하는 API
     */
    public void updateIndicatorState(boolean isFillLeft, boolean isFillRight) {
        // Must run after getContentView: the containers are null-checked, but the inner text and
        // image views are used without checks.
        if (mLlLeft != null) mLlLeft.setEnabled(isFillLeft);
        if (mLlRight != null) mLlRight.setEnabled(isFillRight);

        mTvLeftText.setEnabled(isFillLeft);
        mIvLeftImage.setEnabled(isFillLeft);

        mTvRightText.setEnabled(isFillRight);
        mIvRightImage.setEnabled(isFillRight);

    }

    /**
     * 페이지의 변화에 따라 왼쪽 버튼의 VISIBLE를 업데이트하는 API
     */
    public void setVisibleLeft(boolean show) {
        // INVISIBLE rather than GONE keeps the button's space, so the indicator row does not
        // shift.
        if (mLlLeft != null)
            mLlLeft.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shows either the confirm button or the plain next button, never both; it does nothing before
     * both views exist.
     */
    public void setVisibleRightConfirm(boolean show) {
        if (mLlRight == null)
            return;

        if (mLlRightConfirm == null)
            return;

        if (show) {
            mLlRightConfirm.setVisibility(View.VISIBLE);
            mLlRight.setVisibility(View.GONE);
        } else {
            mLlRightConfirm.setVisibility(View.GONE);
            mLlRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 우측 인디케이터 버튼의 text를 변경한다.
     *
     * @param res_id 지정할 res id
     */
    public void setIndicatorRightText(int res_id) {
        // Only the plain next button's label changes; the confirm button is left as it is.
        mTvRightText.setText(res_id);
    }


    private void showCancelRegDialog() {
        OkCancelDialogFragment dialog;

        // 첫번째 버튼 클릭시 실행할 이벤트를 정의한다.
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 빈그룹 삭제
                GroupManager.getInstance().deleteEmptyGroup();
                dialog.dismiss();
                closeFragment();
            }
        };

        dialog = CommonUI.createOkCancelDialog(R.string.DIALOG_TITLE_17_9,
                R.string.DIALOG_CONTENTS_17_9_1,
                R.string.ok,
                okListener,
                R.string.cancel,
                null,
                true);

        // Any exception from showing the dialog is printed, and the flow stays open.
        try {
            dialog.show(getFragmentManager(), "dinfo");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onBackPressed() {
        showCancelRegDialog();
        // Back always asks for confirmation and reports the press as consumed.
        return true;
    }

    /**
     * Values gathered from the pages and held until the last step; -1 means no group image was
     * chosen, and the device name feeds the last-page key lookup.
     */
    int mTmpSelectedGroupImage = -1;
    String mTmpGroupId;
    String mTmpModelCode;
    int mTmpDeivceType;
    String mTmpDeviceName = "";
    public void setNewDeviceInfoP0_1(int selectedGroupImage) {
        mTmpSelectedGroupImage = selectedGroupImage;
    }

    public void setNewDeviceInfoP0_2(String newGroupName) {
        mTmpGroupId = newGroupName;
    }

    public void setNewDeviceInfoP0_3(String lockPhotoPath) {
        mTmpGroupId = lockPhotoPath;
    }

    public void setNewDeviceInfoP1(String groupId, int deivceType, String deviceNickname) {
        mTmpGroupId = groupId;
        mTmpDeivceType = deivceType;
        mTmpDeviceName = deviceNickname;
    }

    public void setModelCode(String modelCode) {
        mTmpModelCode = modelCode;
    }

    @Override
    protected boolean isStaticFragment() {
        return true;
    }
}
