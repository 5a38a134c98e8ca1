/*
 * Shows the statistics screen for the driver whose database id arrives as the "driver_id" intent
 * extra. onCreate opens the driver and options adapters, builds a Statistics object from that
 * driver's full name through StatisticsGenerator, adds one table row per entry, and fills in the
 * total count, total income, today's date and a title. It also wires buttons that close the
 * screen, open refueling for the same driver, and print. The adapters are closed in onStop and
 * reopened in onRestart, so adapter calls from the button handlers only work while the activity is
 * started.
 */
package com.android.BuergerBus.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.TicketPrinter.PublicPrinterFunctions;
import com.android.BuergerBus.db.adapter.DriverDbAdapter;
import com.android.BuergerBus.db.adapter.OptionsDbAdapter;
import com.android.BuergerBus.fileOperations.elements.StatisticData;
import com.android.BuergerBus.fileOperations.elements.Statistics;
import com.android.BuergerBus.statistics.StatisticsGenerator;
import com.android.BuergerBus.util.ExternalSDCard;
import com.android.BuergerBus.util.PrintUtil;
import com.android.BuergerBus.util.SerialNumberUtil;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

public class UserStatisticsActivity extends Activity {

    private static final String TAG = "UserStatisticsActivity";
    private TableLayout mStatsGrid;            /// GUI for statistics
    private long mDriverId;                    /// Db-Key for Driver that currently logged in
    private DriverDbAdapter driverDbAdapter;
    private OptionsDbAdapter optionsDbAdapter;
    /**
     * Created with this activity as its argument and used only by loadLogoBitmap to load the logo
     * printed on statistics.
     */
    private final PrintUtil printUtil = new PrintUtil(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_statistics);

        // A missing extra yields -1, and that value is still passed to every getFullName lookup
        // below.
        mDriverId = getIntent().getLongExtra("driver_id", -1);

        driverDbAdapter = new DriverDbAdapter(this);
        driverDbAdapter.open();

        optionsDbAdapter = new OptionsDbAdapter(this);
        optionsDbAdapter.open();

        SerialNumberUtil snu = new SerialNumberUtil(this);
        setTitle(getTitle() + " " + snu.getCompanyName());

        mStatsGrid = (TableLayout) findViewById(R.id.statsGrid);
        mStatsGrid.setShrinkAllColumns(true);
        mStatsGrid.setStretchAllColumns(true);

        // Statistics are looked up by the driver's full name, not by the id, so two drivers with
        // the same name would share one statistic.
        Statistics generatedStats = StatisticsGenerator.generateStatistics(driverDbAdapter.getFullName(mDriverId));
        createTableRows(generatedStats);

        TextView totalAmountTextView = (TextView) findViewById(R.id.statsAmountTextView);
        // Shows the count as a plain integer, while the income below uses the default locale's
        // currency format.
        totalAmountTextView.setText(String.valueOf(generatedStats.getTotalTicketCount()));

        TextView totalIncomeTextView = (TextView) findViewById(R.id.statsIncomeTextView);
        totalIncomeTextView.setText(NumberFormat.getCurrencyInstance().format(generatedStats.getTotalIncome()));

        TextView currentDateTextView = (TextView) findViewById(R.id.statsDateTextView);
        currentDateTextView.setText(DateFormat.getDateInstance().format(new Date()));

        TextView currentDriverTextView = (TextView) findViewById(R.id.statsTitleTextView);
        currentDriverTextView.setText("Statistiken für " + driverDbAdapter.getFullName(mDriverId));

