/*
 * Keeps a temporary table of on-demand bus stops in step with a server. onCreate opens four
 * database adapters, empties the table and builds a repeating Runnable, and onStartCommand posts
 * that Runnable on the service's Handler at once. Each run reads the server URL and API key from
 * the options table, fetches the stop list asynchronously through Retrofit, rewrites the table via
 * createTmpTable, broadcasts BROADCAST_ACTION and posts itself again. All runs share the adapters
 * and the Handler, and onDestroy closes the adapters and removes any pending run.
 */
package com.android.BuergerBus.onDemandStops.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.BuergerBus.db.adapter.OptionsDbAdapter;
import com.android.BuergerBus.db.adapter.RouteDbAdapter;
import com.android.BuergerBus.db.adapter.StopDbAdapter;
import com.android.BuergerBus.db.adapter.TmpOnDemandStopDbAdapter;
import com.android.BuergerBus.db.entity.Route;
import com.android.BuergerBus.db.entity.StopBusStop;
import com.android.BuergerBus.onDemandStops.rest.OnDemandStopService;
import com.android.BuergerBus.onDemandStops.rest.RestClient;
import com.android.BuergerBus.onDemandStops.rest.model.ListOnDemandStopResponseDto;
import com.android.BuergerBus.onDemandStops.rest.model.OnDemandStopDto;

