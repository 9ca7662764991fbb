/*
 * Runs encoding in lines and atoms that subclasses define. encodeStream buffers up to
 * getBytesPerLine bytes per line, hands them to encodeAtom in slices of getBytesPerAtom, brackets
 * each line with encodeLineStart and encodeLineEnd, and finally calls encodeEnding. setOutput must
 * run before any hook writes through the shared out field, which encodeStream ensures.
 */
package com.alritor.wxyt.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * 通用文本编码器
 */
public abstract class TextEncoder {

  protected PrintStream out;

  /**
   * 每段（一次编码）处理的字节数
   */
  protected abstract int getBytesPerAtom();

  /**
   * 读取多个字节
   */
  protected int readBytes(InputStream is, byte[] buf) throws IOException {
    for (int i = 0; i < buf.length; i++) {
      int c = is.read();
      if (c == -1) {
        return i;
      }
      buf[i] = (byte) c;
    }
    return buf.length;
  }

  /**
   * 把 byte[]  编码成 字符串
   */
  public String encode(byte[] aBuffer) {
    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    ByteArrayInputStream inStream = new ByteArrayInputStream(aBuffer);
    try {
      encodeStream(inStream, outStream);
      // Output is read back as ISO-8859-1 so each byte maps to exactly one char; any failure is
      // rethrown as Error.
      return outStream.toString("8859_1");
    } catch (Exception e) {
      throw new Error("CharacterEncoder.encode internal error");
    }
  }

  /**
   * 编码一个文本流
   */
  public void encodeStream(InputStream inStream, OutputStream outStream) throws IOException {
    int j;
    int lineLen;
    byte[] tmpbuffer = new byte[getBytesPerLine()];
    setOutput(outStream);
    for (; ; ) {
      // bytesPerLine （输入流 --> 缓冲 bytesPerLine 个字节）
      lineLen = readBytes(inStream, tmpbuffer);
      if (lineLen == 0) {
        break;
      }
      // 开始处理一行
      encodeLineStart(outStream, lineLen);
      for (j = 0; j < lineLen; j += getBytesPerAtom()) {
        // 处理本行中的每一段
        encodeAtom(outStream, tmpbuffer, j, (j + getBytesPerAtom()) <= lineLen ? getBytesPerAtom() : (lineLen - j));
      }
      // A short line is the last and gets no line end. Example with 57-byte lines and 3-byte
      // atoms: 60 bytes give a full line of 19 atoms plus a newline, then a 3-byte line with none.
      // An exact multiple ends at the zero-length read, after a newline.
      if (lineLen < getBytesPerLine()) {
        break;
      }
      // 本行处理结束
      encodeLineEnd(outStream);
    }
    encodeEnding(outStream);
  }

  protected void setOutput(OutputStream outStream) {
    this.out = new PrintStream(outStream);
  }

  /**
   * 开始处理一行
   */
  protected void encodeLineStart(OutputStream outStream, int lineLength) {

  }

  /**
   * 编码一段数据（最多 getBytesPerAtom() 个字节）
   */
  protected abstract void encodeAtom(OutputStream outStream, byte[] buffer, int offset, int len) throws IOException;

  /**
   * 返回 1 行多少个 字节
   */
  protected abstract int getBytesPerLine();

  /**
   * 编码结束方法
   */
  protected void encodeEnding(OutputStream outStream) {
    /*能到这一步 说明 流中的数据已经读完了*/
  }

  /**
   * 处理每一行的结束 （换行符)：
   */
  protected void encodeLineEnd(OutputStream outStream) {
    out.println();
  }
}
