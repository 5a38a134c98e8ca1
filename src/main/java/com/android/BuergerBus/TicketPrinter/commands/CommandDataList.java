package com.android.BuergerBus.TicketPrinter.commands;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Collects the bytes of one print job in the order they are added.
 */
public class CommandDataList extends ArrayList<Byte> {

    private final Charset charset;

    public CommandDataList() {
        this(Charset.defaultCharset());
    }

    /**
     * Text is added in this charset, for a job whose bitmaps must not pass a conversion.
     */
    public CommandDataList(Charset charset) {
        this.charset = charset;
    }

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
     * Adds the text in the list's charset. By default that is UTF-8, so umlauts arrive as the
     * UTF-8 pairs that CommandUtil.fixCP850 and fixCP1252 convert.
     */
    public void add(String text) {
        add(text.getBytes(charset));
    }

    public byte[] getByteArray() {
        byte[] bytes = new byte[size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = get(i);
        }
        return bytes;
    }
}
