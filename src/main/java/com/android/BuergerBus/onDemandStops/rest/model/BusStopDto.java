/*
 * Bus stop as sent to and read from the bus stop service: name and coordinates copied from a
 * BusStop entity, plus an id.
 */
package com.android.BuergerBus.onDemandStops.rest.model;

import com.android.BuergerBus.db.entity.BusStop;

public class BusStopDto {
    private long id;

    private String name;

    private double latitude;

    private double longitude;

    /**
     * The constructor does not set id, so it stays 0 for objects built here.
     */
    public BusStopDto(BusStop busStop){
        this.name = busStop.getName();
        this.latitude = busStop.getLatitude();
        this.longitude = busStop.getLongitude();
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        return "BusStopDto{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
