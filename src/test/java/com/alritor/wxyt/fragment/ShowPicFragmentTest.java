package com.alritor.wxyt.fragment;

import static com.alritor.wxyt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.alritor.wxyt.R;
import com.alritor.wxyt.TestSupport;
import com.alritor.wxyt.activity.HengPingActivity;
import com.alritor.wxyt.activity.MainActivity;
import com.alritor.wxyt.activity.ShowPicActivity;
import com.alritor.wxyt.activity.WebActivity;
import com.alritor.wxyt.util.AppConfig;
import com.alritor.wxyt.util.CryptoUtil;
import com.alritor.wxyt.util.ImageUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;

/**
 * Runs the picture screen against StandInServer and a local server on a free port whose replies
 * each test controls.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowPicFragmentTest {
    /**
     * Shape of a frame caption: two-digit month, day, hour and minute with the 月 and 日 markers.
     */
    private static final String TIME = "\\d\\d月\\d\\d日 \\d\\d:\\d\\d";
    private MainActivity activity;
    private HttpServer bad;
    private final AtomicInteger badHits = new AtomicInteger();
    /**
     * Volatile because the test thread writes it and HttpServer handler threads read it.
     */
    private volatile String dataReply = "{}";

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        TestSupport.enableClicks();
        // currentBitmap is static and outlives each activity, so it is cleared here; otherwise
        // loaded() could pass on the previous test's picture.
        ShowPicFragment.currentBitmap = null;
        prefs().edit().putLong("checkUpdate", Long.MAX_VALUE).commit();
        // A data server that answers every request with an error, counting them.
        bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bad.createContext("/", ex -> {
            badHits.incrementAndGet();
            // A length of -1 sends the 500 with no body.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        // A data server answering what the test sets.
        bad.createContext("/data", ex -> {
            byte[] body = dataReply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        bad.start();
    }

    @After
    public void tearDown() {
        // stop(0) frees the port at once, without waiting for open exchanges.
        bad.stop(0);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
    }

    /** The watermark's light bar lies across the bottom centre: brighter there than at the edge. */
    static boolean marked(Bitmap b) {
        // Multiply before dividing so integer division keeps precision: a 480-pixel-high picture
        // samples row 462. Summed brightness runs 0 to 765, so 60 is a modest margin.
        int y = b.getHeight() * 462 / 480;
        return lum(b.getPixel(b.getWidth() / 2, y)) > lum(b.getPixel(2, y)) + 60;
    }

    static int lum(int c) {
        // Sum of the red, green and blue channels; alpha is dropped.
        return (c >> 16 & 255) + (c >> 8 & 255) + (c & 255);
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String fbt() {
        return ((TextView) activity.findViewById(R.id.fbt)).getText().toString();
    }

    private boolean loaded() {
        // Needs the caption as well as the bitmap, because the caption shows other text while a
        // load is under way.
        return ShowPicFragment.currentBitmap != null && fbt().matches(TIME);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String badUrl() {
        // The path lies outside /data, so every request to it reaches the counting root context
        // and gets a 500.
        return "http://127.0.0.1:" + bad.getAddress().getPort() + "/d/?s=";
    }

    private String base() {
        return "http://127.0.0.1:" + bad.getAddress().getPort();
    }

    /** A cached config whose two servers are this test's data server. */
    private void cacheDataServer() throws Exception {
        String key = "testKey12345";
        // jmtq_data holds the encrypted server list, with servers separated by "||".
        prefs().edit().putInt("jmtq_id", 7).putString("jmkey", key).putString("jmword", "123456")
                .putString("jmtq_data", CryptoUtil.encryptToBase64(key, base() + "/data?s=1||" + base() + "/data?s=2")).commit();
    }

    private static JSONObject config() throws Exception {
        try (java.io.InputStream in = new URL("http://config.stand-in.example/c").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void freshInstallLoadsWatermarkedPictureWithTime() throws Exception {
        start();
        assertTrue(waitFor(this::loaded, 20000));
        Bitmap b = ShowPicFragment.currentBitmap;
        assertSame(b, shown((ImageView) activity.findViewById(R.id.iv)));
        assertTrue(marked(b));
        // After a first start the cached server list equals the config's s_data.
        assertEquals(config().getString("s_data"), prefs().getString("jmtq_data", ""));
    }

    @Test
    public void failingServerMovesOnAndWrongSignatureRefetchesConfig() throws Exception {
        JSONObject c = config();
        String key = c.getString("key");
        // Cached config: the first server fails, the second answers a wrong signature (wrong word).
        prefs().edit().putInt("jmtq_id", c.getInt("s_id")).putString("jmkey", key).putString("jmword", "1")
                .putString("jmtq_data", CryptoUtil.encryptToBase64(key, badUrl() + "1||http://data.example/d/?s=2"))
                .commit();
        start();
        assertTrue(waitFor(this::loaded, 20000));
        // Exactly one hit: the failing first server is tried once before the second.
        assertEquals(1, badHits.get());
        // The refetched config replaces the wrong word and the server list.
        assertEquals(c.getString("word"), prefs().getString("jmword", ""));
        assertEquals(c.getString("s_data"), prefs().getString("jmtq_data", ""));
    }

    @Test
    public void givesUpAfterTwoRoundsAndRefetch() throws Exception {
        String key = config().getString("key");
        // The config itself now lists two failing servers, so the refetch brings no working one.
        assertTrue(serverErrorWith("sData", CryptoUtil.encryptToBase64(key, badUrl() + "1||" + badUrl() + "2")));
        // Two servers: 2 errors, a config fetch, then 3 more until errors exceed twice the servers.
        assertEquals(5, badHits.get());
        // No picture ever loads.
        assertTrue(ShowPicFragment.currentBitmap == null);
    }

    /** Starts with one of the stand-in's values changed; true once the server error shows. */
    private boolean serverErrorWith(String name, Object value) throws Exception {
        Field f = StandInServer.class.getDeclaredField(name);
        f.setAccessible(true);
        Object served = f.get(null);
        // The field is static and lives across tests, so the served value must be put back.
        f.set(null, value);
        try {
            start();
            String error = activity.getString(R.string.server_error);
            return waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 20000);
        } finally {
            f.set(null, served);
        }
    }

    @Test
    public void bothConfigAddressesFailingGiveUp() throws Exception {
        // Without its key the stand-in answers the config with an error.
        assertTrue(serverErrorWith("key", null));
    }

    @Test
    public void configReplyMissingItsKeysTriesTheOtherAddress() throws Exception {
        // Only create() runs here, so apiUrl can be replaced before the later lifecycle steps run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        Field fragment = MainActivity.class.getDeclaredField("showPicFragment");
        fragment.setAccessible(true);
        Field api = ShowPicFragment.class.getDeclaredField("apiUrl");
        api.setAccessible(true);
        // The first config address becomes /data, which answers "{}" without the expected keys.
        api.set(fragment.get(controller.get()), base() + "/data");
        activity = controller.start().postCreate(null).resume().visible().get();
        assertTrue(waitFor(this::loaded, 20000));
    }

    @Test
    public void pictureThatFailsToLoadEndsTheLoad() throws Exception {
        cacheDataServer();
        // The picture URL falls to the root context, which counts the hit and answers 500.
        dataReply = "{\"jmtq1\":{\"time\":\"t\",\"pic\":\"" + base() + "/missing.jpg\"},\"jmtq2\":[]}";
        start();
        String error = activity.getString(R.string.server_error);
        assertTrue(waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 20000));
        int hits = badHits.get();
        // Idles a second; an unchanged hit count means no retry follows a failed picture.
        waitFor(() -> false, 1000);
        assertEquals(hits, badHits.get());
    }

    @Test
    public void noNetworkGivesNetError() throws Exception {
        // A null active network is how the shadow reports no connection.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start();
        String error = activity.getString(R.string.net_error);
        assertTrue(waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    private List<String> frames(int n) {
        List<String> times = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Each step advances the main looper 500 ms and records the caption.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            times.add(fbt());
        }
        return times;
    }

    @Test
    public void seriesPlaysLoopsAndPauses() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        assertTrue(waitFor(this::loaded, 20000));
        // The second round checks that playback still works after a refresh.
        for (int round = 0; round < 2; round++) {
            click(R.id.control);
            assertTrue(waitFor(() -> !fbt().equals("云雀工作室出品") && !fbt().equals(""), 20000));
            List<String> times = frames(12);
            // Twelve half-second steps give six distinct times, and step 6 repeats step 0: a
            // six-frame series that loops.
            assertEquals(6, new HashSet<>(times).size());
            assertTrue(times.toString(), times.get(0).matches(TIME) && times.get(0).equals(times.get(6)));
            click(R.id.save);
            assertEquals("播放中无法保存", ShadowToast.getTextOfLatestToast());
            click(R.id.full);
            assertEquals("请暂停播放后再横屏查看", ShadowToast.getTextOfLatestToast());
            click(R.id.iv);
            assertEquals("请暂停播放后再查看原图", ShadowToast.getTextOfLatestToast());
            click(R.id.control);
            String paused = fbt();
            // Paused: the caption is unchanged 1.5 s later.
            assertEquals(paused, frames(3).get(2));
            // The series plays again with every frame's time after a reload.
            click(R.id.refresh);
            assertTrue(waitFor(this::loaded, 20000));
        }
    }

    @Test
    public void pictureTypeMenuSavesRetitlesAndLoads() throws Exception {
        start();
        assertTrue(waitFor(this::loaded, 20000));
        click(R.id.bmb);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Eight picture types; item 6 is chosen below.
        assertEquals(8, menu.getListView().getAdapter().getCount());
        Bitmap old = ShowPicFragment.currentBitmap;
        shadowOf(menu).clickOnItem(6);
        assertEquals("&pictype=qgkqwrqxtjybt", prefs().getString("picType", ""));
        assertEquals("空气质量", prefs().getString("picName", ""));
        assertEquals("空气质量", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // The forecast types have a single frame: no series to play.
        assertTrue(waitFor(() -> loaded() && ShowPicFragment.currentBitmap != old
                && activity.findViewById(R.id.control).getVisibility() == android.view.View.GONE, 20000));
    }

    @Test
    public void saveAsksPermissionThenWritesTheFileAndRefusesWhileLoading() throws Exception {
        start();
        assertTrue(waitFor(this::loaded, 20000));
        click(R.id.save);
        assertEquals("保存图片需要存储权限，否则将无法正常保存", ShadowToast.getTextOfLatestToast());
        // Robolectric delivers the permission request as an activity started for result.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Granted before the result arrives, so a permission check made while handling it passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        Intent grant = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, grant);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.matches("已保存至 .*/JmWxyt/images/卫星云图_\\d{8}_\\d{6}\\.jpg"));
        // substring(5) drops the four-character prefix and its space, leaving the file path.
        assertTrue(new File(toast.substring(5)).length() > 0);
        click(R.id.refresh);
        // Saving straight after a refresh, while loading, is refused.
        click(R.id.save);
        assertEquals("当前图片无法保存", ShadowToast.getTextOfLatestToast());
    }

    private static Bitmap shown(ImageView v) {
        return ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    @Test
    public void fullScreenOriginalRefreshAndNewBackground() throws Exception {
        start();
        assertTrue(waitFor(this::loaded, 20000));
        Bitmap b = ShowPicFragment.currentBitmap;
        click(R.id.full);
        Intent full = shadowOf(activity).getNextStartedActivity();
        HengPingActivity heng = Robolectric.buildActivity(HengPingActivity.class, full).setup().get();
        assertSame(b, shown((ImageView) heng.findViewById(R.id.img)));
        click(R.id.iv);
        Intent orig = shadowOf(activity).getNextStartedActivity();
        ShowPicActivity pic = Robolectric.buildActivity(ShowPicActivity.class, orig).setup().get();
        assertSame(b, shown((ImageView) pic.findViewById(R.id.img)));

        click(R.id.refresh);
        // Straight after a refresh the caption shows the loading text, not a time.
        assertEquals("云雀工作室出品", fbt());
        assertTrue(waitFor(() -> loaded() && ShowPicFragment.currentBitmap != b, 20000));

        // The stand-in's reply names background 1: saved for the next start, which blurs it behind.
        assertTrue(waitFor(() -> prefs().getInt("bg_n", -1) == 1, 20000));
        // A new activity in the same test reads the saved bg_n.
        start();
        Bitmap bg = shown((ImageView) activity.findViewById(R.id.bg));
        assertEquals(640, bg.getWidth());
        assertTrue(waitFor(this::loaded, 20000));
    }

    @Test
    public void shareAndMessagePages() throws Exception {
        start();
        assertTrue(waitFor(this::loaded, 20000));
        click(R.id.share);
        // Sharing writes the picture to this file before the menu opens.
        File saved = new File(ImageUtil.appDir + "/images/jmweather.jpg");
        assertTrue(saved.length() > 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("jmweather.jpg"));

        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.setting);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").startsWith(AppConfig.baseUrl + "/app/message/?vercode=13&sdk="));
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.tq);
        page = shadowOf(activity).getNextStartedActivity();
        // serverNum comes from the data_index preference; -1 is only the read default.
        assertEquals(AppConfig.baseUrl + "/message/?vercode=13&from=wxyt_android&sv=1.3&serverNum="
                + prefs().getInt("data_index", -1), page.getStringExtra("url"));
    }
}
