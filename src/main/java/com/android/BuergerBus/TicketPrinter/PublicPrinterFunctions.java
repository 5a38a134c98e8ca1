/*
 * Sends tickets, driver statistics and the cash-drawer command to Star printers through the StarIO
 * library, and lists printers found over Bluetooth and USB. printTicket and printDriverStatistics
 * pick a command builder by the printer's type, build the full byte stream, and hand it to
 * sendCommand, which opens the port, writes inside a checked block and releases the port again.
 * Every path that prints ends in sendCommand, so printing through the shared instance runs one job
 * at a time, and StarIO errors are only logged, never reported to the caller.
 */
package com.android.BuergerBus.TicketPrinter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.android.BuergerBus.TicketPrinter.commands.CommandUtil;
import com.android.BuergerBus.TicketPrinter.commands.MPopTicketCommandCreator;
import com.android.BuergerBus.TicketPrinter.commands.MicroMiniTicketCommandCreator;
import com.android.BuergerBus.TicketPrinter.commands.MicroTsp700TicketCommandCreator;
import com.android.BuergerBus.TicketPrinter.commands.StatisticsCommandCreator;
import com.android.BuergerBus.TicketPrinter.printer.Printer;
import com.android.BuergerBus.fileOperations.elements.Statistics;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.util.ArrayList;
import java.util.List;

public class PublicPrinterFunctions {
    private static final String TAG = "PublicPrinterFunctions";

    /**
     * Created lazily by the first getInstance call and then reused; the class keeps no other
     * state.
     */
    private static PublicPrinterFunctions mInstance;

    private PublicPrinterFunctions() {
    }

    public static PublicPrinterFunctions getInstance() {
        if (mInstance == null) {
            mInstance = new PublicPrinterFunctions();
        }
        return mInstance;
    }

    /**
     * Searches Bluetooth first, then USB, and returns the port names in that order. If the
     * Bluetooth search fails the list starts empty and the USB results alone are returned; if both
     * fail the result is an empty list.
     */
    public List<String> searchPrinters(final Context context) {
        List<PortInfo> portList = new ArrayList<>();
        try {
            portList = StarIOPort.searchPrinter("BT:", context);
        } catch (StarIOPortException e) {
            Log.e(TAG, "search BT: " + e.getMessage());
        }
        try {
            portList.addAll(StarIOPort.searchPrinter("USB:", context));
        } catch (StarIOPortException e) {
            Log.e(TAG, "search USB: " + e.getMessage());
        } catch (NullPointerException e) {
            // Im Androidport von StarIO wird derzeit bei Android7 immer ein NullPointerException geworfen.
            Log.d(TAG, "search USB: Bekannte NPE durch Bug in StartIO unter Android7");
        }
        List<String> portNames = new ArrayList<>();
        for (PortInfo info : portList) {
            portNames.add(info.getPortName());
        }
        return portNames;
    }

    private StarIOPort getPort(Printer printer) throws StarIOPortException {
        // The model name is passed as StarIO's port settings argument; 10000 is the open timeout
        // in milliseconds.
        return StarIOPort.getPort(printer.getDeviceName(), printer.getModelName(), 10000);
    }

    /**
     * Always returns true; it does not contact the printer.
     */
    public boolean checkPrinter() {
        return true;
    }

