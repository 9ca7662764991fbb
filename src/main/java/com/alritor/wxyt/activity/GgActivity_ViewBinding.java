/*
 * Binds GgActivity's ggLayout FrameLayout from the inflated views and clears it on unbind.
 */
package com.alritor.wxyt.activity;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alritor.wxyt.R;

public class GgActivity_ViewBinding implements Unbinder {

    private GgActivity target;

    public GgActivity_ViewBinding(GgActivity target, View source) {
        this.target = target;

        // This throws, naming the field, if R.id.ggLayout is missing or is not a FrameLayout.
        target.ggLayout = Utils.findRequiredViewAsType(source, R.id.ggLayout, "field 'ggLayout'", FrameLayout.class);
    }

    @Override
    public void unbind() {
        // A second unbind finds target null and throws.
        GgActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;

        target.ggLayout = null;
    }

}
