/*
 * Retrofit calls for on-demand stops, all sending the API key in the X-Api-Key header. They list,
 * book and delete bookings at the same path, /api/on_demand_stops, told apart by HTTP method.
 * Delete names the booking by route, bus stop, hour and minute as query parameters, not by an id.
 */
package com.android.BuergerBus.onDemandStops.rest;

import com.android.BuergerBus.onDemandStops.rest.model.ListOnDemandStopResponseDto;
import com.android.BuergerBus.onDemandStops.rest.model.RegisteredOnDemandStopDto;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface OnDemandStopService {
    /**
     * The answer is a wrapper whose data list holds the stops.
     */
    @GET("/api/on_demand_stops")
    Call<ListOnDemandStopResponseDto> listOnDemandStops(@Header("X-Api-Key") String apiKey);

    /**
     * Books an on-demand stop; the server answers with the stored booking.
     */
    @POST("/api/on_demand_stops")
    Call<RegisteredOnDemandStopDto> uploadOnDemandStop(@Header("X-Api-Key") String apiKey,
                                                       @Body RegisteredOnDemandStopDto onDemandStop);

    /**
     * Removes today's bookings of the route at this bus stop and time.
     */
    @DELETE("/api/on_demand_stops")
    Call<Void> deleteOnDemandStop(@Header("X-Api-Key") String apiKey, @Query("routeName") String routeName,
                                  @Query("busstopName") String busstopName, @Query("hour") int hour,
                                  @Query("minute") int minute);
}
