// Stand-in for ShareSDK's SinaWeibo platform (closed SDK, not served): shares through the system share sheet like every platform here.
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
    public static final String NAME = "SinaWeibo";
}
