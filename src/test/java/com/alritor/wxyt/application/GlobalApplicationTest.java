package com.alritor.wxyt.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GlobalApplicationTest {

    /**
     * getDataDirectorySuffix is hidden, so it is reached by reflection; null means no suffix has
     * been set.
     */
    private static String webViewSuffix() throws Exception {
        return ReflectionHelpers.callStaticMethod(Class.forName("android.webkit.WebViewFactory"), "getDataDirectorySuffix");
    }

    @Test
    public void onlyAnotherProcessGetsWebViewSuffix() throws Exception {
        GlobalApplication app = (GlobalApplication) RuntimeEnvironment.getApplication();
        // onCreate already ran in the main process
        assertNull(webViewSuffix());
        // Report the current pid under a ':remote' name and run onCreate again; that full process
        // name becomes the WebView data suffix.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo("com.alritor.wxyt:remote", Process.myPid(), null)));
        app.onCreate();
        assertEquals("com.alritor.wxyt:remote", webViewSuffix());
    }
}
