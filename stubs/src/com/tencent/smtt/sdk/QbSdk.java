// Stand-in for the Tencent X5 browser engine's QbSdk (closed SDK, not served): there is no X5 core to load; the app's web views are the system's.
package com.tencent.smtt.sdk;

import android.content.Context;

public class QbSdk {
    public static void initX5Environment(Context context, Object callback) {
    }
}
