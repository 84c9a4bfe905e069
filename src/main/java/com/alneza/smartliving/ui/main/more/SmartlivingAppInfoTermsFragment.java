/*
 * Shows the terms-of-service page inside a WebView, under a light app bar whose close button
 * dismisses the fragment. showFragment finds or creates the instance, binds its parent activity
 * and fragment and sets the terms address; getContentView prepares the app bar, binds the progress
 * bar and WebView, and initUI configures the WebView and loads that address. Page-load callbacks
 * toggle the progress bar, and the back key steps back through the page history before the base
 * class gets it.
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
 * 스마트리빙 앱 정보-약관 및 서비스
 ***********************************************************/
public class SmartlivingAppInfoTermsFragment extends BaseFragment {

    //////////////////////////////////////////////////////////////////////////////
    /***********************************************************
     *                        Variable
     ***********************************************************/

    String URL = "https://app-vendor.example/smartliving_terms";

    ProgressBar mProgressBar;
    WebView mWebView;

    //////////////////////////////////////////////////////////////////////////////
    /***********************************************************
     *                         Static
     ***********************************************************/

    public static void showFragment(BaseActivity parentActivity, BaseFragment parentFragment) {

        // An existing instance tagged with the class's simple name is reused instead of creating
        // another one.
        SmartlivingAppInfoTermsFragment fragment = (SmartlivingAppInfoTermsFragment)parentActivity.getSupportFragmentManager()
                .findFragmentByTag(SmartlivingAppInfoTermsFragment.class.getSimpleName());
        if (fragment == null) {
            fragment 		= new SmartlivingAppInfoTermsFragment();
        }

        fragment.mParentActivity    = parentActivity;
        fragment.mParentFragment    = parentFragment;

        // Reset on every call, so a reused instance always shows the terms page even if its field
        // had been changed.
        fragment.URL = "https://app-vendor.example/smartliving_terms";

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

        // The app bar was already configured above; only now is the layout inflated and its views
        // bound.
        View v = inflater.inflate(R.layout.fragment_app_info_terms, null, false);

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

        setAppBarTitle(getString(R.string.COMPONENT_TITLE_50_8));
        setVisibleAppBarShadow(true);
    }

    private void initUI(){
        WebSettings settings = mWebView.getSettings();
        // JavaScript runs in the page, and with multiple windows off any new-window request loads
        // in this same view.
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(false);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setLoadsImagesAutomatically(true);

        // WebViewClient가 구현된 webViewClient를 설정한다.
        mWebView.setWebViewClient(new WebViewClient() {

            // Each navigation, including links followed inside the page, shows the progress bar.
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
                // The bar hides once a page finishes loading; the null checks cover a layout
                // without a progress bar.
                super.onPageFinished(view, url);
                if(mProgressBar != null){
                    mProgressBar.setVisibility(View.GONE);
                }

            }
        });

        // Wide viewport combined with overview mode scales the page to the screen width.
        settings.setUseWideViewPort(true); // 켜주면 웹뷰가 웹사이트를 일정 비율 축소해서 보여줍니다.
        settings.setDomStorageEnabled(true); // DOM 스토리지 사용

        // Starts hidden so it shows only when onPageStarted fires.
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
        // With page history, back goes one page back and returns false; without it the base class
        // handles the key.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return false;
        }
        return super.onBackPressed();
    }
}
