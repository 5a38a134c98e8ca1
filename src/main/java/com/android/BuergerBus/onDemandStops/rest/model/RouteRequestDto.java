/*
 * Request body for RouteService that nests the route under the field route.
 */
package com.android.BuergerBus.onDemandStops.rest.model;

public class RouteRequestDto {
    private RouteDto route;

    public RouteRequestDto(RouteDto route){
        this.route = route;
    }
}
