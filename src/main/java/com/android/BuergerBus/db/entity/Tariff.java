package com.android.BuergerBus.db.entity;

/**
 * A tariff that prices and zone matrix entries refer to. NONE stands for "no tariff" (id -1).
 */
public class Tariff implements HasIdAndName {

    public static final Tariff NONE = new Tariff(ZoneInfo.NO_TARIFF, "");

    private long id;
    private String name;

    public Tariff(long id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Shown as the entry of the tariff spinner. */
    @Override
    public String toString() {
        return name;
    }
}
