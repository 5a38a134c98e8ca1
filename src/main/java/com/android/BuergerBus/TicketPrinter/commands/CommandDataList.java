package com.android.BuergerBus.TicketPrinter.commands;

import java.util.ArrayList;

/**
 * Collects the bytes of one print job in the order they are added.
 */
public class CommandDataList extends ArrayList<Byte> {

    /**
     * Each int is added as one byte, so 0x80 and (byte) 0x80 give the same byte.
     */
    public void add(int... bytes) {
        for (int b : bytes) {
            add((byte) b);
        }
    }

    /**
     * A null array adds nothing (bitmapPrintCommands returns null when a bitmap cannot be
     * converted).
     */
    public void add(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        for (byte b : bytes) {
            add(b);
        }
    }

    /**
     * Adds the text in the default charset (UTF-8), so umlauts arrive as the UTF-8 pairs that
     * CommandUtil.fixCP850 and fixCP1252 convert.
     */
    public void add(String text) {
        add(text.getBytes());
    }

    public byte[] getByteArray() {
        byte[] bytes = new byte[size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = get(i);
        }
        return bytes;
    }
}
