/*
 * Request body for BusStopService that nests the bus stop under the field busstop.
 */
package com.android.BuergerBus.onDemandStops.rest.model;

public class BusStopRequestDto {
    private BusStopDto busstop;

    public BusStopDto getBusstop() {
        return busstop;
    }
    public BusStopRequestDto(BusStopDto busstop){
        this.busstop = busstop;
    }
}
