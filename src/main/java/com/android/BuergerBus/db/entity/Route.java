package com.android.BuergerBus.db.entity;

/**
 * A route with the weekdays it runs on, Monday first.
 */
public class Route {

    private long id;
    private String name;
    private boolean[] weekdays;

    public Route(long id, String name, boolean monday, boolean tuesday, boolean wednesday, boolean thursday,
                 boolean friday, boolean saturday, boolean sunday) {
        this.id = id;
        this.name = name;
        this.weekdays = new boolean[]{monday, tuesday, wednesday, thursday, friday, saturday, sunday};
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Monday at index 0 to Sunday at index 6. */
    public boolean[] getWeekdays() {
        return weekdays;
    }
}
