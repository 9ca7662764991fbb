package com.alritor.wxyt.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * Base64 解码器（标准字母表，'=' 补齐，跳过换行）
 */
public class Base64Decoder extends TextDecoder {

    @Override
    protected int getBytesPerAtom() {
        return 4;
    }

    @Override
    protected int getBytesPerLine() {
        return 72;
    }

    /**
     * 读取 4 个字符（跳过换行）解码成 1 到 3 个字节；流结束时抛出 DecodeEndException
     */
    @Override
    protected void decodeAtom(PushbackInputStream inStream, OutputStream outStream, int length) throws IOException {
        int[] chars = new int[4];
        for (int i = 0; i < 4; i++) {
            int c;
            // Only CR and LF are skipped. Any other whitespace reaches valueOf and throws.
            do {
                c = inStream.read();
            } while (c == '\r' || c == '\n');
            if (c == -1) {
                // End of input on an atom boundary is a normal end. End of input in the middle of
                // an atom is an error.
                if (i == 0) {
                    throw new DecodeEndException();
                }
                throw new DecodeException("Base64 数据不完整");
            }
            chars[i] = c;
        }
        // '=' is not in ALPHABET, so padding in the first two positions throws here.
        int v0 = valueOf(chars[0]);
        int v1 = valueOf(chars[1]);
        outStream.write((v0 << 2) | (v1 >>> 4));
        // "TQ==" yields a single byte 'M'. A '=' in position 2 must be followed by a '=' in
        // position 3.
        if (chars[2] == '=') {
            if (chars[3] != '=') {
                throw new DecodeException("Base64 补齐错误");
            }
            return;
        }
        int v2 = valueOf(chars[2]);
        outStream.write(((v1 & 0x0f) << 4) | (v2 >>> 2));
        if (chars[3] == '=') {
            return;
        }
        outStream.write(((v2 & 0x03) << 6) | valueOf(chars[3]));
    }

    /**
     * Linear search over the 64 characters; the index is the 6-bit value.
     */
    private static int valueOf(int c) throws DecodeException {
        for (int i = 0; i < Base64Encoder.ALPHABET.length; i++) {
            if (Base64Encoder.ALPHABET[i] == c) {
                return i;
            }
        }
        throw new DecodeException("非法的 Base64 字符: " + (char) c);
    }
}
