/*
 * Builds the app-info menu screen: four rows that open the version, update-notice, terms and
 * privacy screens, a version label, and two notice dots. Creating the view wires the rows, fills
 * the version label from CommonInfo, sets up the app bar, refreshes the dots from stored flags
 * and, when no terms-agreement URL is stored yet, fetches the terms list from the server. That
 * fetch writes each returned URL kind back into CommonInfo. The dots are read again from
 * CommonInfo whenever the fragment regains focus, so flags that changed while it was out of focus
 * show up.
 */
package com.alneza.smartliving.ui.main.more;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.netprotocol.v2.v2handler.TosHandler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScTos;
import com.alneza.smartliving.netprotocol.v2.v2protocol.TosData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.TosRes;
import com.alneza.smartliving.ui.MainActivity;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

/***********************************************************
 * 앱 정보
 ***********************************************************/
public class SmartlivingAppInfoFragment extends BaseFragment {

    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;
    private static final String TAG = "";

    //////////////////////////////////////////////////////////////////////////////
    /***********************************************************
     *                         Definition
     ***********************************************************/

    private int mSettingsCount = 2;

    /***********************************************************
     *                            View
     ***********************************************************/

    private TextView mTvExist;

    /***********************************************************
     *                           Image
     ***********************************************************/

    private ImageView mIvItem01Dot;
    /**
     * Dot images for the first two rows; setVisibleDot maps position 0 to mIvItem01Dot and
     * position 1 to mIvItem02Dot, and no other position has a dot.
     */
    private ImageView mIvItem02Dot;

    /***********************************************************
     *                          Handler
     ***********************************************************/
    TosHandler mTosHandler;

