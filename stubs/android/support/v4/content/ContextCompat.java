package android.support.v4.content;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the Android support library's ContextCompat, which no registry here serves. It
 * holds only the member the app calls and hands on to the framework.
 */
public class ContextCompat {

    public static File[] getExternalFilesDirs(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }
}
