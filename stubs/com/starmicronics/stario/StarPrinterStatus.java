package com.starmicronics.stario;

/**
 * Stand-in for the Star Micronics StarIO SDK (a printer device, which is not rebuilt here): the
 * status flags the app reads. The stand-in port always reports a ready printer, so all are false.
 */
public class StarPrinterStatus {

    public boolean coverOpen;
    public boolean offline;
    public boolean receiptPaperEmpty;
}
