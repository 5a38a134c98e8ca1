/*
 * A Printer subtype that passes the printer type to the base class, returns the device name given
 * at construction, and reports a fixed model string.
 */
package com.android.BuergerBus.TicketPrinter.printer;

public class S230iPrinter extends Printer {

    private String deviceName;

    public S230iPrinter(PrinterType printerType, String deviceName) {
        super(printerType);

        this.deviceName = deviceName;
    }

    @Override
    public String getDeviceName() {
        return this.deviceName;
    }

    @Override
    public String getModelName() {
        return "Portable;escpos";
    }
}
