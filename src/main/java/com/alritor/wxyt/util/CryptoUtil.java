/*
 * Encrypts and decrypts strings with DES and carries the ciphertext as text through Base64Encoder
 * and Base64Decoder. encryptToBase64 turns the value into UTF-8 bytes, runs desEncrypt and encodes
 * the result; decryptFromBase64 reverses this through base64Decode and desDecrypt. Each call
 * rebuilds the key from the key string's UTF-8 bytes, so a round trip needs the same key string.
 */
package com.alritor.wxyt.util;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 加密解密工具类
 */

public class CryptoUtil {


  /**
   * The key string comes first and the plain value second; both become UTF-8 bytes before
   * encryption.
   */
  public static String encryptToBase64(String keyStr, String value) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    return base64Encode(desEncrypt(value.getBytes("UTF-8"), keyStr.getBytes("UTF-8")));
  }

  public static String base64Encode(byte[] bytes) {
    if (bytes == null) return null;
    return new Base64Encoder().encode(bytes);
  }

  public static byte[] base64Decode(String str) throws IOException {
    if (str == null) return null;
    return new Base64Decoder().decodeText(str);
  }

  /**
   * DES算法加密
   */
  @SuppressLint("TrulyRandom")
  public static byte[] desEncrypt(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

// DES算法要求有一个可信任的随机数源
    SecureRandom sr = new SecureRandom();

// 从原始密匙数据创建DESKeySpec对象
    DESKeySpec dks = new DESKeySpec(key);

// 创建一个密匙工厂，然后用它把DESKeySpec转换成
// 一个SecretKey对象
    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
    // DESKeySpec reads only the first 8 key bytes and throws InvalidKeyException when fewer are
    // given, so key strings sharing their first 8 UTF-8 bytes produce the same key.
    SecretKey securekey = keyFactory.generateSecret(dks);

// Cipher对象实际完成加密操作
    Cipher cipher = Cipher.getInstance("DES");

// 用密匙初始化Cipher对象
    cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);

// 现在，获取数据并加密
// 正式执行加密操作
    return cipher.doFinal(data);
  }

  public static String decryptFromBase64(String keyStr, String value) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    byte[] decoded = base64Decode(value);
    // The decrypted bytes become a String in the platform default charset, which on Android is
    // UTF-8 and so matches the encoding used when encrypting.
    return new String(desDecrypt(decoded, keyStr.getBytes("UTF-8")));
  }

  /**
   * DES算法解密
   */
  public static byte[] desDecrypt(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

// DES算法要求有一个可信任的随机数源
    SecureRandom sr = new SecureRandom();

// 从原始密匙数据创建一个DESKeySpec对象
    DESKeySpec dks = new DESKeySpec(key);

// 创建一个密匙工厂，然后用它把DESKeySpec对象转换成
// 一个SecretKey对象
    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
    // Cipher.getInstance("DES") names no mode or padding, so provider defaults apply; decryption
    // works only under the same defaults used for encryption, otherwise doFinal fails or yields
    // different bytes.
    SecretKey securekey = keyFactory.generateSecret(dks);

// Cipher对象实际完成解密操作
    Cipher cipher = Cipher.getInstance("DES");

// 用密匙初始化Cipher对象
    cipher.init(Cipher.DECRYPT_MODE, securekey, sr);

// 现在，获取数据并解密
// 正式执行解密操作
    return cipher.doFinal(data);

  }
}
