package androidx.cursoradapter.widget;

import android.content.Context;
import android.database.Cursor;

/**
 * Stand-in for the AndroidX cursoradapter library's SimpleCursorAdapter, which no registry here
 * serves. It hands everything on to the framework's android.widget.SimpleCursorAdapter.
 */
public class SimpleCursorAdapter extends android.widget.SimpleCursorAdapter {

    public SimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }
}
