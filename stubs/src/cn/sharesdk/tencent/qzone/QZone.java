// Stand-in for ShareSDK's QZone platform (closed SDK, not served): shares through the system share sheet like every platform here.
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {
    public static final String NAME = "QZone";
}
