package com.starmicronics.starioextension;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Star Micronics StarIO SDK (a printer device, which is not rebuilt here). Its
 * command builder appends, in call order: text as its bytes; code page, character set, spacing,
 * alignment, emphasis, enlargement and cut as the same line-mode commands the app's own mPOP and
 * Mini creators send (ESC GS t 32, ESC R 2, ESC SP n, ESC GS a n, ESC E / ESC F, ESC i h w,
 * ESC d 3); a bitmap as the text marker "[BITMAP widthxheight]" and a line feed (nothing for
 * null). beginDocument and endDocument add nothing.
 */
public class StarIoExt {

    public enum Emulation { StarLine }

    public static ICommandBuilder createCommandBuilder(Emulation emulation) {
        return new LineModeBuilder();
    }

    private static class LineModeBuilder implements ICommandBuilder {

        private final ByteArrayOutputStream commands = new ByteArrayOutputStream();

        private void add(int... bytes) {
            for (int b : bytes) {
                commands.write(b);
            }
        }

        @Override
        public void beginDocument() {
        }

        @Override
        public void endDocument() {
        }

        @Override
        public void append(byte[] data) {
            commands.write(data, 0, data.length);
        }

        @Override
        public void appendCodePage(CodePageType codePage) {
            add(0x1b, 0x1d, 0x74, 0x20);
        }

        @Override
        public void appendInternational(InternationalType international) {
            add(0x1b, 0x52, 0x02);
        }

        @Override
        public void appendCharacterSpace(int space) {
            add(0x1b, 0x20, space);
        }

        @Override
        public void appendAlignment(AlignmentPosition position) {
            add(0x1b, 0x1d, 0x61, position == AlignmentPosition.Center ? 0x01 : 0x00);
        }

        @Override
        public void appendBitmap(Bitmap bitmap, boolean diffusion, int width, boolean bothScale) {
            if (bitmap != null) {
                append(("[BITMAP " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]\n").getBytes(StandardCharsets.US_ASCII));
            }
        }

        @Override
        public void appendBitmap(Bitmap bitmap, boolean diffusion, int width, boolean bothScale, BitmapConverterRotation rotation) {
            appendBitmap(bitmap, diffusion, width, bothScale);
        }

        @Override
        public void appendEmphasis(byte[] data) {
            add(0x1b, 0x45);
            append(data);
            add(0x1b, 0x46);
        }

        @Override
        public void appendMultiple(byte[] data, int width, int height) {
            add(0x1b, 0x69, height - 1, width - 1);
            append(data);
            add(0x1b, 0x69, 0x00, 0x00);
        }

        @Override
        public void appendCutPaper(CutPaperAction action) {
            add(0x1b, 0x64, 0x03);
        }

        @Override
        public byte[] getCommands() {
            return commands.toByteArray();
        }
    }
}
