package com.alritor.wxyt.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.Test;

/**
 * Checks CryptoUtil against the JDK's own DES and Base64.
 */
public class CryptoUtilTest {

    @Test
    public void encryptsKeyFirstAsLineBrokenStandardBase64AndBack() throws Exception {
        String value = "雷达图列表 radar list, long enough for the encoder to break the Base64 into lines";
        String out = CryptoUtil.encryptToBase64("key12345", value);
        // The plain "DES" transformation means the JDK default mode and padding.
        Cipher des = Cipher.getInstance("DES");
        des.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec("key12345".getBytes("UTF-8"))));
        // Line breaks may be either \r\n or \n.
        String[] lines = out.split("\r?\n");
        // Lines are 76 characters, the MIME width.
        assertEquals(76, lines[0].length());
        assertEquals(Base64.getEncoder().encodeToString(des.doFinal(value.getBytes("UTF-8"))), String.join("", lines));
        assertEquals(value, CryptoUtil.decryptFromBase64("key12345", out));
    }

    @Test
    public void base64MatchesStandardForEveryPaddingAndLineEnd() throws Exception {
        // Lengths 0 to 120 cover all three remainders mod 3 (no, one and two "=" pads) and outputs
        // of up to 160 characters, spanning several lines.
        for (int n = 0; n <= 120; n++) {
            byte[] b = new byte[n];
            for (int i = 0; i < n; i++) {
                b[i] = (byte) (i * 37 + n);
            }
            String out = CryptoUtil.base64Encode(b);
            assertEquals(Base64.getEncoder().encodeToString(b), out.replaceAll("\r?\n", ""));
            assertArrayEquals(b, CryptoUtil.base64Decode(out));
            // The decoder must also accept the JDK MIME encoder's \r\n lines.
            assertArrayEquals(b, CryptoUtil.base64Decode(Base64.getMimeEncoder().encodeToString(b)));
        }
    }

    @Test
    public void badOrCutBase64IsADecodeException() {
        // "*" is outside the Base64 alphabet.
        assertThrows(DecodeException.class, () -> CryptoUtil.decryptFromBase64("key12345", "QUJD*EVG"));
        // Seven characters is not a multiple of 4.
        assertThrows(DecodeException.class, () -> CryptoUtil.base64Decode("QUJDREV"));
    }
}
