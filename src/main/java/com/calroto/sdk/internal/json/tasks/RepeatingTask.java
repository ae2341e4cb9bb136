/*
 * Schedules itself at a fixed rate on a scheduler that others may share. The held future is its
 * only state, and every access to it is synchronized, so start and stop may be called from any
 * thread.
 */
package com.calroto.sdk.internal.json.tasks;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Work run again and again on a scheduler until stopped.
 */
public abstract class RepeatingTask implements Runnable {
    private final ScheduledThreadPoolExecutor scheduler;
    private ScheduledFuture<?> future;

    public RepeatingTask(ScheduledThreadPoolExecutor scheduler) {
        this.scheduler = scheduler;
    }

    public synchronized boolean isRunning() {
        return future != null;
    }

    /**
     * Runs the work every periodMillis from now on.
     */
    public synchronized void start(int periodMillis) {
        // Stopping first keeps a single schedule; a second start replaces the period.
        stop();
        future = scheduler.scheduleAtFixedRate(this, 0, periodMillis, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        // cancel(false) lets a run already in progress finish but stops later ones.
        if (future != null) future.cancel(false);
        future = null;
    }
}
