package com.alritor.wxyt.dialog;

import static com.alritor.wxyt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alritor.wxyt.R;
import com.alritor.wxyt.TestSupport;
import com.alritor.wxyt.activity.MainActivity;
import com.alritor.wxyt.fragment.ShowPicFragment;
import com.alritor.wxyt.util.AppConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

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
public class MediaExportDialogTest {
    private MainActivity activity;

    /**
     * Drain the main looper first so the picture's pending work has run before the gif button is
     * pressed.
     */
    private Dialog open() {
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.gif).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Export runs off the main thread; it counts as finished once the dialog has closed and the
     * file is non-empty, waiting up to 60 s.
     */
    private void run(Dialog d, int button, File out) throws InterruptedException {
        d.findViewById(button).performClick();
        assertTrue(waitFor(() -> !d.isShowing() && out.length() > 0, 60000));
    }

    /** The panel opened after a share: its first platform hands the file to the share sheet. */
    private String shared(AlertDialog before) throws InterruptedException {
        // Wait for a panel other than the one already seen, so a panel left from an earlier share
        // cannot pass. null suits the first share.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 10000));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        return ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath();
    }

    @Test
    public void gifAndVideoFromTheGifButton() throws Exception {
        StandInServer.start();
        TestSupport.enableClicks();
        // The static survives between tests; clear it so the wait below sees this activity's
        // picture.
        ShowPicFragment.currentBitmap = null;
        // A phone's memory class: the image cache then holds every frame, shared with the fragment.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryClass(256);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(waitFor(() -> ShowPicFragment.currentBitmap != null, 20000));
        File dir = new File(Environment.getExternalStorageDirectory(), "Wxyt");

        Dialog d = open();
        // Progress 10 must store gifSizePercent 30; the next dialog shows it as 原图30%.
        d.findViewById(R.id.kuai).performClick();
        ((SeekBar) d.findViewById(R.id.seekBar)).setProgress(10);
        assertEquals(30, activity.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).getInt("gifSizePercent", 0));
        File gif = new File(dir, "gif/卫星云图.gif");
        run(d, R.id.makeGif, gif);
        assertTrue(ShadowToast.getTextOfLatestToast().matches("生成成功，文件大小：[0-9.]+ MB"));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(gif));
        // Six frames; a GIF delayTime of 25 is in hundredths of a second, so each frame lasts 250
        // ms.
        assertEquals(6, reader.getNumImages(true));
        for (int i = 0; i < 6; i++) {
            BufferedImage frame = reader.read(i);
            assertEquals(192, frame.getWidth());
            // Watermarked: the mask's light bar across the bottom centre.
            int y = frame.getHeight() * 462 / 480;
            // The centre pixel (x 96 of 192) must be brighter than the edge pixel at x 2 by more
            // than 60 in summed RGB.
            assertTrue(lum(frame.getRGB(96, y)) > lum(frame.getRGB(2, y)) + 60);
            IIOMetadataNode meta = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            assertEquals("25", ((IIOMetadataNode) meta.getElementsByTagName("GraphicControlExtension").item(0))
                    .getAttribute("delayTime"));
        }

        // Reopening shows the stored percent, so the setting persists between dialogs.
        d = open();
        assertEquals("原图30%", ((TextView) d.findViewById(R.id.picSize)).getText().toString());
        File mp4 = new File(dir, "video/卫星云图.mp4");
        run(d, R.id.makeVideo, mp4);
        // An MP4 starts with a box whose type, 'ftyp', sits in bytes 4 to 7.
        assertEquals("ftyp", new String(Files.readAllBytes(mp4.toPath()), 4, 4, "US-ASCII"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("生成成功"));

        // Sharing writes under the fixed JmShare name and then opens the share panel.
        run(open(), R.id.share, new File(dir, "gif/JmShare.gif"));
        assertTrue(shared(null).endsWith("/Wxyt/gif/JmShare.gif"));
        AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
        run(open(), R.id.shareVideo, new File(dir, "video/JmShare.mp4"));
        assertTrue(shared(panel).endsWith("/Wxyt/video/JmShare.mp4"));
        // The picture on show is still whole after the frames were scaled for the video.
        assertFalse(ShowPicFragment.currentBitmap.isRecycled());
    }

    @Test
    public void aFrameThatFailsToLoadEndsTheExport() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(AppConfig.getImageLoaderConfig(host));
        }
        // Nothing normally listens on port 1 of localhost, so the only frame fails to load.
        Dialog d = new MediaExportDialog(host, Arrays.asList("http://127.0.0.1:1/0.jpg"), null, 1, "x", null);
        d.show();
        d.findViewById(R.id.makeGif).performClick();
        assertTrue(waitFor(() -> "生成失败".equals(ShadowToast.getTextOfLatestToast()) && !d.isShowing(), 10000));
    }

    /**
     * Sum of the red, green and blue bytes, from 0 to 765; alpha is ignored.
     */
    private static int lum(int c) {
        return (c >> 16 & 255) + (c >> 8 & 255) + (c & 255);
    }
}
