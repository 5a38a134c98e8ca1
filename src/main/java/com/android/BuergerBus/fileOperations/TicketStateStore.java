/*
 * Keeps one driver's tickets for the current day, persisted as a pretty-printed JSON list in
 * BuergerBus/ticket_state_driver_<driverId>.json on external storage. The constructor loads the
 * file and then drops everything if a stored ticket is from another day. addTicket and
 * cancelTicket rewrite the whole file after each change.
 */
package com.android.BuergerBus.fileOperations;

import android.os.Environment;
import android.util.Log;

import com.android.BuergerBus.fileOperations.elements.CashRegisterElement;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TicketStateStore {
    private static final String TAG = "TicketStateStore";
    private List<CashRegisterElement> tickets = new ArrayList<>();
    private long driverId;

    public TicketStateStore(long aDriverId) {
        this.driverId = aDriverId;
        loadState();
        resetIfNewDay();
    }

    /**
     * Returns the live list; changes made through it are written only on the next saveState call.
     */
    public List<CashRegisterElement> getTickets() {
        return tickets;
    }

    public void addTicket(CashRegisterElement ticket) {
        tickets.add(ticket);
        saveState();
    }
    public void cancelTicket(CashRegisterElement ticket) {
        // The flag is persisted only if this object is one held in the tickets list, since
        // saveState serialises that list.
        ticket.setCancelled(true);
        saveState();
    }


    private void resetIfNewDay() {
        // If any ticket was booked on a day other than today, all tickets are cleared.
        if (tickets.isEmpty()) return;
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        String today = fmt.format(new Date());
        // Both timestamps are formatted as yyyyMMdd in the default time zone, so tickets are
        // compared by calendar day, with getBookedAt taken as epoch milliseconds.
        final boolean isOldDay = tickets.stream().anyMatch(t -> !today.equals(fmt.format(new Date(t.getBookedAt()))));
        if (isOldDay) {
            tickets.clear();
            saveState();
        }
    }

    private File getStateFile() {
        File dir = new File(Environment.getExternalStorageDirectory(), "BuergerBus");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, "ticket_state_driver_" + this.driverId + ".json");
    }

    public void saveState() {
        File file = getStateFile();
        // FileWriter truncates the file, so each save replaces the previous state; a failed save
        // is only logged.
        try (FileWriter writer = new FileWriter(file)) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            gson.toJson(tickets, writer);
        } catch (IOException e) {
            Log.e(TAG, "Save failed", e);
        }
    }

    public void loadState() {
        File file = getStateFile();
        if (!file.exists()) {
            tickets = new ArrayList<>();
            return;
        }

        try (FileReader reader = new FileReader(file)) {
            Gson gson =new Gson();
            // An empty file makes Gson return null, which the check below maps to an empty list;
            // malformed JSON ends in the same empty list through the catch.
            tickets = gson.fromJson(reader, new TypeToken<List<CashRegisterElement>>() {}.getType());

            if (tickets == null) {
                tickets = new ArrayList<>();
            }
        } catch (IOException | JsonParseException e) {
            Log.e(TAG, "Load failed", e);
            tickets = new ArrayList<>();
        }
    }

}
