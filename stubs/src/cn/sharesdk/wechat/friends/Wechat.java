// Stand-in for ShareSDK's Wechat platform (closed SDK, not served): shares through the system share sheet like every platform here.
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {
    public static final String NAME = "Wechat";
}
