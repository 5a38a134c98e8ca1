/*
 * A SimpleCursorAdapter binder that colors each bound text yellow when its row's on_demand column
 * is 1, and restores the view's original colors otherwise. It also zero-pads hour and minute
 * values to two digits. For other columns it returns false so the adapter binds the text itself.
 */
package com.android.BuergerBus.viewbinder;

import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.WeakHashMap;

public class HighlightedStopViewBinder implements SimpleCursorAdapter.ViewBinder {

    /**
     * The original colors are recorded the first time a view is seen, because reused views may
     * already be yellow. Weak keys let views that are no longer used drop out of the map.
     */
    private final Map<TextView, ColorStateList> defaultColors = new WeakHashMap<TextView, ColorStateList>();

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        DecimalFormat decimalFormat = new DecimalFormat("00");

        TextView tv = (TextView) view;
        if (!defaultColors.containsKey(tv)) {
            defaultColors.put(tv, tv.getTextColors());
        }
        // The cursor must include an on_demand column; the check runs for every column, including
        // those the adapter binds itself.
        if (cursor.getInt(cursor.getColumnIndex("on_demand")) == 1) {
            tv.setTextColor(Color.YELLOW);
        } else {
            tv.setTextColor(defaultColors.get(tv));
        }

        String columnName = cursor.getColumnName(columnIndex);
        // The "00" pattern pads single digits, so 7 shows as "07", while 12 stays "12".
        if ("hour".equals(columnName) || "minute".equals(columnName)) {
            int value = cursor.getInt(columnIndex);
            String formattedTime = decimalFormat.format(value);
            tv.setText(formattedTime);
            return true;
        }
        return false;
    }
}
