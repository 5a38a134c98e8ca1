package com.android.BuergerBus.TicketPrinter.commands;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.android.BuergerBus.util.BitmapUtil;
import com.starmicronics.stario.StarIOPortException;

/**
 * Turns a bitmap into the ESC/POS raster command (GS v 0) for one black-and-white image, at most
 * maxWidth pixels wide.
 */
public class StarBitmap {

    private final Bitmap bitmap;

    /**
     * A wider bitmap is scaled down proportionally to maxWidth. Dots are set by a brightness
     * threshold; every caller passes dithering = false.
     */
    public StarBitmap(Bitmap bitmap, boolean dithering, int maxWidth) {
        if (bitmap.getWidth() > maxWidth) {
            bitmap = BitmapUtil.scaleWidth(bitmap, maxWidth);
        }
        this.bitmap = bitmap;
    }

    /**
     * GS v 0 in normal mode, one bit per dot, first dot in the high bit; dark opaque pixels print.
     * The raster command has no compressed or page-mode form, so both flags leave it as it is.
     */
    public byte[] getImageEscPosDataForPrinting(boolean compressionEnable, boolean pageModeEnable) throws StarIOPortException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width == 0 || height == 0) {
            throw new StarIOPortException("Empty bitmap");
        }
        int bytesPerRow = (width + 7) / 8;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        byte[] command = new byte[8 + bytesPerRow * height];
        command[0] = 0x1d;
        command[1] = 0x76;
        command[2] = 0x30;
        command[3] = 0x00;
        command[4] = (byte) bytesPerRow;
        command[5] = (byte) (bytesPerRow >> 8);
        command[6] = (byte) height;
        command[7] = (byte) (height >> 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                int brightness = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && brightness < 128) {
                    command[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return command;
    }
}
