/*
 * Opens the cash drawer of the named printer on an AsyncTask background thread by handing the name
 * to the shared SimplePrinterFunctions instance; the result is always 0.
 */
package com.android.BuergerBus.TicketPrinter;

import android.os.AsyncTask;

public class OpenCashDrawerTask extends AsyncTask<Void, Integer, Integer> {

    private String deviceName = null;

    public OpenCashDrawerTask(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        SimplePrinterFunctions.getInstance().openCashDrawer(deviceName);
        return 0;
    }
}
