package com.garriro.paimai.view.timeselector.Utils;

/**
 * Null-safe string checks used across the app.
 */
public class TextUtil {

    /**
     * True for null and for "" (a string of spaces is not empty).
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Returns "" for null, otherwise the string itself.
     */
    public static String checkEmpty(String str) {
        return str == null ? "" : str;
    }
}
