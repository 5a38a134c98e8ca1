/*
 * Pairs a route stop with its bus stop. Two pairs are equal when both halves are equal by their
 * own equals, and hashCode appends the same two objects, so it agrees with equals as far as Stop
 * and BusStop agree with themselves.
 */
package com.android.BuergerBus.db.entity;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A stop of a route together with the bus stop it halts at.
 */
public class StopBusStop {

    private Stop stop;
    private BusStop busStop;

    public StopBusStop(Stop stop, BusStop busStop) {
        this.stop = stop;
        this.busStop = busStop;
    }

    public Stop getStop() {
        return stop;
    }

    public BusStop getBusStop() {
        return busStop;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StopBusStop that = (StopBusStop) o;

        // A null half equals only a null in the same place.
        return new EqualsBuilder().append(stop, that.stop).append(busStop, that.busStop).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(stop).append(busStop).toHashCode();
    }
}
