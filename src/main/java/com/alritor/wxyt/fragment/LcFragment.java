/*
 * Shows one of two weather-flow web pages in a WebView. A segmented control picks the page, and a
 * refresh button and a share button sit beside it. initViews sets currentUrl to homeUrl,
 * configures the WebView, shows a spinner HUD and starts the first load. onCheckedChanged and
 * onClick swap or reload currentUrl through loadCurrentUrl. The WebChromeClient hides the HUD when
 * progress reaches 100, and the WebViewClient blanks the page and shows errorTipView on a load
 * failure. Page script reaches the fragment through JsBridge, registered as "jmtq". Its setCanLoad
 * flag decides whether in-page link navigation happens at all.
 */
package com.alritor.wxyt.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.baidu.mobstat.StatService;
import com.alritor.wxyt.R;
import com.alritor.wxyt.activity.JmWebActivity;
import com.alritor.wxyt.activity.LcShareActivity;
import com.alritor.wxyt.base.BaseFragment;
import com.alritor.wxyt.share.ShareHelper;
import com.alritor.wxyt.util.AppConfig;
import com.alritor.wxyt.util.ImageUtil;
import com.kaopiz.kprogresshud.KProgressHUD;

import github.nisrulz.screenshott.ScreenShott;
import info.hoang8f.android.segmented.SegmentedGroup;

/**
 * 天气流场
 */
