package com.brirenex.lguduoanggrek;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread until stopped; the audio screens use it to blink
 * the current time while playback is paused.
 */
public class Blinker {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; does nothing while already running. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    /** Removes any pending tick. */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
