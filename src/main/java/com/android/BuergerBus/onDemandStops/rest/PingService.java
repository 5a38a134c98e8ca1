/*
 * Retrofit GET on /api/ping with the API key, reading the body as a String.
 */
package com.android.BuergerBus.onDemandStops.rest;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;

public interface PingService {
    @GET("/api/ping")
    Call<String> ping(@Header("X-Api-Key") String apiKey);
}
