package com.android.BuergerBus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.BuergerBus.activities.BuergerBusActivity;
import com.android.BuergerBus.db.adapter.DbAdapter;
import com.android.BuergerBus.db.adapter.DriverDbAdapter;
import com.lambdaworks.crypto.SCryptUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program as its host does: Robolectric launches BuergerBusActivity on a fresh app data
 * folder in which two example drivers were entered, prints the window title and the rows of the
 * driver list, and saves a screenshot to target/start/buergerbus.png. Not a test: run it with
 * `mvn -B -ntp test -Dtest=AppStart` (the default test run leaves it out by its name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        BuergerBusActivity probe = Robolectric.buildActivity(BuergerBusActivity.class).get();
        new DbAdapter(probe).open().close();
        DriverDbAdapter drivers = new DriverDbAdapter(probe).open();
        drivers.createDriver("Anna", "Berger", 0, SCryptUtil.scrypt("0000", 1024, 1, 1));
        drivers.createDriver("Carl", "Dorn", 1, SCryptUtil.scrypt("0000", 1024, 1, 1));
        drivers.close();

        BuergerBusActivity activity = Robolectric.buildActivity(BuergerBusActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Title: " + activity.getTitle());
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.user_row_firstname)).getText()
                    + " " + ((TextView) row.findViewById(R.id.user_row_lastname)).getText());
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start/buergerbus.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
