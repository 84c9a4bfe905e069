/*
 * Shows the permission guide as a list of six rows. Tapping a row shows or hides its description,
 * and every description starts hidden. The OK button pops this screen off the back stack and then
 * reports RESULT_OK, with the request code stored by showFragment, to the target fragment. Back
 * closes the whole activity instead of returning to the caller.
 */
package com.alneza.smartliving.ui.intro;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving3.R;

public class PermissionGuideFragment extends BaseFragment {

    /**
     * Fields are set before the fragment is displayed, so the OK button knows whom to report to
     * and with which code.
     */
    public static void showFragment(BaseActivity parentActivity, BaseFragment targetFragment, int reqCode) {
        PermissionGuideFragment fragment = new PermissionGuideFragment();
        fragment.mParentActivity = parentActivity;
        fragment.mTargetFragment = targetFragment;
        fragment.mReqCode = reqCode;
        BaseFragment.showFragment(parentActivity, R.id.other_fragment, fragment, false);
    }


    public BaseActivity mParentActivity;
    public BaseFragment mTargetFragment;
    public int mReqCode;



    // item
    private LinearLayout mLlItem01;
    private TextView mTvItem01Desc;

    private LinearLayout mLlItem02;
    private TextView mTvItem02Desc;

    private LinearLayout mLlItem03;
    private TextView mTvItem03Desc;

    private LinearLayout mLlItem04;
    private TextView mTvItem04Desc;

    private LinearLayout mLlItem05;
    private TextView mTvItem05Desc;

    private LinearLayout mLlItem06;
    private TextView mTvItem06Desc;


    // handler
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int resId = view.getId();

            toggleItem(resId);
        }
    };


    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        setVisibleAppBar(false);

        View contentView = inflater.inflate(R.layout.fragment_permission_popup, null, false);

        mLlItem01 = (LinearLayout)contentView.findViewById(R.id.permission_item_01_base);
        mLlItem01.setOnClickListener(mOnClickListener);
        mTvItem01Desc = (TextView)contentView.findViewById(R.id.permission_item_01_desc);

        mLlItem02 = (LinearLayout)contentView.findViewById(R.id.permission_item_02_base);
        mLlItem02.setOnClickListener(mOnClickListener);
        mTvItem02Desc = (TextView)contentView.findViewById(R.id.permission_item_02_desc);

        mLlItem03 = (LinearLayout)contentView.findViewById(R.id.permission_item_03_base);
        mLlItem03.setOnClickListener(mOnClickListener);
        mTvItem03Desc = (TextView)contentView.findViewById(R.id.permission_item_03_desc);

        mLlItem04 = (LinearLayout)contentView.findViewById(R.id.permission_item_04_base);
        mLlItem04.setOnClickListener(mOnClickListener);
        mTvItem04Desc = (TextView)contentView.findViewById(R.id.permission_item_04_desc);

        mLlItem05 = (LinearLayout)contentView.findViewById(R.id.permission_item_05_base);
        mLlItem05.setOnClickListener(mOnClickListener);
        mTvItem05Desc = (TextView)contentView.findViewById(R.id.permission_item_05_desc);

        mLlItem06 = (LinearLayout)contentView.findViewById(R.id.permission_item_06_base);
        mLlItem06.setOnClickListener(mOnClickListener);
        mTvItem06Desc = (TextView)contentView.findViewById(R.id.permission_item_06_desc);

        contentView.findViewById(R.id.permission_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A failed pop is ignored, so the target fragment is still told the result.
                try {
                    FragmentManager fragmentManager = getFragmentManager();
                    if (fragmentManager != null) {
                        fragmentManager.popBackStack();
                    }
                } catch (Exception e) {

                }

                if (mTargetFragment != null) {
                    // The result carries no data; IntroFragment uses only the request code.
                    mTargetFragment.onFragmentResult(mReqCode, Activity.RESULT_OK, null);
                }
            }
        });

        // Starts with every description hidden, so the first tap on a row expands it.
        collapseItem();

        return contentView;
    }

    private void collapseItem() {

        mTvItem01Desc.setVisibility(View.GONE);
        mTvItem02Desc.setVisibility(View.GONE);
        mTvItem03Desc.setVisibility(View.GONE);
        mTvItem04Desc.setVisibility(View.GONE);
        mTvItem05Desc.setVisibility(View.GONE);
        mTvItem06Desc.setVisibility(View.GONE);
    }

    /**
     * Flips one description between VISIBLE and GONE. Ids that match no row are ignored, and the
     * other rows keep their state.
     */
    private void toggleItem(int resItemId) {
        switch (resItemId) {
            case R.id.permission_item_01_base:
                mTvItem01Desc.setVisibility(mTvItem01Desc.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.permission_item_02_base:
                mTvItem02Desc.setVisibility(mTvItem02Desc.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.permission_item_03_base:
                mTvItem03Desc.setVisibility(mTvItem03Desc.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.permission_item_04_base:
                mTvItem04Desc.setVisibility(mTvItem04Desc.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.permission_item_05_base:
                mTvItem05Desc.setVisibility(mTvItem05Desc.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.permission_item_06_base:
                mTvItem06Desc.setVisibility(mTvItem06Desc.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Leaving the guide with back closes the activity, so the target fragment is never called
        // and the guide is not marked as shown.
        BaseActivity activity = getParentActivity();
        if (activity != null) {
            activity.finish();
        }
        return true;
    }



}
