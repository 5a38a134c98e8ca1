package com.starmicronics.starioextension;

import android.graphics.Bitmap;

/**
 * Stand-in for the Star Micronics StarIO SDK (a printer device, which is not rebuilt here): the
 * command builder with only the calls and constants the app uses. StarIoExt.createCommandBuilder
 * gives one that appends the bytes of each call, in order, to what getCommands() returns.
 */
public interface ICommandBuilder {

    enum CodePageType { CP1252 }

    enum InternationalType { Germany }

    enum AlignmentPosition { Left, Center }

    enum CutPaperAction { PartialCutWithFeed }

    enum BitmapConverterRotation { Normal }

    void beginDocument();

    void endDocument();

    void append(byte[] data);

    void appendCodePage(CodePageType codePage);

    void appendInternational(InternationalType international);

    void appendCharacterSpace(int space);

    void appendAlignment(AlignmentPosition position);

    void appendBitmap(Bitmap bitmap, boolean diffusion, int width, boolean bothScale);

    void appendBitmap(Bitmap bitmap, boolean diffusion, int width, boolean bothScale, BitmapConverterRotation rotation);

    void appendEmphasis(byte[] data);

    void appendMultiple(byte[] data, int width, int height);

    void appendCutPaper(CutPaperAction action);

    byte[] getCommands();
}
