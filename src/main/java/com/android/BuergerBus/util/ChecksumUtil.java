/*
 * Returns the CRC-32 of a string's default-charset bytes as uppercase hex, without leading zeros.
 */
package com.android.BuergerBus.util;

import java.util.zip.CRC32;

public class ChecksumUtil {
    public static String crc32(String input){
        CRC32 crc = new CRC32();
        crc.update(input.getBytes());
        return Long.toHexString(crc.getValue()).toUpperCase();
    }
}
