/*
 * Builds today's statistics for one driver by counting the cash register entries read for that
 * driver, grouped by operation name, into StatisticData items wrapped in a Statistics object.
 */
package com.android.BuergerBus.statistics;

import android.util.Log;

import com.android.BuergerBus.fileOperations.CashRegisterFileOperations;
import com.android.BuergerBus.fileOperations.elements.CashRegisterElement;
import com.android.BuergerBus.fileOperations.elements.StatisticData;
import com.android.BuergerBus.fileOperations.elements.Statistics;

import java.util.ArrayList;

public class StatisticsGenerator {

    private static final String TAG = "StatisticsGenerator";

    public static Statistics generateStatistics(String driverName) {
        // Line feeds, carriage returns and semicolons are removed from the driver name before it
        // is passed to the reader.
        ArrayList<CashRegisterElement> cashRegisterElements = CashRegisterFileOperations.readTodaysCashRegisterElementsWithDriver(driverName.replace("\n", "").replace("\r", "").replace(";", ""));
        ArrayList<StatisticData> stats = new ArrayList<>();

        if (!cashRegisterElements.isEmpty()) {
            Log.v(TAG, "cash register elements were generated.");

            // The first element of an operation name creates an entry with count 1 and that
            // element's value and flags; later ones only raise the count. Example: operations A,
            // B, A give A with count 2 and B with count 1.
            for (CashRegisterElement item : cashRegisterElements) {
                int existingItemIndex = findItemTypeInList(stats, item.getOperationName());

                if (existingItemIndex > -1) {
                    StatisticData duplicateItem = stats.get(existingItemIndex);
                    duplicateItem.setCount(duplicateItem.getCount() + 1);
                } else {
                    StatisticData newData = new StatisticData(item.getOperationName(), 1, item.getOperationValue(), item.isCancelled(), item.isCountInStats());
                    stats.add(newData);
                }
            }
        }

        Log.v(TAG, "statistics generated with " + stats.size() + " items.");
        return new Statistics(stats);
    }

    private static int findItemTypeInList(ArrayList<StatisticData> list, String itemType) {
        // Each euro sign in the name becomes " EUR" before the exact comparison against stored
        // item types; the result is the index of the first match, or -1 when none matches or the
        // list is empty.
        itemType = itemType.replace("\u20ac", " EUR");
        int itemIndex = -1;
        for (StatisticData item : list) {
            if (item.getItemType().compareTo(itemType) == 0) {
                itemIndex = list.indexOf(item);
                break;
            }
        }
        return itemIndex;
    }
}
