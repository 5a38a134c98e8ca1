package com.android.BuergerBus.fileOperations;

import com.android.BuergerBus.util.SimpleTime;

/**
 * Schlüssel für Haltestellen im Format "Route;Haltestelle;HH:MM".
 */
public final class StopKey {

    private StopKey() {
    }

    public static String of(String route, String stopName, SimpleTime departure) {
        return route + ";" + stopName + ";" + departure.getHHMM();
    }

    /** Nicht lesbare Zeiten werden unverändert (nur getrimmt) übernommen. */
    public static String of(String route, String stopName, String departure) {
        // Readable times are normalized to the same form as the SimpleTime overload, so keys built
        // from text and from a SimpleTime compare equal.
        SimpleTime time = new SimpleTime(departure);
        String time_str = time.isEmpty() ? departure.trim() : time.getHHMM();
        return route + ";" + stopName + ";" + time_str;
    }
}
