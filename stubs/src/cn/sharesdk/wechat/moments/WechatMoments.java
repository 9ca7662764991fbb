// Stand-in for ShareSDK's WechatMoments platform (closed SDK, not served): shares through the system share sheet like every platform here.
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {
    public static final String NAME = "WechatMoments";
}
