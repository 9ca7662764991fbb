// Stand-in for ShareSDK's Platform (closed SDK, not served): every platform shares through the system share sheet.
package cn.sharesdk.framework;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;

public abstract class Platform {
    public static final int SHARE_WEBPAGE = 1;
    public static final int SHARE_VIDEO = 2;

    private PlatformActionListener listener;

    /** The platform's NAME, which is its class's simple name. */
    public String getName() {
        return getClass().getSimpleName();
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** Hands the text and the file (if any) to the system share sheet, then reports to the listener. */
    public void share(ShareParams params) {
        try {
            Intent send = new Intent(Intent.ACTION_SEND);
            String link = params.url != null ? params.url : params.titleUrl;
            String text = params.text;
            if (!TextUtils.isEmpty(link) && (text == null || !text.contains(link))) {
                text = TextUtils.isEmpty(text) ? link : text + " " + link;
            }
            if (!TextUtils.isEmpty(text)) {
                send.putExtra(Intent.EXTRA_TEXT, text);
            }
            if (!TextUtils.isEmpty(params.title)) {
                send.putExtra(Intent.EXTRA_SUBJECT, params.title);
            }
            String path = params.videoPathArray != null && params.videoPathArray.length > 0
                    ? params.videoPathArray[0] : params.filePath;
            String type = "video/*";
            if (path == null) {
                path = params.imagePath;
                type = "image/*";
            }
            if (path != null) {
                Uri uri = FileProvider.getUriForFile(params.activity,
                        params.activity.getPackageName() + ".provider", new File(path));
                send.putExtra(Intent.EXTRA_STREAM, uri);
                send.setType(type);
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                send.setType("text/plain");
            }
            Intent chooser = Intent.createChooser(send, getName());
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            params.activity.startActivity(chooser);
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(this, 0, e);
            }
            return;
        }
        // Reports completion once the chooser starts, before anything is shared; ShareSDK reports
        // the platform's own outcome.
        if (listener != null) {
            listener.onComplete(this, 0, null);
        }
    }

    public static class ShareParams {
        private String text;
        private String title;
        private String titleUrl;
        private String url;
        private String imagePath;
        private String filePath;
        private String[] videoPathArray;
        private Activity activity;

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

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        /** Not sent: the system share sheet takes files, and the callers' files are given by path. */
        public void setImageData(Bitmap imageData) {
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public void setVideoPathArray(String[] videoPathArray) {
            this.videoPathArray = videoPathArray;
        }

        /** Not needed: what is sent follows from the text and paths set. */
        public void setShareType(int shareType) {
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }
    }
}
