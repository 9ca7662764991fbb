// Stand-in for the KProgressHUD library (not served by any registry): a progress dialog with a spinner or a 0..max bar and a label.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Setters may be called from any thread: the dialog itself is only touched on the main thread.
 */
public class KProgressHUD {

    public enum Style {
        SPIN_INDETERMINATE, ANNULAR_DETERMINATE
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Style style = Style.SPIN_INDETERMINATE;
    private String label;
    private boolean cancellable;
    private int max = 100;
    private int progress;
    private volatile boolean showing;

    private Dialog dialog;
    private ProgressBar spinner;
    private ProgressBar bar;
    private TextView labelView;

    private KProgressHUD(Context context) {
        this.context = context;
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        this.style = style;
        onMain(this::updateViews);
        return this;
    }

    /** Label shown under the progress. */
    public KProgressHUD setLabel(String label) {
        this.label = label;
        onMain(this::updateViews);
        return this;
    }

    /** Whether the back key cancels the dialog. */
    public KProgressHUD setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
        onMain(this::updateViews);
        return this;
    }

    /** Maximum progress of the determinate style. */
    public KProgressHUD setMaxProgress(int max) {
        this.max = max;
        onMain(this::updateViews);
        return this;
    }

    /** Progress of the determinate style. */
    public KProgressHUD setProgress(int progress) {
        this.progress = progress;
        onMain(this::updateViews);
        return this;
    }

    public KProgressHUD show() {
        showing = true;
        onMain(() -> {
            if (dialog == null) {
                buildDialog();
            }
            updateViews();
            if (showing && !dialog.isShowing()) {
                dialog.show();
            }
        });
        return this;
    }

    public boolean isShowing() {
        return showing;
    }

    public void dismiss() {
        showing = false;
        onMain(() -> {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        });
    }

    private void buildDialog() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        spinner = new ProgressBar(context);
        // The determinate style shows a horizontal bar here, unlike KProgressHUD, which draws a
        // ring.
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        labelView = new TextView(context);
        labelView.setGravity(Gravity.CENTER);
        layout.addView(spinner);
        layout.addView(bar, new LinearLayout.LayoutParams(pad * 8, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(labelView);
        dialog = new Dialog(context);
        dialog.setContentView(layout);
        dialog.setOnCancelListener(d -> showing = false);
    }

    private void updateViews() {
        if (dialog == null) {
            return;
        }
        boolean determinate = style == Style.ANNULAR_DETERMINATE;
        spinner.setVisibility(determinate ? View.GONE : View.VISIBLE);
        bar.setVisibility(determinate ? View.VISIBLE : View.GONE);
        bar.setMax(max);
        bar.setProgress(progress);
        labelView.setText(label);
        labelView.setVisibility(label == null ? View.GONE : View.VISIBLE);
        dialog.setCancelable(cancellable);
    }

    private void onMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }
}
