package com.android.BuergerBus.util;

import java.util.ArrayList;

/**
 * Holds String related helper functions
 */
public class StringUtil {

    /** The TAG used for Logger messages */
    public static final String TAG = "StringUtil";

    /**
     * Splits the string at every occurrence of one of the given delimiter characters,
     * keeping empty fields.
     *  @see java.lang.String#split
     */
    public static String[] split(String split_string, char[] delimiters) {
        // Each delimiter closes a field even when nothing was collected, so "a,,b" gives "a", "",
        // "b" and "a," gives "a", "".
        ArrayList<String> out_array = new ArrayList<String>();
        char[] t_array = split_string.toCharArray();
        // Buffer for a single field, up to 1024 characters
        char[] tmp_array = new char[1024];
        // Empty input skips the loop and returns one empty field, never an empty array.
        int cur_char_pointer = 0;
        for (int i = 0; i < t_array.length; i++) {
            if (isDelimiter(t_array[i], delimiters)) {
                out_array.add(String.valueOf(tmp_array, 0, cur_char_pointer));
                // Start over with the next one
                cur_char_pointer = 0;
            }
            else {
                // Characters are gathered here until the next delimiter or the end of the input.
                tmp_array[cur_char_pointer++] = t_array[i];
            }
        }
        // Insert the last one
        out_array.add(String.valueOf(tmp_array, 0, cur_char_pointer));

        String[] ret_array = new String[out_array.size()];
        ret_array = out_array.toArray(ret_array);
        return ret_array;
    }

    /**
     * Check to see if the current character is a delimiter
     */
    public static boolean isDelimiter(char c, char[] delimiters) {
        // An empty delimiter array never matches, so split then returns the whole string as one
        // field.
        for (char x : delimiters) {
            if (c == x) {
                return true;
            }
        }
        return false;
    }

    /** Pad the String source up to len with the char c */
    public static String padStringRight(String  source, int len, char c) {
        // A source already at or past len comes back unchanged; "ab", 4, '0' gives "ab00".
        for (int i = source.length(); i < len; ++i) {
            source = source + c;
        }
        return source;
    }

    /** Pad the String source up to len with the char c, cut to at most maxstrlen characters */
    public static String padStringRight(String  source, int len, char c, int maxstrlen) {
        String out = padStringRight(source, len, c);
        // Cutting happens after padding, so a maxstrlen below len wins: "ab", 4, '0', 3 gives
        // "ab0".
        if (out.length() > maxstrlen) {
            return out.substring(0, maxstrlen);
        }
        else {
            return out;
        }
    }
}