public class LcFragment extends BaseFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * The bound view fields are assigned by LcFragment_ViewBinding and set back to null by its
     * unbind.
     */
    @BindView(R.id.webview)
    WebView webView;
    @BindView(R.id.refresh)
    ImageView refreshView;
    @BindView(R.id.errorTip)
    TextView errorTipView;
    @BindView(R.id.segmented)
    SegmentedGroup segmentedView;

    @BindView(R.id.content)
    FrameLayout contentView;

    /**
     * The "CONFIG" preferences, used here only for the lc_isFirst flag that gates the first-use
     * notice.
     */
    private SharedPreferences preferences;

    /**
     * Starts empty and becomes homeUrl in initViews. onCheckedChanged changes it, loadCurrentUrl
     * and refresh read it, and onShareClick falls back to it when the WebView reports no URL.
     */
    private String currentUrl = "";
    private final String homeUrl = AppConfig.BASE_URL + "/wxyt/frame/?type=lc&from=wxyt_android&sv=1.3";
    private final String lc2Url = AppConfig.BASE_URL + "/wxyt/frame/?type=lc2&from=wxyt_android&sv=1.3";

    /**
     * Only page script changes this, through JsBridge.setCanLoad. While it is false, both
     * shouldOverrideUrlLoading overloads swallow link clicks, so the page cannot navigate away.
     */
    private boolean canLoad = false;
    /**
     * Tracks the selected segment, either "lc" or "lc2", and is sent as the "type" extra when
     * sharing.
     */
    private String currentType = "lc";
    private KProgressHUD progressHud;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_lc;
    }

    /**
     * Loads whatever currentUrl holds and hides the error tip even when webView is null. If the
     * load fails, onReceivedError shows the tip again.
     */
    private void loadCurrentUrl() {
        if (webView != null) {
            webView.loadUrl(currentUrl);
        }
        errorTipView.setVisibility(View.GONE);
    }

    @Override
    protected void initViews() {
        preferences = getActivity().getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
        currentUrl = homeUrl;
        segmentedView.setOnCheckedChangeListener(this);

        // The HUD is shown before the first load and dismissed by onProgressChanged at 100.
        // Because it is cancellable, the user can also dismiss it early.
        progressHud = KProgressHUD.create(getActivity());
        progressHud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        progressHud.setLabel("正在努力加载中...");
        progressHud.setCancellable(true);
        progressHud.show();

        refreshView.setOnClickListener(this);

        WebSettings settings = webView.getSettings();
        //支持js
        settings.setJavaScriptEnabled(true);
        webView.setDrawingCacheEnabled(true);
        String userAgent = settings.getUserAgentString();
        // Keeps the platform's default user agent and appends a fixed marker token after a space.
        settings.setUserAgentString(userAgent + " DemoBrowser_DemoWeather_PoweredByExampleCom");
        // Page script can call the @JavascriptInterface methods of JsBridge as window.jmtq.
        webView.addJavascriptInterface(new JsBridge(getActivity()), "jmtq");

        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        // With LOAD_NO_CACHE every load and refresh goes to the network instead of serving cached
        // responses.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(true);


        settings.setDatabaseEnabled(true);
        // Geolocation data is stored in the app-private "database" directory.
        String dir = getActivity().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        settings.setGeolocationDatabasePath(dir);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The mixed-content mode exists only from API 21, hence the version check.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants location to every origin without prompting. retain=false means the grant
                // is not remembered for later pages.
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    // Only the final 100 report dismisses the HUD. Any exception from the HUD is
                    // printed and swallowed so the WebView still gets its callback.
                    if (newProgress == 100) {
                        if (progressHud.isShowing()) {
                            progressHud.dismiss();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Replacing the failed page with about:blank hides the WebView's own error page
                // behind the app's tip. Refresh or a segment change hides the tip again.
                view.loadUrl("about:blank");
                errorTipView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The base implementation forwards main-frame errors to the four-argument overload
                // above, so newer APIs also end up blanking the page and showing the tip.
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                //默认行为：拒绝证书有误的连接
                super.onReceivedSslError(view, handler, error);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true in every case stops the WebView navigating on its own. When
                // canLoad is true the URL is loaded explicitly into this same view; otherwise the
                // click is dropped.
                if (canLoad) {
                    view.loadUrl(request.getUrl().toString());
                }
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (canLoad) {
                    view.loadUrl(url);
                }
                return true;
            }
        });
        // Consuming every long press suppresses the WebView's default long-press handling, such as
        // text selection.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        loadCurrentUrl();
        // The notice appears while lc_isFirst is absent or true. Only the positive button clears
        // it, so dismissing the dialog any other way shows it again next time.
        if (preferences.getBoolean("lc_isFirst", true)) {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle("【用前须知】")
                    .setMessage("由于天气流场数据来自国外，在国内访问有时会出现不稳定情况，建议您可以换个网络环境尝试（wifi、移动数据）；实在打不开只能换个时间段再去尝试，给您带来不便敬请谅解！")
                    .setPositiveButton("朕知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            preferences.edit().putBoolean("lc_isFirst", false).commit();
                        }
                    })
                    .create();
            alertDialog.show();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each known segment sets currentType and currentUrl before the null check, then re-shows
        // the HUD and reloads. For example, checking lc2 sets "lc2" and lc2Url and then calls
        // loadCurrentUrl. An unknown id returns without changing anything.
        switch (checkedId) {
            case R.id.lc1:
                currentType = "lc";
                currentUrl = homeUrl;
                if (webView != null) {
                    if (progressHud != null && !progressHud.isShowing()) {
                        progressHud.show();
                    }
                } else
                    return;
                break;
            case R.id.lc2:
                currentType = "lc2";
                currentUrl = lc2Url;
                if (webView != null) {
                    if (progressHud != null && !progressHud.isShowing()) {
                        progressHud.show();
                    }
                } else
                    return;
                break;
            default:
                return;
        }


        loadCurrentUrl();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.refresh:
                // Refresh does nothing before the WebView is bound. Otherwise it re-shows the HUD
                // only if it is hidden, then reloads currentUrl.
                if (webView != null) {
                    if (progressHud != null && !progressHud.isShowing()) {
                        progressHud.show();
                    }
                    loadCurrentUrl();
                }
                break;
        }
    }

    @OnClick(R.id.share)
    void onShareClick() {
        Intent intent = new Intent(getActivity(), LcShareActivity.class);
        intent.putExtra("type", currentType);
        // The WebView's actual URL can differ from currentUrl after navigation allowed by canLoad.
        // currentUrl is used only when getUrl returns null or empty.
        String url = webView.getUrl();
        intent.putExtra("url", !TextUtils.isEmpty(url) ? url : currentUrl);
        startActivity(intent);
    }

    /**
     * 通过addJavascriptInterface()将Java对象映射到JS对象
     */
    public class JsBridge {
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        /**
         * Bridge calls arrive off the UI thread, so the screenshot and share dialog are posted to
         * it. The screenshot of contentView is saved, then shared with the page text plus the
         * fixed suffix. For example, "abc" becomes "abc @…", while an empty text leaves the suffix
         * alone. The share is then counted under the "share_web" event.
         */
        @JavascriptInterface//被JS调用的方法必须要主动声明，不然不能调用
        public void doShare(final String text) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = ScreenShott.getInstance().takeScreenShotOfView(contentView);
                    ImageUtil.saveBitmap(bitmap);
                    String shareText = (TextUtils.isEmpty(text) ? "" : text + " ") + "@示例应用";
                    ShareHelper shareHelper = new ShareHelper(getActivity(), shareText, bitmap);
                    shareHelper.doShare();
                    StatService.onEvent(getActivity(), "share_web", "网页分享", 1);
                }
            });
        }

        @JavascriptInterface//被JS调用的方法必须要主动声明，不然不能调用
        public void bdtj(String id, String title) {
            StatService.onEvent(getActivity(), id, title, 1);
        }

        @JavascriptInterface//被JS调用的方法必须要主动声明，不然不能调用
        public void goback() {
            getActivity().finish();
        }

        @JavascriptInterface
        public void openJmUrl(String pageTitle, String url, int isJmPage) {
            Intent intent = new Intent(getActivity(), JmWebActivity.class);
            intent.putExtra("isJm", isJmPage == 1);
            intent.putExtra("title", pageTitle);
            intent.putExtra("url", url);
            startActivity(intent);
        }

        @JavascriptInterface
        public void openUrl(String url) {
            // Hands the URL to whatever activity handles ACTION_VIEW. Any failure, such as no
            // matching activity, is printed and swallowed so the page keeps running.
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface//被JS调用的方法必须要主动声明，不然不能调用
        public void showToast(String message) {
            // Delegates to the inherited helper that shows the toast on the UI thread.
            showToastOnUiThread(message);
        }

        @JavascriptInterface
        public void showMessage(final String title, final String message) {
            // The dialog has only a confirm button, which just dismisses it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message)
                            .setPositiveButton("确定", null).create().show();
                }
            });
        }

        @JavascriptInterface
        public void setCanLoad(int canLoad) {
            // A value of 1 enables in-page navigation; any other value disables it.
            LcFragment.this.canLoad = canLoad == 1;
        }
    }
}
