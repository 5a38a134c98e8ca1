/*
 * Retrofit interface that posts a serial-key DTO to the check_key endpoint, sending the API key in
 * the X-Api-Key header, and returns a Call for the parsed validity response.
 */
package com.android.BuergerBus.onDemandStops.rest;

import com.android.BuergerBus.onDemandStops.rest.model.SerialDto;
import com.android.BuergerBus.onDemandStops.rest.model.SerialResponseDto;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface SerialService {

    @POST("/api/check_key")
    Call<SerialResponseDto> checkSerialKey(
            @Header("X-Api-Key") String apiKey,
            @Body SerialDto dto);
}
