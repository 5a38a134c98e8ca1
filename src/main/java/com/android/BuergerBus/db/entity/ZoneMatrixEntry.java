/*
 * Mutable row linking two zones by id with a distance, a priority and a tariff id. Every field has
 * a getter and a setter, so an instance can be edited in place after construction and nothing
 * checks the values.
 */
package com.android.BuergerBus.db.entity;

public class ZoneMatrixEntry {

    private long id;
    /**
     * These hold zone identifiers only; ZoneMatrixTariffZone has the same row shape with Zone and
     * Tariff objects in place of the ids.
     */
    private long zone1Id;
    private long zone2Id;
    private long distance;
    private long priority;
    private long tariffId;

    public ZoneMatrixEntry(long id, long zone1Id, long zone2Id, long distance, long priority, long tariffId) {
        this.id = id;
        this.zone1Id = zone1Id;
        this.zone2Id = zone2Id;
        this.distance = distance;
        this.priority = priority;
        this.tariffId = tariffId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getZone1Id() {
        return zone1Id;
    }

    public void setZone1Id(long zone1Id) {
        this.zone1Id = zone1Id;
    }

    public long getZone2Id() {
        return zone2Id;
    }

    public void setZone2Id(long zone2Id) {
        this.zone2Id = zone2Id;
    }

    public long getDistance() {
        return distance;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public long getPriority() {
        return priority;
    }

    public void setPriority(long priority) {
        this.priority = priority;
    }

    public long getTariffId() {
        return tariffId;
    }

    public void setTariffId(long tariffId) {
        this.tariffId = tariffId;
    }
}
