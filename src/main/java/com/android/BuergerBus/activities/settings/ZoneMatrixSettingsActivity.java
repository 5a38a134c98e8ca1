/*
 * Edits the zone matrix as a table of rows, each with five text fields (zone 1, zone 2, distance,
 * priority, tariff) followed by a delete button. Rows are filled from the tariff-zone adapter at
 * start, and index 0 of the table is treated as a header. Changes are kept only in the views until
 * back is pressed. At that point every non-blank row is turned into an element, all stored entries
 * are deleted, and the matrix is rebuilt from those elements.
 */
package com.android.BuergerBus.activities.settings;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.android.BuergerBus.R;
import com.android.BuergerBus.db.ZoneMatrixCreator;
import com.android.BuergerBus.db.adapter.ZoneMatrixDbAdapter;
import com.android.BuergerBus.db.adapter.ZoneMatrixTariffZoneDbAdapter;
import com.android.BuergerBus.db.entity.ZoneMatrixTariffZone;
import com.android.BuergerBus.fileOperations.elements.ZoneMatrixElement;
import com.android.BuergerBus.util.NumUtil;

import java.util.ArrayList;
import java.util.List;

public class ZoneMatrixSettingsActivity extends Activity {
    /**
     * Opened in setupDbAdapters, closed in onPause and opened again in onResume.
     */
    private ZoneMatrixTariffZoneDbAdapter zoneMatrixTariffZoneDbAdapter;
    private TableLayout zoneTable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zone_matrix_settings);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The adapter has to be open before setupZoneMatrixTable reads from it.
        setupDbAdapters();
        setupZoneMatrixTable();
        setupAddRowButton();
        setupBackButton();
    }

    private void setupDbAdapters() {
        this.zoneMatrixTariffZoneDbAdapter = new ZoneMatrixTariffZoneDbAdapter(this).open();
    }

    private void setupZoneMatrixTable() {
        this.zoneTable = (TableLayout) findViewById(R.id.tl_zone_matrix);

        // Fill data
        List<ZoneMatrixTariffZone> zoneMatrix = this.zoneMatrixTariffZoneDbAdapter.fetchAllAsList();
        for (ZoneMatrixTariffZone zmtz : zoneMatrix) {
            TableRow row = createRow(zmtz);
            this.zoneTable.addView(row);
        }
        this.zoneTable.requestFocus();

        // Always show atleast 1 empty row
        if (this.zoneTable.getChildCount() == 1) {
            this.zoneTable.addView(createEmptyRow());
        }
    }

    @Override
    public void onBackPressed() {
        // Saving happens only on this path, through the system back key or the back button.
        // Leaving the screen any other way discards the edits.
        saveZoneTable();
        this.finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        zoneMatrixTariffZoneDbAdapter.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        zoneMatrixTariffZoneDbAdapter.open();
    }

    private void saveZoneTable() {
        List<ZoneMatrixElement> zoneMatrixElements = new ArrayList<>();
        // Starts at 1 to skip the header. Blank rows are skipped.
        for (int i = 1; i < this.zoneTable.getChildCount(); i++) {
            TableRow row = (TableRow) this.zoneTable.getChildAt(i);
            if (isBlankRow(row)) {
                continue;
            }
            zoneMatrixElements.add(rowToZME(row));
        }
        // The table holds every entry, so an entry whose row was deleted goes from the database too.
        ZoneMatrixDbAdapter zoneMatrixDbAdapter = new ZoneMatrixDbAdapter(this).open();
        zoneMatrixDbAdapter.deleteAll();
        zoneMatrixDbAdapter.close();
        // If every row is blank or deleted, the list is empty but deleteAll has still run.
        ZoneMatrixCreator.createZoneMatrix(zoneMatrixElements, this, false, true);
    }

    private boolean isBlankRow(TableRow row) {
        // Only the five text fields are checked; index 5 is the delete button. Whitespace alone
        // counts as blank, but a row with only a tariff filled in is kept.
        for (int i = 0; i < 5; i++) {
            if (((EditText) row.getChildAt(i)).getText().toString().trim().length() > 0) {
                return false;
            }
        }
        return true;
    }

    private ZoneMatrixElement rowToZME(TableRow row) {
        EditText etZone1 = (EditText) row.getChildAt(0);
        EditText etZone2 = (EditText) row.getChildAt(1);
        EditText etDistance = (EditText) row.getChildAt(2);
        EditText etPriority = (EditText) row.getChildAt(3);
        EditText etTariff = (EditText) row.getChildAt(4);

        return new ZoneMatrixElement(
                etZone1.getText().toString(),
                etZone2.getText().toString(),
                NumUtil.stringToInt(etDistance.getText().toString()),
                NumUtil.stringToInt(etPriority.getText().toString()),
                etTariff.getText().toString()
        );
    }

    private void setupBackButton() {
        Button backButton = (Button) findViewById(R.id.btn_zms_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void setupAddRowButton() {
        Button addRowButton = (Button) findViewById(R.id.btn_zms_add_row);
        addRowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TableRow row = createEmptyRow();
                // Index 1 places the new row right under the header, so it appears at the top.
                zoneTable.addView(row, 1);
            }
        });
    }

    @NonNull
    private TableRow createRow(ZoneMatrixTariffZone zmtz) {
        TableRow tableRow = new TableRow(this);

        EditText zone1 = createEditText(zmtz.getZone1().getName());
        // The zone, distance and priority fields get a numeric keyboard; the tariff field at index
        // 4 accepts free text.
        zone1.setInputType(InputType.TYPE_CLASS_NUMBER);
        tableRow.addView(zone1);

        EditText zone2 = createEditText(zmtz.getZone2().getName());
        zone2.setInputType(InputType.TYPE_CLASS_NUMBER);
        tableRow.addView(zone2);

        EditText distance = createEditText(zmtz.getDistance() + "");
        distance.setInputType(InputType.TYPE_CLASS_NUMBER);
        tableRow.addView(distance);

        EditText priority = createEditText(zmtz.getPriority() + "");
        priority.setInputType(InputType.TYPE_CLASS_NUMBER);
        tableRow.addView(priority);

        tableRow.addView(createEditText(zmtz.getTariff().getName()));
        tableRow.addView(createDeleteButton(tableRow));

        return tableRow;
    }

    @NonNull
    private TableRow createEmptyRow() {
        TableRow tableRow = new TableRow(this);
        for (int i = 0; i < 5; i++) {
            // These fields keep the default input type, unlike the ones createRow fills.
            tableRow.addView(createEditText(""));
        }
        tableRow.addView(createDeleteButton(tableRow));
        return tableRow;
    }

    @NonNull
    private EditText createEditText(String text) {
        EditText editText = new EditText(this);
        editText.setText(text);
        editText.setGravity(Gravity.RIGHT);
        return editText;
    }

    @NonNull
    private Button createDeleteButton(final TableRow tableRow) {
        Button deleteButton = new Button(this);
        // This ARGB value is opaque red.
        deleteButton.setTextColor(0xFFFF0000);
        deleteButton.setText("x");
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoneTable.removeView(tableRow);
            }
        });
        return deleteButton;
    }
}
