/*
 * Binds LdFragment's layout to its fields. Ten views are looked up as typed fields. The gif view
 * is both a field and a click target, and four more buttons (change, tq, share, setting) only
 * route clicks. Every click goes through a debouncing listener to the matching fragment handler.
 * unbind nulls all eleven fields, detaches all five listeners and throws if the bindings were
 * already cleared.
 */
package com.alritor.wxyt.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alritor.wxyt.R;

public class LdFragment_ViewBinding implements Unbinder {

    /**
     * Non-null only while bound; unbind relies on this to reject a second call.
     */
    private LdFragment fragment;

    /**
     * The click-source views are kept so unbind can detach their listeners.
     */
    private View gifButton;

    private View changeButton;

    private View tqButton;

    private View shareButton;

    private View settingButton;

    public LdFragment_ViewBinding(final LdFragment fragment, View view) {
        this.fragment = fragment;

        // Each required lookup throws if the id is missing or the view has a different type, and
        // its message names the field.
        fragment.jmView = Utils.findRequiredViewAsType(view, R.id.jm, "field 'jmView'", ImageView.class);
        fragment.titleView = Utils.findRequiredViewAsType(view, R.id.title, "field 'titleView'", TextView.class);
        fragment.bgView = Utils.findRequiredViewAsType(view, R.id.bg, "field 'bgView'", ImageView.class);
        fragment.refreshView = Utils.findRequiredViewAsType(view, R.id.refresh, "field 'refreshView'", ImageView.class);
        fragment.imgView = Utils.findRequiredViewAsType(view, R.id.iv, "field 'imgView'", ImageView.class);
        fragment.fbtView = Utils.findRequiredViewAsType(view, R.id.fbt, "field 'fbtView'", TextView.class);
        fragment.controlView = Utils.findRequiredViewAsType(view, R.id.control, "field 'controlView'", ImageView.class);
        fragment.saveView = Utils.findRequiredViewAsType(view, R.id.save, "field 'saveView'", ImageView.class);
        fragment.fullScreenView = Utils.findRequiredViewAsType(view, R.id.full, "field 'fullScreenView'", ImageView.class);
        fragment.bottomLayout = Utils.findRequiredViewAsType(view, R.id.bottomLayout, "field 'bottomLayout'", FrameLayout.class);

        // The gif view is found once. It is kept as the click source and also cast to ImageView
        // for fragment.gifView, so both uses appear in the error text.
        gifButton = Utils.findRequiredView(view, R.id.gif, "field 'gifView' and method 'onGifClick'");
        fragment.gifView = Utils.castView(gifButton, R.id.gif, "field 'gifView'", ImageView.class);

        gifButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                fragment.onGifClick();
            }
        });

        // The change, tq, share and setting views get no fragment field; only their clicks are
        // wired.
        changeButton = Utils.findRequiredView(view, R.id.change, "method 'onChangeClick'");

        changeButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                fragment.onChangeClick();
            }
        });

        tqButton = Utils.findRequiredView(view, R.id.tq, "method 'onTqClick'");

        tqButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                fragment.onTqClick();
            }
        });
        shareButton = Utils.findRequiredView(view, R.id.share, "method 'onShareClick'");

        shareButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                fragment.onShareClick();
            }
        });
        settingButton = Utils.findRequiredView(view, R.id.setting, "method 'onSettingClick'");

        settingButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                fragment.onSettingClick();
            }
        });
    }

    @Override
    public void unbind() {
        LdFragment target = this.fragment;
        // Calling unbind twice fails fast here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.fragment = null;

        target.jmView = null;

        target.titleView = null;

        target.bgView = null;

        target.refreshView = null;

        target.imgView = null;

        target.fbtView = null;

        target.controlView = null;

        target.saveView = null;

        target.fullScreenView = null;

        target.bottomLayout = null;

        // gifView is cleared with the other fields, while gifButton stays held until its listener
        // is removed below.
        target.gifView = null;

        // Listeners are removed before the references are dropped, so the views stop calling into
        // the fragment.
        gifButton.setOnClickListener(null);

        gifButton = null;

        changeButton.setOnClickListener(null);

        changeButton = null;

        tqButton.setOnClickListener(null);

        tqButton = null;

        shareButton.setOnClickListener(null);
        shareButton = null;

        settingButton.setOnClickListener(null);
        settingButton = null;
    }
}
