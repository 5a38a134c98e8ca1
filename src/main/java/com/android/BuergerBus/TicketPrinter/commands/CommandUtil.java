/*
 * Shared helpers for the ticket command builders: bitmap conversion to printer image data, text
 * fragments such as price, date, stops and separator lines, and recoding of UTF-8 German letters
 * into the printer code pages. The creators add these fragments to a CommandDataList in print
 * order, and MicroMiniTicketCommandCreator passes the finished stream through fixCP850, which is
 * why fixCP850 must step over embedded image data instead of recoding it.
 */
package com.android.BuergerBus.TicketPrinter.commands;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.android.BuergerBus.TicketPrinter.PaperWidth;
import com.android.BuergerBus.db.enums.TicketType;
import com.android.BuergerBus.util.DateUtil;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CommandUtil {

    /**
     * Uses the 58 mm pixel width, the same default getByWidth gives for null.
     */
    static byte[] bitmapPrintCommands(Bitmap bitmap) {
        return bitmapPrintCommands(bitmap, PaperWidth.WIDTH_58_MM);
    }

    static byte[] bitmapPrintCommands(Bitmap bitmap, PaperWidth paperWidth) {
        // A null bitmap yields an empty array, so callers can append the result without a check.
        if (bitmap == null) {
            return new byte[0];
        }

        // StarBitmap is given the paper's maxPixelWidth, 400 for WIDTH_58_MM and 550 for
        // WIDTH_80_MM.
        StarBitmap starbitmap = new StarBitmap(bitmap, false, paperWidth.maxPixelWidth());
        byte[] command = null;
        try {
            // If conversion throws, the exception is swallowed and null is returned rather than an
            // empty array.
            command = starbitmap.getImageEscPosDataForPrinting(true, false);
        } catch (StarIOPortException e) {
            // do nothing
        }
        return command;
    }

    /**
     * Wandelt UTF-8-kodierte deutsche Umlaute und ß in Codepage 850 um.
     */
    public static void fixCP850(byte[] src, byte[] dst) {
        // Each listed 0xC3 pair is collapsed to one byte, e.g. 0xC3 0xBC is written as 0x81. Any
        // other 0xC3 pair is copied as both bytes. The output never grows, so dst must be at least
        // as long as src. A raster image (GS v 0 and its size) is copied as it is.
        int i = 0;
        int j = 0;

        for (i = 0, j = 0; i < src.length - 1; ) {
            // Bytes i+4..i+5 and i+6..i+7 are little-endian 16-bit values; their product plus the
            // 8 header bytes is the block length, capped at the bytes left. E.g. 0x30 0x00 and
            // 0x10 0x00 give 48 * 16 + 8 = 776 bytes, so image bytes equal to 0xC3 are never
            // recoded.
            if (src[i] == 0x1d && i + 7 < src.length && src[i + 1] == 0x76 && src[i + 2] == 0x30) {
                int length = Math.min(src.length - i, 8 + ((src[i + 4] & 0xff) | (src[i + 5] & 0xff) << 8)
                        * ((src[i + 6] & 0xff) | (src[i + 7] & 0xff) << 8));
                System.arraycopy(src, i, dst, j, length);
                i += length;
                j += length;
                continue;
            }
            // The second byte of the pair is consumed together with the first, which is why the
            // loop only runs while a following byte exists.
            if (src[i] == (byte) 0xc3) {
                dst[j] = (byte) 0xc3;

                if (src[i + 1] == (byte) 0xbc) {
                    dst[j] = (byte) 0x81;
                } else if (src[i + 1] == (byte) 0xa4) {
                    dst[j] = (byte) 0x84;
                } else if (src[i + 1] == (byte) 0xb6) {
                    dst[j] = (byte) 0x94;
                } else if (src[i + 1] == (byte) 0x9c) {
                    dst[j] = (byte) 0x9a;
                } else if (src[i + 1] == (byte) 0x84) {
                    dst[j] = (byte) 0x8e;
                } else if (src[i + 1] == (byte) 0x96) {
                    dst[j] = (byte) 0x99;
                } else if (src[i + 1] == (byte) 0x9f) {
                    dst[j] = (byte) 0xe1;
                } else {
                    j++;
                    dst[j] = src[i + 1];
                }
                i++;
            } else {
                dst[j] = src[i];
            }
            i++;
            j++;
        }
        // the loop stops before a last byte that is no pair; copy it too
        if (i < src.length) {
            dst[j++] = src[i];
        }

        // Zeroing the rest means that, when dst is as long as src, each collapsed pair leaves one
        // 0x00 at the end of dst.
        for (i = j; i < dst.length; i++) {
            dst[i] = 0x00;
        }
    }

    /**
     * Wandelt UTF-8-kodierte deutsche Umlaute und ß in Codepage 1252 um.
     */
    public static void fixCP1252(byte[] src, byte[] dst) {
        // Same scan as fixCP850, without its raster-image skip, with a different target table.
        // When a character is added, both tables must stay in step.
        int i = 0;
        int j = 0;

        // An empty src skips both copy steps and leaves dst all zeros.
        for (i = 0, j = 0; i < src.length - 1; ) {
            if (src[i] == (byte) 0xc3) {
                dst[j] = (byte) 0xc3;

                if (src[i + 1] == (byte) 0xbc) {
                    dst[j] = (byte) 0xfc;
                } else if (src[i + 1] == (byte) 0xa4) {
                    dst[j] = (byte) 0xe4;
                } else if (src[i + 1] == (byte) 0xb6) {
                    dst[j] = (byte) 0xf6;
                } else if (src[i + 1] == (byte) 0x9c) {
                    dst[j] = (byte) 0xdc;
                } else if (src[i + 1] == (byte) 0x84) {
                    dst[j] = (byte) 0xc4;
                } else if (src[i + 1] == (byte) 0x96) {
                    dst[j] = (byte) 0xd6;
                } else if (src[i + 1] == (byte) 0x9f) {
                    dst[j] = (byte) 0xdf;
                } else {
                    j++;
                    dst[j] = src[i + 1];
                }
                i++;
            } else {
                dst[j] = src[i];
            }
            i++;
            j++;
        }
        // the loop stops before a last byte that is no pair; copy it too
        if (i < src.length) {
            dst[j++] = src[i];
        }

        for (i = j; i < dst.length; i++) {
            dst[i] = 0x00;
        }
    }


    static byte[] getTicketTypeCommand(TicketType ticketType) {
        // getBytes uses the platform default charset, UTF-8 on Android, so its umlaut bytes are
        // the ones fixCP850 recodes in the Mini ticket stream.
        return getTicketTypeCommandString(ticketType).getBytes();
    }

    public static String getTicketTypeCommandString(TicketType ticketType) {
        String ticketTypeCommandString;
        // A null ticketType throws NullPointerException from the enum switch. WEEK gives "KW "
        // with the current week number and two line feeds; types other than WEEK and MONTH give an
        // empty string.
        switch (ticketType) {
            case WEEK:
                ticketTypeCommandString = "KW " + DateUtil.getCurrentWeekNumber() + "\n\n";
                break;
            case MONTH:
                ticketTypeCommandString = DateUtil.getCurrentMonth() + "\n\n";
                break;
            default:
                ticketTypeCommandString = "";
                break;
        }
        return ticketTypeCommandString;
    }

    public static byte[] createCommandsOpenCashDrawer() {
        return new byte[]{0x07};
    }

    public static void appendMPopBitmap(CommandDataList commands, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // Built with the library's StarLine command builder at a fixed 384-pixel width,
        // independent of PaperWidth; the resulting bytes are added as one block.
        ICommandBuilder builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.StarLine);
        builder.appendBitmap(bitmap, false, 384, true, ICommandBuilder.BitmapConverterRotation.Normal);
        commands.add(builder.getCommands());
    }

    @NonNull
    static String horizontalLine(PaperWidth paperWidth) {
        // WIDTH_80_MM gets a longer line; 58 mm and the centered 60 mm paper share the shorter
        // one.
        switch (paperWidth) {
            case WIDTH_80_MM:
                return "-----------------------------------------------\n";
            default:
                return "--------------------------------\n";
        }
    }

    @NonNull
    static String formattedPrice(float ticketPrice) {
        // DecimalFormat uses the default locale's separator, so 1.5f becomes "1,50" under a German
        // locale and "1.50" under an English one; two line feeds follow.
        String formattedPrice = new DecimalFormat("0.00").format(ticketPrice);
        return formattedPrice + "\n\n";
    }

    static byte[] dateAndTime() {
        // The clock is read once so date and time on the ticket come from the same moment.
        Date now = new Date();
        CommandDataList commands = new CommandDataList();
        commands.add("Datum:\t" + new SimpleDateFormat("dd.MM.yyyy").format(now) + "\n");
        commands.add("Zeit:\t" + new SimpleDateFormat("HH:mm").format(now) + "\n");
        return commands.getByteArray();
    }

    static byte[] einAusstieg(String startBusStopName, String endBusStopName) {
        CommandDataList commands = new CommandDataList();
        commands.add("Einstieg: \t" + startBusStopName + "\n");
        commands.add("Ausstieg: \t" + endBusStopName + "\n");
        return commands.getByteArray();
    }


}
