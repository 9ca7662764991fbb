/*
 * Loads an image from the app's assets whose bytes were stored XORed with one fixed constant,
 * reverses that per byte and decodes the result into a Bitmap.
 */
package com.alritor.wxyt.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 从Asset目录下读取文件的工具类
 */
public class AssetUtils {

    /**
     * 读取每个字节与 0x92 异或过的图片文件，还原后解码为 Bitmap
     */
    public static Bitmap loadAssetBitmap(Context context, String fileName) {
        List<Byte> list = new ArrayList<>();
        try (InputStream inputStream = context.getAssets().open(fileName)) {
            int b;
            // Reads one byte at a time until read() returns -1; XORing again with the same
            // constant restores each byte.
            while ((b = inputStream.read()) > -1) {
                list.add((byte) (b ^ 0x92));
            }
            byte[] bytes = new byte[list.size()];
            for (int i = 0; i < list.size(); i++) {
                bytes[i] = list.get(i);
            }
            return BitmapFactory.decodeByteArray(bytes, 0, list.size());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached on an I/O failure; decodeByteArray also yields null for undecodable bytes.
        return null;
    }
}
