/*
 * Retrofit call that posts a bus stop, wrapped in BusStopRequestDto, with the API key in the
 * X-Api-Key header, and reads the answer as a BusStopDto.
 */
package com.android.BuergerBus.onDemandStops.rest;

import com.android.BuergerBus.onDemandStops.rest.model.BusStopDto;
import com.android.BuergerBus.onDemandStops.rest.model.BusStopRequestDto;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface BusStopService {
    @POST("/api/busstops")
    Call<BusStopDto> updateBusstop(@Header("X-Api-Key") String apiKey, @Body BusStopRequestDto busStopRequest);
}
