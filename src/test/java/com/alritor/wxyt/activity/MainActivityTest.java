package com.alritor.wxyt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alritor.wxyt.R;
import com.alritor.wxyt.TestSupport;
import com.alritor.wxyt.fragment.LcFragment;
import com.alritor.wxyt.fragment.LdFragment;
import com.alritor.wxyt.fragment.ShowPicFragment;
import com.alritor.wxyt.fragment.TyphoonFragment;
import com.alritor.wxyt.util.AppConfig;
import com.alritor.wxyt.util.UpdateUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("CONFIG", Context.MODE_PRIVATE);

    @Before
    public void server() {
        StandInServer.start();
    }

    private MainActivity main(boolean checkUpdate) {
        // 0 makes the update check due at once; Long.MAX_VALUE keeps it from running.
        prefs.edit().putLong("checkUpdate", checkUpdate ? 0 : Long.MAX_VALUE).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Item 0 opens PermissionActivity and item 1 opens AboutActivity.
     */
    private static String jmMenu(MainActivity a, int item) {
        a.findViewById(R.id.jm).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void tabsBackAndMenu() {
        MainActivity a = main(false);
        assertEquals(PermissionActivity.class.getName(), jmMenu(a, 0));
        assertEquals(AboutActivity.class.getName(), jmMenu(a, 1));

        View[] tabs = {a.tab1, a.tab2, a.tab3, a.tab4};
        TextView[] texts = {a.tab1Tv, a.tab2Tv, a.tab3Tv, a.tab4Tv};
        Class<?>[] shown = {ShowPicFragment.class, LdFragment.class, LcFragment.class, TyphoonFragment.class};
        Fragment visible = null;
        // Going from the last tab to the first creates each fragment in turn and then hides it, so
        // the test checks that exactly one stays visible.
        for (int i = 3; i >= 0; i--) {
            tabs[i].performClick();
            shadowOf(Looper.getMainLooper()).idle();
            int count = 0;
            for (Fragment f : a.getFragmentManager().getFragments()) {
                if (f.getId() == R.id.content && !f.isHidden()) {
                    visible = f;
                    count++;
                }
            }
            assertEquals(1, count);
            assertEquals(shown[i], visible.getClass());
            for (int j = 0; j < 4; j++) {
                // Only the selected tab's label uses bottomMenuColor; all other labels are white.
                assertEquals(i == j ? a.getColor(R.color.bottomMenuColor) : Color.WHITE, texts[j].getCurrentTextColor());
            }
            if (i == 3) {
                assertEquals(AppConfig.BASE_URL + "/wxyt/frame/?type=taifeng&from=wxyt_android&sv=1.3",
                        shadowOf((WebView) visible.getView().findViewById(R.id.webview)).getLastLoadedUrl());
            }
        }

        // a second press within 2 s calls System.exit, which would end the test JVM
        a.onBackPressed();
        assertEquals("再按一次退出\"卫星云图\"", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void newerVersionDownloadsAndInstalls() throws Exception {
        MainActivity a = main(true);
        assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && prefs.getLong("checkUpdate", 0) > System.currentTimeMillis(), 10000));
        // After a check, the next one is scheduled about 24 hours ahead.
        long wait = prefs.getLong("checkUpdate", 0) - System.currentTimeMillis();
        // The lower bound allows for time spent between the check and this line.
        assertTrue(wait > 23 * 3600 * 1000L && wait <= 24 * 3600 * 1000L);

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 10000));
        Intent install = shadowOf(a).getNextStartedActivity();
        Uri uri = install.getData();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over through the app's FileProvider authority, not as a file: URI.
        assertEquals("content://com.alritor.wxyt.provider", uri.getScheme() + "://" + uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/JmSoft/update/Jm_WXYT.apk"));
        // When complete, progress equals max, and max equals the size of the downloaded file.
        assertTrue(pd.getMax() > 0);
        assertEquals(pd.getMax(), pd.getProgress());
        assertEquals(pd.getMax(), new File(uri.getPath()).length());

        // A download that fails closes its progress dialog and says so.
        UpdateUtil.downloadAndInstall("http://127.0.0.1:1/Jm.apk", a, "WXYT");
        ProgressDialog failed = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.waitFor(() -> !failed.isShowing(), 10000));
        assertEquals("下载更新失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void configSetsBaseUrlAndWeatherBallOpensJmWeb() throws Exception {
        // These are static fields, so they are reset to values this test can tell apart from what
        // the config request sets.
        AppConfig.baseUrl = AppConfig.BASE_URL;
        WelcomeActivity.channel = null;
        MainActivity a = main(false);
        // The channel comes from the manifest meta-data, read while MainActivity starts.
        assertEquals("Official", WelcomeActivity.channel);
        ImageView ball = a.findViewById(R.id.tqq);
        assertTrue(TestSupport.waitFor(() -> ball.getVisibility() == View.VISIBLE && ball.getDrawable() != null, 10000));
        // The config response's "web" value replaces baseUrl.
        assertEquals("http://web.stand-in.example", AppConfig.baseUrl);

        ball.performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(JmWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("天气球", web.getStringExtra("title"));
        // The weather ball URL is baseUrl + "/tqq/", so it follows the replaced host.
        assertEquals("http://web.stand-in.example/tqq/", web.getStringExtra("url"));
        JmWebActivity page = Robolectric.buildActivity(JmWebActivity.class, web).setup().get();
        assertEquals(web.getStringExtra("url"), shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
