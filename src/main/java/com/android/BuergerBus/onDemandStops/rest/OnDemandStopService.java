package com.android.BuergerBus.onDemandStops.rest;

import com.android.BuergerBus.onDemandStops.rest.model.ListOnDemandStopResponseDto;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;

public interface OnDemandStopService {
    /**
     * The list of stops comes back in the response's data field.
     */
    @GET("/api/on_demand_stops")
    Call<ListOnDemandStopResponseDto> listOnDemandStops(@Header("X-Api-Key") String apiKey);
}
