/*
 * Lets the user configure the on-demand-stops server and the statistics upload, and pushes the
 * local bus stops and routes to that server over REST. The checkboxes and the upload period are
 * written to the options table as soon as they change. The server URL and API key are written only
 * when the screen is left through saveAndFinish. A ping sets connectivityState and decides whether
 * the upload button is enabled, and onBackPressed reads that state to decide whether to ask before
 * saving. Uploading runs in two asynchronous phases: first every distinct bus stop, collecting
 * server ids in serverBusStopIds, then every route, whose stops are sent with those ids.
 */
package com.android.BuergerBus.activities.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.BuergerBus.R;
import com.android.BuergerBus.db.adapter.OptionsDbAdapter;
import com.android.BuergerBus.db.adapter.RouteDbAdapter;
import com.android.BuergerBus.db.adapter.StopDbAdapter;
import com.android.BuergerBus.db.entity.BusStop;
import com.android.BuergerBus.db.entity.Route;
import com.android.BuergerBus.db.entity.StopBusStop;
import com.android.BuergerBus.onDemandStops.rest.BusStopService;
import com.android.BuergerBus.onDemandStops.rest.PingService;
import com.android.BuergerBus.onDemandStops.rest.RestClient;
import com.android.BuergerBus.onDemandStops.rest.RouteService;
import com.android.BuergerBus.onDemandStops.rest.model.BusStopDto;
import com.android.BuergerBus.onDemandStops.rest.model.BusStopRequestDto;
import com.android.BuergerBus.onDemandStops.rest.model.RouteDto;
import com.android.BuergerBus.onDemandStops.rest.model.RouteRequestDto;
import com.android.BuergerBus.onDemandStops.rest.model.StopDto;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NetworkSettingsActivity extends Activity
{
    private static final String TAG = "NetworkSettings";

    private OptionsDbAdapter optionsDbAdapter;
    private RouteDbAdapter routeDbAdapter;
    private StopDbAdapter stopDbAdapter;

    private EditText serverUrl;
    private EditText apiKey;

    private Button btnUploadRoutes;

    /**
     * Server-side id of each uploaded bus stop, keyed by stop name. It is cleared before every
     * upload run, and its size is how the bus stop callbacks tell that all stops are done.
     */
    private Map<String, Long> serverBusStopIds = new ConcurrentHashMap<>();
    private LinearLayout serverSettingsLayout;
    /**
     * Result of the last ping. It starts as NOT_CHECKED each time the activity is created and is
     * read only by onBackPressed.
     */
    private ConnectivityState connectivityState = ConnectivityState.NOT_CHECKED;

    /**
     * The order of the constants matters, because setupUploadCsvPeriod uses ordinal and spinner
     * position interchangeably, so it must match the order of the spinner entries.
     */
    public enum UploadPeriod
    {
        DAILY, WEEKLY, MONTHLY
    }

    private enum ConnectivityState
    {
        NOT_CHECKED, SUCCESS, FAILURE
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.v(TAG, "Creating!");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.network_settings);
        // The three adapters stay open while the activity is visible; they are closed in onStop
        // and reopened in onRestart.
        optionsDbAdapter = new OptionsDbAdapter(this).open();
        routeDbAdapter = new RouteDbAdapter(this).open();
        stopDbAdapter = new StopDbAdapter(this).open();

        setupServerUrlEditText();
        setupApiKeyEditText();
        setupUploadRoutesButton();
        setupCheckConnectivityButton();
        setupServerSettingsLayout();
        setupUseServerCheckbox();
        setupUploadCsvCheckbox();
        setupUploadCsvPeriod();
    }

    private void setupServerSettingsLayout()
    {
        serverSettingsLayout = ((LinearLayout) findViewById(R.id.layout_server_settings));
        boolean useServerSettings = optionsDbAdapter.getBooleanOption("option_on_demand_stops_use_server");
        // INVISIBLE hides the server fields but keeps their space in the layout.
        serverSettingsLayout.setVisibility(useServerSettings ? View.VISIBLE : View.INVISIBLE);
    }

    private void setupUseServerCheckbox()
    {
        CheckBox useServerCheckbox = (CheckBox) findViewById(R.id.cb_use_server_on_demand);
        // The checked state is restored before the listener is attached, so restoring it does not
        // write the option back.
        useServerCheckbox.setChecked(optionsDbAdapter.getBooleanOption("option_on_demand_stops_use_server"));
        useServerCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                optionsDbAdapter.updateOption("option_on_demand_stops_use_server", isChecked);
                serverSettingsLayout.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    private void setupUploadCsvCheckbox()
    {
        CheckBox uploadStatisticsCheckbox = (CheckBox) findViewById(R.id.cb_upload_statistics);
        uploadStatisticsCheckbox.setChecked(optionsDbAdapter.getBooleanOption("option_statistics_upload"));
        uploadStatisticsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                optionsDbAdapter.updateOption("option_statistics_upload", isChecked);
            }
        });
    }

    private void setupUploadCsvPeriod()
    {
        Spinner spinner = (Spinner) findViewById(R.id.sp_upload_period);
        // The stored name is turned into a spinner index, for example WEEKLY gives ordinal 1 and
        // selects the second entry; valueOf throws if the stored text is not exactly one of the
        // three names.
        spinner.setSelection(UploadPeriod.valueOf(optionsDbAdapter.getStringOption("option_statistics_upload_period")).ordinal());
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The position is mapped back to a name, so picking index 2 stores MONTHLY.
                optionsDbAdapter.updateOption("option_statistics_upload_period", UploadPeriod.values()[position].name());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
    }

    @Override
    public void onRestart()
    {
        Log.v(TAG, "Restarting!");
        super.onRestart();
        // onRestart follows onStop, so this reopens the adapters closed there before the screen is
        // used again.
        optionsDbAdapter.open();
        routeDbAdapter.open();
        stopDbAdapter.open();
    }

    @Override
    public void onStop()
    {
        Log.v(TAG, "Stopping!");
        super.onStop();
        // Closing here pairs with the reopening in onRestart; the adapters must not be used
        // between the two calls.
        stopDbAdapter.close();
        optionsDbAdapter.close();
        routeDbAdapter.close();
    }

    private void setupUploadRoutesButton()
    {
        btnUploadRoutes = (Button) findViewById(R.id.btn_upload_routes);
        // Uploading stays disabled until a ping succeeds, and a new instance always starts
        // disabled, even if an earlier check passed.
        btnUploadRoutes.setEnabled(false);
        btnUploadRoutes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing the ids first makes the completion count in uploadBusStop start from
                // zero for this run; otherwise ids left from an earlier run would make it complete
                // too early.
                serverBusStopIds.clear();
                uploadBusStopsAndRoutes();
            }
        });
    }

    private void setupCheckConnectivityButton()
    {
        Button button = (Button) findViewById(R.id.btn_check_connectivity);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pingServer();
            }
        });
    }

    /**
     * Phase one of the upload sends each distinct bus stop used by any route. The routes
     * themselves are uploaded from the callback of whichever bus stop response completes the set.
     * If no route has any stop, no request is made and no route is uploaded.
     */
    private void uploadBusStopsAndRoutes()
    {
        final List<Route> routes = routeDbAdapter.fetchAllAsList();
        Set<BusStop> busStopsToUpload = getBusStopsToUpload(routes);
        // The total is fixed before any request, so every callback compares against the same
        // count.
        int numBusStops = busStopsToUpload.size();
        for (final BusStop busStop : busStopsToUpload)
        {
            uploadBusStop(busStop, routes, numBusStops);
        }
    }

    /**
     * Phase two is called only once serverBusStopIds holds an id for every stop. Each route's
     * stops are fetched in route order and sent as StopDto objects carrying the server ids.
     */
    private void uploadRoutes(final List<Route> routes)
    {
        for (Route route : routes)
        {
            List<StopBusStop> stopBusStops = stopDbAdapter.fetchStopsWithRouteOrderedAsList(route.getId());
            uploadRoute(route, getStopList(stopBusStops));
        }
    }

    /**
     * Routes sharing stops add them once, for example a route with stops A, B and another with B,
     * C yield the set {A, B, C}, so three bus stop requests are made.
     */
    private Set<BusStop> getBusStopsToUpload(List<Route> routes)
    {
        Set<BusStop> busStopsToUpload = new HashSet<>();
        for (Route route : routes)
        {
            List<StopBusStop> stopBusStops = stopDbAdapter.fetchStopsWithRouteOrderedAsList(route.getId());
            for (StopBusStop stopBusStop : stopBusStops)
            {
                busStopsToUpload.add(stopBusStop.getBusStop());
            }
        }
        return busStopsToUpload;
    }

    private List<StopDto> getStopList(List<StopBusStop> stopBusStops)
    {
        List<StopDto> stopDtos = new ArrayList<>();
        for (StopBusStop stopBusStop : stopBusStops)
        {
            // The lookup is by name, which matches the key used when the server id was stored in
            // uploadBusStop.
            long serverBusStopId = serverBusStopIds.get(stopBusStop.getBusStop().getName());
            stopDtos.add(new StopDto(stopBusStop.getStop(), serverBusStopId));
        }
        return stopDtos;
    }

    private void uploadBusStop(final BusStop busStop, final List<Route> routes, final int numBusStops)
    {
        BusStopRequestDto busStopRequestDto = new BusStopRequestDto(new BusStopDto(busStop));
        // A fresh client is built for every request from the URL currently typed, so edits take
        // effect without saving.
        BusStopService busStopService = new RestClient(getUrl()).getBusStopService();
        Call<BusStopDto> call = busStopService.updateBusstop(getApiKey(), busStopRequestDto);

        call.enqueue(new Callback<BusStopDto>()
        {
            @Override
            public void onResponse(Call<BusStopDto> call, Response<BusStopDto> response)
            {
                // A response without a body stores no id, so the count below never reaches
                // numBusStops and the routes are not uploaded in this run.
                if (response.body() == null)
                {
                    Log.e(TAG, "response body was null, aborting");
                    return;
                }
                BusStopDto busStopDto = response.body();
                Log.d(TAG, "Uploaded bus stop: " + busStopDto.toString());
                // Each stop adds one entry. With three stops, the third response to arrive,
                // whatever the order, makes the size 3.
                serverBusStopIds.put(busStop.getName(), busStopDto.getId());

                // routes are uploaded once every bus stop has its server id
                if (serverBusStopIds.size() == numBusStops)
                {
                    uploadRoutes(routes);
                }
            }

            @Override
            public void onFailure(Call<BusStopDto> call, Throwable t)
            {
                // A failed bus stop request also leaves the count short, so no route upload
                // follows.
                Log.e(TAG, "Fehler beim Aufruf der REST-Schnittstelle " + call.request().url());
                t.printStackTrace();
            }
        });
    }

    private void uploadRoute(Route route, List<StopDto> stopDtos)
    {
        // Each route is sent in its own request, and the result is only logged; nothing is stored
        // locally.
        RouteRequestDto routeRequestDto = new RouteRequestDto(new RouteDto(route, stopDtos));
        RouteService routeService = new RestClient(getUrl()).getRouteService();
        Call<RouteDto> call = routeService.updateRoute(getApiKey(), routeRequestDto);

        call.enqueue(new Callback<RouteDto>()
        {
            @Override
            public void onResponse(Call<RouteDto> call, Response<RouteDto> response)
            {
                if (response.body() == null)
                {
                    Log.e(TAG, "response body was null, aborting");
                    return;
                }
                Log.d(TAG, "Uploaded route: " + response.body().toString());
            }

            @Override
            public void onFailure(Call<RouteDto> call, Throwable t)
            {
                Log.e(TAG, "Fehler beim Aufruf der REST-Schnittstelle " + call.request().url());
                t.printStackTrace();
            }
        });
    }

    private void pingServer()
    {
        PingService pingService = new RestClient(getUrl()).getPingService();
        Call<String> call = pingService.ping(getApiKey());

        call.enqueue(new Callback<String>()
        {
            @Override
            public void onResponse(Call<String> call, Response<String> response)
            {
                // Only status 200 counts as reachable. Any other code, including other 2xx codes,
                // is treated like a network failure.
                if (response.code() == 200)
                {
                    handleSuccess();
                }
                else
                {
                    handleFailure();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t)
            {
                handleFailure();
            }

            private void handleSuccess()
            {
                // The button and the state are set together, so a later failed ping disables
                // uploading again after an earlier success.
                btnUploadRoutes.setEnabled(true);
                connectivityState = ConnectivityState.SUCCESS;
                Toast.makeText(getApplicationContext(), R.string.toast_server_connection_success, Toast.LENGTH_LONG).show();
            }

            private void handleFailure()
            {
                btnUploadRoutes.setEnabled(false);
                connectivityState = ConnectivityState.FAILURE;
                Toast.makeText(getApplicationContext(), R.string.toast_no_server_connection, Toast.LENGTH_LONG).show();
            }
        });
    }

    private String getApiKey()
    {
        // This reads the field, not the stored option, so the key in use is whatever is typed,
        // saved or not.
        return apiKey.getText().toString();
    }

    private String getUrl()
    {
        return serverUrl.getText().toString();
    }

    private void setupApiKeyEditText()
    {
        apiKey = (EditText) findViewById(R.id.et_api_key);
        // The fields are filled from the saved options and are written back only in saveAndFinish.
        String key = optionsDbAdapter.getStringOption("option_api_key");
        apiKey.setText("" + key);
    }


    private void setupServerUrlEditText()
    {
        serverUrl = (EditText) findViewById(R.id.et_server_url);
        String url = optionsDbAdapter.getStringOption("option_server_url");
        serverUrl.setText("" + url);
    }

    /**
     * super is not called, so the activity closes only through finish in saveAndFinish, and
     * declining the dialog keeps it open.
     */
    @Override
    public void onBackPressed()
    {
        // Without server use the connection state does not matter, so the settings are saved at
        // once.
        if (!optionsDbAdapter.getBooleanOption("option_on_demand_stops_use_server"))
        {
            saveAndFinish();
            return;
        }
        // Only SUCCESS reaches the default branch; NOT_CHECKED and FAILURE ask first.
        switch (connectivityState)
        {
            case NOT_CHECKED:
                {
                    areYouSure("Verbindung nicht geprüft", "Verbindung zum Server nicht geprüft, trotzdem speichern?");
                }
                break;
            case FAILURE:
                {
                    areYouSure("Verbindung Fehlgeschlagen", "Verbindung zum Server fehlgeschlagen, trotzdem speichern?");
                }
                break;
            default:
                saveAndFinish();
                break;
        }
    }

    /**
     * Shows a yes/no dialog with title s and message s2. Yes saves and closes, while no only
     * dismisses the dialog and leaves the screen open.
     */
    private void areYouSure(String s, String s2)
    {
        new AlertDialog.Builder(this)
                .setTitle(s)
                .setMessage(s2)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        saveAndFinish();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // do nothing
                    }
                }).show();
    }

    private void saveAndFinish()
    {
        // The URL and key are persisted only here, because the checkboxes and the period were
        // already written when they changed.
        optionsDbAdapter.updateOption("option_server_url", serverUrl.getText().toString());
        optionsDbAdapter.updateOption("option_api_key", apiKey.getText().toString());
        finish();
    }
}
