package com.alritor.wxyt.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alritor.wxyt.R;
import com.alritor.wxyt.base.BaseActivity;

/**
 * 网页：加载extra "url"，标题取extra "title"
 */
public class WebActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // The title extra is optional; without it the activity keeps its default title.
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }

        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links open inside this WebView instead of handing off to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
