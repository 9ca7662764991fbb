package com.alritor.wxyt.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

public class ImageUtil {
    public static final String appDir = Environment.getExternalStorageDirectory() + "/Wxyt";

    public static Bitmap overlayBitmap(Bitmap src, Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int destW = w / 6;
        int destH = src.getHeight() * destW / src.getWidth();
        src = Bitmap.createScaledBitmap(src, destW, destH, true);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawBitmap(src, (w - src.getWidth()) / 2, h - src.getHeight(), null);
        canvas.save();
        canvas.restore();
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
            System.gc();
        }
        return result;
    }

    public static Bitmap captureViewWithWatermark(Bitmap watermark, View view) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawBitmap(watermark, 0, h - 100, null);
        canvas.save();
        canvas.restore();
        try {
            File file = new File(appDir + "/images");
            if (!file.exists()) {
                file.mkdirs();
            }
            file = new File(appDir + "/images/jmweather.jpg");
            FileOutputStream fos = new FileOutputStream(file);
            if (fos != null) {
                result.compress(Bitmap.CompressFormat.JPEG, 88, fos);
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (watermark != null && !watermark.isRecycled()) {
            watermark.recycle();
            watermark = null;
            System.gc();
        }
        return result;
    }

    public static boolean saveBitmap(Bitmap bitmap) {
        try {
            File file = new File(appDir + "/images");
            if (!file.exists()) {
                file.mkdirs();
            }
            file = new File(appDir + "/images/jmweather.jpg");
            FileOutputStream fos = new FileOutputStream(file);
            if (fos != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 88, fos);
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static String saveBitmapToPath(Bitmap bitmap) {
        String result = "";
        try {
            File file = new File(appDir + "/images");
            if (!file.exists()) {
                file.mkdirs();
            }
            result = appDir + "/images/jmpic.jpg";
            file = new File(result);
            FileOutputStream fos = new FileOutputStream(file);
            if (fos != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }
}