    /**
     * Synchronized on the singleton, so calls through the shared instance run one at a time and
     * their port sessions don't overlap.
     */
    private synchronized void sendCommand(Printer printer, byte[] command) {
        StarPrinterStatus status;
        StarIOPort port = null;
        try {
            port = getPort(printer);
            Log.d(TAG, "send: setting printer to busy");
            // The checked block lets endCheckedBlock report the status after the data has been
            // printed; a printer that is already offline aborts before anything is written.
            status = port.beginCheckedBlock();
            if (status.offline) {
                throw new StarIOPortException("A printer is offline");
            }
            port.writePort(command, 0, command.length);
            status = port.endCheckedBlock();
            // The port is released and nulled before the status checks, so the exceptions thrown
            // below don't make the finally block release it a second time.
            StarIOPort.releasePort(port);
            port = null;
            if (status.coverOpen) {
                Log.e(TAG, "Printer cover is open");
                throw new StarIOPortException("Printer cover is open");
            } else if (status.receiptPaperEmpty) {
                Log.e(TAG, "Receipt paper is empty");
                throw new StarIOPortException("Receipt paper is empty");
            } else if (status.offline) {
                Log.e(TAG, "Printer is offline");
                throw new StarIOPortException("Printer is offline");
            }
        } catch (StarIOPortException e) {
            // Every StarIO failure, including the status exceptions thrown above, ends here and is
            // only logged; the caller gets no result, so a failed print looks the same as a
            // successful one.
            Log.e(TAG, e.getMessage());
        } finally {
            // Only holds a port when an exception occurred between getPort and the release above.
            if (port != null) {
                try {
                    StarIOPort.releasePort(port);
                } catch (StarIOPortException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            Log.d(TAG, "send: setting printer to NOT busy");
        }
    }

    public void printTicket(Printer printer, PrintableTicket ticket) {
        // Each printer type maps to one creator; the hologram TSP700 variant uses the centered 60
        // mm layout, and mPOP takes no paper width. A type not listed here prints nothing.
        switch (printer.getPrinterType()) {
            case STAR_MICRONICS_MINI_80MM:
            case STAR_MICRONICS_MINI_58MM:
                sendCommand(printer, MicroMiniTicketCommandCreator.create(ticket.getPriceName(), ticket.getPriceValue(), ticket.getStartBusStopName(), ticket.getEndBusStopName(),
                        ticket.getLogo(), ticket.getLastLine(), ticket.getPictureMultiTicketTop(), ticket.getPictureMultiTicketBottom(), ticket.getPictureAdvert(),
                        ticket.getTicketType(), ticket.getPaperWidth()));
                break;
            case STAR_MICRONICS_TSP700II_80MM_HOLOGRAM:
                sendCommand(printer, MicroTsp700TicketCommandCreator.createCentered60mmTicket(ticket.getPriceName(), ticket.getPriceValue(), ticket.getStartBusStopName(), ticket.getEndBusStopName(),
                        ticket.getLogo(), ticket.getLastLine(), ticket.getPictureMultiTicketTop(), ticket.getPictureMultiTicketBottom(), ticket.getPictureAdvert(),
                        ticket.getTicketType(), ticket.getPaperWidth()));
                break;
            case STAR_MICRONICS_TSP700II_80MM:
                sendCommand(printer, MicroTsp700TicketCommandCreator.create(ticket.getPriceName(), ticket.getPriceValue(), ticket.getStartBusStopName(), ticket.getEndBusStopName(),
                        ticket.getLogo(), ticket.getLastLine(), ticket.getPictureMultiTicketTop(), ticket.getPictureMultiTicketBottom(), ticket.getPictureAdvert(),
                        ticket.getTicketType(), ticket.getPaperWidth()));
                break;
            case STAR_MPOP:
                sendCommand(printer, MPopTicketCommandCreator.create(ticket.getPriceName(), ticket.getPriceValue(), ticket.getStartBusStopName(), ticket.getEndBusStopName(),
                        ticket.getLogo(), ticket.getLastLine(), ticket.getPictureMultiTicketTop(), ticket.getPictureMultiTicketBottom(), ticket.getPictureAdvert(), ticket.getTicketType()));
                break;
        }
    }

    public void printDriverStatistics(Printer printer, Statistics statistics, String driverName, Bitmap logo) {
        switch (printer.getPrinterType()) {
            case STAR_MICRONICS_MINI_80MM:
            case STAR_MICRONICS_MINI_58MM:
                printDriverStatisticsMini(printer, statistics, driverName, logo);
                break;
            case STAR_MICRONICS_TSP700II_80MM_HOLOGRAM:
            case STAR_MICRONICS_TSP700II_80MM:
                printDriverStatisticsTsp700II(printer, statistics, driverName, logo);
                break;
            case STAR_MPOP:
                printDriverStatisticsMPop(printer, statistics, driverName, logo);
                // On mPOP the statistics print is followed by opening the cash drawer, as a
                // separate sendCommand call with its own port session.
                openCashDrawer(printer);
                break;
        }
    }

    /**
     * Sends the one-byte drawer command from CommandUtil on its own.
     */
    public void openCashDrawer(Printer printer) {
        sendCommand(printer, CommandUtil.createCommandsOpenCashDrawer());
    }

    private void printDriverStatisticsMPop(Printer printer, Statistics statistics, String driverName, Bitmap logo) {
        Log.d(TAG, "printDriverStatisticsMPop called!");
        sendCommand(printer, StatisticsCommandCreator.mPopStatistics(statistics, driverName, logo));
    }

    private void printDriverStatisticsMini(Printer printer, Statistics statistics, String driverName, Bitmap logo) {
        Log.d(TAG, "printDriverStatisticsMini called!");
        sendCommand(printer, StatisticsCommandCreator.miniStatistics(statistics, driverName, logo));
    }

    private void printDriverStatisticsTsp700II(Printer printer, Statistics statistics, String driverName, Bitmap logo) {
        Log.d(TAG, "printDriverStatisticsMini called!");
        sendCommand(printer, StatisticsCommandCreator.tsp700IIStatistics(statistics, driverName, logo));
    }
}
