package com.alritor.wxyt.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 欢迎：首次启动先申请权限，再进入主界面
 */
public class WelcomeActivity extends Activity {

    public static String channel;

    private SharedPreferences prefs;

    /**
     * 读取渠道（meta-data BaiduMobAd_CHANNEL），由MainActivity在配置请求前调用
     */
    static void initChannel(Context context) {
        try {
            // If metaData is missing, the NPE is caught here and channel keeps its earlier value.
            channel = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("BaiduMobAd_CHANNEL");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void goMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing here means Back from the main screen does not return to the welcome screen.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
        // The flag defaults to true, so a fresh install, or cleared data, always goes through
        // PermissionActivity first.
        if (prefs.getBoolean("isFirst", true)) {
            Intent intent = new Intent(this, PermissionActivity.class);
            intent.putExtra("isFirst", true);
            startActivityForResult(intent, 0);
        } else {
            goMain();
        }
    }

    /**
     * Request and result codes are ignored. The flag is only written once PermissionActivity
     * returns, so if the process dies before that, the next launch asks again. commit() is
     * synchronous, so the flag is stored before MainActivity starts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 无论是否授予全部权限都进入主界面
        prefs.edit().putBoolean("isFirst", false).commit();
        goMain();
    }
}
