/*
 * Lets the user choose which prices belong to one route. It lists all prices ordered by position,
 * with the prices already linked to the route (fetchPriceIds) passed to RoutePriceCursorAdapter as
 * the initial selection. A tap toggles one entry, and the current selection is written back
 * through createRoutePrices each time the activity pauses. Cursors are collected in a set and
 * closed together with both adapters in onDestroy.
 */
package com.android.BuergerBus.activities;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.db.adapter.PriceDbAdapter;
import com.android.BuergerBus.db.adapter.RoutePriceDbAdapter;
import com.android.BuergerBus.listAdapter.RoutePriceCursorAdapter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RoutePriceActivity extends Activity {
	private static final String TAG = "RoutePriceActivity";
	
	/**
	 * Collects every cursor opened here so onDestroy can close them all in one place.
	 */
	private Set<Cursor> cursors = new HashSet<Cursor>();  
	private int mRouteId;
	private RoutePriceCursorAdapter mCursorAdapter;
	private PriceDbAdapter priceDbAdapter;
	private RoutePriceDbAdapter routePriceDbAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.route_price);
	    
	    // Defaults to -1 when no routeId extra was passed.
	    mRouteId = getIntent().getIntExtra("routeId", -1);
	    
		priceDbAdapter = new PriceDbAdapter(this);
		priceDbAdapter.open();
	    Cursor cursor = priceDbAdapter.fetchAllOrderedByPos();
	    cursors.add(cursor);
	    cursor.moveToFirst();
	    
	    // cursor adapter
		routePriceDbAdapter = new RoutePriceDbAdapter(this);
	    routePriceDbAdapter.open();
	    // The cursor must be created before this line, and the route's existing price ids seed
	    // which rows start selected.
	    mCursorAdapter = new RoutePriceCursorAdapter(this, cursor, 0, routePriceDbAdapter.fetchPriceIds(mRouteId));
	    createListView(mCursorAdapter);	    
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause persists the selection whenever the user leaves the screen, not
		// just on an explicit action.
		saveState();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		for (Cursor cursor : cursors) {
			cursor.close();
		}
		
		priceDbAdapter.close();
		routePriceDbAdapter.close();
	}
	
	private void createListView(final RoutePriceCursorAdapter cursorAdapter) {
		ListView listView = (ListView) findViewById(R.id.lv_route_price);
		// Single-choice mode on the list; the multi-selection itself is tracked by the adapter's
		// toggleSelected.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(cursorAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG, "clicked position:" + position);
				cursorAdapter.toggleSelected(position);
				// Forces the rows to redraw so the toggled selection is visible at once.
				cursorAdapter.notifyDataSetChanged();
			}
		});
	}
	
	private void saveState() {
		List<Long> priceIds = mCursorAdapter.getSelectedPriceIds();
		// Passes the full current selection for the route, including prices that were preselected
		// and left unchanged.
		routePriceDbAdapter.createRoutePrices(mRouteId, priceIds);
	}
}