import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OnDemandStopsUpdateSchedulerService extends Service {

    private static final String TAG = "OnDemandStopsUSS";

    /**
     * Action of the broadcast sent after every rewrite of the temporary table, including the empty
     * rewrite done in onCreate, so listeners can reload the stops.
     */
    public final static String BROADCAST_ACTION = "com.android.BuergerBus.onDemandStops.OnDemandStopsUpdated";

    private RouteDbAdapter routeDbAdapter;
    private StopDbAdapter stopDbAdapter;
    private TmpOnDemandStopDbAdapter tmpOnDemandStopDbAdapter;
    private OptionsDbAdapter optionsDbAdapter;

    /**
     * Delay from a reply or failure to the next run; also used when a run finds an adapter closed.
     */
    public static final int QUERY_DELAY_MILLIS = 1000 * 60; // 60 seconds

    /**
     * Created with the service, so queued runs and their reposts execute on the looper of the
     * thread that created it.
     */
    private final Handler handler = new Handler();
    private Runnable queryOnDemandStops;
    /**
     * Set only by onDestroy; a run that reaches the closed-adapter branch after onDestroy sees it
     * and does not post itself again.
     */
    private boolean destroyed;

    @Override
    public void onCreate() {
        Log.i(TAG, "OnDemandStopsUpdateSchedulerService onCreate");

        routeDbAdapter = new RouteDbAdapter(this).open();
        stopDbAdapter = new StopDbAdapter(this).open();
        tmpOnDemandStopDbAdapter = new TmpOnDemandStopDbAdapter(this).open();
        optionsDbAdapter = new OptionsDbAdapter(this).open();

        // Must come after the open() calls, because createTmpTable does nothing while any adapter
        // is closed; the empty list leaves the table empty and the broadcast tells listeners no
        // on-demand stops are known yet.
        clearTmpTable();

        setupQueryOnDemandStops();
    }

    @Override
    public void onDestroy() {
        routeDbAdapter.close();
        stopDbAdapter.close();
        tmpOnDemandStopDbAdapter.close();
        optionsDbAdapter.close();

        destroyed = true;
        handler.removeCallbacks(queryOnDemandStops);
    }

    /**
     * Kick starts the scheduler immediately. The scheduler then:
     * - queries the on demand stops url
     * - clears the tmp table and saves the new data there
     * - broadcasts an intent that tells the application that the stops were updated
     * - repeat
     *
     * @param intent  not used
     * @param flags   not used
     * @param startId not used
     * @return always returns 0
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing first means repeated start commands restart the loop instead of adding a second
        // chain of runs; the delay of 0 runs it on the next pass of the Handler's queue.
        handler.removeCallbacks(queryOnDemandStops);
        handler.postDelayed(queryOnDemandStops, 0);

        return 0;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void clearTmpTable() {
        createTmpTable(Collections.<OnDemandStopDto>emptyList());
        broadcastUpdate();
    }

    private void setupQueryOnDemandStops() {
        queryOnDemandStops = new Runnable() {
            public void run() {
                Log.v(TAG, "scheduler running");

                // With an adapter closed the run is retried after the normal delay, unless the
                // service was destroyed, instead of touching the database.
                if (!databasesOpen()) {
                    Log.e(TAG, "Aborting scheduler because not all database adapters are open.");
                    if (!destroyed) {
                        handler.postDelayed(queryOnDemandStops, QUERY_DELAY_MILLIS);
                    }
                    return;
                }

                final OnDemandStopService onDemandStopService;
                try {
                    // The client is rebuilt on every run, so a changed server URL option takes
                    // effect on the next query; an IllegalArgumentException here is logged as an
                    // invalid URL.
                    onDemandStopService = new RestClient(getUrl()).getOnDemandStopService();
                } catch (IllegalArgumentException iae) {
                    Log.e(TAG, "Kann keine Verbindung zum Server aufbauen, URL ung\u00fcltig.");
                    return;
                }

                // enqueue returns at once and the callbacks below post the next run, so the delay
                // counts from when the reply arrives, not from when the query started.
                Call<ListOnDemandStopResponseDto> call = onDemandStopService.listOnDemandStops(getApiKey());
                call.enqueue(new Callback<ListOnDemandStopResponseDto>() {
                    @Override
                    public void onResponse(Call<ListOnDemandStopResponseDto> call, Response<ListOnDemandStopResponseDto> response) {
                        if (response.body() == null) {
                            Log.e(TAG, "response body was null, aborting");
                            return;
                        }

                        // The whole table is replaced by the stops in this reply.
                        createTmpTable(response.body().getData());
                        broadcastUpdate();
                        handler.postDelayed(queryOnDemandStops, QUERY_DELAY_MILLIS);
                    }

                    @Override
                    public void onFailure(Call<ListOnDemandStopResponseDto> call, Throwable t) {
                        Log.e(TAG, "Fehler beim Aufruf der REST-Schnittstelle " + call.request().url());
                        t.printStackTrace();
                        handler.postDelayed(queryOnDemandStops, QUERY_DELAY_MILLIS);
                    }
                });
            }
        };
    }

    private String getApiKey() {
        return optionsDbAdapter.getStringOption("option_api_key");
    }

    private String getUrl() {
        return optionsDbAdapter.getStringOption("option_server_url");
    }

    private void broadcastUpdate() {
        final Intent intent = new Intent(BROADCAST_ACTION);
        sendBroadcast(intent);
    }

    /**
     * Replaces the table with the stop ids matching onDemandStops. Each DTO resolves in two steps,
     * route name to Route, then route id, bus stop name, hour and minute to StopBusStop, and a DTO
     * failing either step is skipped. Example: three DTOs where one names an unknown route and two
     * resolve to the same stop leave one row.
     */
    private void createTmpTable(List<OnDemandStopDto> onDemandStops) {
        Log.d(TAG, "createTmpTable");

        if (!databasesOpen()) {
            Log.e(TAG, "Aborting createTmpTable because not all database adapters are open.");
            return;
        }

        // Old rows go first, so stops missing from the new list disappear.
        tmpOnDemandStopDbAdapter.cleanup();

        for (OnDemandStopDto stop : onDemandStops) {
            final String routeName = stop.getRouteName();
            final Route route = routeDbAdapter.getRouteByName(routeName);
            if (route == null) {
                Log.d(TAG, "Skipping route " + stop.getRouteName() + " because no route with this name is known on this device.");
                continue;
            }

            final StopBusStop stopBusStop = stopDbAdapter.fetchStopWithBusstopName(route.getId(), stop.getBusstopName(), stop.getHour(), stop.getMinute());
            if (stopBusStop == null) {
                Log.e(TAG, "Bus stop with name: " + stop.getBusstopName()
                        + " not found! Cannot save on demand stop, skipping!");
                continue;
            }

            final long stopId = stopBusStop.getStop().getId();
            // Several DTOs mapping to one stop still produce a single row.
            if (!tmpOnDemandStopDbAdapter.exists(stopId)) {
                tmpOnDemandStopDbAdapter.create(stopId);
            }
        }
    }

    /**
     * Checks in a fixed order and returns at the first closed adapter, so only that one is logged.
     */
    private boolean databasesOpen() {
        if (!routeDbAdapter.isOpen()) {
            Log.e(TAG, "RouteDbAdapter is not open!");
            return false;
        }
        if (!stopDbAdapter.isOpen()) {
            Log.e(TAG, "StopDbAdapter is not open!");
            return false;
        }
        if (!tmpOnDemandStopDbAdapter.isOpen()) {
            Log.e(TAG, "TmpOnDemandStopDbAdapter is not open!");
            return false;
        }
        if (!optionsDbAdapter.isOpen()) {
            Log.e(TAG, "OptionsDbAdapter is not open!");
            return false;
        }
        return true;
    }
}
