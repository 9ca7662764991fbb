package com.alritor.wxyt.fragment;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alritor.wxyt.R;
import com.alritor.wxyt.base.BaseFragment;
import com.alritor.wxyt.util.AppConfig;

/**
 * 台风
 */
public class TyphoonFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_typhoon;
    }

    @Override
    protected void initViews() {
        WebView webView = getView().findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // This uses the fixed BASE_URL, not baseUrl, so the host returned by the config request
        // does not affect this page.
        webView.loadUrl(AppConfig.BASE_URL + "/wxyt/frame/?type=taifeng&from=wxyt_android&sv=1.3");
    }
}
