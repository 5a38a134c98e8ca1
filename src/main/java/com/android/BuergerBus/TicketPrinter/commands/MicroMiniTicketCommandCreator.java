/*
 * Builds the complete byte stream for one ticket on the Mini printers: images, then the centered
 * name and enlarged price, an optional week or month line, separator, date, time and stops, the
 * last line, optional advert and bottom images, and a final feed. Fragments are collected in one
 * CommandDataList in print order, converted to a primitive array and passed through
 * CommandUtil.fixCP850, which recodes UTF-8 umlauts for code page 850 while stepping over image
 * data.
 */
package com.android.BuergerBus.TicketPrinter.commands;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.android.BuergerBus.TicketPrinter.PaperWidth;
import com.android.BuergerBus.db.enums.TicketType;

import org.apache.commons.lang3.ArrayUtils;

public class MicroMiniTicketCommandCreator {
    /**
     * @param ticketName  e.g. Kinderfahrkarte
     * @param ticketPrice e.g. 1.50
     */
    @NonNull
    public static byte[] create(String ticketName, float ticketPrice, String startBusStopName, String endBusStopName, Bitmap logo, String lastLine, Bitmap pictureMultiTicketTop, Bitmap pictureMultiTicketBottom, Bitmap pictureAdvert, TicketType ticketType, PaperWidth paperWidth) {
        CommandDataList commandListTemp = new CommandDataList();

        // Page area and centering are set before the first image and sent again before the text
        // and before each later image.
        commandListTemp.add(pageAreaSettings(paperWidth));
        commandListTemp.add(centerAlignment());

        // pictureMultiTicketTop
        if (pictureMultiTicketTop != null) {
            commandListTemp.add(CommandUtil.bitmapPrintCommands(pictureMultiTicketTop, paperWidth));
        }

        // logo
        commandListTemp.add(CommandUtil.bitmapPrintCommands(logo, paperWidth));

        commandListTemp.add(pageAreaSettings(paperWidth));
        commandListTemp.add(centerAlignment());
        commandListTemp.add(germanCharacterSet());
        commandListTemp.add(emphasizedPrintingOn());
        // The euro sign is printed as " EUR"; a null ticketName throws NullPointerException here.
        commandListTemp.add(ticketName.replace("\u20ac", " EUR") + "\n\n");
        commandListTemp.add(emphasizedPrintingOff());
        commandListTemp.add(priceCharacterExpansionOn());
        commandListTemp.add(CommandUtil.formattedPrice(ticketPrice));
        // Only WEEK and MONTH add a line; for them the emphasized, expanded text from
        // getTicketTypeCommand follows the price.
        if (ticketType == TicketType.WEEK || ticketType == TicketType.MONTH) {
            commandListTemp.add(emphasizedPrintingOn());
            commandListTemp.add(ticketTypeCharacterExpansion());
            commandListTemp.add(CommandUtil.getTicketTypeCommand(ticketType));
            commandListTemp.add(emphasizedPrintingOff());
        }
        // Expansion is switched off after the price and the optional period line, so the details
        // below print at normal size.
        commandListTemp.add(characterExpansionOff());
        commandListTemp.add(leftAlignment());
        commandListTemp.add(CommandUtil.horizontalLine(paperWidth));

        commandListTemp.add(CommandUtil.dateAndTime());
        commandListTemp.add(CommandUtil.einAusstieg(startBusStopName, endBusStopName));

        commandListTemp.add(CommandUtil.horizontalLine(paperWidth));

        // lastline
        commandListTemp.add(centerAlignment());
        // lastLine is appended as given, and the two line feeds are added as raw bytes.
        commandListTemp.add(lastLine);  // last line WITHOUT \n at the end
        commandListTemp.add("\n\n".getBytes());

        // advert
        if (pictureAdvert != null) {
            commandListTemp.add(pageAreaSettings(paperWidth));
            commandListTemp.add(centerAlignment());
            commandListTemp.add(CommandUtil.bitmapPrintCommands(pictureAdvert, paperWidth));
        }

        // pictureMultiTicketBottom
        if (pictureMultiTicketBottom != null) {
            commandListTemp.add(pageAreaSettings(paperWidth));
            commandListTemp.add(centerAlignment());
            commandListTemp.add(CommandUtil.bitmapPrintCommands(pictureMultiTicketBottom, paperWidth));
        }

        commandListTemp.add("\n\n\n\n".getBytes());

        // convert commands
        Byte[] commandListTemp2 = new Byte[commandListTemp.size()];
        // commands has the list's length; since fixCP850 only shortens the text, each collapsed
        // umlaut leaves one 0x00 at the end, e.g. a ticket name with one "ü" ends the stream in
        // one zero byte.
        byte[] commands = new byte[commandListTemp.size()];
        commandListTemp.toArray(commandListTemp2);

        // the receipts are in CP 850
        CommandUtil.fixCP850(ArrayUtils.toPrimitive(commandListTemp2), commands);

        return commands;
    }

    private static byte[] pageAreaSettings(PaperWidth paperWidth) {
        switch (paperWidth) {
            case WIDTH_80_MM:
                return new byte[]{0x1d, 0x57, (byte) 0x80, 0x31};
            default:
                return new byte[]{0x1d, 0x57, (byte) 0x80, 0x31};
        }
    }

    private static int[] ticketTypeCharacterExpansion() {
        return new int[]{0x1d, 0x40, 0x20};
    }

    private static int[] centerAlignment() {
        return new int[]{0x1b, 0x61, 0x01};
    }

    private static int[] leftAlignment() {
        return new int[]{0x1b, 0x61, 0x00};
    }

    private static int[] characterExpansionOff() {
        return new int[]{0x1d, 0x21, 0x00};
    }

    private static int[] priceCharacterExpansionOn() {
        return new int[]{0x1d, 0x21, 0x11};
    }

    private static byte[] germanCharacterSet() {
        return new byte[]{0x1b, 0x52, 0x02};
    }

    private static byte[] emphasizedPrintingOn() {
        return new byte[]{0x1b, 0x45, 0x01};
    }

    private static byte[] emphasizedPrintingOff() {
        return new byte[]{0x1b, 0x45, 0x00};
    }

}
