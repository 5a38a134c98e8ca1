/*
 * Holds everything one printed ticket needs: price name and value, start and end stop, the
 * optional pictures, the last text line, the ticket type and the paper width.
 * PublicPrinterFunctions.printTicket reads it through the getters and passes the fields one by one
 * to the command creator chosen for the printer. End stop, ticket type and paper width are set
 * only by the constructor; the other fields also have setters.
 */
package com.android.BuergerBus.TicketPrinter;

import android.graphics.Bitmap;

import com.android.BuergerBus.db.enums.TicketType;

public class PrintableTicket {

    private String mPriceName;
    /**
     * Stored as float, so the constructor's double is narrowed; the creators round it to two
     * decimals when printing, e.g. 1.5 prints as 1.50 and 2.3, which is not exact in binary, still
     * prints as 2.30.
     */
    private float mPriceValue;
    private String mStartBusStopName;
    private String mEndBusStopName;
    /**
     * Any of the bitmaps may be null; MicroMiniTicketCommandCreator and MPopTicketCommandCreator
     * print nothing for a null picture.
     */
    private Bitmap mLogo;
    private String mLastLine;
    private Bitmap mPictureMultiTicketTop;
    private Bitmap mPictureMultiTicketBottom;
    private Bitmap mPictureAdvert;
    private TicketType ticketType;
    private PaperWidth paperWidth;

    public PrintableTicket(String priceName, double priceValue, String startBusStopName, String endBusStopName, Bitmap logo,
                           String lastLine, Bitmap pictureMultiTicketTop, Bitmap pictureMultiTicketBottom, Bitmap pictureAdvert, TicketType ticketType, PaperWidth paperWidth) {
        this.mPriceName = priceName;
        this.mPriceValue = (float) priceValue;
        this.mStartBusStopName = startBusStopName;
        this.mEndBusStopName = endBusStopName;
        this.mLogo = logo;
        this.mLastLine = lastLine;
        this.mPictureMultiTicketTop = pictureMultiTicketTop;
        this.mPictureMultiTicketBottom = pictureMultiTicketBottom;
        this.mPictureAdvert = pictureAdvert;
        this.ticketType = ticketType;
        this.paperWidth = paperWidth;
    }

    public Bitmap getPictureMultiTicketBottom() {
        return mPictureMultiTicketBottom;
    }

    public void setPictureMultiTicketBottom(Bitmap mPictureMultiTicketBottom) {
        this.mPictureMultiTicketBottom = mPictureMultiTicketBottom;
    }

    public String getPriceName() {
        return mPriceName;
    }

    public void setPriceName(String priceName) {
        this.mPriceName = priceName;
    }

    public float getPriceValue() {
        return mPriceValue;
    }

    public void setPriceValue(float priceValue) {
        this.mPriceValue = priceValue;
    }

    public String getStartBusStopName() {
        return mStartBusStopName;
    }

    /**
     * Despite its name this replaces the start stop; the end stop has no setter.
     */
    public void setBusStopName(String mBusStopName) {
        this.mStartBusStopName = mBusStopName;
    }

    public Bitmap getLogo() {
        return mLogo;
    }

    public void setLogo(Bitmap logo) {
        this.mLogo = logo;
    }

    public String getLastLine() {
        return mLastLine;
    }

    public void setLastLine(String mLastLine) {
        this.mLastLine = mLastLine;
    }

    public Bitmap getPictureMultiTicketTop() {
        return mPictureMultiTicketTop;
    }

    public void setPictureMultiTicketTop(Bitmap picture10xTicket) {
        this.mPictureMultiTicketTop = picture10xTicket;
    }

    public Bitmap getPictureAdvert() {
        return mPictureAdvert;
    }

    public void setPictureAdvert(Bitmap mPictureAdvert) {
        this.mPictureAdvert = mPictureAdvert;
    }

    public String getEndBusStopName() {
        return mEndBusStopName;
    }

    public TicketType getTicketType() {
        return ticketType;
    }

    public PaperWidth getPaperWidth() {
        return paperWidth;
    }
}
