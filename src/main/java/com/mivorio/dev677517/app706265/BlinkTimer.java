/*
 * Calls a runnable on the main thread every 500 ms between start() and stop(). The wrapper task
 * posts itself again after each call, and the running flag keeps a second start() from posting a
 * second chain.
 */
package com.mivorio.dev677517.app706265;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable every half second on the main thread while started. */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    public BlinkTimer(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    public void start() {
        if (!running) {
            running = true;
            // The first call comes one period after start(), not at once.
            handler.postDelayed(task, PERIOD_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
