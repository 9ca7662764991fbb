package com.alritor.wxyt.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.alritor.wxyt.R;
import com.alritor.wxyt.base.BaseActivity;

/**
 * 查看原图
 */
public class ShowPicActivity extends BaseActivity {

    /**
     * Static hand-off: the caller must set this before starting the activity, because a Bitmap is
     * not passed through the Intent.
     */
    public static Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_pic);

        // A recycled bitmap can no longer be drawn, so the screen closes instead of showing
        // nothing.
        if (bitmap == null || bitmap.isRecycled()) {
            finish();
        } else {
            ImageView imgView = findViewById(R.id.img);
            imgView.setImageBitmap(bitmap);
        }
    }
}
