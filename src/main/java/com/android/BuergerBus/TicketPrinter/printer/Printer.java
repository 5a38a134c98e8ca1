/*
 * Base class for printers: it holds a PrinterType, reads the model name from it, and leaves the
 * device name to each subclass.
 */
package com.android.BuergerBus.TicketPrinter.printer;

public abstract class Printer
{
  protected PrinterType printerType;

  public Printer(PrinterType printerType)
  {
    this.printerType = printerType;
  }

  public PrinterType getPrinterType()
  {
    return printerType;
  }

  public String getModelName()
  {
    return printerType.modelName();
  }

  public abstract String getDeviceName();
}
