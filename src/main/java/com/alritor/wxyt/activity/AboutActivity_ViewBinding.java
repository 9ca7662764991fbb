/*
 * Fills AboutActivity's two bound TextView fields from the inflated view tree and clears them
 * again on unbind.
 */
package com.alritor.wxyt.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alritor.wxyt.R;

public class AboutActivity_ViewBinding implements Unbinder {

    private AboutActivity target;

    public AboutActivity_ViewBinding(AboutActivity target, View source) {
        this.target = target;

        // Each lookup throws, naming the field, if the id is absent or the view is not a TextView.
        target.versionView = Utils.findRequiredViewAsType(source, R.id.version, "field 'versionView'", TextView.class);
        target.bqNameView = Utils.findRequiredViewAsType(source, R.id.bqName, "field 'bqNameView'", TextView.class);
    }

    @Override
    public void unbind() {
        // Because target is cleared before the fields, any later unbind call throws.
        AboutActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;

        target.versionView = null;
        target.bqNameView = null;
    }

}
