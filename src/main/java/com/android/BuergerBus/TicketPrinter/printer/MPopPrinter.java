/*
 * Printer whose device name is fixed when it is constructed, instead of being read from its
 * PrinterType.
 */
package com.android.BuergerBus.TicketPrinter.printer;

public class MPopPrinter extends Printer
{
  private String deviceName;

  public MPopPrinter(PrinterType printerType, String deviceName)
  {
    super(printerType);
    this.deviceName = deviceName;
  }

  @Override
  public String getDeviceName()
  {
    return deviceName;
  }
}