    /***********************************************************
     *                         Init
     ***********************************************************/

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so no layout params come from the container; initView binds
        // every view before the root is handed back to the base class.
        View v = inflater.inflate(R.layout.fragment_more_smartliving_app_info, null, false);
        initView(v);
        return v;
    }

    //////////////////////////////////////////////////////////////////////////////
    /***********************************************************
     *                        Create
     ***********************************************************/

    private void initView(View v) {
        mIvItem01Dot = (ImageView)v.findViewById(R.id.bottom_item_01_dot);
        mIvItem02Dot = (ImageView)v.findViewById(R.id.bottom_item_02_dot);

        // Set Click Listener.
        v.findViewById(R.id.more_smartliving_app_info_01_base).setOnClickListener(mOnClickItemsListener);
        v.findViewById(R.id.more_smartliving_app_info_02_base).setOnClickListener(mOnClickItemsListener);
        v.findViewById(R.id.more_smartliving_app_info_03_base).setOnClickListener(mOnClickItemsListener);
        v.findViewById(R.id.more_smartliving_app_info_04_base).setOnClickListener(mOnClickItemsListener);

        // App Version UI.
        mTvExist = (TextView)v.findViewById(R.id.more_smartliving_app_info_01_state);

        // checkVersion picks the label: when it reports the latest version a fixed latest-version
        // string is shown, otherwise the installed version text from getAppVersion, so a user on
        // an older build sees that build's version string instead.
        if (CommonInfo.checkVersion(mParentActivity)) {
            // 최신버전.
            mTvExist.setText(R.string.latest_ver);

        } else {
            // 구버전.
            String version = CommonInfo.getAppVersion(mParentActivity);
            mTvExist.setText(version);
        }

        // Init App Bar.
        initAppBar();

        // Update Notice.
        updateDotUI();

        // Init Data.
        initData();
    }

    //////////////////////////////////////////////////////////////////////////////
    /***********************************************************
     *                         Static
     ***********************************************************/

    public static void showFragment(BaseActivity parentActivity, BaseFragment parentFragment) {

        // An instance already registered under the class's simple name is reused so repeated opens
        // do not create duplicates; only when none exists is a new one made.
        SmartlivingAppInfoFragment fragment = (SmartlivingAppInfoFragment) parentActivity.getSupportFragmentManager()
                .findFragmentByTag(SmartlivingAppInfoFragment.class.getSimpleName());
        if (fragment == null) {
            fragment = new SmartlivingAppInfoFragment();
        }

        // The parent references are assigned on every call, so a reused instance is rebound to the
        // current activity and fragment before it is shown.
        fragment.mParentActivity    = parentActivity;
        fragment.mParentFragment    = parentFragment;

        // Hands off to the base class's showFragment with the top content container as the target.
        showFragment(parentActivity, R.id.top_content_container, fragment, false, 1);
    }

    //////////////////////////////////////////////////////////////////////////////
    /***********************************************************
     *                         View
     ***********************************************************/

    private void initAppBar() {
        // Light theme with a back image on the left; pressing it closes this fragment.
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);
        setAppBarLeftImage(AppBar.LeftImageType.BACK, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment();
            }
        });

        String title = getResources().getString(R.string.APP_BAR_TITLE_50_5);
        setAppBarTitle(title);
        setVisibleAppBarShadow(true);
    }

    //////////////////////////////////////////////////////////////////////////////
    /***********************************************************
     *                        Override
     ***********************************************************/

    @Override
    public void onFocusChange(boolean hasFocus) {
        // Update Notice.
        if (hasFocus) {
            // The stored dot flags are re-read only when focus returns; losing focus changes
            // nothing.
            updateDotUI();
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    /***********************************************************
     *                       Listener
     ***********************************************************/

    private View.OnClickListener mOnClickItemsListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The cast requires the hosting activity to be MainActivity; the result is passed only
            // to the version and update-notice screens.
            MainActivity activity = (MainActivity) getParentActivity();
            switch (v.getId()) {
                // The version screen receives this fragment's parent as its root and this fragment
                // as its parent.
                case R.id.more_smartliving_app_info_01_base: {
                    // 앱 버전
                    SmartlivingAppInfoVersionFragment.showFragment(activity, mParentFragment, SmartlivingAppInfoFragment.this);
                }
                break;
                // The update-notice screen gets the same root and parent pair plus a trailing 0
                // argument.
                case R.id.more_smartliving_app_info_02_base: {
                    // 업데이트 공지
                    SmartlivingAppInfoFirmwareFragment.showFragment(activity, mParentFragment, SmartlivingAppInfoFragment.this, 0);
                }
                break;
                // The terms and privacy screens take only the stored parent activity and this
                // fragment.
                case R.id.more_smartliving_app_info_03_base: {
                    // 약관 및 정책
                    SmartlivingAppInfoTermsFragment.showFragment(mParentActivity, SmartlivingAppInfoFragment.this);
                }
                break;
                case R.id.more_smartliving_app_info_04_base: {
                    // 개인(위치)정보 취급방침
                    SmartlivingAppInfoPrivacyPolicyFragment.showFragment(mParentActivity, SmartlivingAppInfoFragment.this);
                }
                break;
            }
        }
    };

    //////////////////////////////////////////////////////////////////////////////
    /***********************************************************
     *                       Function
     ***********************************************************/

    private void initData() {
        // The terms request runs only when the stored agreement URL is null or empty; once a
        // response has stored one, later openings skip the network call.
        String url = CommonInfo.getTosAgreeUrl(mParentActivity);
        if (url == null || url.length() == 0) {
            // 저장된 약관 URL이 없으면 TOS값을 요청합니다.
            requestTos();
        }
    }

    /**
     * Walks positions 0 to mSettingsCount - 1, that is 0 and 1, reading each visibility flag from
     * CommonInfo by index and applying it to the matching dot.
     */
    public void updateDotUI() {
        for (int i = 0; i < mSettingsCount; i++) {
            setVisibleDot(i, CommonInfo.getAppSettingsDotVisible(getContext(), i));
        }
    }

    public void setVisibleDot(int position, boolean visible) {
        // Positions outside 0 to mSettingsCount - 1 are ignored, so setVisibleDot(2, true) or
        // setVisibleDot(-1, true) does nothing.
        if (position < 0 || position >= mSettingsCount)
            return;

        if (position == 0) {
            // INVISIBLE rather than GONE keeps the dot's space in the layout, so the row does not
            // shift when the dot hides.
            mIvItem01Dot.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        } else if (position == 1) {
            mIvItem02Dot.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Opens the URL in whichever app handles ACTION_VIEW; if no app can handle it, startActivity
     * throws ActivityNotFoundException.
     */
    public void openWebPage(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    // TOS REQUEST
    private void requestTos() {
        // A non-null handler means a request is still in flight, so a second call returns without
        // starting another; both callbacks reset the field to null so a later call can request
        // again.
        if (mTosHandler != null) return;

        mTosHandler = new TosHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {

            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                // The progress shown before the request is hidden and the in-flight marker cleared
                // before the response is parsed.
                hideProgress();
                mTosHandler = null;

                if (handler != null
                        && handler.m_res != null) {
                    // Only a TosRes response is read, and its data is cast to TosData; any other
                    // response type stores nothing.
                    if (handler.m_res instanceof TosRes) {

                        TosData data = (TosData)handler.m_res.getData();
                        if (data != null) {
                            ScTos[] tosList = data.tosList;
                            if (tosList != null && tosList.length > 0) {
                                // Each entry with both a type and a URL is routed by type to the
                                // matching stored URL (agreement, privacy or terms); entries of
                                // any other type are skipped, and a later entry of the same type
                                // overwrites an earlier one.
                                for (ScTos item : tosList) {
                                    // The try around each entry keeps an exception from one entry
                                    // from stopping the remaining entries.
                                    try {
                                        if (item.tos_type != null && item.tos_url != null) {
                                            if (item.tos_type.equals(ScTos.TOS_AGREE)) {
                                                CommonInfo.setTosAgreeUrl(mParentActivity, item.tos_url);
                                            } else if (item.tos_type.equals(ScTos.TOS_PRIVACY)) {
                                                CommonInfo.setTosPrivacyUrl(mParentActivity, item.tos_url);
                                            } else if (item.tos_type.equals(ScTos.TOS_TERMS)) {
                                                CommonInfo.setTosTermsUrl(mParentActivity, item.tos_url);
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    }
                }

            }

            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler handler) {
                // On error the progress is hidden and the marker cleared, so the next initData can
                // request again; false is returned to the handler.
                hideProgress();
                mTosHandler = null;

                return false;
            }
        });

        // Progress is shown before the request is issued and hidden again in whichever callback
        // runs.
        showProgress();
        mTosHandler.request();
    }

    //////////////////////////////////////////////////////////////////////////////
    /***********************************************************
     *                        Print Log
     ***********************************************************/

    private static final void printLog(String message) {
        // Writes a debug log line only when mShowLog is set.
        if (mShowLog) Log.d(TAG, message);
    }

    //////////////////////////////////////////////////////////////////////////////

}
