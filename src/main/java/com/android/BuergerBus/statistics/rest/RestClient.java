package com.android.BuergerBus.statistics.rest;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Client for the statistics upload to the app's own server. The base URL comes from the caller
 * (option_server_url); Retrofit throws IllegalArgumentException for a URL it cannot use.
 */
public class RestClient {
    private final Retrofit retrofit;

    public RestClient(String baseUrl) {
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(createHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                // Callbacks of enqueue run on the main thread, as the callers expect.
                .callbackExecutor(new Executor() {
                    private final Handler handler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                })
                .build();
    }

    private OkHttpClient createHttpClient() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS);

        return clientBuilder.build();
    }

    public CsvStatisticsService getCsvStatisticsService() {
        return retrofit.create(CsvStatisticsService.class);
    }
}
