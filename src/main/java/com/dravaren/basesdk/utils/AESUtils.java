/*
 * Provides AES/CBC/PKCS5Padding encryption and decryption with hex-string encoding, plus a Base64
 * step for reading ciphertext. encrypt turns the UTF-8 bytes of its input into upper-case hex.
 * getPlainText Base64-decodes its input into a hex string and passes it to decrypt, which converts
 * the hex back to bytes and decodes the plaintext as UTF-8. Key and IV strings are used through
 * getBytes, so their byte lengths must suit AES: 16, 24 or 32 for the key and 16 for the IV. Every
 * failure is swallowed and reported as null.
 */
package com.dravaren.basesdk.utils;

import android.util.Base64;

import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * @description AES加密解密
 */
@Deprecated
public class AESUtils {

    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";

    private static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Null or empty input gives null rather than an empty string.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Integer.toHexString drops leading zeros, so byte 0x0A becomes "a" and is padded to
            // "0a".
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    private static byte charToByte(char c) {
        // The position in the upper-case digit table is the digit value, so 'C' gives 12; a
        // character outside the table gives -1.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * AES 解密
     * @param data ascii码表示的16进制字符串
     * @param key 基础密钥
     * @param iv 偏移量
     */
    private static String decrypt(String data, String key, String iv) {
        try {
            // 偏移
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes());
            // 加密算法
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            //解密
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), ivParameterSpec);
            // Lower-casing here is undone by hexStringToBytes, which upper-cases before lookup, so
            // input in either case decodes the same.
            byte[] result = cipher.doFinal(hexStringToBytes(data.toLowerCase()));
            return new String(result, StandardCharsets.UTF_8);
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * AES加密
     * @param data 需要加密的内容
     * @param key 加密密钥
     */
    private static String encrypt(String data,String key, String iv) {
        try {
            // 偏移
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes());
            //指定加密的算法、工作模式和填充方式
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            //Init:用密钥和一组算法参数（这里是IV）初始化此 cipher，iv就是算法参数
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), ivParameterSpec);

            byte[] result = null;
            byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
            result = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // bytesToHexString produces lower case, so the output is upper-cased here; the result
            // is not null because PKCS5 padding always yields at least one 16-byte block.
            return bytesToHexString(result).toUpperCase();
        } catch (Exception ignore) {
            return null;
        }
    }

    @Nullable
    private static String getPlainText(String cipher) {
        try {
            // Base64 decoding yields the ciphertext as hex text, which decrypt then parses; the
            // bytes become a String in the platform default charset.
            String base64DecoderAscii = new String(Base64.decode(cipher.getBytes(), Base64.DEFAULT));
            return decrypt(base64DecoderAscii, "key", "iv");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || "".equals(hexString)) {
            return null;
        }
        hexString = hexString.toUpperCase();
        // Odd-length input drops its last character; "3F" gives one byte, (3 << 4) | 15 = 63.
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }
}
