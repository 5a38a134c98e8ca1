/*
 * Turns price records into PrintableTicket objects and hands them to a PrintTicketTask bound to
 * the given printer. printTicket builds one ticket with an empty destination stop. printTickets
 * builds one ticket per price with an origin and a destination. Both size the artwork from the
 * printer type's paper width. createPrintableTicket chooses the multi-use circle images from the
 * price's print count, and getMultiTicketCircles stacks drawable resources loaded through the
 * stored context and scales them to the paper's pixel width.
 */
package com.android.BuergerBus.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.BuergerBus.R;
import com.android.BuergerBus.TicketPrinter.PaperWidth;
import com.android.BuergerBus.TicketPrinter.PrintableTicket;
import com.android.BuergerBus.TicketPrinter.printer.Printer;
import com.android.BuergerBus.TicketPrinter.tasks.PrintTicketTask;
import com.android.BuergerBus.db.entity.Price;

import java.util.ArrayList;
import java.util.List;

public class PrintUtil {
    private static final String TAG = "PrintUtil";
    private final Context context;

    public PrintUtil(Context context) {
        this.context = context;
    }

    public void printTicket(Price price, Printer printer, Bitmap bitmapAdvert, Bitmap bitmapLogo, String ticketLabel, String stopName, boolean printStorno) {
        // create task for printing and execute it after
        PrintTicketTask task = new PrintTicketTask(printer);
        // The stop name fills the from-stop slot and the to-stop is the empty string, so a single
        // ticket goes to the task.
        task.execute(this.createPrintableTicket(price, bitmapAdvert, bitmapLogo, ticketLabel, stopName, "", printStorno, printer.getPrinterType().paperWidth()));
    }

    public void printTickets(List<Price> prices, Printer printer, Bitmap bitmapAdvert, Bitmap bitmapLogo, String ticketLabel, String stopFrom, String stopTo, boolean printStorno) {
        List<PrintableTicket> printableTickets = new ArrayList<>();

        for (Price price : prices) {
            printableTickets.add(this.createPrintableTicket(price, bitmapAdvert, bitmapLogo, ticketLabel, stopFrom, stopTo, printStorno, printer.getPrinterType().paperWidth()));
        }

        // create task for printing and execute it after
        PrintTicketTask task = new PrintTicketTask(printer);
        // Every ticket goes into one task run, in the same order as the prices.
        task.execute(printableTickets.toArray(new PrintableTicket[]{}));
    }

    public PrintableTicket createPrintableTicket(Price price, Bitmap bitmapAdvert, Bitmap bitmapLogo, String ticketLabel, String stopFrom, String stopTo, boolean printStorno, PaperWidth paperWidth) {
        Log.d(TAG, "Printing Ticket: " + price.getId());

        Bitmap pTop = null;
        Bitmap pBottom = null;

        // Counts above 5 get two images: the top always shows 5 circles and the bottom shows the
        // rest, so 7 gives 5 and 2, and 12 gives 5 on top and a stack of 5 and 2 below. Counts
        // from 2 to 5 get only a top image, and 1 or less gets none.
        int print_times = price.getPrint();

        if (print_times > 5) { //for Tickets that are more than 5 times printable two icons are loaded
            pTop = getMultiTicketCircles(5, paperWidth);
            pBottom = getMultiTicketCircles(print_times - 5, paperWidth);
        } else if (print_times > 1) //tickets printable only once get no icon
            pTop = getMultiTicketCircles(print_times, paperWidth);

        return new PrintableTicket(this.getPriceName(price, printStorno), price.getValue(),
                stopFrom, stopTo, bitmapLogo, ticketLabel,
                pTop, pBottom, bitmapAdvert, price.getTicketType(), paperWidth);
    }

    public String getPriceName(Price price, boolean addPostfix) {
        String name = price.getName();
        // add postfix
        if (addPostfix) {
            // The suffix carries its own leading space, so "Single" becomes "Single STORNO".
            name += " STORNO";
        }
        return name;
    }

    @Nullable
    public Bitmap getBitmap(boolean printBitmap, String bitmapPath) {
        // fetch Bitmap according to specifications
        Bitmap bitmap = null;
        // decode the bitmap only if it is to be printed
        if (printBitmap) {
            // When printing is off the result is null without any file access, and BitmapFactory
            // also returns null for a file it cannot decode.
            bitmap = BitmapFactory.decodeFile(bitmapPath);
        }
        return bitmap;
    }

    private Bitmap getMultiTicketCircles(int num, PaperWidth paperWidth) {
        Bitmap circles5, circles4;

        // All five drawables are decoded on every call, including those the count does not use.
        circles5 = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_circles_05);
        circles4 = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_circles_04);
        Bitmap circles3 = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_circles_03);
        Bitmap circles2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_circles_02);
        Bitmap circles1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_circles_01);

        Bitmap[] pRest = new Bitmap[4];

        // Indexed by rest - 1, so slot 0 holds one circle and slot 3 holds four.
        pRest[0] = circles1;
        pRest[1] = circles2;
        pRest[2] = circles3;
        pRest[3] = circles4;

        // The count is split into full rows of five plus a remainder: 13 gives count 2 and rest 3,
        // so the array holds circles5, circles5 and circles3. The extra slot is filled only when
        // rest is nonzero.
        int rest = num % 5;
        int count = num / 5;

        Bitmap[] pTopArray = new Bitmap[count + 1];

        int idx = 0;
        while (count-- > 0) {
            pTopArray[idx++] = circles5;
        }

        // add the remaining circles, if any
        if (rest != 0) {
            pTopArray[idx] = pRest[rest - 1];
        }

        // The stacked rows are scaled to the paper width's maximum pixel width.
        return BitmapUtil.scaleWidth(BitmapUtil.combineVertical(pTopArray), paperWidth.maxPixelWidth());
    }
}
