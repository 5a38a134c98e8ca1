/*
 * Lists the on-demand stops of one route, read from the stop database, one inflated row per stop.
 * Each row shows the stop name in yellow, the scheduled time and, except on the route start and
 * end rows, the booking name, count and notes. After the rows are built, the screen scrolls to the
 * first listed stop whose time has not yet passed today. The route id comes from the "route_id"
 * intent extra.
 */
package com.android.BuergerBus.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.db.adapter.StopDbAdapter;
import com.android.BuergerBus.db.entity.StopBusStop;

import java.util.Calendar;
import java.util.List;

/**
 * Zeigt die zusatzlichen infos an die zum dem Tablet bei den jeweiligen Bushaltestellen benötigt werden
 */
public class AdditionalInfoActivity extends Activity {

    private StopDbAdapter mStopHelper;
    private long mRouteId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.additional_info);
        mStopHelper = new StopDbAdapter(this);
        // -1 is used when the extra is missing, and is then passed to the stop query unchanged.
        mRouteId = getIntent().getLongExtra("route_id", -1);
        this.fillDataIntoContainer();
        this.setupBackButton();
    }

    private void setupBackButton() {
        Button backButton = (Button) this.findViewById(R.id.btn_additional_info_back);
        backButton.setOnClickListener(v -> onBackPressed());
    }

    /**
     * Deic notwendigen informationen für die Tour werden aus der Datenbank entnommen
     * und diese werden auf der oberfläche angezeigt
     */
    private void fillDataIntoContainer() {
        LinearLayout stopsContainer = (LinearLayout) findViewById(R.id.stopsContainer);
        ScrollView scrollView = (ScrollView) findViewById(R.id.stopsScrollView);
        // The adapter is opened only for this query and closed again once all rows are built.
        mStopHelper.open();
        // holt die stopps mit der route id
        List<StopBusStop> stops = mStopHelper.fetchStopsWithRouteOrderedAsListOnDemand(mRouteId);

        // Aktuelle Uhrzeit holen
        Calendar now = Calendar.getInstance();
        // Current time as minutes since midnight. For example, 14:05 gives 14 × 60 + 5 = 845, the
        // same scale as stopMinutes below.
        int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);

        int targetIndex = -1; // -1 = noch keine kommende Haltestelle gefunden
        int index = 0;

        // Stops that are not on demand get no row. index is therefore raised only for added rows,
        // so it matches the child position that getChildAt uses later.
        for (StopBusStop stop : stops) {
            if (stop.getStop().isOnDemand()) {
                View v = getLayoutInflater().inflate(R.layout.additional_info_stop_item, stopsContainer, false);
                int stopMinutes = stop.getStop().getHour() * 60 + stop.getStop().getMinute();
                /**
                 * Icon
                 */
                ImageView icon = v.findViewById(R.id.stopIcon);

                icon.setImageResource(R.drawable.bus_stop_item_extra_large);

                // Only the first stop at or after the current minute is taken. This relies on the
                // list coming back in route order. Comparing within one day means that after the
                // last stop, no target is set.
                if (targetIndex == -1 && stopMinutes >= nowMinutes) {
                    targetIndex = index;
                }

                /**
                 * Name
                 */
                TextView nameView = (TextView) v.findViewById(R.id.stopNameText);
                String name = stop.getBusStop().getName();
                nameView.setText(name);
                // Setzt für die jeweilige Haltestelle die Schriftfarbe auf yellow
                nameView.setTextColor(0xFFFFFF00);
                /**
                 * Uhrzeit setzen
                 */
                TextView hour = (TextView) v.findViewById(R.id.stopTimeText);
                int stopHour = stop.getStop().getHour();
                int stopMinute = stop.getStop().getMinute();
                // The minute is padded to two digits and the hour is not, so 9 and 5 show as 9:05.
                hour.setText(stopHour + ":" + (stopMinute < 10 ? "0" : "") + stopMinute + "");
                /**
                 * Personen Informationen
                 */
                if (!name.equals("Routenende") && !name.equals("Routenstart")) {
                    TextView personInfo = (TextView) v.findViewById(R.id.personNameText);
                    String personName = stop.getStop().getPassengerName();
                    int personCount = stop.getStop().getPassengerCount();
                    personInfo.setText("Buchung: " + personName + " (" + String.valueOf(personCount) + ")");
                    /**
                     * Description
                     */
                    TextView descriptionInfo = (TextView) v.findViewById(R.id.descriptionText);
                    descriptionInfo.setText(stop.getStop().getNotes());
                }
                // Routeitem zum container holinzufügen
                stopsContainer.addView(v);
                index++;
            }
        }
        mStopHelper.close();

        // zur ersten kommenden Haltestelle scrollen
        if (targetIndex != -1) {
            final int finalTargetIndex = targetIndex;
            // The scroll is posted so that it runs after layout. Before layout, the child's getTop
            // would still be 0 and the scroll would not move to the right row.
            stopsContainer.post(() -> {
                View target = stopsContainer.getChildAt(finalTargetIndex);
                if (target != null) {
                    scrollView.smoothScrollTo(0, target.getTop());
                }
            });
        }
    }
}
