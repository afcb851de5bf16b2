package com.ralsator.sourateyasinsudais;

import android.content.Context;

/**
 * The titles of the top screens: entry i of R.array.activity_000_titles names the screen of
 * entry i of R.array.activity_000_classes.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    public static String get(Context context, int index) {
        return context.getResources().getStringArray(R.array.activity_000_titles)[index];
    }
}
