/*
 * Retrofit interface that requests a driving route for the given coordinates path segment, sending
 * an X-API-Key header, and returns a Call for the OSRM-style response.
 */
package com.android.BuergerBus.openStreetMap.rest;

import com.android.BuergerBus.openStreetMap.rest.model.OsrmDto;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

public interface RequestRouteService {
    @GET("route/v1/driving/{coordinates}")
    Call<OsrmDto> getRoute(@Path("coordinates") String coordinates, @Header("X-API-Key") String apiKey);
}
