package com.android.BuergerBus.onDemandStops.rest;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Client for the app's own server. The base URL comes from the caller (option_server_url);
 * Retrofit throws IllegalArgumentException for a URL it cannot use, and callers rely on that.
 */
public class RestClient {
    protected final Retrofit retrofit;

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

    public OnDemandStopService getOnDemandStopService() {
        return retrofit.create(OnDemandStopService.class);
    }

    public BusStopService getBusStopService() {
        return retrofit.create(BusStopService.class);
    }

    public RouteService getRouteService() {
        return retrofit.create(RouteService.class);
    }

    public PingService getPingService() {
        return retrofit.create(PingService.class);
    }
}
