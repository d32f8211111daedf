package com.garriro.paimai.util;

import java.security.MessageDigest;

/*
* MD5 工具: 字符串按 UTF-8 取 MD5, 返回32位小写十六进制
*/
public class MD5 {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String encode(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                out[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
                out[i * 2 + 1] = HEX[digest[i] & 0x0f];
            }
            return new String(out);
        } catch (Exception e) {
            // MD5 and UTF-8 are always present on Android.
            throw new RuntimeException(e);
        }
    }
}
