/*
 * Holds one scheduled stop: its time as hour and minute, its route and bus stop ids, an audio file
 * name, an on-demand flag and, for booked on-demand stops, a passenger name, count and notes.
 * Equality and hashing come from Apache Commons Lang builders over the id, time, route and stop
 * fields, so two separately built Stops with the same values compare equal.
 */
package com.android.BuergerBus.db.entity;

import android.annotation.SuppressLint;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Stop {

    private long id;
    private int hour;
    private int minute;
    private long routeId;
    private long busStopId;
    private String audioFile;
    private boolean onDemand;
    /**
     * Booking fields default to empty text and 0, so the seven-argument constructor leaves the
     * strings non-null.
     */
    private String passengerName = "";
    private int passengerCount;
    private String notes = "";

    public Stop(long id, int hour, int minute, long routeId, long busStopId, String audioFile, boolean onDemand) {
        this.id = id;
        this.hour = hour;
        this.minute = minute;
        this.routeId = routeId;
        this.busStopId = busStopId;
        this.audioFile = audioFile;
        this.onDemand = onDemand;
    }

    /**
     * With the booking of an on-demand stop: passenger name, passenger count and notes.
     */
    public Stop(long id, int hour, int minute, long routeId, long busStopId, String audioFile, boolean onDemand,
                String passengerName, int passengerCount, String notes) {
        // Sets the shared fields first, then overwrites the booking defaults with the passed
        // values, which are stored even when null.
        this(id, hour, minute, routeId, busStopId, audioFile, onDemand);
        this.passengerName = passengerName;
        this.passengerCount = passengerCount;
        this.notes = notes;
    }

    public long getId() {
        return id;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public long getRouteId() {
        return routeId;
    }

    public long getBusStopId() {
        return busStopId;
    }

    public String getAudioFile() {
        return audioFile;
    }

    public boolean isOnDemand() {
        return onDemand;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public int getPassengerCount() {
        return passengerCount;
    }

    public String getNotes() {
        return notes;
    }

    @SuppressLint("DefaultLocale")
    public String getFormattedTime() {
        // Zero-pads both parts to two digits, e.g. hour 7 and minute 5 give "07:05".
        return String.format("%02d:%02d", hour, minute);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Stop stop = (Stop) o;

        // Passenger name, count, notes and audio file take no part, so a booked and an unbooked
        // copy of the same stop are equal.
        return new EqualsBuilder().append(id, stop.id).append(hour, stop.hour).append(minute, stop.minute).append(routeId, stop.routeId).append(busStopId, stop.busStopId).append(onDemand, stop.onDemand).isEquals();
    }

    @Override
    public int hashCode() {
        // Builds the hash from seeds 17 and 37 over the id, time, route, stop, audio and flag
        // fields; booking fields do not take part.
        return new HashCodeBuilder(17, 37).append(id).append(hour).append(minute).append(routeId).append(busStopId).append(audioFile).append(onDemand).toHashCode();
    }
}
