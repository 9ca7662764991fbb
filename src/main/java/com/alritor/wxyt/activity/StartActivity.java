/*
 * Launch screen that asks for privacy consent until it is given, then forwards to the next
 * activity and closes itself. When the isFirst preference is true or unset, the next activity is
 * always WelcomeActivity. Otherwise the clock picks WelcomeActivity or GgActivity, and the choice
 * is recorded in AppConfig.adType.
 */
package com.alritor.wxyt.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.alritor.wxyt.R;
import com.alritor.wxyt.dialog.PrivacyDialog;
import com.alritor.wxyt.util.AppConfig;

public class StartActivity extends Activity {
    private SharedPreferences prefs;

    /**
     * 跳转到下一界面
     */
    private void jumpToNext() {
        // Defaults to true when unset; this activity never writes it.
        boolean isFirst = prefs.getBoolean("isFirst", true);
        Intent intent = new Intent();
        Class jumpClass;
        if (isFirst) {
            jumpClass = WelcomeActivity.class;
        } else {
            long timestamp = System.currentTimeMillis();
            // Roughly one launch in three goes this way. Example: a time of 1500 ms gives
            // remainder 0, so WelcomeActivity with adType 1; 1501 gives remainder 1, so GgActivity
            // with adType 2.
            if (timestamp % 3 == 0) {
                jumpClass = WelcomeActivity.class;
                AppConfig.adType = 1;
            } else {
                jumpClass = GgActivity.class;
                AppConfig.adType = 2;
            }
        }
        intent.setClass(StartActivity.this, jumpClass);
        startActivity(intent);
        // finish keeps this screen off the back stack, so back from the next screen does not
        // return here.
        finish();
    }

    @Override public void onBackPressed() {
        //禁用返回键
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gg);

        prefs = getSharedPreferences("CONFIG", Context.MODE_PRIVATE);

        // Consent is saved before moving on, so the dialog appears only until the user confirms it
        // once.
        if (!prefs.getBoolean("isPrivacyAgree", false)) {
            new PrivacyDialog(this, new PrivacyDialog.PrivacyConfirmListener() {
                @Override public void onConfirm() {
                    prefs.edit().putBoolean("isPrivacyAgree", true).commit();
                    jumpToNext();
                }
            }).show();
        } else {
            jumpToNext();
        }
    }
}
