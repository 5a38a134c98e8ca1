package com.android.BuergerBus.openStreetMap.rest.model;

/**
 * One waypoint of a routing-service answer; nothing reads its fields yet.
 */
public class Waypoint {
}
