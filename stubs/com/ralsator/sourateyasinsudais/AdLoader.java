package com.ralsator.sourateyasinsudais;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: it shows no ad. The interstitial step starts the activity at
 * once, so every screen the app opens through it still opens.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Would load a banner into the container; the container stays empty. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** Would refresh the banners when a list comes back into view. */
    public static void refresh() {
    }

    /** Would show an interstitial before the next screen; starts that screen at once. */
    public static void showInterstitial(Activity activity, ActivityStarter starter) {
        starter.run();
    }

    /** Would release the ad views of a stopped activity. */
    public static void onActivityStop(Activity activity) {
    }
}
