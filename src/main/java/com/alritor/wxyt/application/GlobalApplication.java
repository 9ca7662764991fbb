/*
 * Runs at the start of every app process and looks up that process's name through ActivityManager.
 * Only the process whose name equals the package name initializes the ad SDK and the X5 browser
 * environment. On Android P and later, each other process instead gets its own WebView data
 * directory suffix, which is the process name. If the name can't be found, none of this setup
 * runs.
 */
package com.alritor.wxyt.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.webkit.WebView;

import com.qq.e.comm.managers.GDTADManager;
import com.tencent.smtt.sdk.QbSdk;

import java.util.List;

public class GlobalApplication extends Application {

    /**
     * Scans the running-process list for the entry whose pid matches. It returns null when the
     * system gives no list or when no entry matches, and onCreate then skips all setup.
     */
    private String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }

    private void initSdks() {
        // 广点通
        GDTADManager.getInstance().initWith(getApplicationContext(), "YOUR_GDT_APP_ID");
        QbSdk.initX5Environment(this, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        String processName = getProcessName(this, Process.myPid());
        if (processName != null) {
            // The literal must equal the process name of the main process, which by default is the
            // package name. If the application id changes, this check never matches and the SDKs
            // are never initialized.
            boolean defaultProcess = processName.equals("com.alritor.wxyt");
            if (defaultProcess) {
                initSdks();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // non-main processes need their own WebView data directory
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }
}
