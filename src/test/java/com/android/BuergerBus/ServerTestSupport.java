package com.android.BuergerBus;

import android.content.Context;
import android.os.Looper;

import com.android.BuergerBus.db.adapter.DbAdapter;
import com.android.BuergerBus.db.adapter.OptionsDbAdapter;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the server job tests. */
public final class ServerTestSupport {

    private ServerTestSupport() {
    }

    /** Creates the database and the server options as the launcher would. */
    public static OptionsDbAdapter createServerOptions(Context context, String url, String apiKey) {
        new DbAdapter(context).open().close();
        OptionsDbAdapter options = new OptionsDbAdapter(context).open();
        options.createOption(OptionsDbAdapter.OPTION_SERVER_URL, url);
        options.createOption(OptionsDbAdapter.OPTION_API_KEY, apiKey);
        options.createOption(OptionsDbAdapter.OPTION_ON_DEMAND_STOPS_USE_SERVER, 0);
        options.createOption(OptionsDbAdapter.OPTION_STATISTICS_UPLOAD, 0);
        options.createOption(OptionsDbAdapter.OPTION_STATISTICS_UPLOAD_PERIOD, "DAILY");
        return options;
    }

    /** Runs the main looper, where Retrofit delivers its callbacks, until done (at most 10 s). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for the server's answer", done.getAsBoolean());
    }
}
