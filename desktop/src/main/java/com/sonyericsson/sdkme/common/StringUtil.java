package com.sonyericsson.sdkme.common;

import java.util.StringTokenizer;

/**
 * Converts between string arrays and delimited strings.
 */
public class StringUtil {

    /**
     * Joins the elements with the delimiter between them.
     * @param array the elements; null gives an empty string
     * @param delimiter put between two elements
     */
    public static String arrayToDelimited(String[] array, String delimiter) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; array != null && i < array.length; i++) {
            if (i > 0) {
                result.append(delimiter);
            }
            result.append(array[i]);
        }
        return result.toString();
    }

    /**
     * Splits a comma-delimited string. Empty parts are skipped; a null string gives no elements.
     */
    public static String[] delimitedToArray(String delimited) {
        if (delimited == null) {
            return new String[0];
        }
        StringTokenizer st = new StringTokenizer(delimited, ",");
        String[] result = new String[st.countTokens()];
        for (int i = 0; i < result.length; i++) {
            result[i] = st.nextToken();
        }
        return result;
    }
}
