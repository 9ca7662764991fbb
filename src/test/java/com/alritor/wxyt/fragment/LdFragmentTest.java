package com.alritor.wxyt.fragment;

import static com.alritor.wxyt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alritor.wxyt.R;
import com.alritor.wxyt.TestSupport;
import com.alritor.wxyt.activity.HengPingActivity;
import com.alritor.wxyt.activity.MainActivity;
import com.alritor.wxyt.activity.ShowPicActivity;
import com.alritor.wxyt.util.CryptoUtil;
import com.alritor.wxyt.util.ImageUtil;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LdFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
    /**
     * A frame time such as '01月02日 03:04'.
     */
    private static final String TIME = "\\d+月\\d+日 \\d\\d:\\d\\d";
    private MainActivity main;
    private View view;
    private HttpServer data;
    /**
     * Incremented on the server's thread and read by the test thread, hence atomic.
     */
    private final AtomicInteger radarHits = new AtomicInteger();
    /**
     * Set by the test and read on the server's thread, so volatile.
     */
    private volatile String reply = "{}";

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        TestSupport.enableClicks();
        // The static bitmap survives between tests; clear it so loaded() waits for this test's
        // picture.
        LdFragment.currentBitmap = null;
        prefs.edit().putLong("checkUpdate", Long.MAX_VALUE).putInt("gifSizePercent", 30).commit();
        // A data server: /data answers what the test sets, anything else fails; the radar's requests are counted.
        data = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        data.createContext("/", ex -> {
            // String.valueOf turns a missing query into "null", so contains never meets null.
            if (String.valueOf(ex.getRequestURI().getRawQuery()).contains("pictype=ldpt")) {
                radarHits.incrementAndGet();
            }
            byte[] body = ex.getRequestURI().getPath().equals("/data") ? reply.getBytes(StandardCharsets.UTF_8) : null;
            // A length of -1 sends the 500 with no body.
            ex.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : body.length);
            if (body != null) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        data.start();
    }

    @After
    public void tearDown() {
        // stop(0) frees the port at once, without waiting for open exchanges.
        data.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + data.getAddress().getPort();
    }

    /**
     * These fields of StandInServer are private statics, so the target passed is null.
     */
    private static Field standIn(String name) throws Exception {
        Field f = StandInServer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A cached config, signed as the stand-in's, with these two servers. */
    private void cacheServers(String first, String second) throws Exception {
        // The config is cached as id, key and word plus both URLs joined by '||' and encrypted
        // with that key.
        String key = (String) standIn("key").get(null);
        prefs.edit().putInt("jmtq_id", (Integer) standIn("sId").get(null)).putString("jmkey", key)
                .putString("jmword", (String) standIn("word").get(null))
                .putString("jmtq_data", CryptoUtil.encryptToBase64(key, first + "||" + second)).commit();
    }

    private LdFragment radar() {
        for (Fragment f : main.getFragmentManager().getFragments()) {
            // Returns null before the tab has been added, and callers then throw.
            if (f instanceof LdFragment) return (LdFragment) f;
        }
        return null;
    }

    /**
     * Reflection errors are rethrown unchecked so this can run inside a waitFor lambda.
     */
    private boolean progressShown() {
        try {
            Field f = LdFragment.class.getDeclaredField("progressDialog");
            f.setAccessible(true);
            return ((KProgressHUD) f.get(radar())).isShowing();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** MainActivity as the app starts it, then its second tab (雷达). */
    private void openRadar() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openTab();
    }

    private void openTab() {
        click(main.findViewById(R.id.tab2));
        view = radar().getView();
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String click(View v) {
        v.performClick();
        // Drain posted work before reading the toast. The toast returned may be an older one if
        // the click showed none.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private String click(int id) {
        return click(view.findViewById(id));
    }

    private String nextUrl() {
        return shadowOf(main).getNextStartedActivity().getStringExtra("url");
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Loaded means a bitmap is present and the header shows a frame time, waiting up to 20 s.
     */
    private boolean loaded() throws InterruptedException {
        return waitFor(() -> LdFragment.currentBitmap != null && text(R.id.fbt).matches(TIME), 20000);
    }

    /** Answers the storage permission request the save made. */
    private void answer(int result) {
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Grant before delivering the result, so a check made on receipt agrees with it.
            shadowOf(app).grantPermissions(perms);
        }
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean saved(String toast) {
        // substring(5) drops '已保存至 ', four characters and a space, leaving the file path.
        return toast.matches("已保存至 .*/JmWxyt/images/全国雷达拼图_\\d{8}_\\d{6}\\.jpg")
                && new File(toast.substring(5)).length() > 0;
    }

    private static boolean panelShown() {
        return ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void radarLoadsPlaysSavesSharesAndExports() throws Exception {
        openRadar();
        assertEquals("全国雷达拼图", text(R.id.title));
        assertTrue(loaded());
        assertEquals(600, LdFragment.currentBitmap.getWidth());

        // Save asks for the storage permission first and saves only once it is granted.
        assertTrue(click(R.id.save).contains("存储权限"));
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals("授权失败，无法保存图片", ShadowToast.getTextOfLatestToast());
        click(R.id.save);
        answer(PackageManager.PERMISSION_GRANTED);
        assertTrue(saved(ShadowToast.getTextOfLatestToast()));

        click(R.id.iv);
        assertEquals(ShowPicActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(R.id.full);
        assertEquals(HengPingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShowPicActivity.bitmap == LdFragment.currentBitmap && HengPingActivity.bitmap == LdFragment.currentBitmap);

        // Play loads every frame, then loops them every 500 ms; save, original and full screen refuse meanwhile.
        click(R.id.control);
        // Right after play starts, save refuses with a different message than once frames are
        // cycling.
        assertEquals("当前图片无法保存", click(R.id.save));
        // Wait until the header has left its loading text, meaning the frames are playing.
        assertTrue(waitFor(() -> !text(R.id.fbt).equals("晴川网出品"), 20000));
        assertEquals("播放中无法保存", click(R.id.save));
        assertEquals("请暂停播放后再查看原图", click(R.id.iv));
        assertEquals("请暂停播放后再横屏查看", click(R.id.full));
        String frame = text(R.id.fbt);
        // One step of 500 ms changes the frame. 2500 ms more makes 3000 ms in all, six steps,
        // bringing back the same frame of a six-frame loop.
        idle(500);
        assertNotEquals(frame, text(R.id.fbt));
        idle(2500);
        assertEquals(frame, text(R.id.fbt));
        // Pausing holds the current frame, and save then succeeds.
        click(R.id.control);
        idle(1000);
        assertEquals(frame, text(R.id.fbt));
        assertTrue(saved(click(R.id.save)));

        click(R.id.share);
        assertTrue(panelShown());
        // Share writes jmweather.jpg before showing the panel.
        assertTrue(new File(ImageUtil.appDir, "images/jmweather.jpg").length() > 0);

        click(R.id.setting);
        assertTrue(nextUrl().matches("http.*/app/message/\\?vercode=\\d+&sdk=\\d+&from=jmtq_android&type=ecszyb"));
        click(R.id.tq);
        // serverNum carries the data_index the fragment stored.
        assertTrue(nextUrl().matches("http.*[^/]/message/\\?vercode=\\d+&from=wxyt_android&sv=1.3&serverNum=" + prefs.getInt("data_index", -1)));

        // The gif button opens the export dialog on the radar frames, saved under the title.
        click(R.id.gif);
        Dialog export = ShadowDialog.getLatestDialog();
        click(export.findViewById(R.id.makeGif));
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("生成成功"), 30000));
        ImageReader gif = ImageIO.getImageReadersByFormatName("gif").next();
        // The export is named after the radar title.
        gif.setInput(ImageIO.createImageInputStream(new File(Environment.getExternalStorageDirectory(), "Wxyt/gif/全国雷达拼图.gif")));
        assertEquals(6, gif.getNumImages(true));
        click(R.id.gif);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.share));
        assertTrue(waitFor(LdFragmentTest::panelShown, 30000));

        // Refresh reloads; the series played again keeps the time of every frame.
        android.graphics.Bitmap old = LdFragment.currentBitmap;
        click(R.id.refresh);
        // Refresh recycles the old bitmap and sets a new one.
        assertTrue(waitFor(() -> old.isRecycled() && LdFragment.currentBitmap != null, 20000));
        click(R.id.control);
        assertTrue(waitFor(() -> !text(R.id.fbt).equals("晴川网出品"), 20000));
        idle(500);
        // After reloading, every frame still shows a time in the TIME format.
        assertTrue(text(R.id.fbt).matches(TIME));
    }

    @Test
    public void staleCachedConfigFailsThenConfigIsRefetched() throws Exception {
        ShowPicFragment.currentBitmap = null;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The satellite tab shares the stored config: the stale one is stored once it is done with it.
        assertTrue(waitFor(() -> ShowPicFragment.currentBitmap != null, 20000));
        // This key does not match the one the server issued, so the cached config fails and a new
        // one must be fetched.
        String staleKey = "staleKey1234";
        prefs.edit().putString("jmkey", staleKey).putString("jmword", "123456").putInt("jmtq_id", 7)
                .putString("jmtq_data", CryptoUtil.encryptToBase64(staleKey,
                        "http://data1.stand-in.example/wxyt/data/?s=1||http://data2.stand-in.example/wxyt/data/?s=2"))
                .commit();
        openTab();
        assertTrue(loaded());
    }

    @Test
    public void bothConfigServersFailingGiveUp() throws Exception {
        Field key = standIn("key");
        Object served = key.get(null);
        // The stand-in then answers the config with an error.
        key.set(null, null);
        try {
            openRadar();
            assertTrue(waitFor(() -> !progressShown(), 20000));
        } finally {
            key.set(null, served);
        }
        assertEquals(app.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void configReplyMissingItsKeysTriesTheOtherServer() throws Exception {
        ShowPicFragment.currentBitmap = null;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(waitFor(() -> ShowPicFragment.currentBitmap != null, 20000));
        // With no cached data, the fragment must fetch the config from configUrl.
        prefs.edit().remove("jmtq_data").commit();
        Field fragment = MainActivity.class.getDeclaredField("ldFragment");
        fragment.setAccessible(true);
        Field config = LdFragment.class.getDeclaredField("configUrl");
        config.setAccessible(true);
        // /data answers with the current reply, '{}', which lacks the expected keys, so the other
        // server is tried.
        config.set(fragment.get(main), base() + "/data");
        openTab();
        assertTrue(loaded());
    }

    @Test
    public void pictureThatFailsToLoadEndsTheLoad() throws Exception {
        cacheServers(base() + "/data?s=1", base() + "/data?s=2");
        // The picture URL answers 500, so the load ends with the server_error toast.
        reply = "{\"jmtq1\":{\"time\":\"t\",\"pic\":\"" + base() + "/missing.jpg\"},\"jmtq2\":[]}";
        openRadar();
        assertTrue(waitFor(() -> !progressShown(), 20000));
        assertEquals(app.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failuresBetweenGoodLoadsRotateWithoutRefetchingConfig() throws Exception {
        String good = ((String[]) standIn("DATA_SERVERS").get(null))[0];
        cacheServers(base() + "/bad?s=1", good);
        openRadar();
        assertTrue(loaded());
        Field index = LdFragment.class.getDeclaredField("dataIndex");
        index.setAccessible(true);
        // Each refresh starts on the failing server, then the good one answers.
        for (int i = 0; i < 2; i++) {
            // Reset dataIndex to 0 each round so the refresh starts on the failing server.
            index.setInt(radar(), 0);
            android.graphics.Bitmap old = LdFragment.currentBitmap;
            click(R.id.refresh);
            assertTrue(waitFor(() -> old.isRecycled() && LdFragment.currentBitmap != null && text(R.id.fbt).matches(TIME), 20000));
        }
        String key = prefs.getString("jmkey", "");
        // The cached config is unchanged, so failures only rotate servers and never refetch the
        // config.
        assertEquals(base() + "/bad?s=1||" + good, CryptoUtil.decryptFromBase64(key, prefs.getString("jmtq_data", "")));
    }

    @Test
    public void backgroundWithoutItsUrlKeepsThePicture() throws Exception {
        cacheServers(base() + "/data?s=1", base() + "/data?s=2");
        // bg carries no url here, only n.
        reply = "{\"jmtq1\":{\"time\":\"01月02日 03:04\",\"pic\":\"http://img.stand-in.example/img/ldpt/china/0.jpg\"},"
                + "\"jmtq2\":[],\"bg\":{\"n\":5}}";
        openRadar();
        assertTrue(loaded());
        android.graphics.Bitmap shown = LdFragment.currentBitmap;
        // A condition that never holds makes a 1 s pause, leaving time for any further request to
        // arrive.
        waitFor(() -> false, 1000);
        // Only one request carried pictype=ldpt, so bg without its url set off no second load.
        assertEquals(1, radarHits.get());
        assertFalse(shown.isRecycled());
    }

    @Test
    public void viewMadeAgainStillFollowsTheRegion() throws Exception {
        openRadar();
        LdFragment ld = radar();
        // Detaching and attaching twice rebuilds the view; the region broadcast must still reach
        // the new view.
        for (int i = 0; i < 2; i++) {
            main.getFragmentManager().beginTransaction().detach(ld).commitNow();
            main.getFragmentManager().beginTransaction().attach(ld).commitNow();
        }
        view = ld.getView();
        prefs.edit().putString("ldName", "东北").putString("ldCode", "dongbei").commit();
        main.sendBroadcast(new Intent("com.alritor.changeLd"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("东北雷达拼图", text(R.id.title));
    }

    @Test
    public void noNetworkToastsNetError() throws Exception {
        // A null active network means no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openRadar();
        // Wait for the progress dialog to close before reading the toast.
        assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));
        assertEquals(app.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
    }
}
