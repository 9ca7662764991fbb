// Stand-in for ShareSDK's platform registry (closed SDK, not served): the platforms the app names, looked up by name.
package cn.sharesdk.framework;

import cn.sharesdk.douyin.Douyin;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {
    public static Platform[] getPlatformList() {
        return new Platform[]{new SinaWeibo(), new Wechat(), new WechatMoments(), new WechatFavorite(),
                new QQ(), new QZone(), new Email(), new Douyin()};
    }

    public static Platform getPlatform(String name) {
        for (Platform platform : getPlatformList()) {
            if (platform.getName().equals(name)) {
                return platform;
            }
        }
        return null;
    }
}
