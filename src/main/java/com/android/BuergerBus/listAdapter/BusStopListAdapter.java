/*
 * Feeds a ListView from a list of BusStop objects. Count, items and ids are read straight from the
 * held list. getView fills a reused or newly inflated row with the name and shows or hides the
 * on-demand mark. setBusStops swaps the list and tells the view to redraw.
 */
package com.android.BuergerBus.listAdapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.db.entity.BusStop;

import java.util.List;

/**
 * Lists bus stops by name; a bus stop with on-demand stops gets a mark. The item id is the bus
 * stop's id.
 */
public class BusStopListAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied; must not be null, because getCount calls size on it.
     */
    private List<BusStop> busStops;

    public BusStopListAdapter(List<BusStop> busStops) {
        this.busStops = busStops;
    }

    public void setBusStops(List<BusStop> busStops) {
        this.busStops = busStops;
        // Without this call the ListView keeps showing the old rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return busStops.size();
    }

    @Override
    public BusStop getItem(int i) {
        return busStops.get(i);
    }

    @Override
    public long getItemId(int i) {
        return getItem(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row is reused as it is; only a null view inflates a new row, which is not
        // attached because the ListView adds it itself.
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_bus_stop_row, viewGroup, false);
        }
        BusStop busStop = getItem(i);
        ((TextView) view.findViewById(R.id.tv_bus_stop)).setText(busStop.getName());
        // GONE rather than INVISIBLE, so a row without the mark leaves no gap. Both branches are
        // needed, so that a recycled row drops an old mark.
        view.findViewById(R.id.tv_on_demand_stop).setVisibility(busStop.hasOnDemandStops() ? View.VISIBLE : View.GONE);
        return view;
    }
}
