package com.alritor.wxyt.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base64 编码器（标准字母表，'=' 补齐，每行 57 个字节）
 */
public class Base64Encoder extends TextEncoder {

    /**
     * The index of each character is its 6-bit value. Base64Decoder looks characters up in this
     * same table.
     */
    static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    @Override
    protected int getBytesPerAtom() {
        return 3;
    }

    @Override
    protected int getBytesPerLine() {
        return 57;
    }

    /**
     * 3 个字节编成 4 个字符，不足 3 个字节时用 '=' 补齐
     */
    @Override
    protected void encodeAtom(OutputStream outStream, byte[] buffer, int offset, int len) throws IOException {
        // Missing bytes count as zero, so their bits only reach output positions that become '='.
        int b0 = buffer[offset] & 0xff;
        int b1 = len > 1 ? buffer[offset + 1] & 0xff : 0;
        int b2 = len > 2 ? buffer[offset + 2] & 0xff : 0;
        outStream.write(ALPHABET[b0 >>> 2]);
        outStream.write(ALPHABET[((b0 & 0x03) << 4) | (b1 >>> 4)]);
        // For example, "Man" gives "TWFu", while a single 'M' gives "TQ==".
        outStream.write(len > 1 ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >>> 6)] : '=');
        outStream.write(len > 2 ? ALPHABET[b2 & 0x3f] : '=');
    }
}
