/*
 * A route's stop as sent to the server, copied from a Stop entity.
 */
package com.android.BuergerBus.onDemandStops.rest.model;

import com.android.BuergerBus.db.entity.Stop;

public class StopDto {
    private long id;

    private int hour;

    private int minute;

    private long busstop_id;

    private boolean on_demand;

    /**
     * The bus stop id comes from the caller, not from the stop.
     */
    public StopDto(Stop stop, long busStopId){
        this.id = stop.getId();
        this.hour = stop.getHour();
        this.minute = stop.getMinute();
        this.busstop_id = busStopId;
        this.on_demand = stop.isOnDemand();
    }
}
