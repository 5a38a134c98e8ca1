/*
 * Pairs two Zone objects with a distance, a priority and a Tariff object, the object-holding
 * counterpart of the id-based ZoneMatrixEntry. Every field is mutable through its setter, and the
 * constructor stores the passed references as they are, without null checks, so a null zone or
 * tariff stays null.
 */
package com.android.BuergerBus.db.entity;

public class ZoneMatrixTariffZone {

    private Zone zone1;
    private Zone zone2;
    private long distance;
    private long priority;
    private Tariff tariff;

    public ZoneMatrixTariffZone(Zone zone1, Zone zone2, long distance, long priority, Tariff tariff) {
        this.zone1 = zone1;
        this.zone2 = zone2;
        this.distance = distance;
        this.priority = priority;
        this.tariff = tariff;
    }

    public Zone getZone1() {
        return zone1;
    }

    public void setZone1(Zone zone1) {
        this.zone1 = zone1;
    }

    public Zone getZone2() {
        return zone2;
    }

    public void setZone2(Zone zone2) {
        this.zone2 = zone2;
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

    public Tariff getTariff() {
        return tariff;
    }

    public void setTariff(Tariff tariff) {
        this.tariff = tariff;
    }
}
