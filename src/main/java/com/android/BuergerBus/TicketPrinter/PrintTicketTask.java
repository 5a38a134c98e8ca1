/*
 * Prints one or more tickets on the named printer on an AsyncTask background thread, passing each
 * in order to the shared SimplePrinterFunctions instance. A cancel request stops the loop only
 * after the ticket in progress, and the task always yields 0.
 */
package com.android.BuergerBus.TicketPrinter;

import android.os.AsyncTask;

public class PrintTicketTask extends AsyncTask<PrintableTicket, Integer, Integer> {

    private String deviceName = null;

    public PrintTicketTask(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    protected Integer doInBackground(PrintableTicket... tickets) {
        SimplePrinterFunctions printer = SimplePrinterFunctions.getInstance();
        for (int i = 0; i < tickets.length; i++) {
            printer.printTicket(deviceName, tickets[i]);
            if (isCancelled()) break;
        }
        return 0;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    protected void onPostExecute(Long result) {
    }
}
