/*
 * Shows the cash register's entries in one list, with the shopping cart first and the checkout
 * history after it, each drawn as a storno_row. getCount and getItem treat the two lists as one
 * run of positions, and getView reads the entry at a position and fills the row's texts, the
 * on-demand block and the background. The adapter stores the two lists it is given, not copies of
 * them.
 */
package com.android.BuergerBus.listAdapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.fileOperations.elements.CashRegisterElement;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class CashRegisterElementAdapter extends BaseAdapter {
    private List<CashRegisterElement> shoppingCart;
    private List<CashRegisterElement> checkoutHistory;

    /**
     * The pattern keeps two decimals, so 3.5 becomes "3.50". The separator follows the default
     * locale, so a German device shows "3,50".
     */
    private DecimalFormat euroFormat = new DecimalFormat("0.00");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy - HH:mm");

    public CashRegisterElementAdapter(List<CashRegisterElement> shoppingCart,
                                      List<CashRegisterElement> checkoutHistory){
        this.shoppingCart = shoppingCart;
        this.checkoutHistory = checkoutHistory;
    }
    @Override
    public int getCount() {
        return shoppingCart.size() + checkoutHistory.size();
    }

    @Override
    public CashRegisterElement getItem(int i) {
        // Positions below the cart size map to the cart. Past that, the cart size is subtracted.
        // With 2 cart entries and 3 history entries, position 1 is cart[1] and position 3 is
        // history[1].
        if(i < shoppingCart.size()){
            return shoppingCart.get(i);
        }
        return checkoutHistory.get(i - shoppingCart.size());
    }

    @Override
    public long getItemId(int i) {
        // The id is the entry's price id, so two entries with the same price share an id.
        return getItem(i).getPriceID();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row is reused and only inflated when none is given.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            view = inflater.inflate(
                    R.layout.storno_row,
                    viewGroup,
                    false);
        }

        TextView priceName = view.findViewById(R.id.tv_price_name);
        TextView price = view.findViewById(R.id.tv_price);
        TextView busStop = view.findViewById(R.id.tv_bus_stop);
        TextView datetime = view.findViewById(R.id.tv_datetime);
        LinearLayout onDemandStopRoot = view.findViewById(R.id.ll_on_demand_stop);
        TextView onDemandStop = view.findViewById(R.id.tv_on_demand_stop_name);
        TextView onDemandStopSubtext = view.findViewById(R.id.tv_on_demand_stop_time);

        CashRegisterElement currentEntry = getItem(i);

        // An end stop id of -1 means the entry has no on-demand end stop. Both branches set the
        // visibility because a recycled row keeps its state from the entry it showed before.
        if(currentEntry.getEndStopId() != -1){
            onDemandStopRoot.setVisibility(View.VISIBLE);
            onDemandStop.setText(currentEntry.getEndBusStopName());
            onDemandStopSubtext.setText(currentEntry.getEndBusStopTime());
        } else {
            onDemandStopRoot.setVisibility(View.GONE);
        }

        priceName.setText(currentEntry.getOperationName());
        price.setText(euroFormat.format(currentEntry.getOperationValue()));
        busStop.setText(currentEntry.getStartBusStopName());
        datetime.setText(dateFormat.format(currentEntry.getOperationDate()));

        // Cancelled entries get a grey, partly see-through background. The else branch resets rows
        // that earlier showed a cancelled entry.
        if(currentEntry.isCancelled()){
            view.setBackgroundColor(0xAACCCCCC);
        } else {
            view.setBackgroundColor(0xFF000000);
        }

        return view;
    }
}
