/*
 * Base for the sync tasks: when execute is called, it sets the current thread's Android priority
 * to the task's priority value, then calls the subclass's run with that same value.
 */
package com.calroto.sdk.sync.tasks;

import com.calroto.tasks.operation.AsyncTask;

import org.json.JSONException;

public abstract class PriorityTask<Targs, Tresults> extends AsyncTask<Targs, Tresults> {
    private final int priority;

    protected PriorityTask(Targs input, int priority) {
        super(input);
        this.priority = priority;
    }

    protected abstract Tresults run(Targs arg, int threadPriority) throws InterruptedException, JSONException;

    @Override
    protected final Tresults execute(Targs input) throws InterruptedException, JSONException {
        // Runs the task at its own thread priority
        android.os.Process.setThreadPriority(priority);
        return run(input, priority);
    }

}
