/*
 * Holds one bus stop: id, name, position and mandatory flag fixed by the constructor, plus the
 * hasOnDemandStops mark set later. equals and hashCode use exactly the five constructor values, so
 * stops that differ only in the mark are equal and hash alike. StopBusStop builds its own equality
 * on top of this.
 */
package com.android.BuergerBus.db.entity;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A bus stop with its position and mandatory flag. The on-demand flag is only a display mark and
 * takes no part in equality.
 */
public class BusStop implements HasIdAndName {

    private long id;
    private String name;
    private double latitude;
    private double longitude;
    private boolean mandatory;
    /**
     * Not set by the constructor; stays false until setHasOnDemandStops is called.
     */
    private boolean hasOnDemandStops;

    public BusStop(long id, String name, double latitude, double longitude, boolean mandatory) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.mandatory = mandatory;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean hasOnDemandStops() {
        return hasOnDemandStops;
    }

    public void setHasOnDemandStops(boolean hasOnDemandStops) {
        this.hasOnDemandStops = hasOnDemandStops;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BusStop busStop = (BusStop) o;

        // EqualsBuilder compares doubles by their bit patterns, so 0.0 and -0.0 differ and NaN
        // equals NaN.
        return new EqualsBuilder().append(id, busStop.id).append(name, busStop.name).append(latitude, busStop.latitude).append(longitude, busStop.longitude).append(mandatory, busStop.mandatory).isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal stops always get equal hashes; 17 and 37
        // are the builder's start value and multiplier.
        return new HashCodeBuilder(17, 37).append(id).append(name).append(latitude).append(longitude).append(mandatory).toHashCode();
    }
}
