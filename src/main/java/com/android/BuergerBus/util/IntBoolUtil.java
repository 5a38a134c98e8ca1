package com.android.BuergerBus.util;

/**
 * Converts between the INTEGER flags of the database and booleans.
 */
public class IntBoolUtil {

    public static boolean intToBool(int value) {
        return value != 0;
    }

    public static int boolToInt(boolean value) {
        return value ? 1 : 0;
    }
}
