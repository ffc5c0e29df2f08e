package com.raltenia.utils;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raltenia.order.BaseActivity;

/**
 * Client of the hidden data WebViews of {@link BaseActivity#initWebView()}: when a page has
 * loaded, its html goes to the JavaScript interface "local_obj" that the caller registered, as
 * showSource(html). A page that failed to load hands on the error page, which callers fail to parse.
 */
public class DataWebViewClient extends WebViewClient {
    private final BaseActivity act;

    public DataWebViewClient(BaseActivity act) {
        this.act = act;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (act.isFinishing()) {
            return;
        }
        view.loadUrl("javascript:window.local_obj.showSource("
                + "document.getElementsByTagName('html')[0].innerHTML);");
    }
}
