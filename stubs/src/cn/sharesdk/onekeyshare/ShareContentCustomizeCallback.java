// Stand-in for ShareSDK OnekeyShare's customize callback (closed SDK, not served): changes the parameters per platform before sharing.
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
