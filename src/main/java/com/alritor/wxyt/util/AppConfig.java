package com.alritor.wxyt.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

/**
 * 全局配置与公用方法
 */
public class AppConfig {
    /**
     * 应用网页的主机（流场等 frame 页面）
     */
    public static final String BASE_URL = "http://app.vendor.example";

    /**
     * 消息等网页的主机，配置接口返回的 "web" 会替换它
     */
    public static String baseUrl = BASE_URL;

    /**
     * 广告方式：1 = 欢迎页后显示横幅，2 = 开屏广告（StartActivity 设置）
     */
    public static int adType = 0;

    /**
     * 开屏没有拉到广告时为 1
     */
    public static int noAdFlag = 0;

    /**
     * 文件大小（字节）
     */
    public static long getFileSize(File file) {
        // File.length() gives 0 for a file that does not exist.
        return file.length();
    }

    /**
     * 缩放到指定宽高
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * 把生成的视频或图片加入媒体库，让相册能看到
     *
     * @param isVideo    true = 视频（mp4），false = 图片（jpg）
     * @param createTime 创建时间（秒），0 表示沿用文件自身的时间
     */
    public static void insertMedia(Context context, boolean isVideo, File file, int createTime) {
        if (createTime != 0) {
            // Seconds are multiplied by a long: 1,700,000,000 s is 1,700,000,000,000 ms, far past
            // the int limit of 2,147,483,647.
            file.setLastModified(createTime * 1000L);
        }
        // The MIME type passed is always video/mp4 or image/jpeg, whatever the file really holds.
        // No completion listener is given.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()},
                new String[]{isVideo ? "video/mp4" : "image/jpeg"}, null);
    }

    /**
     * universal-image-loader 的配置
     */
    public static ImageLoaderConfiguration getImageLoaderConfig(Context context) {
        return ImageLoaderConfiguration.createDefault(context);
    }
}
