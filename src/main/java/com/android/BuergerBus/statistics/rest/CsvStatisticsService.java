/*
 * Retrofit definition of the statistics upload: a POST to /api/csv_statistics with the API key in
 * the X-Api-Key header and one wrapped CSV file as the body.
 */
package com.android.BuergerBus.statistics.rest;

import com.android.BuergerBus.statistics.rest.model.CsvStatisticRequestDto;
import com.android.BuergerBus.statistics.rest.model.CsvStatisticResponseDto;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface CsvStatisticsService {

    @POST("/api/csv_statistics")
    Call<CsvStatisticResponseDto> upload(@Header("X-Api-Key") String apiKey, @Body CsvStatisticRequestDto request);
}
