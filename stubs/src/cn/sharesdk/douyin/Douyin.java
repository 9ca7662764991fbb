// Stand-in for ShareSDK's Douyin platform (closed SDK, not served): shares through the system share sheet like every platform here.
package cn.sharesdk.douyin;

import cn.sharesdk.framework.Platform;

public class Douyin extends Platform {
    public static final String NAME = "Douyin";
}
