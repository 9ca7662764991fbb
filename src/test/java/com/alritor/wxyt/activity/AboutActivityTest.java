package com.alritor.wxyt.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.alritor.wxyt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsVersionAndBlanksBqNameForHuaWei() {
        Application app = RuntimeEnvironment.getApplication();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("版本：v1.3", about.versionView.getText().toString());
        assertEquals(app.getString(R.string.app_name), about.bqNameView.getText().toString());

        // This edits the package metadata in place; only activities created after this point read
        // "huawei".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("BaiduMobAd_CHANNEL", "huawei");
        // For the huawei channel the text is blanked instead of showing the app name.
        assertEquals("", Robolectric.buildActivity(AboutActivity.class).setup().get().bqNameView.getText().toString());
    }
}
