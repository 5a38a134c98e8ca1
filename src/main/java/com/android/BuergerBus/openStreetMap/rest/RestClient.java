/*
 * Builds one Retrofit instance with a Gson converter and an OkHttp client that has long timeouts,
 * then exposes the route service created from it. The base URL is read once, at construction, from
 * the osrm.url system property, with a built-in default, so the property must be set before a
 * RestClient is created.
 */
package com.android.BuergerBus.openStreetMap.rest;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClient {
    /**
     * System property that replaces the base URL of the routing service, e.g.
     * -Dosrm.url=http://127.0.0.1:8080/ for the replacement server.
     */
    public static final String BASE_URL_PROPERTY = "osrm.url";

    private RequestRouteService requestRouteService;

    public RestClient() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL_PROPERTY, "https://routing.example/"))
                .client(createHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        requestRouteService = retrofit.create(RequestRouteService.class);
    }

    /**
     * Connect waits up to 120 seconds, and reads and writes up to 180 seconds each, before the
     * call fails.
     */
    private OkHttpClient createHttpClient() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS)
                .writeTimeout(180, TimeUnit.SECONDS);

        return clientBuilder.build();
    }

    /**
     * Returns the same service instance on every call; a new RestClient is needed to pick up a
     * changed base URL.
     */
    public RequestRouteService getRequestRouteService() {
        return requestRouteService;
    }


}
