package com.android.BuergerBus.statistics.rest;

/**
 * Client for the statistics upload to the app's own server; it is built like the on-demand stop
 * client, with the base URL from the caller (option_server_url).
 */
public class RestClient extends com.android.BuergerBus.onDemandStops.rest.RestClient {

    public RestClient(String baseUrl) {
        super(baseUrl);
    }

    public CsvStatisticsService getCsvStatisticsService() {
        return retrofit.create(CsvStatisticsService.class);
    }
}
