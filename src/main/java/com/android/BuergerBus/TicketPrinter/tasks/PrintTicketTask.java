/*
 * AsyncTask that prints each passed ticket in order on the printer given at construction, through
 * the PublicPrinterFunctions singleton.
 */
package com.android.BuergerBus.TicketPrinter.tasks;

import android.os.AsyncTask;

import com.android.BuergerBus.TicketPrinter.PrintableTicket;
import com.android.BuergerBus.TicketPrinter.PublicPrinterFunctions;
import com.android.BuergerBus.TicketPrinter.printer.Printer;

public class PrintTicketTask extends AsyncTask<PrintableTicket, Integer, Integer> {
  private Printer printer;

  public PrintTicketTask(Printer printer) {
    super();
    this.printer = printer;
  }

  @Override
  protected Integer doInBackground(PrintableTicket... tickets) {
    // This local named printer is the singleton; this.printer is the target device.
    final PublicPrinterFunctions printer = PublicPrinterFunctions.getInstance();
    for (int i = 0; i < tickets.length; ++i) {
      printer.printTicket(this.printer, tickets[i]);
      // Cancellation is checked only after a ticket has been printed, so the ticket in progress
      // always finishes first.
      if (isCancelled())
        break;
    }
    return 0;
  }

  @Override
  protected void onProgressUpdate(Integer... values) {
  }

  protected void onPostExecute(Long result) {
  }
}
