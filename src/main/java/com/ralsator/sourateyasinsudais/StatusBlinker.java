package com.ralsator.sourateyasinsudais;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every half second between start() and stop(), for example to
 * make the elapsed time blink while playback is paused.
 */
public class StatusBlinker {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    private final Runnable loop = new Runnable() {
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public StatusBlinker(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts the ticks; a second start while running starts the one loop again.
     */
    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
