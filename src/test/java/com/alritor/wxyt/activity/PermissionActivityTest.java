package com.alritor.wxyt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;

import com.alritor.wxyt.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Robolectric runs the permission flow in-process, so each request arrives as a started activity
 * and its answer is fed back by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    @Test
    public void notAllGrantedBackAsksToStayOrLeave() {
        // With isFirst set, the activity asks for permissions as soon as it is set up, which gives
        // the request read below.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PermissionActivity.class).putExtra("isFirst", true);
        PermissionActivity perm = Robolectric.buildActivity(PermissionActivity.class, start).setup().get();
        Intent req = shadowOf(perm).getNextStartedActivityForResult().intent;
        String[] names = req.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Send one result per requested name, so the results array must be exactly as long as the
        // names array.
        int[] denied = new int[names.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        shadowOf(perm).receiveResult(req, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, denied));
        // After a full denial the activity stays open and still offers the one-tap request button.
        assertEquals("一键申请权限", ((Button) perm.findViewById(R.id.apply)).getText().toString());

        // Back with permissions still missing opens a dialog instead of leaving, and its positive
        // button keeps the activity open.
        perm.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Run the click handler posted to the main looper before checking isFinishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(perm.isFinishing());
        perm.findViewById(R.id.back).performClick();
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("返回上一层", leave.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The negative button leaves and hands RESULT_CANCELED to the caller.
        leave.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(perm.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(perm).getResultCode());
    }

    @Test
    public void fromMenuAllGrantedAsksNothingAndStays() {
        // With these three already granted and no isFirst extra, no request is made and back
        // finishes at once, with no dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE");
        PermissionActivity perm = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertNull(shadowOf(perm).getNextStartedActivityForResult());
        assertEquals("已获取所有权限", ((Button) perm.findViewById(R.id.apply)).getText().toString());
        assertFalse(perm.isFinishing());
        perm.onBackPressed();
        assertTrue(perm.isFinishing());
    }
}
