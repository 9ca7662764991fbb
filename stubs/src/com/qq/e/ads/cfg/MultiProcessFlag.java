// Stand-in for the Tencent GDT ad SDK's multi-process flag (closed SDK, not served): the stand-in runs no ad process, so the flag changes nothing.
package com.qq.e.ads.cfg;

public class MultiProcessFlag {
    public static void setMultiProcess(boolean multiProcess) {
    }
}
