// Stand-in for ShareSDK's OnekeyShare panel (closed SDK, not served): a plain list dialog of the platforms not hidden plus the custom logos.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OnekeyShare {
    private final Set<String> hidden = new HashSet<String>();
    private final List<String> logoLabels = new ArrayList<String>();
    private final List<View.OnClickListener> logoListeners = new ArrayList<View.OnClickListener>();
    private ShareContentCustomizeCallback callback;
    private String text;
    private String title;
    private String titleUrl;
    private String url;
    private String imagePath;
    private String filePath;

    /** Nothing to do: no platform signs in here. */
    public void disableSSOWhenAuthorize() {
    }

    public void addHiddenPlatform(String name) {
        hidden.add(name);
    }

    /** The panel is a text list, so only the label is shown. */
    public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
        logoLabels.add(label);
        logoListeners.add(listener);
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        this.callback = callback;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** Not used: the system share sheet has no place for the site's name and link. */
    public void setSite(String site) {
    }

    /** Not used: the system share sheet has no place for the site's name and link. */
    public void setSiteUrl(String siteUrl) {
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /** Not used: the system share sheet takes files, given by path. */
    public void setImageData(Bitmap imageData) {
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void show(final Context context) {
        final List<Platform> platforms = new ArrayList<Platform>();
        List<String> labels = new ArrayList<String>();
        for (Platform platform : ShareSDK.getPlatformList()) {
            if (!hidden.contains(platform.getName())) {
                platforms.add(platform);
                labels.add(platform.getName());
            }
        }
        labels.addAll(logoLabels);
        new AlertDialog.Builder(context)
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which >= platforms.size()) {
                            logoListeners.get(which - platforms.size())
                                    .onClick(((AlertDialog) dialog).getListView());
                            return;
                        }
                        Platform platform = platforms.get(which);
                        Platform.ShareParams params = new Platform.ShareParams();
                        params.setText(text);
                        params.setTitle(title);
                        params.setTitleUrl(titleUrl);
                        params.setUrl(url);
                        params.setImagePath(imagePath);
                        params.setFilePath(filePath);
                        params.setActivity((Activity) context);
                        if (callback != null) {
                            callback.onShare(platform, params);
                        }
                        platform.share(params);
                    }
                })
                .show();
    }
}
