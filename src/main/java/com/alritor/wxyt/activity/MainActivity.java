/*
 * Hosts the app's four bottom tabs, each backed by one fragment swapped inside R.id.content, and
 * starts two background threads at creation. selectTab restyles every tab to its plain look and
 * hides each fragment already attached. It then highlights the chosen tab and shows its fragment,
 * or attaches it on first use; onClick maps each tab view to an index and logs an analytics event.
 * ConfigThread fetches remote settings that can replace AppConfig.baseUrl and pass an ad entry to
 * the first tab's fragment. UpdateCheckThread asks about a newer version at most once per stored
 * one-day window, using the shared CONFIG preferences.
 */
package com.alritor.wxyt.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.baidu.mobstat.StatService;
import com.alritor.wxyt.R;
import com.alritor.wxyt.base.BaseActivity;
import com.alritor.wxyt.util.AppConfig;
import com.alritor.wxyt.util.HttpClientFactory;
import com.alritor.wxyt.util.NetworkRequest;
import com.alritor.wxyt.util.UpdateUtil;
import com.alritor.wxyt.fragment.LcFragment;
import com.alritor.wxyt.fragment.LdFragment;
import com.alritor.wxyt.fragment.ShowPicFragment;
import com.alritor.wxyt.fragment.TyphoonFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * CONFIG preferences: onCreate reads the next update-check time from them, and
     * UpdateCheckThread writes it.
     */
    private SharedPreferences prefs;
    private ShowPicFragment showPicFragment;
    private LdFragment ldFragment;
    private LcFragment lcFragment;
    private TyphoonFragment typhoonFragment;
    /**
     * Fragments already attached to the manager. selectTab appends each one the first time its tab
     * opens, so the list holds 0 to 4 entries, and those are what get hidden on each switch.
     */
    private List<Fragment> fragments;

    private FragmentManager fragmentManager;

    @BindView(R.id.tab1)
    LinearLayout tab1;
    @BindView(R.id.tab2)
    LinearLayout tab2;
    @BindView(R.id.tab3)
    LinearLayout tab3;
    @BindView(R.id.tab4)
    LinearLayout tab4;
    @BindView(R.id.tab1_img)
    ImageView tab1Iv;
    @BindView(R.id.tab2_img)
    ImageView tab2Iv;
    @BindView(R.id.tab3_img)
    ImageView tab3Iv;
    @BindView(R.id.tab4_img)
    ImageView tab4Iv;
    @BindView(R.id.tab1_text)
    TextView tab1Tv;
    @BindView(R.id.tab2_text)
    TextView tab2Tv;
    @BindView(R.id.tab3_text)
    TextView tab3Tv;
    @BindView(R.id.tab4_text)
    TextView tab4Tv;

    /**
     * Time in ms of the last back press that showed the exit hint; the starting value of 0 makes
     * the first press always show it.
     */
    private long lastBackPressTime = 0;

    /**
     * Index 0 to 3 picks a tab; any other index resets every tab and hides every attached
     * fragment, leaving the content area empty.
     */
    private void selectTab(int index) {
        // Resets all four tabs to their unselected icon and white text before the chosen one is
        // highlighted below.
        tab1Iv.setImageResource(R.drawable.menu_zy);
        tab1Tv.setTextColor(Color.WHITE);
        tab2Iv.setImageResource(R.drawable.menu_ld);
        tab2Tv.setTextColor(Color.WHITE);
        tab3Iv.setImageResource(R.drawable.menu_yt);
        tab3Tv.setTextColor(Color.WHITE);
        tab4Iv.setImageResource(R.drawable.menu_gd);
        tab4Tv.setTextColor(Color.WHITE);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Hides everything already attached so only the chosen fragment stays visible; a fragment
        // being added in this same transaction is not in the list yet.
        for (int i = 0; i < fragments.size(); i++) {
            transaction.hide(fragments.get(i));
        }
        switch (index) {
            case 0:
                tab1Iv.setImageResource(R.drawable.menu_zy1);
                tab1Tv.setTextColor(ContextCompat.getColor(this, R.color.bottomMenuColor));
                // isAdded keeps the same fragment from being added twice. On the first visit it is
                // added and recorded in fragments so later switches can hide it.
                if (showPicFragment.isAdded()) {
                    transaction.show(showPicFragment);
                } else {
                    transaction.add(R.id.content, showPicFragment);
                    fragments.add(showPicFragment);
                }
                break;
            case 1:
                tab2Iv.setImageResource(R.drawable.menu_ld1);
                tab2Tv.setTextColor(ContextCompat.getColor(this, R.color.bottomMenuColor));
                if (ldFragment.isAdded()) {
                    transaction.show(ldFragment);
                } else {
                    transaction.add(R.id.content, ldFragment);
                    fragments.add(ldFragment);
                }
                break;
            case 2:
                tab3Iv.setImageResource(R.drawable.menu_yt1);
                tab3Tv.setTextColor(ContextCompat.getColor(this, R.color.bottomMenuColor));
                if (lcFragment.isAdded()) {
                    transaction.show(lcFragment);
                } else {
                    transaction.add(R.id.content, lcFragment);
                    fragments.add(lcFragment);
                }
                break;
            case 3:
                tab4Iv.setImageResource(R.drawable.menu_gd1);
                tab4Tv.setTextColor(ContextCompat.getColor(this, R.color.bottomMenuColor));
                if (typhoonFragment.isAdded()) {
                    transaction.show(typhoonFragment);
                } else {
                    transaction.add(R.id.content, typhoonFragment);
                    fragments.add(typhoonFragment);
                }
                break;
            default:
                break;
        }
        // commit applies the hide, show and add steps as one transaction, run afterwards on the
        // main thread rather than immediately.
        transaction.commit();
    }

    public void openAbout() {
        startActivity(new Intent(this, AboutActivity.class));
    }

    /**
     * Reads the active network twice, once for the null check and once for availability; with no
     * active network it reports false. UpdateCheckThread calls it before making any request.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null) {
            return cm.getActiveNetworkInfo().isAvailable();
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms exit. Example: a press at 10000 ms shows the hint and stores
        // 10000; a press at 11500 ms (gap 1500) finishes and ends the process, while one at 12500
        // ms (gap 2500) shows the hint again.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            showToast("再按一次退出\"卫星云图\"");
            lastBackPressTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = getSharedPreferences("CONFIG", Context.MODE_PRIVATE);

        fragments = new ArrayList<>();
        fragmentManager = getFragmentManager();

        // All four fragments are created up front but attached only when their tab is first
        // selected.
        showPicFragment = new ShowPicFragment();
        ldFragment = new LdFragment();
        lcFragment = new LcFragment();
        typhoonFragment = new TyphoonFragment();

        tab1.setOnClickListener(this);
        tab2.setOnClickListener(this);
        tab3.setOnClickListener(this);
        tab4.setOnClickListener(this);

        // Needs fragments, fragmentManager and the four fragments to exist already, so it must
        // come after the lines above; the first tab opens by default.
        selectTab(0);

        // Runs before ConfigThread starts, because its request URL reads WelcomeActivity.channel.
        WelcomeActivity.initChannel(this);
        new ConfigThread().start();

        // checkUpdate holds the earliest time for the next check; when it is unset, the default of
        // 0 means check now.
        if (System.currentTimeMillis() > prefs.getLong("checkUpdate", 0)) {
            new UpdateCheckThread().start();
        }
    }

    @Override
    public void onClick(View v) {
        String event;
        String label;
        switch (v.getId()) {
            case R.id.tab1:
                selectTab(0);
                event = "yuntu";
                label = "云图";
                break;
            case R.id.tab2:
                selectTab(1);
                event = "leida";
                label = "雷达";
                break;
            case R.id.tab3:
                selectTab(2);
                event = "liuchang";
                label = "流场";
                break;
            case R.id.tab4:
                selectTab(3);
                event = "taifeng";
                label = "台风";
                break;
            // Clicks from any other view return without logging an event.
            default:
                return;
        }
        // Logs the chosen tab's event id and label to the analytics service.
        StatService.onEvent(this, event, label);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The paired onPause and onResume calls keep the analytics session in step with this
        // activity's lifecycle.
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    /**
     * Does all network and parsing work on its own thread; only the update dialog is posted back
     * to the UI thread.
     */
    class UpdateCheckThread extends Thread {
        @Override
        public void run() {
            if (!isNetworkAvailable()) {
                return;
            }
            HttpGet getMethod = new HttpGet("https://app.vendor.example/wxyt/api/?type=update&from=wxyt_android&sv=1.3");

            HttpClient httpClient = HttpClientFactory.createSslClient();
            //设置超时时长
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
            // Both connecting and reading are limited to 5000 ms. A timeout lands in the catch
            // below and leaves tStr empty.
            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);

            // Stays empty on a non-200 status or any request failure, which ends the check without
            // saving a new time.
            String tStr = "";
            try {
                HttpResponse response = httpClient.execute(getMethod);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    tStr = EntityUtils.toString(response.getEntity(), "UTF-8");
                    tStr = tStr.trim();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //获取到结果
            if ("".equals(tStr)) {
                return;
            }

            try {
                // A missing ver, desc or url makes the get calls throw JSONException. That skips
                // both the dialog and the timestamp save.
                JSONObject jsonObject = new JSONObject(tStr);
                final int updateVer = jsonObject.getInt("ver");
                final String desc = jsonObject.getString("desc");
                final String url = jsonObject.getString("url");
                // Shows the dialog only when the server version is strictly higher than the
                // installed version code; showing it has to happen on the UI thread.
                if (UpdateUtil.getVersionCode(MainActivity.this) < updateVer) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UpdateUtil.showUpdateDialog(MainActivity.this, "WXYT", desc, url);
                        }
                    });
                }
                // Postpones the next check by 24 * 3600 * 1000 = 86400000 ms. It is written only
                // after a successful parse, so a failed fetch or parse retries on the next
                // onCreate.
                prefs.edit().putLong("checkUpdate", System.currentTimeMillis() + 24 * 3600 * 1000).commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches remote configuration once per onCreate; any failure leaves AppConfig and the ad area
     * as they were.
     */
    class ConfigThread extends Thread {
        @Override
        public void run() {
            super.run();
            NetworkRequest.request("https://cfg.provider.example/c.json?from=wxyt_android&channel=" + WelcomeActivity.channel + "&sv=1.3", "", "", new NetworkRequest.ResultCallback() {
                @Override
                public void onResult(String s) {
                    try {
                        JSONObject json = new JSONObject(s);
                        // Any error value other than 0, including a missing key (defaulting to
                        // -1), makes the whole response be ignored.
                        if (json.optInt("error", -1) != 0) {
                            return;
                        }
                        String tmpStr = json.optString("web");
                        // Only a non-empty value starting with http replaces AppConfig.baseUrl.
                        if (!TextUtils.isEmpty(tmpStr) && tmpStr.startsWith("http")) {
                            AppConfig.baseUrl = tmpStr;
                        }

                        // When tqq has s equal to 1 and a non-empty url, its title, url and img go
                        // to the first tab's fragment. Any exception while parsing this part is
                        // printed and dropped.
                        JSONObject subJson = json.optJSONObject("tqq");
                        if (subJson.optInt("s") == 1) {
                            String title = subJson.optString("title");
                            String url = subJson.optString("url");
                            String img = subJson.optString("img");
                            if (!TextUtils.isEmpty(url)) {
                                showPicFragment.showTqAd(title, url, img);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Request failures are ignored.
                @Override
                public void onError(int errorCode) {
                }
            });
        }
    }
}
