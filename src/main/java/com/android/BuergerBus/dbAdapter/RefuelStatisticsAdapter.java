/*
 * Shows a list of refueling stop elements as a flat run of cells, five per element: date, liters
 * per hundred km, volume, mileage and cost. Each position is split into an element index (position
 * / 5) and a column (position % 5). getView builds a new TextView on every call and does not reuse
 * convertView.
 */
package com.android.BuergerBus.dbAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.BuergerBus.RefuelingStopElement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class RefuelStatisticsAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<RefuelingStopElement> mElements;  // DB element ArrayList

	private static final String TAG = "RefuelStatisticsAdapter";

	public RefuelStatisticsAdapter(Context c, ArrayList<RefuelingStopElement> stats) {
		mContext = c;
		mElements = stats;
	}
	
	@Override
	public int getCount() {
		// Three elements, for example, give 15 cells.
		return mElements.size() * 5;  // We have 5 values per RefuelingStopElement
	}

	@Override
	public Object getItem(int position) {
		// All five cells of one element return the same element, e.g. positions 5 to 9 return
		// element 1.
		return mElements.get(position / 5);
	} 

	@Override
	public long getItemId(int position) {
		// Every cell reports id 0.
		return 0;
	}

	// create a new Element for each item referenced by the Adapter
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView text1 = new TextView(mContext);
		int dbIndex = position / 5;
		// Position 7 gives dbIndex 1 and column 2, so it shows the volume of the second element.
		int dbColumnSelected = position % 5;

		RefuelingStopElement e = mElements.get(dbIndex);

		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

		switch(dbColumnSelected) {
		case 0:
			text1.setText(dateFormat.format(e.getDate()));
			break;
		case 1:
			text1.setText(e.getFormattedLiterPerHundredKm());
			break;
		case 2:
			text1.setText(e.getFormattedVolume());
			break;
		case 3:
			// Concatenating an empty string turns the mileage into text.
			text1.setText(e.getMileage() + "");
			break;
		case 4:
			text1.setText(e.getFormattedCost());
			break;

		default:
			text1.setText("BLA");
		}

		return text1;
	}
}
