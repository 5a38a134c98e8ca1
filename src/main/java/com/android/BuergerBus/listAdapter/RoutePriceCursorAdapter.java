/*
 * Shows route prices from a cursor, reading the name from column 1 and the value from column 2 as
 * currency in the default locale. Selection is kept as a list of row ids (CursorAdapter's _id
 * values). toggleSelected adds or removes an id, and getView colours the rows whose id is in the
 * list.
 */
package com.android.BuergerBus.listAdapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.android.BuergerBus.R;

import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.List;

public class RoutePriceCursorAdapter extends CursorAdapter {
    /**
     * The constructor replaces this list with the caller's list, which getSelectedPriceIds
     * returns, so the caller sees every toggle.
     */
    private List<Long> selectedIds = new LinkedList<>();
    public RoutePriceCursorAdapter(Context context, Cursor c, int flags, List<Long> selectedIds) {
        super(context, c,flags);
        this.selectedIds = selectedIds;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater layoutInflater= LayoutInflater.from(context);
        return layoutInflater.inflate(R.layout.route_price_row,parent,false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView tvPriceName = view.findViewById(R.id.tv_price_name);

        TextView tvPriceValue = view.findViewById(R.id.tv_price_value);

        tvPriceName.setText(cursor.getString(1));

        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        tvPriceValue.setText(formatter.format(cursor.getDouble(2)));
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View currView = super.getView(position, convertView, parent);
        // getItemId gives a boxed Long here, so contains compares ids by value.
        if(selectedIds.contains(getItemId(position))){
            currView.setBackgroundColor(0xCA62CAFF);
        } else {
            currView.setBackgroundColor(0xFF000000);
        }
        return currView;
    }

    /**
     * toggles the status of an item by its position
     */
    public void toggleSelected(int position){
        // Keeping id as a Long makes remove(id) call remove(Object) and drop that id, not the
        // element at index id. A row's colour changes only when getView runs again.
        Long id = getItemId(position);
        if(selectedIds.contains(id)){
            selectedIds.remove(id);
        } else {
            selectedIds.add(id);
        }
    }

    public List<Long> getSelectedPriceIds(){
        return selectedIds;
    }
}
