/*
 * Bundles a Route's name and weekdays with a list of stops into one object; toString gives a short
 * summary of it.
 */
package com.android.BuergerBus.onDemandStops.rest.model;

import com.android.BuergerBus.db.entity.Route;

import java.util.Arrays;
import java.util.List;

public class RouteDto {
    private long id;

    private String name;

    /**
     * Monday at index 0 to Sunday at index 6, as in Route.
     */
    private boolean[] weekdays;

    private List<StopDto> stops;

    /**
     * id is not copied from the route and stays 0. weekdays is the route's own array, not a copy.
     */
    public RouteDto(Route route, List<StopDto> stops) {
        this.name = route.getName();
        this.weekdays = route.getWeekdays();
        this.stops = stops;
    }

    @Override
    public String toString() {
        // Gives only the number of stops, and 0 for a null list.
        return "RouteDto{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", weekdays=" + Arrays.toString(weekdays) +
                ", stops=" + (stops == null ? 0 : stops.size()) +
                '}';
    }
}
