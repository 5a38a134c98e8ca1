/*
 * Feeds a list or grid view with refueling statistics, giving each RefuelingStopElement five
 * neighbouring cells: date, liters per 100 km, volume, mileage and cost. A position maps to its
 * element by dividing by 5 and to its cell by the remainder, so getCount, getItem and getView all
 * depend on that factor staying the same.
 */
package com.android.BuergerBus.db.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.BuergerBus.fileOperations.elements.RefuelingStopElement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Adapter for refueling statistics, five cells per refueling stop.
 */

public class RefuelStatisticsAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<RefuelingStopElement> mElements;



    // gets the context and all the elements
    public RefuelStatisticsAdapter(Context c, ArrayList<RefuelingStopElement> stats) {
        this.mContext = c;
        this.mElements = stats;
    }

    /**
     * Five cells per element, so three stops give 15 positions.
     */
    @Override
    public int getCount() {
        return this.mElements.size() * 5;
    }

    /**
     * The whole element comes back for any of its cells: positions 0 to 4 give element 0,
     * positions 5 to 9 give element 1.
     */
    @Override
    public Object getItem(int position) {
        return this.mElements.get(position / 5);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TextView text1 = new TextView(this.mContext);

        // Position 7 gives element 1 and cell 2, the volume.
        int elementIndex = position/5;
        int valueIndex = position % 5;

        RefuelingStopElement element = mElements.get(elementIndex);

        // Day, month and four-digit year, separated by dots.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");

        switch(valueIndex) {
            case 0:
                // Date
                text1.setText(formatter.format(element.getDate()));
                break;
            case 1:
                text1.setText(element.getFormattedLiterPerHundredKm());
                break;
            case 2:
                text1.setText(element.getFormattedVolume());
                break;
            case 3:
                // String concatenation turns the numeric mileage into text.
                text1.setText(""+element.getMileage());
                break;
            case 4:
                text1.setText(element.getFormattedCost());
                break;
            default:
                text1.setText("BLA");
        }

        return text1;
    }

    private static final String TAG = "RefuelStatisticsAdapter";
}
