/*
 * AsyncTask that asks the PublicPrinterFunctions singleton to open the cash drawer of the printer
 * given at construction, on a background thread. It always returns 0.
 */
package com.android.BuergerBus.TicketPrinter.tasks;

import android.os.AsyncTask;

import com.android.BuergerBus.TicketPrinter.PublicPrinterFunctions;
import com.android.BuergerBus.TicketPrinter.printer.Printer;

public class OpenCashDrawerTask extends AsyncTask<Void, Integer, Integer>
{
  private final Printer printer;

  public OpenCashDrawerTask(Printer printer)
  {
    super();
    this.printer = printer;
  }

  @Override
  protected Integer doInBackground(Void... params)
  {
    PublicPrinterFunctions.getInstance().openCashDrawer(printer);
    return 0;
  }
}
