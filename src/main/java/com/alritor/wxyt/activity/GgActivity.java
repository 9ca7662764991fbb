/*
 * Splash screen. On create it starts a splash ad in ggLayout and, on a separate thread, fetches a
 * remote config that may replace AppConfig.baseUrl. The ad SDK reports back through the
 * SplashADListener methods. Only dismissal or a failed fetch moves on, through goMain, which opens
 * MainActivity and finishes this screen. Back and Home key events are consumed, so the user stays
 * here until one of those callbacks fires.
 */
package com.alritor.wxyt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.BindView;

import com.alritor.wxyt.R;
import com.alritor.wxyt.base.BaseActivity;
import com.alritor.wxyt.util.AppConfig;
import com.alritor.wxyt.util.NetworkRequest;
import com.qq.e.ads.cfg.MultiProcessFlag;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import org.json.JSONObject;

/**
 * 广告
 */

public class GgActivity extends BaseActivity implements SplashADListener {

    @BindView(R.id.ggLayout)
    FrameLayout ggLayout;

    private SplashAD splashAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gg);

        // This is set before showSplashAd creates the SplashAD.
        MultiProcessFlag.setMultiProcess(true);

        // Passing this as the listener routes every ad event to the overrides below. The null skip
        // container and the 0 fetch delay go straight to the SDK.
        showSplashAd(this, ggLayout, null, "YOUR_SPLASH_POS_ID", this, 0);
        new ConfigThread().start();
    }

    class ConfigThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Errors are ignored, so a failed request leaves baseUrl unchanged. Nothing waits for
            // this request before goMain, so MainActivity may start before or after baseUrl
            // changes.
            NetworkRequest.request("http://weather.example/server/config/?from=jmtq_android&sv=1.3", "", "", new NetworkRequest.ResultCallback() {
                @Override
                public void onError(int errorType) {
                }

                @Override
                public void onResult(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int error = jsonObject.getInt("error");
                        if (error == 0) {
                            String webBaseUrl = jsonObject.getString("web");
                            if (!TextUtils.isEmpty(webBaseUrl) && webBaseUrl.startsWith("http")) {
                                AppConfig.baseUrl = webBaseUrl;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void showSplashAd(Activity activity, ViewGroup container, View skipContainer, String posId, SplashADListener listener, int fetchDelay) {
        splashAd = new SplashAD(activity, skipContainer, posId, listener, fetchDelay);
        splashAd.fetchAndShowIn(container);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes both keys, so they never reach the default Activity handling.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void goMain() {
        startActivity(new Intent(GgActivity.this, MainActivity.class));
        finish();
    }

    @Override
    public void onADPresent() {
    }

    @Override
    public void onADTick(long l) {
    }

    @Override
    public void onADDismissed() {
        goMain();
    }

    @Override
    public void onNoAD(AdError adError) {
        // The flag is set before goMain, so it is already 1 when MainActivity starts.
        AppConfig.noAdFlag = 1;
        goMain();
    }

    @Override
    public void onADLoaded(long l) {
    }

    @Override
    public void onADExposure() {
    }

    @Override
    public void onADClicked() {
    }

}
