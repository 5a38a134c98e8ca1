/*
 * Describes the three supported paper widths, each with a text label, the maximum pixel width
 * bitmaps are scaled to before printing, and a left padding. getByWidth turns a stored label back
 * into a constant and toString returns the label, so the two round-trip.
 */
package com.android.BuergerBus.TicketPrinter;

public enum PaperWidth {
    WIDTH_60_MM_CENTERED("60mm", 505, 105),
    WIDTH_58_MM("58mm", 400, 0),
    WIDTH_80_MM("80mm", 550, 0);

    private String width;
    private int maxPixelWidth;
    private int paddingLeft;

    PaperWidth(String width, int maxPixelWidth, int paddingLeft) {
        this.width = width;
        this.maxPixelWidth = maxPixelWidth;
        this.paddingLeft = paddingLeft;
    }

    public String width() {
        return width;
    }

    public int maxPixelWidth() {
        return maxPixelWidth;
    }

    public int paddingLeft() {
        return paddingLeft;
    }

    /**
     * Null defaults to WIDTH_58_MM
     */
    public static PaperWidth getByWidth(String width) {
        if (width == null) {
            return WIDTH_58_MM;
        }

        // Matching is exact and case-sensitive, e.g. "80mm" finds WIDTH_80_MM but "80 mm" throws.
        for (PaperWidth paperWidth : values()) {
            if (paperWidth.width.equals(width)) {
                return paperWidth;
            }
        }
        throw new IllegalArgumentException("Width not found.");
    }

    @Override
    public String toString() {
        return width;
    }

}
