/*
 * Repeats a task every half second on the main looper. The posted Runnable posts itself again
 * after each run. start and stop both remove any pending post first, so at most one chain is
 * queued.
 */
package com.obratix.sirinebulanramadhan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop().
 */
public final class PeriodicRunner {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Posted after the task has run, so each gap is the period plus the task's own running
            // time.
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public PeriodicRunner(Runnable task) {
        this.task = task;
    }

    /**
     * Starts the runs, or starts them over when they already run.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
