/*
 * Runs a line-and-atom decoding loop that subclasses fill in. decodeStream wraps the input in a
 * PushbackInputStream, calls beginDecoding, then repeatedly takes a line length from
 * getDecodedLineLength, splits it into atoms for decodeAtom and calls finishLine. The loop has no
 * exit of its own: only a DecodeEndException from decodeAtom ends it and triggers endDecoding,
 * while any other IOException propagates.
 */
package com.alritor.wxyt.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * 通用文本解码器
 */
public abstract class TextDecoder {

  /**
   * 每段（一次解码）包含的字符数
   */
  protected abstract int getBytesPerAtom();


  /**
   * 读取多个字节
   */
  protected int readBytes(InputStream is, byte[] buf, int offset, int count) throws IOException {
    int i;
    for (i = 0; i < count; i++) {
      int c = is.read();
      if (c == -1) {
        // Returns -1 only when the stream ends before any byte is read; otherwise the count
        // actually read, which falls below count on a short tail.
        return i == 0 ? -1 : i;
      }
      buf[i + offset] = (byte) c;
    }
    return i;
  }

  /**
   * 解码一个文本流
   */
  public void decodeStream(InputStream aStream, OutputStream bStream) throws IOException {
    PushbackInputStream inStream = new PushbackInputStream(aStream);
    beginDecoding(inStream, bStream);
    int readLength;
    try {
      for (; ; ) {
        // 逐行读取
        // 获取本行(包括换行)有多少个字符
        readLength = getDecodedLineLength(inStream, bStream);
        // 逐段读取
        int i = 0;
        // Example with 4-character atoms: a length of 10 decodes atoms at 0 and 4, leaving i at 8
        // and a partial atom of 2; a length of 8 leaves i at 4 and takes the exact-fit branch.
        for (; i + getBytesPerAtom() < readLength; i += getBytesPerAtom()) {
          // 解码一段数据，读取一整段字符并对其解码，写入输出流
          decodeAtom(inStream, bStream, getBytesPerAtom());
        }
        // 判断剩余字符是否恰好为一整段
        if ((i + getBytesPerAtom()) == readLength) {
          // 解码一段数据，读取一整段字符并对其解码，写入输出流
          decodeAtom(inStream, bStream, getBytesPerAtom());
        } else {
          // 解码一段数据，读取剩余不足一段的字符并对其解码，写入输出流
          decodeAtom(inStream, bStream, readLength - i);
        }
        // 收尾行
        finishLine(inStream, bStream);
      }
      // 解码终结异常即表示解码流程结束
    } catch (DecodeEndException e) {
      endDecoding(inStream, bStream);
    }
  }

  protected void beginDecoding(PushbackInputStream inStream, OutputStream bStream) {

  }


  /**
   * 解码指定长度的字节
   */
  protected void decodeAtom(PushbackInputStream inStream, OutputStream outStream, int length) throws IOException {
    // 解码终结
    throw new DecodeEndException();
  }

  public byte[] decodeText(String data) throws IOException {
    byte[] bData = new byte[data.length()];
    // This String.getBytes overload keeps only the low 8 bits of each char, so characters beyond
    // Latin-1 are altered rather than rejected.
    data.getBytes(0, data.length(), bData, 0);
    ByteArrayInputStream inputStream = new ByteArrayInputStream(bData);
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    decodeStream(inputStream, outputStream);
    return outputStream.toByteArray();
  }


  protected abstract int getBytesPerLine();


  /**
   * 解码结束方法
   */
  protected void endDecoding(PushbackInputStream inStream, OutputStream outStream) {

  }


  /**
   * 获取本行(包括换行)有多少个字符
   */
  protected int getDecodedLineLength(PushbackInputStream inStream, OutputStream outStream) {
    return getBytesPerLine();
  }

  protected void finishLine(PushbackInputStream inStream, OutputStream outStream) {

  }


}
