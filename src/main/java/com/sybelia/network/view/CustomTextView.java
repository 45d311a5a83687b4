/*
 * Applies one typeface, loaded from an asset font file, to every instance while keeping the bold
 * or italic style from the layout. The font is read once into a static field guarded by a
 * synchronized getter, and all constructors go through applyTypeface. When loading fails, the
 * cached result is null and the view keeps its default font.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the app's text font (assets/product-sans.ttf). Without the font file the system
 * font stays.
 */
public class CustomTextView extends TextView {

    private static Typeface appTypeface;
    private static boolean typefaceLoaded = false;

    public CustomTextView(Context context) {
        super(context);
        applyTypeface(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface(context);
    }

    private void applyTypeface(Context context) {
        // The layout editor preview skips asset loading and shows the default font.
        if (isInEditMode()) {
            return;
        }
        Typeface typeface = getAppTypeface(context);
        if (typeface != null) {
            // Keeps a bold or italic style set in the layout.
            Typeface current = getTypeface();
            setTypeface(typeface, current != null ? current.getStyle() : Typeface.NORMAL);
        }
    }

    /**
     * Loaded once and shared by all instances.
     */
    private static synchronized Typeface getAppTypeface(Context context) {
        if (!typefaceLoaded) {
            // The flag is set before the attempt, so a file that fails to load is never retried;
            // every later call gets the cached null.
            typefaceLoaded = true;
            try {
                appTypeface = Typeface.createFromAsset(context.getAssets(), "product-sans.ttf");
            } catch (Exception e) {
                appTypeface = null;
            }
        }
        return appTypeface;
    }
}
