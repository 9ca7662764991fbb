/*
 * Shows an about screen. The version label is filled from UpdateUtil, and the bqName text is
 * cleared for one channel value read from the app's manifest meta-data. Pause and resume are
 * reported to StatService.
 */
package com.alritor.wxyt.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;

import com.baidu.mobstat.StatService;
import com.alritor.wxyt.R;
import com.alritor.wxyt.base.BaseActivity;
import com.alritor.wxyt.util.UpdateUtil;

/**
 * 关于
 */

public class AboutActivity extends BaseActivity {

    @BindView(R.id.version)
    TextView versionView;
    @BindView(R.id.bqName)
    TextView bqNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are bound inside BaseActivity.setContentView, so versionView and bqNameView can be
        // used only after this call.
        setContentView(R.layout.activity_about);

        versionView.setText("版本：v" + UpdateUtil.getVersionName(this));

        try {
            // Any failure here, such as absent meta-data, is caught below and only logged, and
            // bqNameView keeps the text from its layout.
            ApplicationInfo applicationInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            String channel = applicationInfo.metaData.getString("BaiduMobAd_CHANNEL");
            // The literal is the receiver, so a null channel just fails the case-insensitive
            // match.
            if ("HuaWei".equalsIgnoreCase(channel)) {
                bqNameView.setText("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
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
