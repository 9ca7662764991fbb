/*
 * Shows the app's permission status and requests permissions through RxPermissions.
 * refreshPermissionStatus runs on every onResume and after each request. It marks coarse location,
 * storage write and phone state with a tick or cross, and colors the header and button green when
 * all three are granted, red otherwise. allGranted caches that result for the button and exit
 * handling. With the isFirst extra, the screen requests at once and returns RESULT_OK as soon as
 * all three are granted, or RESULT_CANCELED if the user leaves through the dialog.
 */
package com.alritor.wxyt.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.alritor.wxyt.R;
import com.tbruyelle.rxpermissions2.RxPermissions;

public class PermissionActivity extends FragmentActivity {
    /**
     * Set from the isFirst intent extra; only in that mode does the activity set a result for its
     * caller.
     */
    private boolean isFirst = false;

    private ImageView oneIv;
    private ImageView twoIv;
    private ImageView threeIv;
    private Button applyButton;
    private View topBg;
    /**
     * Written only by refreshPermissionStatus, so it stays false until the first refresh.
     */
    private boolean allGranted = false;

    final RxPermissions permissions = new RxPermissions(this);

    private void refreshPermissionStatus() {
        boolean hasPermission1 = permissions.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean hasPermission2 = permissions.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean hasPermission3 = permissions.isGranted(Manifest.permission.READ_PHONE_STATE);

        if (hasPermission1) {
            oneIv.setImageResource(R.drawable.tick);
        } else {
            oneIv.setImageResource(R.drawable.cross);
        }
        if (hasPermission2) {
            twoIv.setImageResource(R.drawable.tick);
        } else {
            twoIv.setImageResource(R.drawable.cross);
        }
        if (hasPermission3) {
            threeIv.setImageResource(R.drawable.tick);
        } else {
            threeIv.setImageResource(R.drawable.cross);
        }
        if (hasPermission1 && hasPermission2 && hasPermission3) {
            allGranted = true;
            topBg.setBackgroundColor(Color.parseColor("#6ac259"));
            applyButton.setBackgroundColor(Color.parseColor("#6ac259"));
            applyButton.setText("已获取所有权限");

            // In first-run mode a full grant closes the screen right away, even on the first
            // onResume if everything was granted earlier.
            if (isFirst) {
                setResult(RESULT_OK);
                finish();
            }
        } else {
            allGranted = false;
            topBg.setBackgroundColor(Color.parseColor("#e04f5f"));
            applyButton.setBackgroundColor(Color.parseColor("#e04f5f"));
            applyButton.setText("一键申请权限");
        }
    }

    /**
     * 权限申请
     */
    private void requestPermissions() {
        // Asks for five permissions, but the status shown covers only the first three. The
        // combined boolean result is ignored, and the screen simply refreshes.
        permissions
                .request(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(aBoolean -> {
                    refreshPermissionStatus();
                });
    }

    private void showExitDialog() {
        // With all three granted, the screen closes without asking.
        if (allGranted) {
            if (isFirst) {
                setResult(RESULT_OK);
            }
            finish();
            return;
        }
        // The positive button has no listener, so it only dismisses the dialog and keeps the user
        // here.
        new AlertDialog.Builder(this).setTitle("温馨提示").setMessage("尚存在未授权的权限，部分与权限相关的功能将限制使用，确定离开权限管理页面吗？").setPositiveButton("留在此页", null)
                .setNegativeButton("返回上一层", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isFirst) {
                            setResult(RESULT_CANCELED);
                        }
                        finish();
                    }
                }).create().show();
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        isFirst = getIntent().getBooleanExtra("isFirst", false);

        oneIv = findViewById(R.id.one);
        twoIv = findViewById(R.id.two);
        threeIv = findViewById(R.id.three);
        topBg = findViewById(R.id.topBg);
        applyButton = findViewById(R.id.apply);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is requested once all three permissions are granted.
                if (allGranted) {
                    return;
                }

                requestPermissions();
            }
        });

        // First run asks immediately instead of waiting for a tap on the button.
        if (isFirst) {
            requestPermissions();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshPermissionStatus();
    }
}
