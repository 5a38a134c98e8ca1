package com.android.BuergerBus.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Revert to an TextView resized in text to the length defined in getGlobalSize()
 */
public class RouteOverviewResizedTextView extends TextView {

    public static final float SMALL_TEXT_SIZE = 16f;
    public static final float MEDIUM_TEXT_SIZE = 32f;
    /**
     * LARGE_TEXT_SIZE is also the starting size before any setter is called.
     */
    public static final float LARGE_TEXT_SIZE = 48f;
    public static final float EXTRA_LARGE_TEXT_SIZE = 64f;
    
    /**
     * Standard constructors from the Android Backend, not changed
     * @param context
     */
    public RouteOverviewResizedTextView(Context context) {
    		super(context);
        // This runs after super, so the shared size replaces any text size given in the layout
        // attributes.
        setTextSize(textSize);
    }

    public RouteOverviewResizedTextView(Context context, AttributeSet attributes) {
    		super(context, attributes);
        setTextSize(textSize);
    }

    public RouteOverviewResizedTextView(Context context, AttributeSet attributes, int defStyle) {
    		super(context, attributes, defStyle);
        setTextSize(textSize);
    }

	
    /**
     * Set the text size for all calls to ResizedTextView
     * @param size The Float size to use
     */
    public static void setGlobalSize(float size) {
        // Shared by every instance; only views created after this call use the new size.
        textSize = size;
    }

    /**
     * Get the text size for all calls to ResizedTextView
     */
    public static float getGlobalSize() {
        return textSize;
    }

    /**
     * Set the text size for all calls to ResizedTextView from a size step
     * @param size 0 = small, 1 = medium, 2 = large, 3 = extra large; other values keep the current size
     * @return the text size now in use
     */
    public static float setSMLXLSize(int size) {
        // A step outside 0 to 3 leaves the size as it was, so on a fresh class setSMLXLSize(5)
        // returns 48.
        switch(size){
        	case 0:
        	    textSize = SMALL_TEXT_SIZE;
        	    break;
        	case 1:
        	    textSize = MEDIUM_TEXT_SIZE;
        	    break;
        	case 2:
        	    textSize = LARGE_TEXT_SIZE;
        	    break;
        	case 3:
        	    textSize = EXTRA_LARGE_TEXT_SIZE;
        	    break;
        }
        // The size is returned whether or not the step was valid, so callers can see what is in
        // use.
        return textSize;
    }

    /** Hold the text size Float */
    private static float textSize = LARGE_TEXT_SIZE;
}
