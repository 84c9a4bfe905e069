package com.alneza.smartliving.ui.join;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving3.R;

import java.net.URISyntaxException;

public class JoinWebViewActivity extends BaseActivity {

    /**
     * Holds the last string returned by saveProcess's script call; also used in the button
     * listener's log line.
     */
    public String mReceivedValue;
    public static final String TAG = "NICE";

    private WebView mWebView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        mWebView = (WebView)findViewById(R.id.webView);
        // Both JavaScript and DOM storage must be on for the page's script to reach the "login"
        // bridge added below.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.setWebViewClient(new WebViewClientClass()); // 안드로이드에서 새창이 안뜨게 하기 위해서

        mWebView.loadUrl(JoinActivity.URL_INFO);
        Button button = new Button(getApplicationContext());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printLog("Done Button Clicked : " + mReceivedValue);
            }
        });

        // webView 에 javascript event 를 위한 method 연결해주기
        mWebView.addJavascriptInterface(new Object() {
            // Called from page script on a WebView background thread, not the main thread. The
            // value is passed through unchanged, and JoinP4Fragment splits it on ":".
            @JavascriptInterface
            public void performClick(String value) {
                printLog("############# Done Button Clicked : " + value);
                // The result code is 1234 and the extra key is "phone"; the caller keys off its
                // request code and the presence of this extra.
                Intent intent = new Intent();
                intent.putExtra("phone", value);
                setResult(1234, intent);

                finish();
            }
        }, "login");
    }

    public class WebViewClientClass extends WebViewClient {

        /**
         * Returning true stops the WebView from loading the URL itself; false lets it load in
         * place.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //앱설치 및 실행을 위한 url Scheme(intent://) 을 구분하여 처리한다
            if (url.startsWith("intent://")) {
                Intent intent = null;
                try {
                    // A malformed intent URI is silently ignored, and the link is still consumed
                    // by returning true.
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        // Adding the browsable category and clearing the component and selector
                        // limits the launch to activities that accept browsable intents, not a
                        // component named in the URL.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                    }
                } catch (URISyntaxException e) {
                } catch (ActivityNotFoundException e) {
                    //찾는 package 가 업다면 market 에서 검색 해달라는 url
                    String packagename = intent.getPackage();
                    // Reached only when startActivity found no handler. The package named in the
                    // intent URI opens on its market details page, if one is present.
                    if (packagename != null && !packagename.equals("")) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename)));
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                }
                return true;
                //url Scheme으로 market 앱 설치를 위한 https 를 구분하여 처리한다
            } else if (url.startsWith("https://play.google.com/store/apps/details?id=")
                    || url.startsWith("market://details?id=")) {
                String packagename = Uri.parse(url).getQueryParameter("id");

                if (!(packagename == null || packagename.equals(""))) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packagename)));
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                return true;
            }
            // Everything else loads inside the WebView.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        /**
         * Runs the page's process_save function with the number quoted as a string argument; the
         * script's return value arrives asynchronously in mReceivedValue.
         */
        private void saveProcess(double progressValue) {
            mWebView.evaluateJavascript("javascript:process_save('" + progressValue + "');", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    mReceivedValue = value;
                    printLog("############# Process Value : " + value);
                }
            });
        }
    }
}
