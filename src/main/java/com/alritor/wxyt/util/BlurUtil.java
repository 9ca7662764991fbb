/*
 * Produces a blurred copy of a bitmap with RenderScript's intrinsic Gaussian blur at radius 25,
 * the largest radius that intrinsic accepts, and consumes the source bitmap.
 */
package com.alritor.wxyt.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * 高斯模糊工具
 */

public class BlurUtil {

  /**
   * 高斯模糊
   */
  public static Bitmap blurBitmap(Context context, Bitmap image) {
    // 创建模糊后的图像
    Bitmap outputBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);

    RenderScript renderScript = RenderScript.create(context.getApplicationContext());

    ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

    Allocation tmpIn = Allocation.createFromBitmap(renderScript, image);

    Allocation tmpOut = Allocation.createFromBitmap(renderScript, outputBitmap);

    // 设置模糊半径
    theIntrinsic.setRadius(25f);
    theIntrinsic.setInput(tmpIn);
    // 将结果存回输出图像
    theIntrinsic.forEach(tmpOut);
    tmpOut.copyTo(outputBitmap);
    // The source is recycled here, so callers must not draw or read the passed-in bitmap
    // afterwards; a fresh RenderScript context is created and destroyed on every call.
    image.recycle();
    renderScript.destroy();
    return outputBitmap;
  }
}
