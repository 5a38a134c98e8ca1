package com.android.BuergerBus.activities.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.widget.AdapterView;

import com.android.BuergerBus.activities.BuergerBusActivity;
import com.android.BuergerBus.db.adapter.DbAdapter;
import com.android.BuergerBus.db.adapter.OptionsDbAdapter;
import com.android.BuergerBus.fileOperations.BusStopZoneFileOperations;
import com.android.BuergerBus.fileOperations.RoutePriceFileOperations;
import com.android.BuergerBus.fileOperations.ZoneMatrixFileOperations;
import com.android.BuergerBus.util.ExternalSDCard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the settings screen tests. */
final class SettingsTestSupport {

    /** Item ids of the settings screens' context menus: Menu.FIRST deletes, the next one edits. */
    static final int DELETE = Menu.FIRST, EDIT = Menu.FIRST + 1;

    private SettingsTestSupport() {
    }

    /**
     * Starts the launcher (database, default options), then makes the folder the card and the external storage.
     * The file operations that keep adapters of the database they first met start anew, as in a new process.
     */
    static Application launch(File card) throws ReflectiveOperationException {
        for (Class<?> c : new Class<?>[] {RoutePriceFileOperations.class, ZoneMatrixFileOperations.class, BusStopZoneFileOperations.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageDirectory(card.toPath());
        Robolectric.buildActivity(BuergerBusActivity.class).setup();
        OptionsDbAdapter options = new OptionsDbAdapter(app).open();
        options.updateOption("path_ext_sdcard", card.getPath());
        options.close();
        ExternalSDCard.setRemovableSDCardPath(card.getPath());
        return app;
    }

    /** The rows of a query, columns joined by "|", rows by "\n". */
    static String rows(String sql) {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase(DbAdapter.DATABASE_NAME, 0, null);
        Cursor c = db.rawQuery(sql, null);
        StringBuilder rows = new StringBuilder();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) rows.append(i > 0 ? "|" : "").append(c.getString(i));
            rows.append(c.isLast() ? "" : "\n");
        }
        c.close();
        db.close();
        return rows.toString();
    }

    /** Chooses a context menu item on a list row, as a long press and a tap on the item do. */
    static void contextItem(Activity activity, int itemId, int position, long rowId) {
        activity.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, rowId);
            }
        });
        idle();
    }

    /** Presses a button of the latest dialog and returns that dialog's message. */
    static String answer(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.getButton(which).performClick();
        idle();
        return message;
    }

    /** The message of the latest dialog. */
    static String message() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
