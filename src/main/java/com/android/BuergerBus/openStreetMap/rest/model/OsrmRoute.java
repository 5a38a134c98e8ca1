package com.android.BuergerBus.openStreetMap.rest.model;

/**
 * One route of a routing-service answer; only its duration is read.
 */
public class OsrmRoute {
    /**
     * Travel time in seconds.
     */
    private float duration;

    public float getDuration() {
        return duration;
    }
}
