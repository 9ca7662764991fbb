// Stand-in for the Tencent GDT ad SDK's error (closed SDK, not served): the stand-in has no ads, so every load ends in this "no ad" error.
package com.qq.e.comm.util;

public class AdError {
}
