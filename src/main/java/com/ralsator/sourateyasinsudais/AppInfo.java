package com.ralsator.sourateyasinsudais;

import android.content.Context;

/**
 * The app's name and theme, for texts that name the app (the share fallback).
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * @return the theme of the application, from the manifest
     */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /**
     * @return the app's label; themeId is the theme the screen shows it under and does not change
     *         the text
     */
    public static String getAppName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
