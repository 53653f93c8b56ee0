/*
 * Converts between byte arrays and uppercase hex strings at two characters per byte, and wraps the
 * encoder as an RxJava function yielding a one-item Observable.
 */
package com.fentaza.ember.hdk.utils;

import rx.Observable;
import rx.functions.Func1;

public class HexUtils {
    public static String bytesToHex(byte[] bytes) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF stops sign extension, so byte -1 gives v = 255 and the characters
            // "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each character pair forms one byte, high nibble first, so "1a" gives 0x1A; the
            // length must be even or charAt(i+1) throws on the last pair.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public static Func1<byte [], Observable<String>> bytesToHex() {
        return new Func1<byte[], Observable<String>>() {
            @Override
            public Observable<String> call(byte[] bytes) {
                return Observable.just(bytesToHex(bytes));
            }
        };
    }
}
