/*
 * Holds a routing response: a status code, an array of routes and an array of waypoints, each with
 * a plain getter and setter.
 */
package com.android.BuergerBus.openStreetMap.rest.model;

public class OsrmDto {
    private String code;
    private OsrmRoute[] routes;
    private Waypoint[] waypoints;

    // Getter and Setter for 'code'
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    // Getter and Setter for 'routes'
    public OsrmRoute[] getRoutes() {
        return routes;
    }

    public void setRoutes(OsrmRoute[] routes) {
        this.routes = routes;
    }

    // Getter and Setter for 'waypoints'
    public Waypoint[] getWaypoints() {
        return waypoints;
    }

    public void setWaypoints(Waypoint[] waypoints) {
        this.waypoints = waypoints;
    }

    /**
     * routes must be non-null and numberInArray in range; otherwise Java throws a
     * NullPointerException or an ArrayIndexOutOfBoundsException here.
     */
    public float getDuration(int numberInArray) {
        return routes[numberInArray].getDuration();
    }






}
