package com.garriro.paimai.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garriro.paimai.R;

/**
 * Shows the web page of the "url" extra under the "title" extra. Without a title (banners opened
 * through LC.toWebDetail) the page's own title is shown.
 */
public class WebDetailActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_detail);
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        String title = getIntent().getStringExtra("title");
        String url = getIntent().getStringExtra("url");
        setBTitle(title);
        setIcon(R.mipmap.icon_back);

        webView = findViewById(R.id.web_detail_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this WebView rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        if (TextUtils.isEmpty(title)) {
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String pageTitle) {
                    setBTitle(pageTitle);
                }
            });
        }
        webView.loadUrl(url);
    }
}
