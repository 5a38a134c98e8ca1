package com.starmicronics.stario;

/**
 * Stand-in for the Star Micronics StarIO SDK (a printer device, which is not rebuilt here): the
 * checked exception its port calls throw.
 */
public class StarIOPortException extends Exception {

    public StarIOPortException(String message) {
        super(message);
    }
}
