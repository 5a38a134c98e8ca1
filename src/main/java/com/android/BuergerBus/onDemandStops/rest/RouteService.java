/*
 * Retrofit call that posts a route, wrapped in RouteRequestDto, with the API key header, and reads
 * the answer as a RouteDto.
 */
package com.android.BuergerBus.onDemandStops.rest;

import com.android.BuergerBus.onDemandStops.rest.model.RouteDto;
import com.android.BuergerBus.onDemandStops.rest.model.RouteRequestDto;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface RouteService {
    @POST("/api/routes")
    Call<RouteDto> updateRoute(@Header("X-Api-Key") String apiKey, @Body RouteRequestDto route);
}
