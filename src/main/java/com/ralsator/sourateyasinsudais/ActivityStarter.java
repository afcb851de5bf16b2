package com.ralsator.sourateyasinsudais;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity once an interstitial step is done with; AdLoader runs it.
 */
public class ActivityStarter implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
