/*
 * Small numeric helpers: counting the characters of an integer part, parsing ints with a fallback,
 * and half-up rounding used to build two-decimal price strings.
 */
package com.android.BuergerBus.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumUtil {
    public static int getNumDigits(int number) {
        // Removes the 3 that the double overload adds, so 123 gives 3, 0 gives 1 and -5 gives 2.
        return getNumDigits(number * 1.0) - 3;
    }

    public static int getNumDigits(double number) {
        // Zero counts as one digit (1 + 3 = 4). Otherwise a minus sign adds one, and each division
        // by 10 adds one: -123.4 gives 1 + 3 + 3 = 7, and 0.5 gives 3.
        if (number == 0) return 4;
        int digits = 0;
        if (number < 0) {
            digits = 1;
            number = -number;
        }
        while (number >= 1) {
            number /= 10;
            ++digits;
        }
        return digits + 3;
    }

    public static int stringToInt(String stringNumber) {
        return stringToInt(stringNumber, 0);
    }

    public static int stringToInt(String stringNumber, int defaultNumber) {
        int intNumber;
        try {
            // Null or non-numeric input throws NumberFormatException and falls back to
            // defaultNumber.
            intNumber = Integer.parseInt(stringNumber);
        } catch (NumberFormatException nfe) {
            intNumber = defaultNumber;
        }
        return intNumber;
    }

    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        // new BigDecimal(double) keeps the exact binary value, so 2.675, stored slightly below
        // itself, rounds to 2.67.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    public static String extract2DigitsDecimal(Double price) {
        // Appending "00" makes sure there are two digits after the point before the cut: 3.5
        // becomes "3.500", then "3.50".
        String priceString = String.valueOf(NumUtil.round(price,2)) + "00";
        int index = priceString.indexOf('.');
        return priceString.substring(0,index+3);
    }
}
