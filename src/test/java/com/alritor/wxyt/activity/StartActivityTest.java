package com.alritor.wxyt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.alritor.wxyt.R;
import com.mob.MobSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void firstStartAsksConsentThenWelcomes() {
        // With fresh prefs and no isPrivacyAgree, the consent dialog shows during setup.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.cancel));

        // The policy link opens WebActivity with a url containing privacy, and that page loads
        // exactly this url into its WebView.
        dialog.findViewById(R.id.yszc).performClick();
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), policy.getComponent().getClassName());
        assertTrue(policy.getStringExtra("url").contains("privacy"));
        WebActivity page = Robolectric.buildActivity(WebActivity.class, policy).setup().get();
        assertEquals("隐私政策", page.getTitle().toString());
        assertEquals(policy.getStringExtra("url"), shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        // Agreeing grants the MobSDK policy, stores isPrivacyAgree and moves on to
        // WelcomeActivity, finishing this screen.
        dialog.findViewById(R.id.ok).performClick();
        assertTrue(MobSDK.getPolicyGranted());
        assertTrue(activity.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).getBoolean("isPrivacyAgree", false));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterStartSkipsConsent() {
        // commit rather than apply, so both values are on disk before the activity reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("CONFIG", Context.MODE_PRIVATE).edit()
                .putBoolean("isPrivacyAgree", true).putBoolean("isFirst", false).commit();
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        String next = shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
        // Only the skipped dialog is pinned down; either following screen is accepted.
        assertTrue(next.equals(GgActivity.class.getName()) || next.equals(WelcomeActivity.class.getName()));
    }
}
