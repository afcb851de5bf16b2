package com.ralsator.sourateyasinsudais;

import android.content.Context;

/**
 * The titles of the top screens: entry i of R.array.activity_000_titles names the screen of
 * entry i of R.array.activity_000_classes.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * @return the title of the screen at index, or "" when there is none
     */
    public static String get(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if ((index < 0) || (index >= titles.length)) {
            return "";
        }
        return titles[index];
    }
}
