/*
 * Builds RxJava functions that turn a byte array into a one-item Observable holding either its
 * first byte as an int or its filtered UTF-8 text.
 */
package com.fentaza.ember.hdk.utils;

import java.io.UnsupportedEncodingException;

import rx.Observable;
import rx.functions.Func1;

public class HDKUtils {

    public static Func1<byte [], Observable<Integer>> byteToInteger() {
        return new Func1<byte[], Observable<Integer>>() {
            @Override
            public Observable<Integer> call(byte[] bytes) {
                // The cast sign-extends, so byte 0xFF yields -1, and an empty array throws.
                return Observable.just((int) bytes[0]);
            }
        };
    }

    public static Func1<byte [], Observable<String>> deviceInfoString() {
        return new Func1<byte[], Observable<String>>() {
            @Override
            public Observable<String> call(byte[] bytes) {
                String infoString;
                try {
                    infoString = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return Observable.just("");
                }
                // Keeps only ASCII letters, digits, '.', '(', ')', '[' and ']', so "v1.2 (A)"
                // becomes "v1.2(A)".
                infoString = infoString.replaceAll("[^A-Za-z0-9.()\\[\\]]", "");

                return Observable.just(infoString);
            }
        };
    }
}
