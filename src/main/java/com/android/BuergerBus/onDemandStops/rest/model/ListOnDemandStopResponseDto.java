/*
 * Answer of the on-demand stop list call, with the stops held in the field data.
 */
package com.android.BuergerBus.onDemandStops.rest.model;

import java.util.List;

public class ListOnDemandStopResponseDto {
    private List<OnDemandStopDto> data;

    @Override
    public String toString() {
        return "ListOnDemandStopResponse{" +
                "data=" + data +
                '}';
    }

    public List<OnDemandStopDto> getData() {
        return data;
    }
}
