package com.android.BuergerBus.activities;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.db.adapter.BusStopDbAdapter;
import com.android.BuergerBus.db.adapter.RouteDbAdapter;
import com.android.BuergerBus.db.adapter.RouteOnDemandStopDbAdapter;
import com.android.BuergerBus.listAdapter.RouteOnDemandStopCursorAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RouteOnDemandStopActivity extends Activity {

    private static final String TAG = "RouteOdsActivity";

    private BusStopDbAdapter mBusStopDbAdapter;
    private int mRouteId;
    private String mRouteName;
    private RouteDbAdapter mRouteAdapter;
    private RouteOnDemandStopDbAdapter routeOnDemandStopDbAdapter;
    private Set<Cursor> cursors = new HashSet<Cursor>(); //safe every cursor that we open to be able to close all of them at the end
    private RouteOnDemandStopCursorAdapter mCursorAdapter;   //cursor adapter for on demand stop list


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setup current view
        this.setContentView(R.layout.route_on_demand_stop);
        //extract the route id from intent call
        mRouteId = getIntent().getIntExtra("routeId", -1);
        // setup route db adapter
        mRouteAdapter = new RouteDbAdapter(this);
        mRouteAdapter.open();
        //setup bus stop db adapter
        mBusStopDbAdapter = new BusStopDbAdapter(this);
        mBusStopDbAdapter.open();
        //setup cursor of stops and close it in on destroy
        Cursor cursor = mBusStopDbAdapter.fetchAll();
        cursors.add(cursor);
        cursor.moveToFirst();
        //setup on demand stop db adapter and close it in on destroy
        routeOnDemandStopDbAdapter = new RouteOnDemandStopDbAdapter(this);
        routeOnDemandStopDbAdapter.open();
        //get the route name corresponding to route id
        mRouteName = mRouteAdapter.getRouteName(mRouteId);
        // fetch all on demand stop names for route
        List<String> onDemandStopNames = routeOnDemandStopDbAdapter.fetchOnDemandStopNames(mRouteName);
        // get cursor of corresponding stops and close it in on destroy
        Cursor onDemandStopIdsCursor = mBusStopDbAdapter.fetchWithNames(onDemandStopNames);
        cursors.add(onDemandStopIdsCursor);
        List<Long> onDemandStopIds = new ArrayList<Long>();
        onDemandStopIdsCursor.moveToFirst();
        while(!onDemandStopIdsCursor.isAfterLast()) {
            //add all stop ids to list until cursor is over
            onDemandStopIds.add(onDemandStopIdsCursor.getLong(0));
            onDemandStopIdsCursor.moveToNext();
        }
        mCursorAdapter = new RouteOnDemandStopCursorAdapter(this, cursor, 0,onDemandStopIds);
        // generate the list of stops on screen
        createListView(mCursorAdapter);
    }

    @Override
    public void onPause() {
    	super.onPause();
    	// save state into database on application pause
    	saveState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //close all cursors that were opened
        for(Cursor cursor: cursors) {
            cursor.close();
        }
        mBusStopDbAdapter.close();
        routeOnDemandStopDbAdapter.close();
        mRouteAdapter.close();
    }

    /**
     * Initialitze Listview
     */
    private void createListView(final RouteOnDemandStopCursorAdapter cursorAdapter) {

        ListView listView = (ListView) findViewById(R.id.lv_route_on_demand_stop);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(cursorAdapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggle the checked status of the item on that position
                Log.d(TAG, "clicked position:" + position);
                cursorAdapter.toggleSelected(position);
                cursorAdapter.notifyDataSetChanged();
            }
        });
    }
    
    /**
     * save the selected on demand stops of the route
     */
    private void saveState() {
        //get all selected stop ids
        List<Long> stopIds = mCursorAdapter.getSelectedStopIds();
        //translate stop to its name
        List<String> stopNames = getStopNamesFromIds(stopIds);
        //store the selected on demand stops for the route
        String routeName = mRouteAdapter.getRouteName(mRouteId);
        routeOnDemandStopDbAdapter.createRouteOnDemandStops(routeName,stopNames);
    }

    private List<String> getStopNamesFromIds(List<Long> ids) {
        List<String> stopNames = new ArrayList<String>();
        for(Long id: ids) {
            stopNames.add(mBusStopDbAdapter.getName(id));
        }
        return stopNames;
    }
}
