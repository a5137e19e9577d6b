/*
 * Loads the URL passed as the "URL" extra in a WebView with JavaScript and DOM storage enabled. It
 * picks the toolbar title by matching known URL fragments, and for the user agreement and the
 * privacy policy it swaps in the URL from PermissionUtils. Four buttons and the back key drive the
 * WebView's history and loading. When a page finishes, WebClient hides the progress bar and
 * reports an analytics duration measured from loadStartTime, which is set at the end of onCreate.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zenranor.blehunter.R;

import core.shared.app.AppConstants;
import com.zenranor.blehunter.Analytics;
import app.shared.core.util.AppUtils;
import app.shared.core.util.PermissionUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能：跳转到Web页面
 */
public class JumpWebViewActivity extends BaseActivity implements View.OnClickListener {

    public WebView webView;
    public ProgressBar progressBar;
    public String url;
    /**
     * Set only in onCreate, so each later page finish in the same screen, including links followed
     * inside it, is measured from the first load.
     */
    public long loadStartTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jump_webview);

        setToolbarTitle(R.string.app_name);

        Intent intent = getSafeIntent(getIntent());
        url = intent.getStringExtra("URL");
        // With no URL the WebView is never assigned and no button listener is registered;
        // onBackPressed checks webView for null for this case.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        //添加标题，链接包含帮助中心URL的话，这显示帮助中心
        if (url.contains(AppConstants.URL_HELP_CENTER)) {
            setToolbarTitle(R.string.help_center);
        } else if (url.contains(AppConstants.URL_ABOUT_US)) {
            setToolbarTitle(R.string.about_us_title);
        } else if (url.contains(AppConstants.URL_USER_AGREEMENT)) {
            setToolbarTitle(R.string.user_agreement);
            url = PermissionUtils.getUserAgreementUrl();
        } else if (url.contains(AppConstants.URL_PRIVACY_POLICY)) {
            //添加隐私政策修改指向
            setToolbarTitle(R.string.privacy_policy);
            url = PermissionUtils.getPrivacyPolicyUrl();
        } else if (url.contains(AppConstants.URL_MY_FEEDBACK)) {
            setToolbarTitle(R.string.my_feedback);
        } else if (url.contains(AppConstants.URL_CROWD_FUNDING)) {
            setToolbarTitle(R.string.crowd_funding_title);
        } else if (url.contains("/feedback?content=")) {
            setToolbarTitle(R.string.feedback_title_name);
        }

        webView = (WebView) findViewById(R.id.web_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        //添加user-agent
        webView.getSettings().setUserAgentString(PermissionUtils.getUserAgent());
        //load urls
        webView.loadUrl(url);
        webView.setWebViewClient(new WebClient());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Blocks HTTP subresources on HTTPS pages; the setting exists only from API 21, hence
            // the version check.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        findViewById(R.id.btn_web_back).setOnClickListener(this);
        findViewById(R.id.btn_web_forward).setOnClickListener(this);
        findViewById(R.id.btn_web_reload).setOnClickListener(this);
        findViewById(R.id.btn_web_stop).setOnClickListener(this);

        //start time
        loadStartTime = AppUtils.currentTimeMillis();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and only leaves the screen once there is no
        // earlier page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Listeners are registered only after webView is assigned, so webView is set whenever
        // these cases run.
        switch (v.getId()) {
            case R.id.btn_web_back:
                webView.goBack();
                break;
            case R.id.btn_web_forward:
                webView.goForward();
                break;
            case R.id.btn_web_reload:
                webView.reload();
                break;
            case R.id.btn_web_stop:
                webView.stopLoading();
                break;
            default:
                break;
        }
    }

    public class WebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            //分析Web Loading
            progressBar.setVisibility(View.GONE);
            // url is the page that just finished, which can differ from the starting url after
            // redirects or followed links.
            trackPageVisit(url, loadStartTime);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Both overloads return the default result, so links keep loading inside this WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        //处理SSL错误
        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            // Keeps the default WebViewClient handling, which cancels the load that has the
            // certificate error.
            super.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public final void trackPageVisit(String url, long startTime) {
        if (!TextUtils.isEmpty(url)) {
            long endTime = AppUtils.currentTimeMillis();
            String eventId = null;
            Map<String, String> params = new HashMap<>();
            params.put("key_webview_url", url);
            // Only durations above 0 and up to 60000 ms are reported; e.g. a page finishing 75 s
            // after onCreate sends no event.
            if (endTime - startTime > 0 && endTime - startTime <= 60000L) {
                // The event id depends on whether the url contains this host fragment; the url
                // itself is always sent as the parameter.
                if (url.contains("html.vendor.example")) {
                    eventId = "event_visit_html";
                } else {
                    eventId = "event_visit_h5";
                }
                Analytics.onEventDuration(this, eventId, params, startTime, endTime);
            }
        }
    }
}
