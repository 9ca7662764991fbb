package com.alritor.wxyt.encoder;

import android.graphics.Bitmap;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * 把多帧位图编成循环播放的 GIF：setOutput、setDelay，逐帧 addFrame，最后 finish
 */
public class GifVideoEncoder {
    /**
     * Call setOutput and setDelay before the first addFrame: the file is opened on that frame, and
     * the delay is read on every frame.
     */
    private String outputPath;
    private int delay;
    private OutputStream outputStream;
    private GifEncoder gifEncoder;
    private int width;
    private int height;

    public void setOutput(String path) {
        this.outputPath = path;
    }

    /**
     * 每帧显示的时间（毫秒）
     */
    public void setDelay(int ms) {
        this.delay = ms;
    }

    /**
     * 第一帧决定 GIF 的宽高，之后尺寸不同的帧缩放到这个宽高
     */
    public void addFrame(Bitmap bitmap) {
        try {
            if (gifEncoder == null) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
                // If opening the file throws, gifEncoder stays null and this frame is dropped; the
                // next frame tries to open the file again.
                outputStream = new BufferedOutputStream(new FileOutputStream(outputPath));
                // 循环次数 0 = 无限循环
                gifEncoder = new GifEncoder(outputStream, width, height, 0);
            }
            // For example, with a 720x1280 first frame, a later 360x640 frame is scaled up to
            // 720x1280.
            if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            // Row stride is width, so a 720x1280 frame fills an array of 921,600 ARGB ints.
            int[] rgb = new int[width * height];
            bitmap.getPixels(rgb, 0, width, 0, 0, width, height);
            gifEncoder.addImage(rgb, width, new ImageOptions().setDelay(delay, TimeUnit.MILLISECONDS));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void finish() {
        // With no frames added, no file was opened, so there is nothing to write or close.
        if (gifEncoder == null) {
            return;
        }
        try {
            gifEncoder.finishEncoding();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed even when finishEncoding fails.
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
