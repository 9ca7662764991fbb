// Stand-in for ShareSDK's QQ platform (closed SDK, not served): shares through the system share sheet like every platform here.
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {
    public static final String NAME = "QQ";
}
