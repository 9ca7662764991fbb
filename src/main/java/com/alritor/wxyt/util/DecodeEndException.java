package com.alritor.wxyt.util;

import java.io.IOException;

/**
 * 表示解码终结异常 （在{@link TextDecoder#decodeAtom(PushbackInputStream, OutputStream, int)}方法中 抛出此异常表示解码结束）
 */
public class DecodeEndException extends IOException {

  /**
   * Marks normal end of input, not a failure: decodeStream catches it and then calls endDecoding.
   */
  public DecodeEndException() {
    super();
  }
}
