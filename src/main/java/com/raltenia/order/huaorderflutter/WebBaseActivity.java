/*
 * Displays a web page passed as the "url" extra, which is how ShuoMClickableSpan opens it. Before
 * loading, the url gets query parameters, including the channel read from manifest meta-data. The
 * header title follows the page title, and the back view finishes the activity. The status bar is
 * made immersive with dark icons, and the header is padded by the status bar height.
 */
package com.raltenia.order.huaorderflutter;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.raltenia.order.R;

public class WebBaseActivity extends Activity {
    private WebView webView;
    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        ImmersionBar.with(this)
                .keyboardEnable(false)
                .statusBarDarkFont(true, 0.1f)
                .keyboardMode(512)
                .init();

        setContentView(R.layout.activity_web);
        tvTitle = findViewById(R.id.tv_title);
        // Padding by the status bar height keeps the header content from sitting under the status
        // bar once ImmersionBar lets the layout extend beneath it.
        findViewById(R.id.l1).setPadding(0, ImmersionBar.getStatusBarHeight(this), 0, 0);
        findViewById(R.id.back).setOnClickListener(view -> {
            finish();
        });
        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        // LOAD_NO_CACHE makes each load fetch from the network instead of the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        Bundle parameters = getIntent().getExtras();
        // Callers must start this with extras; without a "url" string no client is set, nothing
        // loads and the page stays blank.
        if (parameters.getString("url") != null) {
            WebChromeClient webChromeClient = new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    // Updates the header each time the page reports a title, so it follows
                    // redirects and navigation.
                    tvTitle.setText(title);
                }
            };
            webView.setWebChromeClient(webChromeClient);
            webView.getSettings().setJavaScriptEnabled(true);
            String url = initUrl(getIntent().getExtras().getString("url"));
            webView.loadUrl(url);
        }

    }

    /**
     * For example "page?x=1" with channel "c1" becomes
     * "page?x=1&sid=app_az&flutter=flutter&qdh=c1&Referer=" followed by the fixed referer value.
     */
    private String initUrl(String url) {
        String channel = getAppMetaData();
        // The query is appended with "?", or with "&" when the url already has one. A missing
        // channel appears as "qdh=null".
        url = url + (url.contains("?") ? "&" : "?") + "sid=app_az&flutter=flutter&qdh=" + channel + "&Referer=https://app.shop.example/";
        return url;

    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    /**
     * Returns null when the meta-data bundle or key is absent, when the value is not a string, or
     * when the package lookup fails.
     */
    public String getAppMetaData() {
        String msg = null;
        try {
            PackageManager packageManager = this.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null) {
                    if (applicationInfo.metaData != null) {
                        msg = applicationInfo.metaData.getString("UMENG_CHANNEL");
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return msg;
    }
}
