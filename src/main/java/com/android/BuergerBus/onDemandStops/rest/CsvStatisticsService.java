package com.android.BuergerBus.onDemandStops.rest;

import com.android.BuergerBus.onDemandStops.rest.model.CsvStatisticRequestDto;
import com.android.BuergerBus.onDemandStops.rest.model.CsvStatisticResponseDto;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Defines the {@link retrofit2} service for uploading {@link com.android.BuergerBus.db.model.CsvStatistic}s to the server.
 */
public interface CsvStatisticsService {

    /**
     * The leading slash makes Retrofit resolve the path from the host root, dropping any path in
     * the base URL.
     */
    @POST("/api/csv_statistics")
    Call<CsvStatisticResponseDto> upload(@Header("X-Api-Key") String apiKey, @Body CsvStatisticRequestDto csvStatisticDto);
}
