package com.alritor.wxyt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import com.alritor.wxyt.R;
import com.alritor.wxyt.TestSupport;
import com.alritor.wxyt.activity.JmWebActivity;
import com.alritor.wxyt.activity.LcShareActivity;
import com.alritor.wxyt.activity.MainActivity;
import com.alritor.wxyt.util.AppConfig;
import com.alritor.wxyt.util.ImageUtil;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LcFragmentTest {
    /**
     * These are the exact URLs the two pages load; any change to their query parameters breaks the
     * comparisons.
     */
    private static final String LC = AppConfig.BASE_URL + "/wxyt/frame/?type=lc&from=wxyt_android&sv=1.3";
    private static final String LC2 = AppConfig.BASE_URL + "/wxyt/frame/?type=lc2&from=wxyt_android&sv=1.3";

    private MainActivity activity;
    private LcFragment lc;
    private ShadowWebView web;

    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    @Before
    public void showTab() throws Exception {
        TestSupport.enableClicks();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // tab3 brings up LcFragment; idle so the fragment transaction commits before the lookup.
        activity.findViewById(R.id.tab3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // If no LcFragment is attached, lc stays null and the next line throws.
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof LcFragment) {
                lc = (LcFragment) f;
            }
        }
        web = shadowOf(lc.webView);
    }

    /**
     * progressHud is private, so it is read by reflection.
     */
    private KProgressHUD hud() throws Exception {
        Field f = LcFragment.class.getDeclaredField("progressHud");
        f.setAccessible(true);
        return (KProgressHUD) f.get(lc);
    }

    @Test
    public void pageSwitchesErrorRefreshShare() throws Exception {
        assertEquals(LC, web.getLastLoadedUrl());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).getBoolean("lc_isFirst", true));

        // Progress 100 hides the hud, and switching pages shows it again.
        web.getWebChromeClient().onProgressChanged(lc.webView, 100);
        assertFalse(hud().isShowing());
        lc.getView().findViewById(R.id.lc2).performClick();
        assertTrue(hud().isShowing());
        assertEquals(LC2, web.getLastLoadedUrl());
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. An error blanks the page and shows the tip;
        // refresh reloads the failed URL and hides the tip.
        web.getWebViewClient().onReceivedError(lc.webView, -2, "down", LC2);
        assertEquals("about:blank", web.getLastLoadedUrl());
        assertEquals(View.VISIBLE, lc.errorTipView.getVisibility());
        lc.refreshView.performClick();
        assertEquals(LC2, web.getLastLoadedUrl());
        assertEquals(View.GONE, lc.errorTipView.getVisibility());

        // Share passes the type and URL of the page on show, here lc2.
        lc.getView().findViewById(R.id.share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(LcShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("lc2", share.getStringExtra("type"));
        assertEquals(LC2, share.getStringExtra("url"));

        lc.getView().findViewById(R.id.lc1).performClick();
        assertEquals(LC, web.getLastLoadedUrl());
    }

    @Test
    public void bridgeCalls() throws Exception {
        // The bridge is registered for JavaScript under the name jmtq.
        LcFragment.JsBridge js = (LcFragment.JsBridge) web.getJavascriptInterface("jmtq");
        js.showToast("hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        // The WebView calls bridge methods off the main thread, and the dialog must still appear.
        TestSupport.onOtherThread(() -> js.showMessage("T", "M"));
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("T", shadowOf(message).getTitle());
        assertEquals("M", shadowOf(message).getMessage());

        WebViewClient client = web.getWebViewClient();
        // True with the URL unchanged means navigation is blocked until setCanLoad(1) is called.
        assertTrue(client.shouldOverrideUrlLoading(lc.webView, "http://x.example/a"));
        assertEquals(LC, web.getLastLoadedUrl());
        js.setCanLoad(1);
        client.shouldOverrideUrlLoading(lc.webView, "http://x.example/a");
        assertEquals("http://x.example/a", web.getLastLoadedUrl());

        js.openUrl("http://x.example/b");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://x.example/b", view.getDataString());
        js.openJmUrl("Title", "http://x.example/c", 1);
        Intent jm = shadowOf(activity).getNextStartedActivity();
        assertEquals(JmWebActivity.class.getName(), jm.getComponent().getClassName());
        assertTrue(jm.getBooleanExtra("isJm", false));
        assertEquals("Title", jm.getStringExtra("title"));
        assertEquals("http://x.example/c", jm.getStringExtra("url"));

        // bdtj logs under the StatService tag as 'event (label)'.
        js.bdtj("ev1", "label1");
        assertTrue(ShadowLog.getLogsForTag("StatService").stream().anyMatch(l -> l.msg.contains("ev1 (label1)")));

        File shot = new File(ImageUtil.appDir + "/images/jmweather.jpg");
        // Delete the old file so the one checked below is the one this share wrote.
        shot.delete();
        TestSupport.onOtherThread(() -> js.doShare("看"));
        AlertDialog panel = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(panel).clickOnItem(0);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("看 @示例应用", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/Wxyt/images/jmweather.jpg"));
        // The captured image is as wide as contentView.
        assertEquals(lc.contentView.getWidth(), BitmapFactory.decodeFile(shot.getPath()).getWidth());
    }
}
