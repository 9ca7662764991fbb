package com.alritor.wxyt.activity;

import static com.alritor.wxyt.TestSupport.onOtherThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.alritor.wxyt.R;
import com.alritor.wxyt.dialog.MediaExportDialog;
import com.alritor.wxyt.util.ImageUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LcShareActivityTest {
    private static final String URL = "http://app.vendor.example/wxyt/frame/?type=lc&from=wxyt_android&sv=1.3";

    /**
     * Reads private fields of MediaExportDialog only, whatever object is passed in.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = MediaExportDialog.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static List<CharSequence> items() {
        return Arrays.asList(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems());
    }

    @Test
    public void pageStaticShareAndGifShare() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), LcShareActivity.class)
                .putExtra("type", "lc").putExtra("url", URL);
        LcShareActivity activity = Robolectric.buildActivity(LcShareActivity.class, start).setup().get();
        assertEquals(URL, shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        // The logo must already hold a bitmap, since it appears in the shared captures.
        assertNotNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.logo)).getDrawable()).getBitmap());
        View content = activity.findViewById(R.id.content);

        // 页面的消息框：WebView 在自己的线程上调用
        onOtherThread(() -> ((LcShareActivity.JsBridge) shadowOf((android.webkit.WebView) activity
                .findViewById(R.id.webView)).getJavascriptInterface("jmtq")).showMessage("T", "M"));
        assertEquals("M", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

        // 静图：QQ 收到另存的截图，微信收到 jmweather.jpg，两者都是当前截取的内容区
        // （ImageUtil.appDir 在进程里只取一次外部存储目录，各测试的目录不同：按文件名在那里找）
        for (String platform : new String[]{"QQ", "Wechat"}) {
            // Deleting first ensures the file checked below was written by this share.
            new File(ImageUtil.appDir + "/images/jmweather.jpg").delete();
            activity.doShare(null);
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(items().indexOf(platform));
            Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            String name = ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment();
            Bitmap shot = BitmapFactory.decodeFile(ImageUtil.appDir + "/images/" + name);
            // The saved image matches the content view's size, so the capture is not scaled.
            assertEquals(content.getWidth(), shot.getWidth());
            assertEquals(content.getHeight(), shot.getHeight());
        }

        // 动图：每 250ms 一帧，第 13 帧（3000ms）后打开导出框
        View prepare = activity.findViewById(R.id.prepareLayout);
        activity.doGifShare(null);
        assertEquals(View.VISIBLE, prepare.getVisibility());
        // Frames fall at 0, 250, ..., 3000 ms, so at 2999 ms the thirteenth frame is still
        // pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertFalse(ShadowDialog.getLatestDialog() instanceof MediaExportDialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        MediaExportDialog dialog = (MediaExportDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, prepare.getVisibility());
        // 13 frames: 3000 / 250 + 1.
        assertEquals(13, ((List<?>) field(dialog, "bitmaps")).size());
        assertEquals(2, field(dialog, "mode"));
        assertTrue(((String) field(dialog, "gifPath")).endsWith("/流场.gif"));

        // 导出框在工作线程上回调，分享面板在主线程打开
        MediaExportDialog.ExportCallback callback = (MediaExportDialog.ExportCallback) field(dialog, "callback");
        onOtherThread(callback::onGifFinished);
        assertTrue(items().contains("微博"));
        onOtherThread(callback::onVideoFinished);
        assertTrue(items().contains("抖音"));
    }

    @Test
    public void leavingDuringTheCaptureStopsIt() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), LcShareActivity.class)
                .putExtra("type", "lc").putExtra("url", URL);
        ActivityController<LcShareActivity> controller = Robolectric.buildActivity(LcShareActivity.class, start).setup();
        controller.get().doGifShare(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Destroying the activity partway through must cancel the frames still scheduled.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // Another 3000 ms is well past the point where the dialog would have opened.
        assertFalse(ShadowDialog.getLatestDialog() instanceof MediaExportDialog);
    }
}
