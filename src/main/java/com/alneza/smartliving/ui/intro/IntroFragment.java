/*
 * Runs the startup screen: it slides in the intro text, shows the permission guide on first run,
 * and otherwise sends an init request whose reply decides the next step. The reply can lead to an
 * app update prompt, a terms-of-service screen or a notice page, and in the end the main screen; a
 * missing sign token sends the user to the join screen. The cached init fields, the request codes
 * and the mGotoMain flag carry state between these steps, because each screen reports back through
 * onActivityResult or onFragmentResult, and both return to precheckAndGotoMain.
 */
package com.alneza.smartliving.ui.intro;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.popup.OkCancelDialogFragment;
import com.alneza.smartliving.commonui.popup.OkDialogFragment;
import com.alneza.smartliving.location2.SmartUnlockJobService;
import com.alneza.smartliving.netprotocol.v2.v2handler.InitHandler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.InitData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.InitRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScNotice;
import com.alneza.smartliving.netprotocol.v2.v2protocol.V2Res;
import com.alneza.smartliving.ui.MainActivity;
import com.alneza.smartliving.ui.join.JoinActivity;
import com.alneza.smartliving.ui.main.MainFragment;
import com.alneza.smartliving.ui.main.TosFragment;
import com.alneza.smartliving.ui.main.more.SmartLivingWebViewActivity;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class IntroFragment extends BaseFragment {

    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;
    private static final String TAG = "";

    private static void printLog(String msg) {
        SmartLivingApplication.printLog(TAG, msg);
    }

    public static void showFragment(MainActivity parentActivity) {
        // Clears the whole back stack first, so the intro becomes the only screen, then reuses an
        // instance already registered under the tag "IntroFragment" before making a new one.
        parentActivity.getSupportFragmentManager().popBackStackImmediate(
                null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE
        );

        IntroFragment fragment = (IntroFragment) parentActivity.getSupportFragmentManager().findFragmentByTag("IntroFragment");
        if (fragment == null) {
            fragment = new IntroFragment();
        }
        fragment.mParentActivity = parentActivity;
        BaseFragment.showFragment(parentActivity, R.id.other_fragment, fragment, false);
    }


    // view
    private TextView mTvIntro;


    // handler
    private InitHandler mInitHandler;


    // data
    private Callback mRequestInitCb = new Callback(this, "requestInit");
    /**
     * Set by the first gotoMain call and never cleared here, so onResume repeats the move to the
     * main screen if it could not be shown while the activity was stopped; mGotoMainParams keeps
     * the extras for that retry.
     */
    private boolean mGotoMain = false;
    private Bundle mGotoMainParams = null;
    /**
     * Time of the last join screen launch, used by gotoJoin to ignore repeated launches within one
     * second.
     */
    private long mJoinTimestamp;

    // constants
    private static final int REQCODE_PERMISSION = 10001;
    /**
     * Codes from 10001 up go with activities started from here and are handled in
     * onActivityResult, except REQCODE_PERMISSION, which comes back through onFragmentResult.
     */
    private static final int REQCODE_JOIN       = 10002;
    private static final int REQCODE_UPDATE     = 10003;
    private static final int REQCODE_NOTICE     = 10004;

    /**
     * Codes handled in onFragmentResult: the terms and notice fragments report back with these.
     */
    private static final int REQCODE_CHECK_TOS    = 1002;
    private static final int REQCODE_CHECK_NOTICE = 1003;

    // data - cache init data
    private String mInitParamNeedTosAgreement;
    private ScNotice mInitParamNotice;
    private String mInitParamNeedFwUpdate;




    /***********************************************************************************************
     * Android lifecycle
     **********************************************************************************************/
    @Override
    protected boolean isStaticFragment() {
        return true;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setVisibleAppBar(false);

        View contentView = inflater.inflate(R.layout.fragment_intro, null, false);

        mTvIntro = (TextView)contentView.findViewById(R.id.intro_text);

        // Slides the text up from one full own height below its place to its resting position over
        // 500 ms.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(500);
        mTvIntro.startAnimation(animation);

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // show permission guide once
        if(!CommonInfo.getPermissionGuide(getContext())){
            getBackgroundHandler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    PermissionGuideFragment.showFragment(mParentActivity, IntroFragment.this, REQCODE_PERMISSION);
                }
            }, 500);
            return;
        }


        // When auto login is off, the stored sign token is dropped before init, so
        // precheckAndGotoMain treats the user as signed out.
        if(!CommonInfo.getAutoLogin(mParentActivity)){
            AccountData accountData = CommonInfo.getAccountData(mParentActivity);
            accountData.signToken = null;
            CommonInfo.setAccountData(mParentActivity, accountData);
        }


        // prepare data
        requestInit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The join screen returns RESULT_OK after sign-up or sign-in, and the token is checked
        // again; any other result closes the app. The store page always returns to the precheck,
        // because that screen's result code is not inspected.
        if(requestCode == REQCODE_JOIN) {
            if(resultCode == Activity.RESULT_OK){
                checkAccessToken();
            }else {
                getParentActivity().finish();
            }
        } else if(requestCode == REQCODE_UPDATE) {
            precheckAndGotoMain();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Marks the guide as shown so later launches go straight to init, then checks permissions
        // and moves on to the main screen.
        if(requestCode == REQCODE_PERMISSION) {
            CommonInfo.setPermissionGuide(mParentActivity, true);
            mParentActivity.checkAllPermission();

            gotoMain(null);
        } else if(requestCode == REQCODE_CHECK_TOS) {
            mInitParamNeedTosAgreement = null;
            precheckAndGotoMain();
        } else if(requestCode == REQCODE_CHECK_NOTICE) {
            mInitParamNotice = null;
            precheckAndGotoMain();
        }

        super.onFragmentResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mGotoMain){
            gotoMain(mGotoMainParams);
        }
    }






    /***********************************************************************************************
     * methods
     **********************************************************************************************/
    private MainActivity getMainActivity() {
        return ((MainActivity)mParentActivity);
    }

    /**
     * The first call shows MainFragment at once; later calls, such as the retry from onResume,
     * post it with a 100 ms delay. If the activity is stopped, nothing is shown now, but mGotoMain
     * is already true, so onResume calls this method again. That second call takes the delayed
     * path.
     */
    private void gotoMain(Bundle extra) {
        int delay = 0;

        if(mGotoMain) {
            delay = 100;
        }
        mGotoMain = true;
        mGotoMainParams = extra;

        if(getMainActivity() != null && !getMainActivity().isStopped()) {
            if(delay == 0) {
                MainFragment.showFragment(getMainActivity());
            } else {
                getBackgroundHandler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        MainFragment.showFragment(getMainActivity());
                    }
                }, delay);
            }
        }

    }

    private void checkAccessToken() {
        AccountData accountData = CommonInfo.getAccountData(getContext());
        // A null account, a null token or an empty token all count as signed out.
        if(accountData == null || accountData.signToken == null || accountData.signToken.length() <= 0) {
            gotoJoin();
        } else {
            gotoMain(null);
        }
    }

    /**
     * Runs the remaining startup steps in order. A pending terms agreement ("Y" in any case) shows
     * TosFragment and stops here until it reports back. Signed-in users may then get the notice
     * popup and the unlock job schedule. A firmware check is queued if needed, and finally the
     * main screen is shown.
     */
    private void precheckAndGotoMain() {
        if(mInitParamNeedTosAgreement != null
                && mInitParamNeedTosAgreement.equalsIgnoreCase("Y")) {

            TosFragment.showFragment(mParentActivity, this, REQCODE_CHECK_TOS);
            return;
        }

        AccountData accountData = CommonInfo.getAccountData(mParentActivity);
        // Only a non-null token is checked here; an empty token still passes.
        if(accountData != null && accountData.signToken != null) {

            if(mInitParamNotice != null && mInitParamNotice.url != null) {

                boolean isNeedShowPopup = true;
                final String noticeUrl = mInitParamNotice.url;

                final String noticeTimestamp = CommonInfo.getNoticeTimestamp(mParentActivity);
                if(noticeTimestamp != null) {

                    // stored as "<timestamp>_<url>"
                    String[] ss = noticeTimestamp.split("_", 2);
                    if(ss != null && ss.length >= 2) {
                        long ts = Long.parseLong(ss[0]);
                        String url = ss[1];

                        isNeedShowPopup = true;
                        if(url != null && url.equalsIgnoreCase(mInitParamNotice.url)) {
                            // The popup is suppressed only for the same URL (ignoring case) seen
                            // less than 86,400,000 ms (24 hours) ago. A different URL, or an older
                            // timestamp, shows it again.
                            if(System.currentTimeMillis() - ts < (24 * 60 * 60 * 1000)) {
                                isNeedShowPopup = false;
                            }
                        }

                    }
                }

                if(isNeedShowPopup) {
                    getBackgroundHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // set notice 재노출 시간
                            long now = System.currentTimeMillis();
                            // Records when this notice URL was shown, so the check above
                            // suppresses it for the next 24 hours.
                            CommonInfo.setNoticeTimestamp(mParentActivity, now, noticeUrl);

                            showNotice(true, "https://doorlock.example/notice");
                        }
                    }, 200);
                }

            }

            SmartUnlockJobService.schedule(SmartLivingApplication.getApp().getApplicationContext());
        }

        if(mInitParamNeedFwUpdate != null
                && mInitParamNeedFwUpdate.equalsIgnoreCase("Y")) {
            getBackgroundHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestFirmwareCheck();
                }
            }, 100);
        }

        // Set before moving to the main screen, whether or not a token exists.
        MainActivity.mInitialized = true;

        gotoMain(null);
    }

    private void gotoJoin() {
        long now = System.currentTimeMillis();
        // mJoinTimestamp starts at 0, so the first call always passes; a second call within 1000
        // ms is dropped, which stops the join screen from opening twice.
        if(now-mJoinTimestamp > 1000) {

            mJoinTimestamp = now;

            Intent intent = null;
            intent = new Intent(getActivity(), JoinActivity.class);
            // Started through the fragment so that the result comes back to this fragment's
            // onActivityResult with REQCODE_JOIN.
            getActivity().startActivityFromFragment(
                    this,
                    intent,
                    REQCODE_JOIN
            );
        }
    }


    /*******************************************************************************************************************
     *
     * ERROR recover, init
     *
     ******************************************************************************************************************/
    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    private void showAppExitPopup() {
        showAppExitPopup(null);
    }

    private void showAppExitPopup(String msg) {
        try {
            OkDialogFragment newFragment = CommonUI.createOkDialog(
                    msg != null ? msg : getString(R.string.popup_error_exit_app),
                    null
            );
            // Closing the dialog closes the activity, so every error path through here ends the
            // app.
            newFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (mParentActivity != null) {
                        mParentActivity.finish();
                    }
                }
            });
            newFragment.show(getFragmentManager(), "dinfo");
        } catch (Exception e) {
            e.printStackTrace();

            // If the dialog cannot be shown, the activity is closed at once rather than leaving
            // the user on the intro.
            if (mParentActivity != null) {
                mParentActivity.finish();
            }
        }

    }

    private void showAppUpdate(String needAppUpdate) {
        // "M" is the mandatory case: OK opens the store and closes the activity 100 ms later, and
        // Cancel closes it at once, so the app never continues past this point.
        if (needAppUpdate.equalsIgnoreCase("M")) {
            // 필수
            OkCancelDialogFragment newFragment = CommonUI.createOkCancelDialog(
                    R.string.update,
                    R.string.app_update_01,
                    R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            gotoUpdate();

                            getBackgroundHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mParentActivity.finish();
                                }
                            }, 100);
                        }
                    },
                    R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mParentActivity.finish();
                        }
                    },
                    false
            );

            try {
                newFragment.show(getFragmentManager(), "dupdate");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // 권장
            final long nowTs = System.currentTimeMillis();
            // The optional prompt appears at most once per 86,400,000 ms (24 hours), measured from
            // the time stored when either button was last pressed; within that window the startup
            // goes straight on.
            if (nowTs - CommonInfo.getAppUpdateTimestamp(mParentActivity) > (1000 * 60 * 60 * 24)) {

                CommonInfo.setNewVersionDotVisible(mParentActivity, true);

                OkCancelDialogFragment newFragment = CommonUI.createOkCancelDialog(
                        R.string.update,
                        R.string.app_update_02,
                        R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK opens the store. Its result arrives as REQCODE_UPDATE and
                                // continues with precheckAndGotoMain, while Cancel continues
                                // directly.
                                CommonInfo.setAppUpdateTimestamp(mParentActivity, nowTs);

                                gotoUpdate();
                                dialog.dismiss();
                            }
                        },
                        R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CommonInfo.setAppUpdateTimestamp(mParentActivity, nowTs);

                                dialog.dismiss();
                                precheckAndGotoMain();
                            }
                        },
                        true
                );

                try {
                    newFragment.show(getFragmentManager(), "dupdate");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                precheckAndGotoMain();
            }
        }
    }

    private void showNotice(boolean useWebView, String noticeUrl) {
        try {
            String url = noticeUrl;
            // A null or empty URL opens nothing. Any exception while starting the screen is
            // printed and swallowed, so the startup flow is not broken.
            if (url != null && url.length() > 0) {
                if (useWebView) {
                    Intent intent = null;
                    intent = new Intent(mParentActivity, SmartLivingWebViewActivity.class);
                    // The title is passed as a string resource id, not as text.
                    intent.putExtra("TITLE", R.string.notice);
                    intent.putExtra("LINK", url);

                    mParentActivity.startActivityForResult(
                            intent,
                            REQCODE_NOTICE
                    );
                } else {
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mParentActivity.startActivity(browser);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void gotoUpdate() {
        // The store page is built from this app's package name. It is started for a result so that
        // returning from the store resumes the startup through onActivityResult.
        String url = "https://play.google.com/store/apps/details?id="+ CommonInfo.getPackageName(mParentActivity);
        startActivityForResult(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                REQCODE_UPDATE
        );
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////// REQUEST

    // REQ init
    public void requestInit() {
        // Only one init request runs at a time; mInitHandler is set back to null in both
        // callbacks, which allows a new request.
        if(mInitHandler != null) {
            return;
        }
        mInitHandler = new InitHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mInitHandler = null;

                // check data
                if(handler.m_res == null || !(handler.m_res instanceof InitRes)) {
                    // Any reply that is not an InitRes is treated as fatal and ends in the exit
                    // popup.
                    showAppExitPopup();
                    return;
                }

                // process
                InitData data = (InitData)handler.m_res.getData();
                if(data == null) {
                    // A reply with no data returns without navigating, so the intro stays on
                    // screen.
                    return;
                }

                if (data.lastestAppVersion != null
                        && data.lastestAppVersion.length() > 0) {
                    SmartLivingApplication.getSettings().setAppLatestVersion(data.lastestAppVersion);
                }


                // 저장
                mInitParamNeedTosAgreement = data.needTosAgreement;
                mInitParamNotice = data.notice;
                mInitParamNeedFwUpdate = data.needFwUpdate;

                // check APP update
                if (data.needAppUpdate != null) {
                    // check real version
                    if(!CommonInfo.checkVersion(mParentActivity)) {
                        if(data.needAppUpdate.equalsIgnoreCase("M")) {
                            showAppUpdate("M");
                            return;
                        } else if(data.needAppUpdate.equalsIgnoreCase("O")) {
                            showAppUpdate("O");
                            return;
                        }
                    }
                }

                precheckAndGotoMain();
            }

            @Override
            public boolean onError(int code, NetworkProtocolHandler handler) {
                mInitHandler = null;


                if(handler.m_res != null && handler.m_res instanceof V2Res) {
                    V2Res res = (V2Res)handler.m_res;
                    // An expired token starts a token refresh with mRequestInitCb, which is built
                    // from this fragment and the name requestInit. Returning true skips the exit
                    // popup.
                    if(res.isExpiredToken()) {

                        InitHandler.requestRefreshToken(mParentActivity, getFragmentManager(), mRequestInitCb);
                        return true;
                    } else if(code == 3 && res.code == null){
                        AccountData accountData = CommonInfo.getAccountData(mParentActivity);
                        if(accountData != null) {

                            accountData.signToken = null;
                            CommonInfo.setAccountData(mParentActivity, accountData);
                        }
                    }
                }
                showAppExitPopup();

                return false;
            }
        });
        mInitHandler.request();
    }


}
