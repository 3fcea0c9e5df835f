// Stand-in for com.devsmart.android.StringUtils, which no registry serves: the one member the
// sharing library calls.
package com.devsmart.android;

public class StringUtils {

    /** True for null and for a string with no characters. */
    public static boolean isEmptyString(String s) {
        return s == null || s.length() == 0;
    }
}
