/*
 * Binds HengPingActivity's image and back ImageViews from the inflated views and sets them to null
 * on unbind.
 */
package com.alritor.wxyt.activity;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alritor.wxyt.R;

public class HengPingActivity_ViewBinding implements Unbinder {

    private HengPingActivity target;

    public HengPingActivity_ViewBinding(HengPingActivity target, View source) {
        this.target = target;

        // Both lookups throw, naming the field, when the id is absent or the view is not an
        // ImageView.
        target.imgView = Utils.findRequiredViewAsType(source, R.id.img, "field 'imgView'", ImageView.class);
        target.backView = Utils.findRequiredViewAsType(source, R.id.back, "field 'backView'", ImageView.class);
    }

    @Override
    public void unbind() {
        // Because target is cleared before the fields, any later unbind call throws
        // IllegalStateException.
        HengPingActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;

        target.imgView = null;
        target.backView = null;
    }

}