        Button backButton = (Button) findViewById(R.id.stat_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        Button refuelButton = (Button) findViewById(R.id.refuel_button);
        refuelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), RefuelingStopActivity.class);
                i.putExtra("driver_id", mDriverId);
                // Passes the same driver id on, so the refueling screen works for the driver shown
                // here.
                startActivityForResult(i, 0);
            }
        });

        Button printStatsButton = (Button) findViewById(R.id.print_stats_button);
        printStatsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final PublicPrinterFunctions printerFunctions = PublicPrinterFunctions.getInstance();
                // Statistics are generated again at click time instead of reusing the ones built
                // in onCreate, so the printout includes tickets sold since the screen opened.
                final Statistics generatedStats = StatisticsGenerator.generateStatistics(driverDbAdapter.getFullName(mDriverId));
                // The printer setting is read from the options adapter on each click, so it must
                // be open at this point.
                printerFunctions.printDriverStatistics(optionsDbAdapter.getPrinter(), generatedStats, driverDbAdapter.getFullName(mDriverId), loadLogoBitmap());
            }
        });


        final boolean printTickets = optionsDbAdapter.getBooleanOption("use_ticket_printer");

        if (printTickets) {
            printStatsButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the button's space in the layout, so the other buttons do not shift
            // when printing is off.
            printStatsButton.setVisibility(View.INVISIBLE);
        }

        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    } //end onCreate

    /**
     * Returns whatever printUtil.getBitmap gives for the "print_logo" option and the file
     * ticket_logo.jpg in the root of the removable SD card.
     */
    private Bitmap loadLogoBitmap() {
        final boolean printLogo = optionsDbAdapter.getBooleanOption("print_logo");
        final String logoPicturePath = ExternalSDCard.getRemovableSDCardPath() + "/ticket_logo.jpg";

        return printUtil.getBitmap(printLogo, logoPicturePath);
    }

    /**
     * Creates all rows for Income/Ticket Amount per Ticket Type
     * @param generatedStats statistics whose entries become the table rows
     */
    private void createTableRows(Statistics generatedStats) {
        // Rows are appended after any rows already in the layout, so calling this twice would
        // duplicate them.
        for (StatisticData stat : generatedStats.getStats()) {
            // Create View holding all elements for this row
            TextView tName = new TextView(this);
            tName.setText(stat.getItemType());
            tName.setTextSize(22);

            TextView tAmount = new TextView(this);
            tAmount.setText(String.valueOf(stat.getCount()));
            tAmount.setGravity(Gravity.RIGHT);
            tAmount.setTextSize(22);
            tAmount.setPadding(0, 0, 15, 0);

            // The horizontal style is needed for the bar to show a fill level instead of a
            // spinning indicator.
            ProgressBar tPercent = new ProgressBar(this, null,
                    android.R.attr.progressBarStyleHorizontal);
            // Skips the division when no tickets exist, leaving the bar at its initial progress.
            if(generatedStats.getTotalTicketCount() > 0) {
                // Multiplying before dividing keeps integer precision: 1 of 3 tickets gives 100 /
                // 3 = 33. Dividing first would give 0.
                tPercent.setProgress(( stat.getCount() * 100) / generatedStats.getTotalTicketCount());
            }

            TextView tIncome = new TextView(this);
            tIncome.setText(stat.getIncomeFormatted());
            tIncome.setGravity(Gravity.RIGHT);
            tIncome.setTextSize(22);

            // Create a new table row and add views created above:
            TableRow tr = new TableRow(this);
            tr.addView(tName);
            tr.addView(tAmount);
            tr.addView(tPercent);
            // Column order must match the header order in the driver_statistics layout: name,
            // count, share bar, income.
            tr.addView(tIncome);

            // Finally add generated row to table layout
            mStatsGrid.addView(tr);
          
        } // end for each row
    } //end createTableRows
    
   
    
    /**
     * onStop closes the driver and options adapters, so they must be reopened when the activity comes
     * back to the foreground.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        // Both adapters are reopened here, so they are usable again before the restarted activity
        // becomes visible.
        driverDbAdapter.open();
        optionsDbAdapter.open();
    }
    
    @Override
    public void onStop() {
        // Adapters are closed before the superclass call, so no database work should run after
        // this point until onRestart.
        driverDbAdapter.close();
        optionsDbAdapter.close();
        super.onStop();
    }
    
    
} //end class
