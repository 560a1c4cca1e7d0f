/*
 * Runs the given tick on the main looper every 500 ms through a runnable that posts itself again,
 * until stop removes it. start removes any pending loop first, so calling it twice still leaves
 * one loop, and the first tick comes 500 ms after start, not at once.
 */
package com.mivorio.dev492494.app659723;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second from start until stop (the paused time blinks). */
public class BlinkTimer {
    private static final long INTERVAL = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
