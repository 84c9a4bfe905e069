/*
 * Shows the app-version screen: the installed version, a message saying whether it is the latest,
 * and an update link shown only for older versions. showFragment reuses or creates the instance
 * and binds the activity plus root and parent fragments; getContentView binds the three text
 * views, sets up the app bar, fills them in initUI and then clears the stored new-version dot
 * flag, so each time this screen's view is created the flag is turned off. The update link calls
 * into the application's main activity to start its update flow.
 */
package com.alneza.smartliving.ui.main.more;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving3.R;

/***********************************************************
 * 스마트리빙 앱 버전
 ***********************************************************/
public class SmartlivingAppInfoVersionFragment extends BaseFragment {
    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;
    private static final String TAG = "";

    //////////////////////////////////////////////////////////////////////////////
    /***********************************************************
     *                            View
     ***********************************************************/

    private TextView mTvVersion;
    private TextView mTvMessage;
    private TextView mTvUpdate;

    //////////////////////////////////////////////////////////////////////////////
    /***********************************************************
     *                        Variable
     ***********************************************************/

    private BaseFragment mRootFragment;

    //////////////////////////////////////////////////////////////////////////////
    /***********************************************************
     *                         Static
     ***********************************************************/

    public static void showFragment(BaseActivity parentActivity, BaseFragment rootFragment, BaseFragment parentFragment) {

        // A registered instance found under the class's simple name is reused; otherwise a new one
        // is created.
        SmartlivingAppInfoVersionFragment fragment = (SmartlivingAppInfoVersionFragment)parentActivity.getSupportFragmentManager()
                .findFragmentByTag(SmartlivingAppInfoVersionFragment.class.getSimpleName());
        if (fragment == null) {
            fragment 		= new SmartlivingAppInfoVersionFragment();
        }

        fragment.mParentActivity    = parentActivity;
        // The root fragment is kept apart from the parent; the app-info menu passes its own parent
        // as root and itself as parent.
        fragment.mRootFragment      = rootFragment;
        fragment.mParentFragment    = parentFragment;

        // Shown in the top content container through the base class's showFragment.
        showFragment(parentActivity, R.id.top_content_container, fragment, false, 1);
    }

    //////////////////////////////////////////////////////////////////////////////
    /***********************************************************
     *                         View
     ***********************************************************/

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent; the three text views must be bound before initUI writes to
        // them.
        View v = inflater.inflate(R.layout.fragment_more_smartliving_app_info_version, null, false);

        // Version.
        mTvVersion = (TextView)v.findViewById(R.id.app_info_version);
        mTvMessage = (TextView)v.findViewById(R.id.app_info_version_message);
        mTvUpdate  = (TextView)v.findViewById(R.id.app_info_version_update);

        // 상단 바 설정.
        initAppBar();

        // initUI depends on the views bound above; the new-version dot flag is cleared right
        // after, on every view creation.
        initUI();

        // Dot.
        CommonInfo.setNewVersionDotVisible(mParentActivity, false);

        return v;
    }

    private void initAppBar() {
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);
        // The back image on the left closes this fragment.
        setAppBarLeftImage(AppBar.LeftImageType.BACK, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment();
            }
        });

        // Shadow and title finish the light, single-button bar layout chosen above.
        setAppBarTitle(getString(R.string.COMPONENT_TITLE_50_6));
        setVisibleAppBarShadow(true);
    }

    private void initUI(){
        // The version text is filled in both cases; only the message and the update link depend on
        // checkVersion.
        String version = CommonInfo.getAppVersion(mParentActivity);
        mTvVersion.setText(version);

        if (CommonInfo.checkVersion(mParentActivity)) {
            // 최신버전.
            mTvMessage.setText(R.string.home_more_app_settings_version_state_latest);
            // INVISIBLE keeps the link's space in the layout, and an invisible view receives no
            // touches, so the listener below fires only when the link is visible.
            mTvUpdate.setVisibility(View.INVISIBLE);

        } else {
            // 구버전.
            mTvMessage.setText(R.string.home_more_app_settings_version_state_old);
            // An older version shows the update link so the user can start the update from here.
            mTvUpdate.setVisibility(View.VISIBLE);
        }

        // The listener is attached whatever the version state; visibility alone decides whether it
        // can be triggered.
        mTvUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 업데이트 이동.
                SmartLivingApplication.getApp().getMainActivity().gotoUpdate();
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////////
    /***********************************************************
     *                       Print Log
     ***********************************************************/

    private static final void printLog(String message) {
        // Adds a fixed prefix to the message and logs only when mShowLog is set.
        if (mShowLog) Log.d(TAG, "*-* " + message);
    }

    //////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isStaticFragment() {
        return true;
    }
}
