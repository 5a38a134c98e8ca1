package com.android.BuergerBus.activities.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Dialoge fuer Import-Meldungen der Einstellungen (Probleme, Erfolg,
 * Export-Warnungen, unerwartete Fehler).
 */
public final class ImportDialogs {

    private static final String TAG = "ImportDialogs";

    /** Hinweis, wenn keine importierbaren Zeilen gefunden wurden */
    public static final String NOTHING_IMPORTABLE = "Es wurden keine importierbaren Zeilen gefunden, "
            + "bestehende Daten bleiben unverändert.";

    private ImportDialogs() {
    }

    /**
     * Zeigt die gefundenen Probleme an. Ist onImportAnyway null, gibt es nur
     * "OK"; sonst kann der Import trotzdem ausgefuehrt werden.
     *
     * @param context        Kontext fuer den Dialog
     * @param title          Dialogueberschrift
     * @param problems       Problemtexte
     * @param onImportAnyway optional: führt den Import trotzdem (ohne die
     *                       fehlerhaften Zeilen) aus
     */
    public static void showProblems(final Context context, final String title,
            final List<String> problems, final Runnable onImportAnyway) {
        // Identical problems are merged first, so a repeated error shows as one counted line.
        StringBuilder message = new StringBuilder("Folgende Probleme wurden gefunden:\n");
        for (String problem : collapseDuplicates(problems)) {
            message.append("\n- ").append(problem);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title);
        // Without a callback the dialog only informs and cannot trigger anything.
        if (onImportAnyway == null) {
            alert.setMessage(message.toString());
            alert.setPositiveButton("OK", null);
        } else {
            message.append("\n\nTrotzdem importieren? Fehlerhafte Einträge werden dabei übersprungen, ")
                    .append("importierte Daten sind dann ggf. unvollständig. ")
                    .append("Bei \"Abbrechen\" werden keine Daten geändert.");
            alert.setMessage(message.toString());
            // The import runs only from this button. The negative button has no listener and just
            // closes the dialog.
            alert.setPositiveButton("Trotzdem importieren", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    onImportAnyway.run();
                }
            });
            alert.setNegativeButton("Abbrechen", null);
        }
        alert.show();
    }

    /** Zeigt die Erfolgsmeldung des Imports */
    public static void showSuccess(final Context context, final String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Import");
        alert.setMessage(message);
        alert.setPositiveButton("OK", null);
        alert.show();
    }

    /**
     * Meldet Eintraege, die beim Export uebersprungen wurden.
     */
    public static void showExportProblems(final Context context, final String exportFileName,
            final List<String> problems) {
        StringBuilder message = new StringBuilder(
                "Beim Export von '" + exportFileName + "' wurden Einträge übersprungen:\n");
        for (String problem : collapseDuplicates(problems)) {
            message.append("\n- ").append(problem);
        }
        message.append("\n\nAlle übrigen Einträge wurden exportiert. Übersprungene Einträge verweisen auf gelöschte ")
               .append("Daten und lassen sich nicht wiederherstellen. Ein erneuter Import mit \"Überschreiben\" ")
               .append("bereinigt sie.");

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Export mit Hinweisen");
        alert.setMessage(message.toString());
        alert.setPositiveButton("OK", null);
        alert.show();
    }

    /**
     * Fasst identische Meldungen zu "N× …" zusammen. Reihenfolge des ersten
     * Vorkommens bleibt erhalten.
     */
    static List<String> collapseDuplicates(final List<String> problems) {
        // The LinkedHashMap keeps the order of first occurrence, and counting uses exact string
        // equality. Example: [a, b, a] becomes [2× a, b]. An empty list gives an empty list.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String problem : problems) {
            Integer count = counts.get(problem);
            counts.put(problem, count == null ? 1 : count + 1);
        }
        List<String> collapsed = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            collapsed.add(entry.getValue() > 1 ? entry.getValue() + "× " + entry.getKey() : entry.getKey());
        }
        return collapsed;
    }

    /** Import-Variante der Meldung unerwarteter Fehler (Titel "Import") */
    public static void showUnexpectedError(final Context context, final String fileName,
            final RuntimeException error) {
        // "Import" becomes the dialog title, the subject of the message sentence and the start of
        // the log line.
        showUnexpectedError(context, "Import", fileName, error);
    }

    /**
     * Meldet einen unerwarteten Fehler in einem Dialog; der Import bzw. Export
     * ist möglicherweise unvollständig.
     */
    public static void showUnexpectedError(final Context context, final String action,
            final String fileName, final RuntimeException error) {
        // The stack trace goes only to the log. The dialog shows the exception's toString(), which
        // is the class name plus message.
        Log.e(TAG, action + " fehlgeschlagen: " + fileName, error);
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(action);
        alert.setMessage("Der " + action + " wurde wegen eines unerwarteten Fehlers abgebrochen "
                + "und ist möglicherweise unvollständig.\n\n"
                + "Bitte prüfen Sie die Datei '" + fileName + "' und versuchen Sie es erneut. "
                + "Falls der Fehler bestehen bleibt, machen Sie bitte ein Foto dieser Meldung für den Support.\n\n"
                + "Technische Details:\n" + error);
        alert.setPositiveButton("OK", null);
        alert.show();
    }
}
