/*
 * Wires MainActivity's twelve tab views from a root view into its fields, and clears them again.
 * The constructor looks up each view by id with findRequiredViewAsType, which throws with the
 * quoted field name when a view is missing or of another type. unbind nulls those same fields and
 * can succeed only once.
 */
package com.alritor.wxyt.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alritor.wxyt.R;

public class MainActivity_ViewBinding implements Unbinder {
    /**
     * Becomes null after unbind, which is how a second unbind is detected.
     */
    private MainActivity target;

    public MainActivity_ViewBinding(MainActivity target, View source) {
        this.target = target;

        target.tab1 = Utils.findRequiredViewAsType(source, R.id.tab1, "field 'tab1'", LinearLayout.class);
        target.tab1Iv = Utils.findRequiredViewAsType(source, R.id.tab1_img, "field 'tab1Iv'", ImageView.class);
        target.tab1Tv = Utils.findRequiredViewAsType(source, R.id.tab1_text, "field 'tab1Tv'", TextView.class);
        target.tab2 = Utils.findRequiredViewAsType(source, R.id.tab2, "field 'tab2'", LinearLayout.class);
        target.tab2Iv = Utils.findRequiredViewAsType(source, R.id.tab2_img, "field 'tab2Iv'", ImageView.class);
        target.tab2Tv = Utils.findRequiredViewAsType(source, R.id.tab2_text, "field 'tab2Tv'", TextView.class);
        target.tab3 = Utils.findRequiredViewAsType(source, R.id.tab3, "field 'tab3'", LinearLayout.class);
        target.tab3Iv = Utils.findRequiredViewAsType(source, R.id.tab3_img, "field 'tab3Iv'", ImageView.class);
        target.tab3Tv = Utils.findRequiredViewAsType(source, R.id.tab3_text, "field 'tab3Tv'", TextView.class);
        target.tab4 = Utils.findRequiredViewAsType(source, R.id.tab4, "field 'tab4'", LinearLayout.class);
        target.tab4Iv = Utils.findRequiredViewAsType(source, R.id.tab4_img, "field 'tab4Iv'", ImageView.class);
        target.tab4Tv = Utils.findRequiredViewAsType(source, R.id.tab4_text, "field 'tab4Tv'", TextView.class);
    }

    @Override
    public void unbind() {
        MainActivity target = this.target;
        // Clearing target before nulling the views makes any later unbind call throw
        // IllegalStateException instead of touching the activity again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tab1 = null;
        target.tab1Iv = null;
        target.tab1Tv = null;
        target.tab2 = null;
        target.tab2Iv = null;
        target.tab2Tv = null;
        target.tab3 = null;
        target.tab3Iv = null;
        target.tab3Tv = null;
        target.tab4 = null;
        target.tab4Iv = null;
        target.tab4Tv = null;
    }
}
