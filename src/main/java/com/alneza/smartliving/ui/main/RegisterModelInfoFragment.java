/*
 * Lets the user pick a device model in one of two ways: by scanning a code with
 * RegisterModelInfoCodeFragment or by choosing from SelectModelFragment. Each child is opened with
 * this fragment as its parent and its own request code. Both answers arrive in onFragmentResult
 * and are kept as the same pending selection. When the user leaves by the app-bar back button or
 * the system back key, the most recent selection is forwarded to this fragment's own parent under
 * mRequestCode.
 */
package com.alneza.smartliving.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving.ui.main.more.SelectModelFragment;
import com.alneza.smartliving3.R;

public class RegisterModelInfoFragment extends BaseFragment
{
    private static final String TAG = "";
    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;
    private static final void printLog(String log) { SmartLivingApplication.printLog(TAG, log); }

    public DeviceData mDevice;

    /**
     * These codes only tell the two children apart, and onFragmentResult treats a result from
     * either one the same way.
     */
    int REQCODE_SELECT_CODE = 501;
    int REQCODE_SELECT_MODEL = 502;

    public LinearLayout mLlCode;
    public LinearLayout mLlName;

    public static void showFragment(BaseActivity parentActivity, BaseFragment parentFragment, int requestCode, DeviceData device)
    {
        RegisterModelInfoFragment fragmentView = new RegisterModelInfoFragment();
        fragmentView.mParentActivity = parentActivity;
        fragmentView.mParentFragment = parentFragment;
        fragmentView.mRequestCode = requestCode;
        fragmentView.mDevice = device;
        BaseFragment.showFragment(parentActivity, R.id.top_content_container, fragmentView, false, 1);
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        initAppBar();

        View contentView = inflater.inflate(R.layout.fragment_register_model_info, null, false);

        mLlCode = (LinearLayout) contentView.findViewById(R.id.register_model_info_code_base);
        mLlCode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Passing this fragment as parent makes the scanner's result come back to
                // onFragmentResult with REQCODE_SELECT_CODE.
                RegisterModelInfoCodeFragment.showFragment(mParentActivity, RegisterModelInfoFragment.this, REQCODE_SELECT_CODE, mDevice);
            }
        });

        mLlName = (LinearLayout) contentView.findViewById(R.id.register_model_info_name_base);
        mLlName.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SelectModelFragment.showFragment(mParentActivity, R.id.top_content_container, RegisterModelInfoFragment.this, REQCODE_SELECT_MODEL);
            }
        });

        return contentView;
    }

    private void initAppBar()
    {
        setVisibleAppBar(true);

        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);

        setAppBarLeftImage(AppBar.LeftImageType.BACK, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The same forwarding rule as onBackPressed: with no selection, or a request code
                // of zero or less, the parent gets nothing before the fragment closes.
                if(mRequestCode > 0 && mSelectedModel != null)
                {
                    mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, mSelectedModel);
                }
                closeFragment();
            }
        });

        setAppBarTitle(getString(R.string.APP_BAR_TITLE_24_1));

        setVisibleAppBarShadow(true);
    }

    /**
     * Holds the intent from whichever child answered last, so a later choice replaces an earlier
     * one. A scanner result carries the selId and selCode extras.
     */
    private Intent mSelectedModel;

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == REQCODE_SELECT_MODEL || requestCode == REQCODE_SELECT_CODE)
        {
            // A cancelled result or null data leaves the previous selection unchanged.
            if(resultCode == Activity.RESULT_OK)
            {
                if(data != null)
                {
                    mSelectedModel = data;
                }
            }
        }
        else
        {
            // Request codes other than the two children's go to the base class.
            super.onFragmentResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onBackPressed()
    {
        if(mRequestCode > 0 && mSelectedModel != null)
        {
            // The selection is forwarded before super.onBackPressed, so the parent has it before
            // this fragment is dismissed.
            mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, mSelectedModel);
        }

        return super.onBackPressed();
    }
}
