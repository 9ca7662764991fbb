/*
 * Loads the web page named by the intent's url extra and lets the user share it as a still
 * screenshot or as a short animation. doShare takes one screenshot of contentView and hands it to
 * ShareHelper. doGifShare clears old frames and starts captureTask, which reposts itself on the
 * main handler until 13 frames exist and then opens MediaExportDialog; that dialog's callbacks
 * share the GIF or the video. The page calls back through JsBridge to allow navigation, close the
 * screen, show messages, play video, open external links and log StatService events.
 */
package com.alritor.wxyt.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.mobstat.StatService;
import com.alritor.wxyt.R;
import com.alritor.wxyt.base.BaseActivity;
import com.alritor.wxyt.dialog.MediaExportDialog;
import com.alritor.wxyt.share.ShareHelper;
import com.alritor.wxyt.util.AssetUtils;
import com.alritor.wxyt.util.ImageUtil;
import com.tencent.smtt.sdk.TbsVideo;

import github.nisrulz.screenshott.ScreenShott;

import java.util.ArrayList;
import java.util.List;

public class LcShareActivity extends BaseActivity {

    private View contentView;
    private WebView webView;
    private ImageView logoView;
    private LinearLayout prepareLayout;

    private String shareType;
    /**
     * Holds the frames collected by captureTask; doGifShare recycles and empties them before each
     * new capture.
     */
    private List<Bitmap> bitmaps = new ArrayList<>();
    private int frameCount = 0;
    /**
     * Written from JavaScript through setCanLoad and read by the WebViewClient. It stays false
     * until the page sets it.
     */
    private boolean canLoad = false;

    /**
     * Created when the activity is constructed, so every post runs on the main thread.
     */
    private Handler handler = new Handler();
    // 每250ms截取一帧，共13帧后生成动图/视频
    private Runnable captureTask = new Runnable() {
        @Override
        public void run() {
            Bitmap bitmap = ScreenShott.getInstance().takeScreenShotOfView(contentView);
            bitmaps.add(bitmap);

            frameCount++;
            // frameCount reaches 13 with the thirteenth frame. The first frame is taken at 0 ms
            // and twelve more follow 250 ms apart, so capture spans about 3 seconds before export.
            if (frameCount > 12) {
                prepareLayout.setVisibility(View.GONE);
                // The whole bitmaps list goes to the dialog along with 2 and a title chosen by
                // shareType. "lc" gives the first title, and any other value, including null,
                // gives the second.
                MediaExportDialog dialog = new MediaExportDialog(LcShareActivity.this, null, bitmaps, 2, "lc".equals(shareType) ? "流场" : "流场2", new MediaExportDialog.ExportCallback() {
                    @Override
                    public void onGifFinished() {
                        // Sharing is posted to the UI thread, so it runs there whichever thread
                        // the dialog calls back on.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new ShareHelper(LcShareActivity.this, null, null).shareGif();
                            }
                        });
                    }

                    @Override
                    public void onVideoFinished() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new ShareHelper(LcShareActivity.this, null, null).shareVideo();
                            }
                        });
                    }
                });
                dialog.show();
            } else {
                handler.postDelayed(captureTask, 250);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lc_share);

        contentView = findViewById(R.id.content);
        webView = findViewById(R.id.webView);
        logoView = findViewById(R.id.logo);
        prepareLayout = findViewById(R.id.prepareLayout);

        Bitmap logoBmp = AssetUtils.loadAssetBitmap(this, "jmtq.dat");
        logoView.setImageBitmap(logoBmp);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setDrawingCacheEnabled(true);
        // Exposes JsBridge to page scripts under the name jmtq. With JavaScript enabled, the
        // loaded page can call every @JavascriptInterface method below.
        webView.addJavascriptInterface(new JsBridge(this), "jmtq");
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Every page request carries this fixed mobile-browser user-agent string.
        webSettings.setUserAgentString("Mozilla/5.0(iPhone;CPU iPhone OS 11_3 like Mac OS X;zh-CN)AppleWebKit/537.51.1(KHTML,like Gecko)Mobile/12F70 UCBrowser/1.0.5.0.591 Mobile");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from navigating on its own. A link is followed,
                // by loading it here, only after the page has called setCanLoad(1).
                if (canLoad) {
                    view.loadUrl(url);
                }
                return true;
            }
        });
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Consuming the long click suppresses the WebView's default long-press handling.
                return true;
            }
        });

        // A missing type extra leaves shareType null, which selects the second export title.
        shareType = getIntent().getStringExtra("type");
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 离开页面后不再截取
        handler.removeCallbacks(captureTask);
    }

    /**
     * WebView calls these methods on a background thread, not the main thread, which is why
     * dialogs and toasts are posted with runOnUiThread.
     */
    public class JsBridge {

        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void setCanLoad(int flag) {
            // Any value other than 1 turns navigation off again.
            canLoad = flag == 1;
        }

        @JavascriptInterface
        public void goback() {
            finish();
        }

        @JavascriptInterface
        public void showToast(String msg) {
            showToastOnUiThread(msg);
        }

        @JavascriptInterface
        public void showMessage(final String title, final String msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(LcShareActivity.this)
                            .setTitle(title)
                            .setMessage(msg)
                            .setPositiveButton("确定", null)
                            .create()
                            .show();
                }
            });
        }

        @JavascriptInterface
        public void play(String url) {
            try {
                // If the player cannot be opened, the error is logged and a toast asks the user to
                // retry later.
                TbsVideo.openVideo(LcShareActivity.this, url);
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToastOnUiThread("未能正常播放，请稍后重试！");
                    }
                });
            }
        }

        @JavascriptInterface
        public void openUrl(String url) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // If no app handles ACTION_VIEW for this URI, startActivity throws and the
                // exception is only logged.
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void bdtj(String msgKey, String msgLabel) {
            // Logs an analytics event with the key and label supplied by the page and a count of
            // 1.
            StatService.onEvent(LcShareActivity.this, msgKey, msgLabel, 1);
        }

    }

    public void doShare(View view) {
        // The screenshot is saved through ImageUtil, and then ShareHelper is built with a fixed
        // caption and the same bitmap.
        Bitmap bitmap = ScreenShott.getInstance().takeScreenShotOfView(contentView);
        ImageUtil.saveBitmap(bitmap);
        ShareHelper shareHelper = new ShareHelper(this, "天气流场图 @示例气象", bitmap);
        shareHelper.doShare();
        StatService.onEvent(this, "share_lc", "流场静图分享", 1);
    }

    public void doGifShare(View view) {
        // Shows the preparing overlay; captureTask hides it after the last frame.
        prepareLayout.setVisibility(View.VISIBLE);
        // Frames from an earlier run are recycled to free their memory before new ones are taken.
        // A bitmap that is already recycled is skipped.
        for (Bitmap bmp : bitmaps) {
            if (!bmp.isRecycled()) {
                bmp.recycle();
            }
        }
        bitmaps.clear();
        frameCount = 0;
        // A 0 ms delay takes the first frame on the next pass of the main loop.
        handler.postDelayed(captureTask, 0);
        StatService.onEvent(this, "share_lc_gif", "流场动图分享", 1);
    }

}
