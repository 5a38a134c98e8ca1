/*
 * Builds printer byte streams for tickets, driver statistics and cash-drawer opening, and sends
 * them to Star printers found over Bluetooth or USB. Callers take the shared instance from
 * getInstance, pick a port name from searchPrinters, then call printTicket, printDriverStatistics
 * or openCashDrawer with that name. A name containing "Star Micronics" selects the "mini" path,
 * with ESC/POS bitmap data and CP850 umlauts; any other name takes the StarIO command-builder path
 * with CP1252 umlauts. Every job ends in the synchronized sendCommand, which opens the port,
 * checks status, writes, checks again and releases the port, logging failures rather than
 * reporting them.
 */
package com.android.BuergerBus.TicketPrinter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.util.Log;

import com.android.BuergerBus.db.enums.TicketType;
import com.android.BuergerBus.fileOperations.elements.StatisticData;
import com.android.BuergerBus.fileOperations.elements.Statistics;
import com.android.BuergerBus.util.DateUtil;
import com.android.BuergerBus.util.NumUtil;
import com.android.BuergerBus.util.StringUtil;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;
import com.starmicronics.starioextension.commandbuilder.Bitmap.SCBBitmapConverter;
import com.starmicronics.starioextension.commandbuilder.ISCBBuilder;
import com.starmicronics.starioextension.commandbuilder.SCBFactory;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SimplePrinterFunctions {
    private static final String TAG = "SimplePrinterFunctions";
    /**
     * Created lazily by getInstance; the constructor is private, so tasks that go through
     * getInstance share one instance and therefore one sendCommand lock.
     */
    private static SimplePrinterFunctions mInstance;

    private SimplePrinterFunctions() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static SimplePrinterFunctions getInstance() {
        if (mInstance == null) {
            mInstance = new SimplePrinterFunctions();
        }
        return mInstance;
    }

    /**
     * Searches for Bluetooth and USB printers.
     *
     * @return Returns list of String, each string is a port name
     */
    public List<String> searchPrinters(Context context) {
        // Starts as an empty list so that, if the Bluetooth search fails, the USB results still
        // have a list to be appended to.
        List<PortInfo> portInfos = new ArrayList<>();

        // search for bluetooth printers
        try {
            portInfos = StarIOPort.searchPrinter("BT:", context);
        } catch (StarIOPortException e) {
            Log.e(TAG, "search BT: " + e.getMessage());
        }

        // search for USB printers
        try {
            // USB ports are appended after the Bluetooth ones, so the returned names keep that
            // order; a failed USB search leaves only the Bluetooth names.
            portInfos.addAll(StarIOPort.searchPrinter("USB:", context));
        } catch (StarIOPortException e) {
            Log.e(TAG, "search USB: " + e.getMessage());
        }

        List<String> portNames = new ArrayList<String>();
        for (PortInfo portInfo : portInfos) {
            portNames.add(portInfo.getPortName());
        }
        return portNames;
    }

    /**
     * Names containing "Star Micronics" open with the "mini" port settings and all others with
     * empty settings; both wait up to 10000 ms.
     */
    private StarIOPort getPort(String deviceName) throws StarIOPortException {
        return isStarMicronicsMini(deviceName)
                ? StarIOPort.getPort(deviceName, "mini", 10000)
                : StarIOPort.getPort(deviceName, "", 10000);
    }

    /**
     * Case-sensitive substring test on the port name; it decides the port settings and also which
     * command format and character conversion each job uses.
     */
    private boolean isStarMicronicsMini(String deviceName) {
        return deviceName.contains("Star Micronics");
    }

    /**
     * This checks the printer, it does nothing and always returns true.
     */
    public boolean checkPrinter() {
        return true;
    }

    /**
     * Synchronized on the shared instance, so a print task and a drawer task never write to a port
     * at the same time. Status is checked before writing, where offline aborts, and again after
     * writing; cover open, paper empty or offline at that point are logged, but the bytes have
     * already been sent. Every failure is logged and swallowed, so callers cannot tell success
     * from failure.
     */
    private synchronized void sendCommand(String deviceName, byte[] commands) {
        StarIOPort port = null;
        try {
            port = getPort(deviceName);

            Log.d(TAG, "send: setting printer to busy");

            // Opening the checked block first means an offline printer is rejected before any
            // bytes are written.
            StarPrinterStatus status = port.beginCheckedBlock();
            if (status.offline) {
                throw new StarIOPortException("A printer is offline");
            }

            port.writePort(commands, 0, commands.length);

            StarPrinterStatus endStatus = port.endCheckedBlock();

            if (endStatus.coverOpen) {
                Log.e(TAG, "Printer cover is open");
                throw new StarIOPortException("Printer cover is open");
            }
            if (endStatus.receiptPaperEmpty) {
                Log.e(TAG, "Receipt paper is empty");
                throw new StarIOPortException("Receipt paper is empty");
            }
            if (endStatus.offline) {
                Log.e(TAG, "Printer is offline");
                throw new StarIOPortException("Printer is offline");
            }
        } catch (StarIOPortException e) {
            // All port errors end here, including the status exceptions thrown above: the message
            // is logged and the method returns normally.
            Log.e(TAG, e.getMessage());
            return;
        } finally {
            Log.d(TAG, "send: setting printer to NOT busy");
            // The port is released on every path once it has been obtained; a failure inside
            // getPort leaves port null, so there is nothing to release.
            if (port != null) {
                try {
                    StarIOPort.releasePort(port);
                } catch (StarIOPortException e) {
                    Log.e(TAG, "release port: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Unpacks the ticket's fields into the overload below; ticket must not be null.
     */
    public void printTicket(String deviceName, PrintableTicket ticket) {
        printTicket(deviceName,
                ticket.getPriceName(),
                ticket.getPriceValue(),
                ticket.getStartBusStopName(),
                ticket.getEndBusStopName(),
                ticket.getLogo(),
                ticket.getLastLine(),
                ticket.getPictureMultiTicketTop(),
                ticket.getPictureMultiTicketBottom(),
                ticket.getPictureAdvert(),
                ticket.getTicketType());
    }

    public void printTicket(String deviceName, String ticketName, float ticketPrice, String startBusStopName, String endBusStopName,
                            Bitmap logo, String lastLine,
                            Bitmap pictureMultiTicketTop, Bitmap pictureMultiTicketBottom, Bitmap pictureAdvert,
                            TicketType ticketType) {
        // The port name alone picks the format: the mini builder pairs with CP850 conversion, the
        // other builder with CP1252.
        if (isStarMicronicsMini(deviceName)) {
            sendCommand(deviceName, createStarMicroTicket(
                    ticketName, ticketPrice, startBusStopName, endBusStopName,
                    logo, lastLine,
                    pictureMultiTicketTop, pictureMultiTicketBottom, pictureAdvert,
                    ticketType));
        } else {
            sendCommand(deviceName, createStarMPopTicket(
                    ticketName, ticketPrice, startBusStopName, endBusStopName,
                    logo, lastLine,
                    pictureMultiTicketTop, pictureMultiTicketBottom, pictureAdvert,
                    ticketType));
        }
    }

    /**
     * Goes through sendCommand like a print job, so it waits for any print in progress and gets
     * the same status checks.
     */
    public void openCashDrawer(String deviceName) {
        sendCommand(deviceName, createCommandsOpenCashDrawer());
    }

    /**
     * Assembles the mini ticket: optional top picture, logo, bold name, price, a week or month
     * line for WEEK and MONTH, date, time, boarding and alighting stops, last line, optional
     * advert and bottom pictures, then a paper feed. The byte list is converted to CP850 into an
     * array of the original length. logo may be null, because generateBitmapPrintCommands turns
     * null into an empty array.
     */
    @NonNull
    private byte[] createStarMicroTicket(String ticketName, float ticketPrice, String startBusStopName,
                                         String endBusStopName, Bitmap logo, String lastLine,
                                         Bitmap pictureMultiTicketTop, Bitmap pictureMultiTicketBottom,
                                         Bitmap pictureAdvert,
                                         TicketType ticketType) {
        CommandDataList commands = new CommandDataList();
        commands.add(0x1d, 0x57, (byte) 0x80, 0x31);
        commands.add(0x1b, 0x61, 0x01);
        if (pictureMultiTicketTop != null) {
            commands.add(generateBitmapPrintCommands(pictureMultiTicketTop));
        }
        commands.add(generateBitmapPrintCommands(logo));
        // The width and center-alignment commands are sent again after the logo bitmap and before
        // the text; the same pair also precedes each later picture.
        commands.add(0x1d, 0x57, (byte) 0x80, 0x31);
        commands.add(0x1b, 0x61, 0x01);
        commands.add(0x1b, 0x52, 0x02);
        // bold
        commands.add(0x1b, 0x45, 0x01);
        // The euro sign is three bytes in UTF-8 and has no case in fixCP850, so it is spelled out
        // instead; for example "Einzel 2€" prints as "Einzel 2 EUR".
        commands.add(ticketName.replace("€", " EUR") + "\n\n");
        commands.add(0x1b, 0x45, 0x00);
        // double width and height
        commands.add(0x1d, 0x21, 0x11);
        // Two decimals in the default locale's format: 2.5f becomes "2.50", or "2,50" under a
        // German locale.
        commands.add(new DecimalFormat("0.00").format(ticketPrice) + "\n\n");
        // Only weekly and monthly tickets get the extra line, for example "KW 23" in week 23;
        // other types print nothing here.
        if (ticketType == TicketType.WEEK || ticketType == TicketType.MONTH) {
            commands.add(0x1b, 0x45, 0x01); // bold
            commands.add(0x1d, 0x40, 0x20);
            commands.add(getTicketTypeCommand(ticketType));
            commands.add(0x1b, 0x45, 0x00); // remove bold
        }
        // Undoes the double width and height after the price and period line, so the separator and
        // details print at normal size.
        commands.add(0x1d, 0x21, 0x00);

        commands.add("--------------------------------\n");
        // One Date feeds both the date line and the time line, so the two cannot fall on either
        // side of a minute change.
        Date now = new Date();

        // left align
        commands.add(0x1b, 0x61, 0x00);
        commands.add("Datum:\t" + new SimpleDateFormat("dd.MM.yyyy").format(now) + "\n");
        commands.add("Zeit:\t" + new SimpleDateFormat("HH:mm").format(now) + "\n");
        commands.add("Einstieg: \t" + startBusStopName + "\n");
        commands.add("Ausstieg: \t" + endBusStopName + "\n");
        commands.add("--------------------------------\n");
        // center align
        commands.add(0x1b, 0x61, 0x01);
        commands.add(lastLine);
        commands.add("\n".getBytes());
        if (pictureAdvert != null) {
            commands.add(0x1d, 0x57, (byte) 0x80, 0x31);
            commands.add(0x1b, 0x61, 0x01);
            commands.add(generateBitmapPrintCommands(pictureAdvert));
        }
        if (pictureMultiTicketBottom != null) {
            commands.add(0x1d, 0x57, (byte) 0x80, 0x31);
            commands.add(0x1b, 0x61, 0x01);
            commands.add(generateBitmapPrintCommands(pictureMultiTicketBottom));
        }
        commands.add("\n\n\n\n".getBytes());

        // Sized to the list's byte count; fixCP850 shrinks each converted umlaut pair to one byte
        // and zero-fills the leftover tail, so result keeps this length.
        Byte[] commandsSrc = new Byte[commands.size()];
        byte[] result = new byte[commands.size()];

        commands.toArray(commandsSrc);
        fixCP850(commandsSrc, result);

        return result;
    }

    private byte[] getTicketTypeCommand(TicketType ticketType) {
        // Encodes with the platform default charset, which is UTF-8 on Android, so an umlaut in
        // the month name reaches fixCP850 as a two-byte pair.
        return getTicketTypeCommandString(ticketType).getBytes();
    }

    /**
     * Returns "" for every type except WEEK and MONTH, so callers can append the result
     * unconditionally, as createStarMPopTicket does.
     */
    private String getTicketTypeCommandString(TicketType ticketType) {
        String command;
        switch (ticketType) {
            case WEEK:
                command = "KW " + DateUtil.getCurrentWeekNumber() + "\n\n";
                break;
            case MONTH:
                command = DateUtil.getCurrentMonth() + "\n\n";
                break;
            default:
                command = "";
                break;
        }
        return command;
    }

    /**
     * Assembles the same ticket layout for non-mini printers, with bitmaps from the StarIO
     * Star-emulation builder and commands for spacing, alignment, code table, size, bold and cut.
     * Unlike the mini path, the period line is appended for every type (empty unless WEEK or
     * MONTH), and null advert or bottom pictures are skipped inside appendMPopBitmap. The bytes
     * pass through fixCP1252 before being returned.
     */
    public byte[] createStarMPopTicket(String ticketName, float ticketPrice, String startBusStopName,
                                       String endBusStopName, Bitmap logo, String lastLine,
                                       Bitmap pictureMultiTicketTop, Bitmap pictureMultiTicketBottom, Bitmap pictureAdvert,
                                       TicketType ticketType) {
        // The euro sign is spelled out because fixCP1252 only rewrites two-byte sequences that
        // start with 0xC3.
        String ticketText = ticketName.replace("€", " EUR");

        CommandDataList commands = new CommandDataList();

        if (pictureMultiTicketTop != null) {
            appendMPopBitmap(pictureMultiTicketTop, commands);
        }

        appendMPopBitmap(logo, commands);

        // set character spacing: 0
        commands.add(0x1b, 0x20, 0x00);

        // center align
        commands.add(0x1b, 0x1d, 0x61, 0x01);

        // select character code table
        commands.add(0x1b, 0x1d, 0x74, 0x20);

        commands.add("\n\n");
        // bold
        commands.add(new int[]{0x1b, 0x45});
        commands.add(ticketText + "\n\n");

        commands.add(0x1b, 0x69, 0x01, 0x01);
        commands.add(new DecimalFormat("0.00").format(ticketPrice) + "\n\n");

        // The period line gets a different expansion from the price; the size is reset to normal a
        // few lines below.
        commands.add(0x1b, 0x69, 0x04, 0x04);
        commands.add(getTicketTypeCommandString(ticketType));

        // normal character size
        commands.add(0x1b, 0x69, 0x00, 0x00);
        // bold off
        commands.add(new int[]{0x1b, 0x46});

        commands.add("--------------------------------\n");
        Date now = new Date();

        // left align
        commands.add(0x1b, 0x1d, 0x61, 0x00);
        commands.add("Datum: \t" + new SimpleDateFormat("dd.MM.yyyy").format(now) + "\n");
        commands.add("Zeit: \t" + new SimpleDateFormat("HH:mm").format(now) + "\n");
        commands.add("Einstieg: \t" + startBusStopName + "\n");
        commands.add("Ausstieg: \t" + endBusStopName + "\n");

        // center align
        commands.add(0x1b, 0x1d, 0x61, 0x01);

        commands.add("--------------------------------\n");

        commands.add(lastLine);

        appendMPopBitmap(pictureAdvert, commands);
        commands.add(0x1b, 0x1d, 0x61, 0x00);
        appendMPopBitmap(pictureMultiTicketBottom, commands);

        commands.add("\n\n\n\n\n\n");

        // cut paper
        commands.add(0x1b, 0x64, 0x03);

        // getByteArray already yields a primitive array, so this path needs no boxed Byte[] step,
        // unlike the mini path.
        byte[] commandsSrc = commands.getByteArray();

        byte[] result = new byte[commandsSrc.length];

        fixCP1252(commandsSrc, result);
        return result;
    }

    /**
     * Does nothing for a null bitmap. Otherwise it converts the bitmap with the builder at width
     * 384, with the boolean flag off and no rotation, and appends each buffer chunk in order.
     */
    private void appendMPopBitmap(Bitmap bitmap, CommandDataList commands) {
        if (bitmap != null) {
            ISCBBuilder builder = SCBFactory.createBuilder(SCBFactory.Emulation.Star);
            builder.appendBitmap(bitmap, false, 384, SCBBitmapConverter.Rotation.Normal);
            List<byte[]> listBuf = builder.getBuffer();

            for (byte[] buf : listBuf) {
                commands.add(buf);
            }
        }
    }

    private byte[] createCommandsOpenCashDrawer() {
        byte[] commands = new byte[]{
                (byte) 0x07,
        };
        return commands;
    }

    /**
     * The same port-name test as in printTicket chooses between the two report layouts; both build
     * and send in one step and return nothing.
     */
    public void printDriverStatistics(String deviceName, Statistics stats, String driverName) {
        if (isStarMicronicsMini(deviceName)) {
            printDriverStatisticsMini(deviceName, stats, driverName);
        } else {
            printDriverStatisticsMPop(deviceName, stats, driverName);
        }
    }

    /**
     * Prints a statistics slip: title, driver and today's date, a header and one line per
     * StatisticData via its toString, then total ticket count and total income pushed toward
     * column 31, a feed and a cut.
     */
    private void printDriverStatisticsMPop(String deviceName, Statistics stats, String driverName) {
        Log.d(TAG, "printDriverStatisticsMPop called!");
        DecimalFormat euroFormat = new DecimalFormat("0.00");

        CommandDataList commands = new CommandDataList();
        // set character spacing: 0
        commands.add(0x1b, 0x20, 0x00);

        // center align
        commands.add(0x1b, 0x1d, 0x61, 0x01);

        // select character code table
        commands.add(0x1b, 0x1d, 0x74, 0x20);

        commands.add("\n\n");

        commands.add("--- Statistik ---\n\n\n");

        // left align
        commands.add(0x1b, 0x1d, 0x61, 0x00);

        commands.add("Fahrer: " + driverName + '\n');
        commands.add(new SimpleDateFormat("dd.MM.yyyy").format(new Date()) + "\n\n");

        commands.add("Ticketart       Anzahl Einnahmen\n");
        for (StatisticData stat : stats.getStats()) {
            commands.add(stat.toString() + '\n');
        }
        commands.add("\n");
        // The label field shrinks by the value's digit count, which pushes the number toward a
        // fixed right edge; for example a count of 123 has 3 digits and leaves a field of 28 for
        // "Tickets gesamt:".
        int numTicketCountDigits = NumUtil.getNumDigits(stats.getTotalTicketCount());
        int maxTicketCountLen = 31 - numTicketCountDigits;
        String sumTickets = StringUtil.padStringRight("Tickets gesamt:", maxTicketCountLen, ' ', maxTicketCountLen);
        commands.add(sumTickets + stats.getTotalTicketCount() + "\n");

        // The income line is sized the same way, using the digit count of the unformatted total.
        int numTotalIncomeDigits = NumUtil.getNumDigits(stats.getTotalIncome());
        int maxTotalIncomeLen = 31 - numTotalIncomeDigits;
        String totalIncome = StringUtil.padStringRight("Einnahmen gesamt:", maxTotalIncomeLen, ' ', maxTotalIncomeLen);
        commands.add(totalIncome + euroFormat.format(stats.getTotalIncome()) + "\n");


        commands.add("\n\n\n\n\n\n");

        // cut paper
        commands.add(0x1b, 0x64, 0x03);

        byte[] commandsSrc = commands.getByteArray();

        byte[] result = new byte[commandsSrc.length];

        // Converted like a ticket, so umlauts in the driver's name or in ticket type names become
        // single bytes.
        fixCP1252(commandsSrc, result);
        sendCommand(deviceName, result);
    }

    /**
     * Mini layout of the same report; columns are aligned with fixed spaces instead of computed
     * padding, and the bytes pass through fixCP850 and keep the zero-filled tail, as the mini
     * ticket does.
     */
    private void printDriverStatisticsMini(String deviceName, Statistics stats, String driverName) {
        Log.d(TAG, "printDriverStatisticsMini called!");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        DecimalFormat euroFormat = new DecimalFormat("0.00");

        CommandDataList commands = new CommandDataList();

        commands.add(0x1d, 0x57, (byte) 0x80, 0x03);
        commands.add(0x1b, 0x61, 0x01);
        commands.add(0x1b, 0x52, 0x02);

        // Strings are encoded here with getBytes, which is UTF-8 on Android, the form fixCP850
        // expects.
        commands.add("--- Statistik ---\n".getBytes());

        commands.add(0x1b, 0x61, 0x00);
        commands.add(("Fahrer: " + driverName + "\n").getBytes());
        commands.add((dateFormat.format(new Date()) + "\n\n").getBytes());

        commands.add("Ticketart       Anzahl Einnahmen\n".getBytes());

        for (StatisticData stat : stats.getStats()) {
            commands.add((stat.toString() + "\n").getBytes());
        }

        commands.add("--------------------------------\n".getBytes());

        commands.add(("Tickets gesamt:     " + stats.getTotalTicketCount() + "\n").getBytes());
        commands.add(("Einnahmen gesamt:   " + euroFormat.format(stats.getTotalIncome()) + "\n").getBytes());

        commands.add("\n\n\n\n".getBytes());

        Byte[] commandsSrc = new Byte[commands.size()];
        byte[] result = new byte[commands.size()];

        commands.toArray(commandsSrc);
        fixCP850(commandsSrc, result);
        sendCommand(deviceName, result);
    }

    /**
     * Copies cpyArray.length elements, boxing each byte; srcArray must be at least that long or an
     * ArrayIndexOutOfBoundsException follows.
     */
    private void copyArray(byte[] srcArray, Byte[] cpyArray) {
        for (int index = 0; index < cpyArray.length; index++) {
            cpyArray[index] = srcArray[index];
        }
    }

    /**
     * Wandelt UTF-8-Umlaute in CP850 um (Star Micronics Mini-Printer).
     *
     * Umlaute kommen als zwei Byte (0xc3 + Folgebyte) und werden zu einem Byte.
     */
    private void fixCP850(Byte[] srcArray, byte[] dstArray) {
        // Walks the input with cursor i and the output with cursor j. A 0xC3 followed by one of
        // seven known bytes becomes one output byte; any other 0xC3 pair is copied as both bytes.
        // Trace for 41 C3 BC 0A: 41 is copied, C3 BC becomes 81, the loop ends with i = 3, the
        // tail step copies 0A, and the fourth output byte is set to zero. dstArray must be at
        // least as long as srcArray.
        int i = 0;
        int j = 0;

        // Stops one short of the end so srcArray[i + 1] always stays in range; the last byte is
        // handled after the loop.
        for (i = 0; i < srcArray.length - 1; i++) {
            if (srcArray[i] == (byte)0xc3) {
                // Provisional value, overwritten by a recognised umlaut or kept as the first byte
                // of an unrecognised pair.
                dstArray[j] = (byte)0xc3;

                if (srcArray[i + 1] == (byte)0xbc) {
                    // ü
                    dstArray[j] = (byte)0x81;
                } else if (srcArray[i + 1] == (byte)0xa4) {
                    // ä
                    dstArray[j] = (byte)0x84;
                } else if (srcArray[i + 1] == (byte)0xb6) {
                    // ö
                    dstArray[j] = (byte)0x94;
                } else if (srcArray[i + 1] == (byte)0x9c) {
                    // Ü
                    dstArray[j] = (byte)0x9a;
                } else if (srcArray[i + 1] == (byte)0x84) {
                    // Ä
                    dstArray[j] = (byte)0x8e;
                }
                else if (srcArray[i + 1] == (byte)0x96) {
                    // Ö
                    dstArray[j] = (byte)0x99;
                }
                else if (srcArray[i + 1] == (byte)0x9f) {
                    // ß
                    dstArray[j] = (byte)0xe1;
                }
                else {
                    // Unknown pair: the 0xC3 written above stays and the second byte follows it,
                    // which advances j one extra place.
                    dstArray[++j] = srcArray[i+1];
                }

                i++; // auf letztes Byte setzen, 2-Byte-Zeichen bearbeitet
            } else {
                dstArray[j] = srcArray[i];
            }
            j++;
        }

        // True only when the last byte was not consumed as the second half of a pair; for example,
        // with 4 bytes and a pair at 1..2, i is 3 and byte 3 is copied here.
        if (i < srcArray.length) {
            dstArray[j++] = srcArray[i];
        }

        // The bytes freed by shrunk pairs are zero-filled, so the array sent keeps the source
        // length and ends with 0x00 bytes.
        for (i = j; i < dstArray.length; i++) {
            dstArray[i] = (byte)0x00;
        }
    }

    /**
     * Same walk as fixCP850, but each umlaut maps to its single-byte Windows-1252 value, which is
     * the second UTF-8 byte plus 0x40; for example ü (C3 BC) becomes FC and Ü (C3 9C) becomes DC.
     * Other pairs are copied unchanged and unused output bytes are zeroed.
     */
    private void fixCP1252(byte[] srcArray, byte[] dstArray) {
        int i = 0;
        int j = 0;

        // As in fixCP850, the last index is left for the tail check so srcArray[i + 1] stays in
        // range.
        for (i = 0; i < srcArray.length - 1; i++) {
            if (srcArray[i] == (byte)0xc3) {
                dstArray[j] = (byte)0xc3;

                if (srcArray[i + 1] == (byte)0xbc) {
                    // ü
                    dstArray[j] = (byte)0xfc;
                } else if (srcArray[i + 1] == (byte)0xa4) {
                    // ä
                    dstArray[j] = (byte)0xe4;
                } else if (srcArray[i + 1] == (byte)0xb6) {
                    // ö
                    dstArray[j] = (byte)0xf6;
                } else if (srcArray[i + 1] == (byte)0x9c) {
                    // Ü
                    dstArray[j] = (byte)0xdc;
                } else if (srcArray[i + 1] == (byte)0x84) {
                    // Ä
                    dstArray[j] = (byte)0xc4;
                }
                else if (srcArray[i + 1] == (byte)0x96) {
                    // Ö
                    dstArray[j] = (byte)0xd6;
                }
                else if (srcArray[i + 1] == (byte)0x9f) {
                    // ß
                    dstArray[j] = (byte)0xdf;
                }
                else {
                    dstArray[++j] = srcArray[i+1];
                }

                i++; // auf letztes Byte setzen, 2-Byte-Zeichen bearbeitet
            } else {
                dstArray[j] = srcArray[i];
            }
            j++;
        }

        if (i < srcArray.length) {
            dstArray[j++] = srcArray[i];
        }

        for (i = j; i < dstArray.length; i++) {
            dstArray[i] = 0;
        }
    }

    /**
     * Converts a bitmap to ESC/POS image data through StarBitmap for the mini path; a null bitmap
     * gives an empty array, so callers can append the result without a check.
     */
    private byte[] generateBitmapPrintCommands(Bitmap bitmap) {
        byte[] command = null;
        if (bitmap != null) {
            StarBitmap starbitmap = new StarBitmap(bitmap , false, 400);
            try {
                command = starbitmap.getImageEscPosDataForPrinting(true, false);
            } catch (StarIOPortException e) {
            }
        } else {
            command = new byte[0];
        }
        return  command;
    }
}
