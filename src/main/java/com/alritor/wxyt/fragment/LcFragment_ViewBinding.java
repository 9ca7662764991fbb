/*
 * Attaches LcFragment's five view fields to views found in the inflated layout and routes
 * share-button clicks to onShareClick through a debouncing listener. unbind reverses this: it
 * nulls the fields, detaches the listener and throws if called a second time.
 */
package com.alritor.wxyt.fragment;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alritor.wxyt.R;

import info.hoang8f.android.segmented.SegmentedGroup;

public class LcFragment_ViewBinding implements Unbinder {
    /**
     * Non-null while bound; unbind sets it to null and uses that to detect a repeated call.
     */
    private LcFragment fragment;

    private View shareButton;

    public LcFragment_ViewBinding(final LcFragment fragment, View view) {
        this.fragment = fragment;

        // Each required lookup throws if the id is absent or the view has a different type, and
        // its message names the field.
        fragment.webView = Utils.findRequiredViewAsType(view, R.id.webview, "field 'webView'", WebView.class);
        fragment.refreshView = Utils.findRequiredViewAsType(view, R.id.refresh, "field 'refreshView'", ImageView.class);
        fragment.errorTipView = Utils.findRequiredViewAsType(view, R.id.errorTip, "field 'errorTipView'", TextView.class);
        fragment.segmentedView = Utils.findRequiredViewAsType(view, R.id.segmented, "field 'segmentedView'", SegmentedGroup.class);

        fragment.contentView = Utils.findRequiredViewAsType(view, R.id.content, "field 'contentView'", FrameLayout.class);

        shareButton = Utils.findRequiredView(view, R.id.share, "method 'onShareClick'");

        // The debouncing listener suppresses rapid repeat clicks, so a double tap opens the share
        // screen once.
        shareButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                fragment.onShareClick();
            }
        });
    }

    @Override
    public void unbind() {
        LcFragment target = this.fragment;
        // A second unbind fails fast here rather than acting on already-cleared fields.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.fragment = null;

        target.webView = null;

        target.refreshView = null;

        target.errorTipView = null;
        target.segmentedView = null;
        target.contentView = null;

        // Detaching the listener drops the view's reference back to the fragment.
        shareButton.setOnClickListener(null);
        shareButton = null;
    }
}
