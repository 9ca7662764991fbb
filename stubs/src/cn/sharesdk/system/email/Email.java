// Stand-in for ShareSDK's Email platform (closed SDK, not served): shares through the system share sheet like every platform here.
package cn.sharesdk.system.email;

import cn.sharesdk.framework.Platform;

public class Email extends Platform {
    public static final String NAME = "Email";
}
