package com.android.BuergerBus.db.entity;

/**
 * A tariff zone that bus stops belong to.
 */
public class Zone implements HasIdAndName {

    private long id;
    private String name;

    public Zone(long id, String name) {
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
}
