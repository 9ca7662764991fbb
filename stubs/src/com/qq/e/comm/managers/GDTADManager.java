// Stand-in for the Tencent GDT ad SDK's manager (closed SDK, not served): there is no ad network to set up, so init does nothing.
package com.qq.e.comm.managers;

import android.content.Context;

public class GDTADManager {
    private static final GDTADManager INSTANCE = new GDTADManager();

    public static GDTADManager getInstance() {
        return INSTANCE;
    }

    public void initWith(Context context, String appId) {
    }
}
