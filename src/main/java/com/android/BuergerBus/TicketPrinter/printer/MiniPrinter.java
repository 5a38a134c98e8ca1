/*
 * Printer that reports the deviceType string of its PrinterType as its device name.
 */
package com.android.BuergerBus.TicketPrinter.printer;

public class MiniPrinter extends Printer
{
  public MiniPrinter(PrinterType printerType)
  {
    super(printerType);
  }

  @Override
  public String getDeviceName()
  {
    return printerType.deviceType();
  }
}
