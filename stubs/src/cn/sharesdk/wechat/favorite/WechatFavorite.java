// Stand-in for ShareSDK's WechatFavorite platform (closed SDK, not served): shares through the system share sheet like every platform here.
package cn.sharesdk.wechat.favorite;

import cn.sharesdk.framework.Platform;

public class WechatFavorite extends Platform {
    public static final String NAME = "WechatFavorite";
}
