/*
 * Static string helpers that differ in how they treat null.
 */
package com.mirorix.utils;

public class Strings {

    public static boolean isStringEmptyOrNull(String str) {
        return (str == null || str.length() == 0);
    }

    /**
     * Unlike isStringEmptyOrNull, null gives false here, because matchLength requires non-null.
     */
    public static boolean isEmpty(String str) {
        return matchLength(str, 0);
    }

    public static boolean matchLength(String str, int length) {
        return str != null && str.length() == length;
    }

    public static String safe(String value) {
        return value != null ? value : "";
    }
}
