/*
 * Shows a titled web page, loading either the URL in the intent data or the HTML in EXTRA_BODY
 * when that extra is non-empty. The swipe spinner follows page loading through the WebViewClient
 * callbacks. A pull reloads URL pages and only stops the spinner for body pages.
 */
package com.seldario.small;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebviewActivity extends SecureActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Filled by WebIntent.gotoWeb; an empty or missing title keeps the activity's default title.
     */
    public static final String EXTRA_TITLE = "com.seldario.small.TITLE";
    /**
     * When non-empty, takes precedence over the intent's data URL in both onCreate and onRefresh.
     */
    public static final String EXTRA_BODY = "com.seldario.small.BODY";
    private WebView webView;

    private SwipeRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guess_rule);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        initAppBar();
        webView = (WebView) findViewById(R.id.webview);
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(this);
        initWebview();
        String body = getIntent().getStringExtra(EXTRA_BODY);
        if (TextUtils.isEmpty(body)) {
            webView.loadUrl(getIntent().getDataString());
        } else {
            // Loaded with an empty base URL and no history URL.
            webView.loadDataWithBaseURL("", body, "text/html", "UTF8", null);
        }
    }

    private void initWebview() {
        WebSettings webSettings = webView.getSettings();      //进行web设置，获得设置对象
        webSettings.setJavaScriptEnabled(true);     //支持js脚本
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webView.setWebChromeClient(new WebChromeClient());       //支持js的弹出窗口
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each page start, including pages reached by links, turns the spinner on until
                // onPageFinished.
                refreshLayout.setRefreshing(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                refreshLayout.setRefreshing(false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets this WebView load every link itself instead of handing it
                // to another app.
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Callers that started this screen for a result get RESULT_FIRST_USER when it is left with
        // Back.
        setResult(RESULT_FIRST_USER);
        super.onBackPressed();
    }

    @Override
    public void onRefresh() {
        if (TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_BODY))) {
            // Reload goes through onPageStarted and onPageFinished, which end the spinner.
            webView.reload();
        } else {
            // Inline HTML has no URL to reload, so the pull only stops the spinner.
            refreshLayout.setRefreshing(false);
        }
    }


}
