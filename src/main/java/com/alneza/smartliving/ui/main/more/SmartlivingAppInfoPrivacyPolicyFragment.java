/*
 * Shows the privacy-policy page in an embedded WebView under a light app bar with a close button.
 * showFragment reuses or creates the instance, binds its parents and resets the page address;
 * getContentView sets up the app bar, binds the progress bar and WebView, and initUI configures
 * the WebView and starts loading. A WebViewClient shows the progress bar while a page loads and
 * hides it when loading ends, and the back key first walks back through the WebView's history.
 */
package com.alneza.smartliving.ui.main.more;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving3.R;

/***********************************************************
 * 스마트리빙 앱 정보-개인(위치)정보 취급방침
 ***********************************************************/
public class SmartlivingAppInfoPrivacyPolicyFragment extends BaseFragment {

    //////////////////////////////////////////////////////////////////////////////
    /***********************************************************
     *                        Variable
     ***********************************************************/

    String URL = "https://app-vendor.example/data_policy";

    ProgressBar mProgressBar;
    WebView mWebView;

    //////////////////////////////////////////////////////////////////////////////
    /***********************************************************
     *                         Static
     ***********************************************************/

    public static void showFragment(BaseActivity parentActivity, BaseFragment parentFragment) {

        // An instance already registered under the class's simple name is reused; only when none
        // exists is a new one created.
        SmartlivingAppInfoPrivacyPolicyFragment fragment = (SmartlivingAppInfoPrivacyPolicyFragment)parentActivity.getSupportFragmentManager()
                .findFragmentByTag(SmartlivingAppInfoPrivacyPolicyFragment.class.getSimpleName());
        if (fragment == null) {
            fragment 		= new SmartlivingAppInfoPrivacyPolicyFragment();
        }

        fragment.mParentActivity    = parentActivity;
        fragment.mParentFragment    = parentFragment;
        // The address is reassigned here, so a reused instance always loads the policy page
        // whatever URL it held before.
        fragment.URL = "https://app-vendor.example/data_policy";

        showFragment(parentActivity, R.id.top_content_container, fragment, false, 1);
    }

    //////////////////////////////////////////////////////////////////////////////
    /***********************************************************
     *                         View
     ***********************************************************/

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 상단 바 설정.
        initAppBar();

        // initAppBar runs before inflation because it touches only the app bar, not this layout.
        View v = inflater.inflate(R.layout.fragment_app_info_policy, null, false);

        mProgressBar = (ProgressBar)v.findViewById(R.id.web_progressbar);
        mWebView = (WebView)v.findViewById(R.id.app_info_webview);

        initUI();

        return v;
    }

    private void initAppBar() {
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);
        setAppBarLeftImage(AppBar.LeftImageType.CLOSE, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment();
            }
        });

        setAppBarTitle(getString(R.string.COMPONENT_TITLE_50_9));
        setVisibleAppBarShadow(true);
    }

    private void initUI(){
        WebSettings settings = mWebView.getSettings();
        // JavaScript is enabled and multiple windows turned off, so a page that opens a new window
        // loads it in this same view instead.
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(false);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setLoadsImagesAutomatically(true);

        // WebViewClient가 구현된 webViewClient를 설정한다.
        mWebView.setWebViewClient(new WebViewClient() {

            // The progress bar becomes visible at the start of every navigation, including links
            // followed inside the page.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                super.onPageStarted(view, url, favicon);

                if(mProgressBar != null){
                    mProgressBar.setVisibility(View.VISIBLE);
                }


            }

            //로딩이 완료되면 프로그레스 숨김
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hidden again when the load finishes; both callbacks check the bar for null in
                // case the layout does not contain it.
                super.onPageFinished(view, url);
                if(mProgressBar != null){
                    mProgressBar.setVisibility(View.GONE);
                }

            }
        });

        // Wide viewport together with overview mode fits the page to the screen width.
        settings.setUseWideViewPort(true); // 켜주면 웹뷰가 웹사이트를 일정 비율 축소해서 보여줍니다.
        settings.setDomStorageEnabled(true); // DOM 스토리지 사용

        // Hidden up front so it appears only once onPageStarted fires for the first load.
        if(mProgressBar != null){
            mProgressBar.setVisibility(View.GONE);
        }

        mWebView.loadUrl(URL);
    }

    //////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isStaticFragment() {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // When the WebView has history, back moves one page back and returns false; only with no
        // history is the key handed to the base class.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return false;
        }
        return super.onBackPressed();
    }
}
