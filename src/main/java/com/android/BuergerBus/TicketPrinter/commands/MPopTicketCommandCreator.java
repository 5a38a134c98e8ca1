package com.android.BuergerBus.TicketPrinter.commands;

import android.graphics.Bitmap;

import com.android.BuergerBus.db.enums.TicketType;

import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Builds the mPOP ticket as raw bytes. Text is added in code page 1252; the bitmap data stays as
 * it is.
 */
public class MPopTicketCommandCreator {
    /**
     * @param ticketName  e.g. Kinderfahrkarte
     * @param ticketPrice e.g. 1.50
     */
    public static byte[] create(String ticketName, float ticketPrice, String startBusStopName, String endBusStopName, Bitmap logo, String lastLine, Bitmap pictureMultiTicketTop, Bitmap pictureMultiTicketBottom, Bitmap pictureAdvert, TicketType ticketType) {
        // The euro sign is printed as " EUR". A null ticketName throws NullPointerException here.
        ticketName = ticketName.replace("\u20ac", " EUR"); // convert € into EUR

        byte[] commands;
        CommandDataList commandsTemp = new CommandDataList(Charset.forName("windows-1252"));

        if (pictureMultiTicketTop != null) {
            CommandUtil.appendMPopBitmap(commandsTemp, pictureMultiTicketTop);
        }
        CommandUtil.appendMPopBitmap(commandsTemp, logo);
        commandsTemp.add(0x1b, 0x20, 0x00);
        commandsTemp.add(0x1b, 0x1d, 0x61, 0x01);
        commandsTemp.add(0x1b, 0x1d, 0x74, 0x20);
        commandsTemp.add("\n\n");

        //Einfahrschein, hervorgehoben
        commandsTemp.add(new int[]{0x1b, 0x45});
        commandsTemp.add(ticketName + "\n\n");

        //Groesse um 2x2 vergroeßern
        commandsTemp.add(0x1b, 0x69, 0x01, 0x01);
        commandsTemp.add(new DecimalFormat("0.00").format(ticketPrice) + "\n\n");

        //Groesse um 5x5 vergroeßern
        commandsTemp.add(0x1b, 0x69, 0x04, 0x04);
        // Types other than WEEK and MONTH add an empty string, so this enlargement then has no
        // visible text.
        commandsTemp.add(CommandUtil.getTicketTypeCommandString(ticketType));


        //unvergroeßert
        commandsTemp.add(0x1b, 0x69, 0x00, 0x00);

        commandsTemp.add(new int[]{0x1b, 0x46}); // cancel emphasized printing

        commandsTemp.add("--------------------------------\n");

        // Datum & Zeit
        Date now = new Date();

        //Linksausrichtung
        commandsTemp.add(0x1b, 0x1d, 0x61, 0x00);

        commandsTemp.add("Datum: \t" + new SimpleDateFormat("dd.MM.yyyy").format(now) + "\n");
        commandsTemp.add("Zeit: \t" + new SimpleDateFormat("HH:mm").format(now) + "\n");

        commandsTemp.add("Einstieg: \t" + startBusStopName + "\n");
        commandsTemp.add("Ausstieg: \t" + endBusStopName + "\n");

        //Zentriert
        commandsTemp.add(0x1b, 0x1d, 0x61, 0x01);
        commandsTemp.add("--------------------------------\n");

        // lastLine must not end with a newline, because the two newlines appended next provide the
        // spacing.
        commandsTemp.add(lastLine); // last line WITHOUT \n at the end
        commandsTemp.add("\n\n".getBytes());

        commandsTemp.add(0x1b, 0x1d, 0x61, 0x00);
        CommandUtil.appendMPopBitmap(commandsTemp, pictureAdvert);

        commandsTemp.add(0x1b, 0x1d, 0x61, 0x00);
        CommandUtil.appendMPopBitmap(commandsTemp, pictureMultiTicketBottom);

        commandsTemp.add("\n\n\n\n\n\n");

        // cut paper
        commandsTemp.add(0x1b, 0x64, 0x03);

        commands = commandsTemp.getByteArray();

        return commands;
    }
}
