package com.ralsator.sourateyasinsudais;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme, such as the toolbar theme the player controls
 * take their colours from.
 */
public final class ThemeUtils {

    /**
     * The attributes obtainStyle reads: index 0 is the foreground, index 1 the secondary foreground.
     */
    private static final int[] TEXT_COLORS = { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary };

    private ThemeUtils() {
    }

    /**
     * @return the resource id a theme attribute points at, or 0 when the theme does not set it
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The text colours of a style, for getForegroundColor and getSecondaryForegroundColor, which
     * recycle it.
     */
    public static TypedArray obtainStyle(Context context, int styleRes) {
        return context.getTheme().obtainStyledAttributes(styleRes, TEXT_COLORS);
    }

    public static int getForegroundColor(TypedArray style) {
        int color = style.getColor(0, 0);
        style.recycle();
        return color;
    }

    /**
     * @return the style's secondary text colour, or fallback when the style has none
     */
    public static int getSecondaryForegroundColor(TypedArray style, int fallback) {
        int color = style.getColor(1, fallback);
        style.recycle();
        return color;
    }

    /**
     * @return the colour a theme attribute such as colorPrimary holds, 0 when it is not set
     */
    public static int getThemeColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }
}
