package com.android.BuergerBus.listAdapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.android.BuergerBus.R;

import java.util.LinkedList;
import java.util.List;

public class RouteOnDemandStopCursorAdapter extends CursorAdapter {
    /**
     * A list containing all the selected stops of the currently active route
     */
    private List<Long> selectedIds = new LinkedList<>();

    /**
     * Constructor
     * @param context The context of the activity
     * @param c The cursor offered by the database
     * @param flags Flags defining how the cursor should be handled.
     * @param selectedIds All IDs of the stops, which are selected
     */
    public RouteOnDemandStopCursorAdapter(Context context, Cursor c, int flags, List<Long> selectedIds) {
        super(context, c, flags);
        // The caller's list is kept, not copied, so toggleSelected changes are visible through the
        // caller's reference too.
        this.selectedIds = selectedIds;
    }

    /**
     * Defines, how the view of the list elements should look like
     * @param context The context of the list view
     * @param cursor The cursor offered by the database
     * @param parent The parent ViewGroup
     * @return The new inflated view
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.route_on_demand_stop_row, parent, false);
    }

    /**
     * Defines, how the TextViews of the respective view should be filled
     * @param view The view containing the TextViews
     * @param context The context of the list view
     * @param cursor The cursor offered by the database
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView tvOnDemandStopName = (TextView) view.findViewById(R.id.tv_on_demand_stop_name);
        // Reads the second cursor column; the query must keep the stop name at index 1.
        tvOnDemandStopName.setText(cursor.getString(1));
    }

    /**
     * Returns a view in the respective color (selected stop -> highlighted, not selected stop -> black)
     * @param position The position of the stop
     * @param convertView The current view
     * @param parent The parent ViewGroup
     * @return The view in the respective color
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Row views are recycled, so the background is set in both branches; otherwise a reused
        // row would keep the previous highlight.
        View currView = super.getView(position, convertView, parent);
        // Boxed to Long so contains and remove compare by value with equals.
        Long id = getItemId(position);

        if(selectedIds.contains(id)) {
            currView.setBackgroundColor(0xCA62CAFF);
        } else {
            currView.setBackgroundColor(0xff000000);
        }

        return currView;
    }

    /**
     * Toggles a stop between selected and unselected
     * @param position The position of the stop
     */
    public void toggleSelected(int position) {
        // The row id from the cursor is stored, not the position, so selection follows the stop if
        // the list order changes.
        Long id = getItemId(position);

        if (selectedIds.contains(id)) {
            // With a Long argument this calls remove(Object), dropping the id by value rather than
            // treating it as an index.
            selectedIds.remove(id);
        } else {
            selectedIds.add(id);
        }
    }

    /**
     * Returns the list containing all currently selected stops
     * @return The list of selected stops
     */
    public List<Long> getSelectedStopIds() {
        return selectedIds;
    }
}
