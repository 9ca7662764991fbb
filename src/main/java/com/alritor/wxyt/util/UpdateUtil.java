package com.alritor.wxyt.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.alritor.wxyt.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateUtil {
    private final static String storageDir = Environment.getExternalStorageDirectory() + "/JmSoft";

    public static File downloadApk(final Context context, String path, ProgressDialog pd, String versionName) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
        conn.setConnectTimeout(5 * 1000);
        pd.setMax(conn.getContentLength());
        InputStream inStream = conn.getInputStream();
        File file = new File(storageDir + "/update");
        if (!file.exists()) {
            file.mkdirs();
        }
        File apkFile = new File(storageDir + "/update/Jm_" + versionName + ".apk");
        FileOutputStream outStream = new FileOutputStream(apkFile);
        BufferedInputStream bis = new BufferedInputStream(inStream);
        byte[] data = new byte[1024];
        int readByte = 0;
        int total = 0;
        try {
            while ((readByte = bis.read(data)) != -1) {
                outStream.write(data, 0, readByte);
                total += readByte;
                pd.setProgress(total);
            }
        } finally {
            outStream.close();
            bis.close();
            inStream.close();
            conn.disconnect();
        }
        return apkFile;
    }

    public static void showUpdateDialog(Context context, String version, String desc, String url) {
        StringBuffer sb = new StringBuffer();
        sb.append(" 发现新版本").append(", 是否更新?\n").append(desc);
        Dialog dialog = new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.app_name) + "更新")
                .setMessage(sb.toString())
                .setPositiveButton("升级", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadAndInstall(url, context, version);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }

    public static void installApk(File file, Context ctx) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        // 判断版本大于等于7.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 通过FileProvider创建一个content类型的Uri，进行封装
            uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", file);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 给目标应用一个临时授权
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        ctx.startActivity(intent);
    }

    public static void downloadAndInstall(final String url, final Context context, final String version) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("正在下载更新");
        progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    File file = downloadApk(context, url, progressDialog, version);
                    sleep(3000);
                    installApk(file, context);
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            Toast.makeText(context, "下载更新失败", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }.start();
    }

    public static int getVersionCode(Context ctx) {
        int versionCode = -1;
        try {
            versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String getVersionName(Context ctx) {
        String versionName = "";
        try {
            versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

}
