/*
 * Builds and shows OnekeyShare panels for four kinds of content: a GIF and an MP4 read from fixed
 * paths on external storage, a web link, and the text and bitmap given to the constructor. Each
 * method hides some platforms, sets default content, and registers a ShareContentCustomizeCallback
 * that rewrites the parameters for each platform just before sending. The GIF and video panels
 * also add a custom logo. That logo skips the panel's normal flow: it sends the GIF to Weibo
 * through an intent and the video to Douyin through ShareSDK. The media files must already exist
 * at their paths, because nothing here creates them.
 */
package com.alritor.wxyt.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cn.sharesdk.douyin.Douyin;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.baidu.mobstat.StatService;
import com.alritor.wxyt.R;
import com.alritor.wxyt.util.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ShareHelper {
    /**
     * shareLink and doShare are the only methods that read text and image. text may be null or
     * empty: those methods guard it for the panel defaults, but the shareLink callback uses it
     * without a check.
     */
    private Activity activity;
    private String text;
    private Bitmap image;

    public ShareHelper(Activity activity, String text, Bitmap image) {
        this.activity = activity;
        this.text = text;
        this.image = image;
    }

    public void shareGif() {
        final String gifPath = Environment.getExternalStorageDirectory()
                + "/Wxyt/gif/JmShare.gif";

        // 分享GIF
        OnekeyShare oks = new OnekeyShare();
        /**
         *关闭sso授权
         */
        oks.disableSSOWhenAuthorize();

        // The built-in Weibo entry is hidden because the custom Weibo logo below takes its place
        // for the GIF.
        oks.addHiddenPlatform(SinaWeibo.NAME);
        oks.addHiddenPlatform(WechatMoments.NAME);
        oks.addHiddenPlatform(WechatFavorite.NAME);
        oks.addHiddenPlatform(Email.NAME);
        // 微博定制
        Bitmap bitmapWeibo = BitmapFactory.decodeResource(activity.getResources(), R.drawable.weibo_64x64);
        // A click builds a content URI for the GIF through FileProvider, using the authority
        // package name plus ".provider". That authority must match the provider the app declares,
        // or getUriForFile throws.
        oks.setCustomerLogo(bitmapWeibo, "微博", new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ArrayList<Uri> fileuri = new ArrayList<Uri>();
                File file = new File(gifPath);
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
                fileuri.add(uri);
                // The explicit package means startActivity throws when Weibo is missing, and the
                // catch turns that into a toast.
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    intent.setPackage("com.sina.weibo");
                    intent.setType("image/gif");
                    intent.putExtra(Intent.EXTRA_TEXT, "分享气象动态图 @云图分享");
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileuri);
                    intent.putExtra("Kdescription", "分享气象动态图 @云图分享");
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(activity, "分享出错，请确认是否已安装最新微博客户端！", Toast.LENGTH_SHORT).show();
                }
            }
        });
        oks.setImagePath(gifPath);
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                // QQ, QZone and Email get only the GIF: text, title and title URL are cleared and
                // the image path is set again.
                if (platform.getName().equalsIgnoreCase(QQ.NAME)
                        || platform.getName().equalsIgnoreCase(QZone.NAME)
                        || platform.getName().equalsIgnoreCase(Email.NAME)) {

                    paramsToShare.setText(null);
                    paramsToShare.setTitle(null);
                    paramsToShare.setTitleUrl(null);
                    paramsToShare.setImagePath(gifPath);
                }
            }

        });
        oks.show(activity);
        // The event is logged as soon as the panel is shown, whether or not the user then shares
        // anything.
        StatService.onEvent(activity, "gif_jmpic_share", "气象图gif分享", 1);
    }

    public void shareLink(final String link) {
        OnekeyShare oks = new OnekeyShare();
        /**
         *关闭sso授权
         */
        oks.disableSSOWhenAuthorize();

        oks.addHiddenPlatform(Douyin.NAME);

        // These are only panel defaults. The callback below overrides the title and text for every
        // platform.
        oks.setTitle(activity.getResources().getString(R.string.app_name));
        oks.setTitleUrl(link);
        if (!TextUtils.isEmpty(text)) {
            oks.setText(text + " " + link);
        }
        oks.setUrl(link);
        oks.setSite(activity.getResources().getString(R.string.app_name));
        oks.setSiteUrl(link);
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                // Every platform is forced to a webpage share. For example, with text "Rain" and
                // link L, Weibo gets "Rain L", WeChat, WeChat favorites and QQ get L with the
                // bundled tqq100 thumbnail, and every other platform gets "Rain".
                paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
                paramsToShare.setUrl(link);
                // The title becomes text even when it is null or empty, which replaces the
                // app-name title set on the panel.
                paramsToShare.setTitle(text);
                if (platform.getName().equalsIgnoreCase(SinaWeibo.NAME)) {
                    paramsToShare.setText(text + " " + link);
                } else if (platform.getName().equalsIgnoreCase(Wechat.NAME)
                        || platform.getName().equalsIgnoreCase(WechatFavorite.NAME)
                        || platform.getName().equalsIgnoreCase(QQ.NAME)) {
                    paramsToShare.setText(link);
                    paramsToShare.setImageData(BitmapFactory.decodeResource(activity.getResources(), R.drawable.tqq100));
                } else {
                    paramsToShare.setText(text);
                }
                paramsToShare.setTitleUrl(link);
            }
        });
        // 启动分享GUI
        oks.show(activity);
    }

    public void shareVideo() {
        final String videoPath = Environment.getExternalStorageDirectory()
                + "/Wxyt/video/JmShare.mp4";

        // 分享video
        OnekeyShare oks = new OnekeyShare();
        /**
         *关闭sso授权
         */
        oks.disableSSOWhenAuthorize();
        // Every WeChat, QQ, QZone, Email and Douyin entry is hidden, so only the remaining
        // built-in platforms and the custom Douyin logo offer the video.
        oks.addHiddenPlatform(Wechat.NAME);
        oks.addHiddenPlatform(WechatMoments.NAME);
        oks.addHiddenPlatform(WechatFavorite.NAME);
        oks.addHiddenPlatform(QQ.NAME);
        oks.addHiddenPlatform(QZone.NAME);
        oks.addHiddenPlatform(Email.NAME);
        oks.addHiddenPlatform(Douyin.NAME);
        oks.setFilePath(videoPath);
        // 抖音定制
        Bitmap bitmapDouyin = BitmapFactory.decodeResource(activity.getResources(), R.drawable.douyin64);
        oks.setCustomerLogo(bitmapDouyin, "抖音", new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The Douyin path skips the panel's callback. It builds its own SHARE_VIDEO
                // parameters with the activity attached and calls the platform directly.
                Platform platform;
                platform = ShareSDK.getPlatform(Douyin.NAME);
                Platform.ShareParams shareParams = new Platform.ShareParams();
                shareParams.setFilePath(videoPath);
                shareParams.setShareType(Platform.SHARE_VIDEO);
                shareParams.setActivity(activity);
                //设置视频分享的回调
                platform.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {

                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {
                        //调用过程中出错会回调到这个方法
                        Toast.makeText(activity, "分享出错，请确认是否已安装最新抖音客户端！", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancel(Platform platform, int i) {

                    }
                });
                platform.share(shareParams);
            }
        });
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                // Built-in platforms get a fixed caption as both text and title. The video is
                // passed as a one-element path array alongside the file path set earlier.
                paramsToShare.setText("分享气象动态图 @云图分享");
                paramsToShare.setTitle("分享气象动态图 @云图分享");
                paramsToShare.setTitleUrl(null);
                String[] videoPathArray = new String[1];
                videoPathArray[0] = videoPath;
                paramsToShare.setVideoPathArray(videoPathArray);
            }
        });
        oks.show(activity);
        StatService.onEvent(activity, "video_jmpic_share", "气象图video分享", 1);
    }

    public void doShare() {
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        if (!TextUtils.isEmpty(text)) {
            oks.setText(text);
        }
        // The fixed jmweather.jpg path and the constructor bitmap are both set as panel defaults.
        oks.setImagePath(Environment.getExternalStorageDirectory()
                + "/Wxyt/images/jmweather.jpg");
        oks.setImageData(image);
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                if (platform.getName().equalsIgnoreCase(QQ.NAME)
                        || platform.getName().equalsIgnoreCase(QZone.NAME)
                        || platform.getName().equalsIgnoreCase(Email.NAME)) {

                    paramsToShare.setText(null);
                    paramsToShare.setTitle(null);
                    paramsToShare.setTitleUrl(null);
                    // For QQ, QZone and Email, the bitmap is saved through ImageUtil, and the
                    // returned path replaces the image each time one of these platforms is chosen.
                    paramsToShare.setImagePath(ImageUtil.saveBitmapToPath(image));
                }
            }

        });
        oks.show(activity);
    }
}
