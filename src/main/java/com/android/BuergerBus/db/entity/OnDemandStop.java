/*
 * Holds an on-demand stop record: its own id, the linked stop id, and a tablet booking counter
 * that callers raise or lower one step at a time.
 */
package com.android.BuergerBus.db.entity;

public class OnDemandStop {

    private long id;
    private long stopId;

    private int timesBookedOnTablet;

    public OnDemandStop(long id, long stopId, int timesBookedOnTablet) {
        this.id = id;
        this.stopId = stopId;
        this.timesBookedOnTablet = timesBookedOnTablet;
    }

    public long getId() {
        return id;
    }

    public long getStopId() {
        return stopId;
    }

    public int getTimesBookedOnTablet() {
        return timesBookedOnTablet;
    }

    public int bookOnTabletAgain() {
        return ++timesBookedOnTablet;
    }

    /**
     * Never takes the counter below zero; at 0 it returns 0 and leaves the count unchanged.
     */
    public int stornoOnTablet() {
        if (timesBookedOnTablet > 0) {
            return --timesBookedOnTablet;
        } else {
            return timesBookedOnTablet;
        }
    }
}
