/*
 * Shows every stored refueling stop in a grid, reading the full list once from
 * RefuelingStopFileOperations and handing it to RefuelStatisticsAdapter. When option_bus_type is
 * 1, both the consumption and volume headers switch to kWh strings. The options adapter is opened
 * in onResume and closed in onPause, following the visible lifecycle.
 */
package com.android.BuergerBus.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.db.adapter.OptionsDbAdapter;
import com.android.BuergerBus.db.adapter.RefuelStatisticsAdapter;
import com.android.BuergerBus.fileOperations.RefuelingStopFileOperations;
import com.android.BuergerBus.fileOperations.elements.RefuelingStopElement;

import java.util.ArrayList;

public class RefuelingStopsStatisticsActivity extends Activity {

    private ArrayList<RefuelingStopElement> generatedStats;
    private GridView statsGrid;
    private OptionsDbAdapter optionsDbAdapter;
    private TextView litersPerHundredLabel;
    private TextView volumeLabel;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.refueling_statistics);
        // open() returns the adapter itself, so the field holds the opened instance.
        optionsDbAdapter = new OptionsDbAdapter(this).open();
        // The list is read once at creation; entries saved later appear only when the screen is
        // recreated.
        final ArrayList<RefuelingStopElement> generatedStats = generateStatistics();
        statsGrid = (GridView) findViewById(R.id.statsGrid);
        statsGrid.setAdapter(new RefuelStatisticsAdapter(this, generatedStats));
        litersPerHundredLabel = (TextView) findViewById(R.id.tv_liters_per_hundred);
        
        // Read again before the volume header below; both checks use the same option.
        if(optionsDbAdapter.getIntOption("option_bus_type") == 1) // Bustyp Electric
        	litersPerHundredLabel.setText(R.string.kwh_per_hundred_km);
        
        volumeLabel = (TextView) findViewById(R.id.tv_volume_header);
        
        if(optionsDbAdapter.getIntOption("option_bus_type") == 1) // Bustyp Electric
        	volumeLabel.setText(R.string.volume_kwh);

        Button backButton = (Button) findViewById(R.id.refuel_stat_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RefuelingStopsStatisticsActivity.this.finish();
            }
        });
    }

    /**
     * Returns the stored stops as read, in file order, with no further computation.
     */
    private ArrayList<RefuelingStopElement> generateStatistics() {
    	return RefuelingStopFileOperations.readRefuelingStopElements();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true with no items added, so no menu entries are offered.
        return true;
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	optionsDbAdapter.open();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Closed on every pause; the reopen in onResume keeps it usable when the screen comes
    	// back.
    	optionsDbAdapter.close();
    }
}
