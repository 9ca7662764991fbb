/*
 * Shared Activity base that offers long toasts, callable from any thread, and view binding that
 * happens automatically inside setContentView.
 */
package com.alritor.wxyt.base;

import android.app.Activity;
import android.widget.Toast;

import butterknife.ButterKnife;

/**
 * Desc: 封装共同逻辑
 */
public abstract class BaseActivity extends Activity {

    protected void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Posting to the UI thread lets background callers, such as JavaScript bridges, show a toast.
     */
    public void showToastOnUiThread(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(msg);
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        // Binding runs after the layout is inflated, so subclass @BindView fields are set as soon
        // as setContentView returns.
        super.setContentView(layoutResID);
        // 替代findViewById
        ButterKnife.bind(this);
    }

}
