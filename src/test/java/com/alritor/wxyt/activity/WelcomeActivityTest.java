package com.alritor.wxyt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alritor.wxyt.TestSupport;
import com.alritor.wxyt.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * This is the CONFIG file the activities read and write, so flags set here steer them.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("CONFIG", Context.MODE_PRIVATE);

    private static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstLaunchAsksPermissionsAtOnceThenOpensMain() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        IntentForResult toPerm = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(PermissionActivity.class.getName(), toPerm.intent.getComponent().getClassName());

        PermissionActivity perm = Robolectric.buildActivity(PermissionActivity.class, toPerm.intent).setup().get();
        Intent req = shadowOf(perm).getNextStartedActivityForResult().intent;
        String[] names = req.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // On first launch all five permissions are requested in a single round.
        assertEquals(5, names.length);
        // Grant them on the application too, so a later permission check agrees with the result
        // delivered next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        // A zero-filled array reports every permission as PERMISSION_GRANTED, which is 0.
        shadowOf(perm).receiveResult(req, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
        assertTrue(perm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(perm).getResultCode());

        // MainActivity opens and isFirst is cleared only after PermissionActivity's result reaches
        // WelcomeActivity.
        shadowOf(welcome).receiveResult(toPerm.intent, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), next(welcome));
        assertFalse(prefs.getBoolean("isFirst", true));
    }

    @Test
    public void laterLaunchWelcomeOrSplashGoToMain() throws Exception {
        StandInServer.start();
        prefs.edit().putBoolean("isFirst", false).commit();
        assertEquals(MainActivity.class.getName(), next(Robolectric.buildActivity(WelcomeActivity.class).setup().get()));

        // These statics outlive a test, so reset them to make GgActivity's changes visible here.
        AppConfig.baseUrl = AppConfig.BASE_URL;
        AppConfig.noAdFlag = 0;
        GgActivity gg = Robolectric.buildActivity(GgActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), next(gg));
        // GgActivity sets noAdFlag to 1 on its way to MainActivity.
        assertEquals(1, AppConfig.noAdFlag);
        // baseUrl is switched off the main thread from the server reply, so poll for up to 10 s.
        assertTrue(TestSupport.waitFor(() -> "http://web.stand-in.example".equals(AppConfig.baseUrl), 10000));
    }
}
