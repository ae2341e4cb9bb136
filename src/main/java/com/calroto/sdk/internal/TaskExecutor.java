/*
 * Sends every runnable to one worker thread, so runnables run in the order submitted and never at
 * the same time.
 */
package com.calroto.sdk.internal;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs callbacks one after another, in order, on a thread of its own.
 */
public class TaskExecutor implements Executor {
    private final ExecutorService thread = Executors.newSingleThreadExecutor();

    @Override
    public void execute(Runnable runnable) {
        thread.execute(runnable);
    }
}
