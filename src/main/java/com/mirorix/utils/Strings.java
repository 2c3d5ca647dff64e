package com.mirorix.utils;

public class Strings {

    public static boolean isStringEmptyOrNull(String strng) {
        return (strng == null || strng.length() == 0);
    }

    /**
     * Unlike isStringEmptyOrNull, null gives false here.
     */
    public static boolean isEmpty(String strng) {
        return matchLength(strng, 0);
    }

    public static boolean matchLength(String strng, int length) {
        return strng != null && strng.length() == length;
    }

    public static String safe(String value) {
        return value != null ? value : "";
    }
}
