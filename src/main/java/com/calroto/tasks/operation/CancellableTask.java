/*
 * Adds cancellation and a timeout to AsyncTask. execute records the running thread, schedules a
 * cancel after the options' timeout, then calls doWork. cancel marks the task and may interrupt
 * that thread; doWork has to react to the interrupt for the work to actually stop.
 */
package com.calroto.tasks.operation;

import com.calroto.tasks.config.TaskOptions;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A task that can be cancelled, and cancels itself when it runs past its options' timeout.
 */
public abstract class CancellableTask<A, R> extends AsyncTask<A, R> {
    /**
     * One shared daemon thread serves the timeouts of all tasks, so pending timeouts never keep
     * the JVM alive.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "task-timeout");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final TaskOptions options;
    private volatile boolean cancelled;
    private volatile Thread worker;

    public CancellableTask(TaskOptions options, A input, TaskResult.Listener listener) {
        super(input);
        this.options = options;
        setListener(listener);
    }

    protected abstract R doWork(A input) throws Exception;

    @Override
    protected final R execute(A input) throws Exception {
        // A task cancelled before it starts throws here, and AsyncTask.run turns that into state 4
        // with an error event.
        if (cancelled) throw new InterruptedException("cancelled");
        // Set before the timer is scheduled, so a timeout that fires early can still find and
        // interrupt this thread.
        worker = Thread.currentThread();
        // The timeout is never removed. If it fires after the task has reached state 3 or 4,
        // cancel returns false and does nothing.
        TIMER.schedule(new Runnable() {
            @Override
            public void run() {
                cancel(true);
            }
        }, options.getTimeout(), TimeUnit.MILLISECONDS);
        try {
            return doWork(input);
        } finally {
            // Cleared in finally, so a late cancel cannot interrupt this pool thread after it has
            // moved on to other work.
            worker = null;
        }
    }

    /**
     * Returns false when the task had already finished.
     */
    public final boolean cancel(boolean mayInterrupt) {
        // States 3 and 4 are final, so a finished or failed task is left alone.
        if (getState() >= 3) return false;
        cancelled = true;
        Thread running = worker;
        if (mayInterrupt && running != null) running.interrupt();
        return true;
    }
}
