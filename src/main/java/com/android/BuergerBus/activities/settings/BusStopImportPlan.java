package com.android.BuergerBus.activities.settings;

import com.android.BuergerBus.db.entity.BusStop;
import com.android.BuergerBus.fileOperations.elements.BusStopElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reiner Planungs-Schritt der Haltestellen-Importe: bestimmt anhand der übergebenen Datei-Daten und
 * Bestands-IDs/-Namen die Updates, Neuanlagen, Löschungen und die Schutz-Meldungen, ohne irgendetwas selbst
 * vorzunehmen. Regeln: Bei Doppeln anhand des Namens wird allen passenden Bestands-IDs dieselbe Datei-Zeile
 * zugeordnet (ID-unabhängig). Gelöscht wird nur im Überschreiben-Modus.
 */
public final class BusStopImportPlan {

    /** Haltestelle aus der Datei, die in einen bestehenden Datensatz geschrieben wird. */
    public static final class Update {

        public final long id;
        public final BusStopElement element;

        Update(long id, BusStopElement element) {
            this.id = id;
            this.element = element;
        }
    }

    /** Bestands-Ids, die mit der Datei-Zeile gleichen Namens aktualisiert werden */
    public final List<Update> updates = new ArrayList<>();
    /** Haltestellen, die neu angelegt werden */
    public final List<BusStopElement> creates = new ArrayList<>();
    /** Ids nicht referenzierter Altlasten, die im Überschreiben-Modus gelöscht werden */
    public final List<Long> deletes = new ArrayList<>();
    /** Namen referenzierter Altlasten, die im Überschreiben-Modus erhalten bleiben */
    public final Set<String> keptInUse = new LinkedHashSet<>();
    /** Namen, die mehrfach in der Datei vorkommen (wirksam ist die letzte Zeile) */
    public final Set<String> duplicatesInFile = new LinkedHashSet<>();

    private BusStopImportPlan() {
    }

    /**
     * @param existing      vorhandene Haltestellen (id + name)
     * @param referencedIds Ids der Haltestellen, die anderswo referenziert werden
     */
    public static BusStopImportPlan create(List<BusStop> existing, Set<Long> referencedIds,
            List<BusStopElement> fileElements, boolean overwrite) {
        // Instances exist only through this method, and the lists are filled once here; nothing
        // writes to the database.
        BusStopImportPlan plan = new BusStopImportPlan();

        // Doppel anhand des Namens: die letzte Zeile gewinnt
        Map<String, BusStopElement> fileByName = new LinkedHashMap<>();
        for (BusStopElement element : fileElements) {
            // put returns the previous row for the name, so a non-null result means a repeated
            // name. The later row replaces the earlier one but keeps the first row's position in
            // the LinkedHashMap.
            if (fileByName.put(element.getName(), element) != null) {
                plan.duplicatesInFile.add(element.getName());
            }
        }

        // Namen -> alle Bestands-Ids mit diesem Namen (ID-unabhängig)
        Map<String, List<Long>> existingIdsByName = new HashMap<>();
        for (BusStop busStop : existing) {
            // Several existing stops may share a name. All their ids are collected so that each
            // one receives the file row.
            List<Long> ids = existingIdsByName.get(busStop.getName());
            if (ids == null) {
                ids = new ArrayList<>();
                existingIdsByName.put(busStop.getName(), ids);
            }
            ids.add(busStop.getId());
        }

        // This iterates the deduplicated rows, so each name gives at most one create. A name
        // matching three existing ids gives three updates that carry the same element.
        for (BusStopElement element : fileByName.values()) {
            List<Long> ids = existingIdsByName.get(element.getName());
            if (ids == null) {
                plan.creates.add(element);
            } else {
                for (long id : ids) {
                    plan.updates.add(new Update(id, element));
                }
            }
        }

        // Existing stops whose name appears in the file are never deleted or reported, even in
        // overwrite mode.
        if (overwrite) {
            for (BusStop busStop : existing) {
                if (fileByName.containsKey(busStop.getName())) {
                    continue;
                }
                // Referenced stops are kept and only their name is recorded, so two kept stops
                // with the same name produce one message.
                if (referencedIds.contains(busStop.getId())) {
                    plan.keptInUse.add(busStop.getName());
                } else {
                    plan.deletes.add(busStop.getId());
                }
            }
        }
        return plan;
    }
}
