/*
 * Checked IOException subtype carrying a message, signalling that decoding failed.
 */
package com.alritor.wxyt.util;

import java.io.IOException;

/**
 * 解码异常
 */
public class DecodeException extends IOException {

  public DecodeException(String message) {
    super(message);
  }
}
