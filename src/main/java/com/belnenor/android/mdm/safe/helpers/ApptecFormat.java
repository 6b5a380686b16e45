package com.belnenor.android.mdm.safe.helpers;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Small formatting helpers.
 */
public class ApptecFormat {

    /** Android release for each API level, index = API level. */
    private static final String[] ANDROID_VERSIONS = {
        "",       // 0
        "1.0",    // 1
        "1.1",    // 2
        "1.5",    // 3
        "1.6",    // 4
        "2.0",    // 5
        "2.0.1",  // 6
        "2.1",    // 7
        "2.2",    // 8
        "2.3",    // 9
        "2.3.3",  // 10
        "3.0",    // 11
        "3.1",    // 12
        "3.2",    // 13
        "4.0",    // 14
        "4.0.3",  // 15
        "4.1",    // 16
        "4.2",    // 17
        "4.3",    // 18
        "4.4",    // 19
        "4.4W",   // 20
        "5.0",    // 21
        "5.1",    // 22
        "6.0",    // 23
        "7.0",    // 24
        "7.1",    // 25
        "8.0",    // 26
        "8.1",    // 27
        "9",      // 28
        "10",     // 29
        "11",     // 30
        "12",     // 31
        "12L",    // 32
        "13",     // 33
        "14",     // 34
        "15",     // 35
    };

    /** e.g. 21 gives "5.0"; an unknown level gives "". */
    public static String getAndroidVersionByApiLevel(int api) {
        // A negative level, or one above the last listed (e.g. 36), gives "", the same as level 0.
        if (api < 0 || api >= ANDROID_VERSIONS.length) {
            return "";
        }
        return ANDROID_VERSIONS[api];
    }

    /** Joins the elements with sep ("null" for null elements); a null array gives "". */
    public static String implodeArray(String[] a, String sep) {
        if (a == null) {
            return "";
        }
        if (sep == null) {
            // A null sep joins without a separator. For example {"a","b"} gives "ab".
            sep = "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            // StringBuilder appends a null element as "null".
            sb.append(a[i]);
        }
        return sb.toString();
    }

    /**
     * Returns a new array with the elements of a except the one at index (JSONArray.remove needs
     * API 19). An index out of range gives an unchanged copy; a null array gives an empty one.
     */
    public static JSONArray remove(int index, JSONArray a) {
        JSONArray ret = new JSONArray();
        if (a == null) {
            return ret;
        }
        // Order is kept. Elements after index each move down by one place.
        for (int i = 0; i < a.length(); i++) {
            if (i == index) {
                continue;
            }
            try {
                // An element that can't be read is logged and left out of the result.
                ret.put(a.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
}
