package com.android.BuergerBus.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * Builds the bitmaps that are printed on tickets and shown as colour samples.
 */
public class BitmapUtil {

    /**
     * Returns a copy with a white margin of px pixels on the left. Null stays null (no logo).
     */
    public static Bitmap padLeft(Bitmap bitmap, int px) {
        if (bitmap == null) {
            return null;
        }
        Bitmap padded = Bitmap.createBitmap(bitmap.getWidth() + px, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        padded.eraseColor(Color.WHITE);
        new Canvas(padded).drawBitmap(bitmap, px, 0, null);
        return padded;
    }

    /**
     * Scales to the given width, keeping the aspect ratio.
     */
    public static Bitmap scaleWidth(Bitmap bitmap, int width) {
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Stacks the bitmaps top to bottom on white, left-aligned; null entries are skipped.
     */
    public static Bitmap combineVertical(Bitmap[] bitmaps) {
        int width = 0;
        int height = 0;
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null) {
                width = Math.max(width, bitmap.getWidth());
                height += bitmap.getHeight();
            }
        }
        Bitmap combined = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        combined.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(combined);
        int top = 0;
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, 0, top, null);
                top += bitmap.getHeight();
            }
        }
        return combined;
    }

    /**
     * A bitmap of one colour.
     */
    public static Bitmap drawRect(int width, int height, int r, int g, int b) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(r, g, b));
        return bitmap;
    }
}
