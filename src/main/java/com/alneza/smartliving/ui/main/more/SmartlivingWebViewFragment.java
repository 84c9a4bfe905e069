/*
 * Shows a web page in a full-screen fragment whose app bar close button finishes the hosting
 * activity. showFragment reuses the instance registered under the tag "SmartlivingWebViewFragment"
 * or creates one, then stores the parent references, title resource id and URL on it before
 * handing it to the base class for display. When the view is built, the app bar is set up first,
 * then the WebView is configured with JavaScript and DOM storage and loads the URL. A progress bar
 * is shown between page start and page finish. Back presses step through the WebView history
 * before finishing the activity.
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

public class SmartlivingWebViewFragment extends BaseFragment {

    /**
     * String resource id for the title. Only values above zero are looked up; zero, the default,
     * falls back to TITLE_STR.
     */
    public int TITLE = 0;
    public String URL;
    public String TITLE_STR;
    WebView mWebView;
    ProgressBar mProgressBar;

    /**
     * All values are written as fields on the instance, so a reused tagged instance has its title
     * and URL replaced before it is shown again.
     */
    public static void showFragment(final BaseActivity mParentActivity, final BaseFragment mParentFragment,  int title, String url) {
        SmartlivingWebViewFragment mFragment = (SmartlivingWebViewFragment) mParentActivity.getSupportFragmentManager().findFragmentByTag("SmartlivingWebViewFragment");

        if(mFragment == null) {
            mFragment = new SmartlivingWebViewFragment();
        }
        mFragment.mParentActivity = mParentActivity;
        mFragment.mParentFragment = mParentFragment;
        mFragment.TITLE = title;
        mFragment.URL = url;
        showFragment(mParentActivity, R.id.top_content_container, mFragment, false, 1);
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup wrapper, Bundle savedInstanceState) {
        // The title is read from TITLE and TITLE_STR here, so both must be assigned before the
        // view is created; showFragment does this before showing the fragment.
        initAppBar();
        View root = inflater.inflate(R.layout.fragment_help, null, false);

        mProgressBar = root.findViewById(R.id.web_progressbar);
        mWebView = root.findViewById(R.id.help_webview);
        // This must run after both lookups, because it dereferences mWebView and starts loading
        // URL.
        initUI();

        return root;
    }

    private void initAppBar() {
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);

        setAppBarLeftImage(AppBar.LeftImageType.CLOSE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mParentActivity != null)
                    mParentActivity.finish();
            }
        });

        // Example: TITLE 0 and TITLE_STR null leave the app bar title unset.
        if(TITLE > 0) {
            setAppBarTitle(getString(TITLE));
        }
        else if(TITLE_STR != null) {
            setAppBarTitle(TITLE_STR);
        }
        setVisibleAppBarShadow(true);

    }

    private void initUI() {
        WebSettings webSettings=mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if(mProgressBar != null)
                    mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if(mProgressBar != null)
                    mProgressBar.setVisibility(View.GONE);
            }
        });
        // The bar starts hidden, and onPageStarted shows it once the first load actually begins.
        if(mProgressBar != null)
            mProgressBar.setVisibility(View.GONE);
        mWebView.loadUrl(URL);


    }


    @Override
    public boolean onBackPressed() {
        // With history, one step back is taken and false is returned without finishing. Otherwise
        // the activity is finished and the base class result is returned.
        if(mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return false;
        }
        else if(mParentActivity != null) {
            mParentActivity.finish();
        }

        return super.onBackPressed();
    }

    @Override
    protected boolean isStaticFragment() {
        return true;
    }

}
