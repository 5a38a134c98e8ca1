/*
 * Holds one price entry: a name and a double amount, a display position and colour, an int print
 * flag, and switches for statistics counting, opening the cash drawer and printing cancellations,
 * plus a zone distance, tariff id and ticket type. Comparable orders prices by position alone, so
 * sorting a list of them puts the lowest pos first. Most fields have setters and can change after
 * construction.
 */
package com.android.BuergerBus.db.entity;

import android.support.annotation.NonNull;

import com.android.BuergerBus.db.enums.TicketType;

public class Price implements Comparable<Price> {
    private long id;
    private String name;
    /**
     * The amount is a double, so decimal values such as 0.1 are held as binary approximations.
     */
    private double value;
    private int pos;
    private int print;
    private int color;
    private boolean countInStats;
    private boolean openCashDrawer;
    private boolean printStorno;
    private int zoneDistance;
    private long tariffId;
    private boolean checkoutInstantly;
    private TicketType ticketType;

    public Price(long id, String name, double value, int pos, int print, int color, boolean countInStats, boolean openCashDrawer, boolean printStorno, int zoneDistance, long tariffId, boolean checkoutInstantly, TicketType ticketType) {
        this.id = id;
        this.name = name;
        this.value = value;
        this.pos = pos;
        this.print = print;
        this.color = color;
        this.countInStats = countInStats;
        this.openCashDrawer = openCashDrawer;
        this.printStorno = printStorno;
        this.zoneDistance = zoneDistance;
        this.tariffId = tariffId;
        this.checkoutInstantly = checkoutInstantly;
        this.ticketType = ticketType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public int getPrint() {
        return print;
    }

    public void setPrint(int print) {
        this.print = print;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public int compareTo(@NonNull Price another) {
        // Subtracts positions: pos 2 against pos 5 gives -3, placing the first earlier; equal
        // positions give 0 even when names or amounts differ.
        return pos - another.getPos();
    }

    public boolean isCountInStats() {
        return countInStats;
    }

    public void setCountInStats(boolean countInStats) {
        this.countInStats = countInStats;
    }

    public boolean isOpenCashDrawer() {
        return openCashDrawer;
    }

    public void setOpenCashDrawer(boolean openCashDrawer) {
        this.openCashDrawer = openCashDrawer;
    }

    public boolean isPrintStorno() {
        return printStorno;
    }

    public void setPrintStorno(boolean printStorno) {
        this.printStorno = printStorno;
    }

    public int getZoneDistance() {
        return zoneDistance;
    }

    public void setZoneDistance(int zoneDistance) {
        this.zoneDistance = zoneDistance;
    }

    public long getTariffId() {
        return tariffId;
    }

    public void setTariffId(long tariffId) {
        this.tariffId = tariffId;
    }

    /**
     * checkoutInstantly and ticketType have no setters, so they keep the values the constructor
     * set.
     */
    public boolean isCheckoutInstantly() {
        return checkoutInstantly;
    }

    public TicketType getTicketType() {
        return ticketType;
    }

    /**
     * Reads the int print field as a flag: 0 means false, any other value, negative included,
     * means true.
     */
    public boolean isPrint() {
        return print != 0;
    }
}
