/*
 * Full-screen viewer for the bitmap placed in the static bitmap field before this screen starts.
 * The back image closes it, and pause and resume are reported to StatService.
 */
package com.alritor.wxyt.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import butterknife.BindView;

import com.baidu.mobstat.StatService;
import com.alritor.wxyt.R;
import com.alritor.wxyt.base.BaseActivity;

public class HengPingActivity extends BaseActivity {

    /**
     * This is a shared static slot that the caller must fill with an unrecycled bitmap before
     * launching. This class never clears or recycles it.
     */
    public static Bitmap bitmap;

    @BindView(R.id.img)
    ImageView imgView;
    @BindView(R.id.back)
    ImageView backView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hengping);

        // The fullscreen flag hides the status bar while the image is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // With no usable bitmap the screen finishes at once instead of showing an empty image,
        // though the listener setup below still runs.
        if (bitmap == null || bitmap.isRecycled()) {
            finish();
        } else {
            imgView.setImageBitmap(bitmap);
        }

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

}
