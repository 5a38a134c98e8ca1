package com.android.BuergerBus.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Revert to an Button resized in text to the length defined in getGlobalSize()
 */
public class ResizedTextButtonXXL extends Button{

    private static final float DEFAULT_TEXT_SIZE = 30f;
	
    /**
     * Standard constructors from the Android Backend, not changed
     * @param context
     */
    public ResizedTextButtonXXL(Context context) {
    		super(context);
        // This runs after super, so the shared size replaces any text size given in the layout
        // attributes.
        setTextSize(textSize);
    }

    public ResizedTextButtonXXL(Context context, AttributeSet attributes) {
    		super(context, attributes);
        setTextSize(textSize);
    }

    public ResizedTextButtonXXL(Context context, AttributeSet attributes, int defStyle) {
    		super(context, attributes, defStyle);
        setTextSize(textSize);
    }
	
    /**
     * Set the text size for all calls to ResizedTextView
     * @param size The Float size to use
     */
    public static void setGlobalSize(float size) {
        // Only buttons created after this call pick up the new size; existing ones keep theirs.
        textSize = size;
    }

    /**
     * Get the text size for all calls to ResizedTextView
     */
    public static float getGlobalSize() {
        // Starts at DEFAULT_TEXT_SIZE, 30, until setGlobalSize is called.
        return textSize;
    }

    /** Hold the text size Float */
    private static float textSize = DEFAULT_TEXT_SIZE;
}
