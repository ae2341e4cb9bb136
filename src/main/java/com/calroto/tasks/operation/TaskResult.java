/*
 * Base of every task. It holds the current state and a list of error events, and tells a single
 * listener about each state change on the thread that makes it.
 */
package com.calroto.tasks.operation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A unit of work that a queue runs and a parent task watches. States: 0 new, 1 ready to run,
 * 2 running, 3 finished, 4 failed.
 */
public abstract class TaskResult implements Runnable {
    public interface Listener {
        void onStateChanged(TaskResult task, int state);
    }

    /**
     * Copy-on-write, so errors can be added from worker threads while a parent copies them with
     * addAll.
     */
    private final List<TaskErrorEvent> errors = new CopyOnWriteArrayList<>();
    private volatile int state;
    private volatile Listener listener;

    public final int getState() {
        return state;
    }

    /**
     * The listener is read once into a local, so a concurrent setListener cannot swap it between
     * the null check and the call.
     */
    protected void setState(int state) {
        this.state = state;
        Listener current = listener;
        if (current != null) current.onStateChanged(this, state);
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    public void reportError(TaskErrorEvent event) {
        errors.add(event);
    }

    public final List<TaskErrorEvent> getErrors() {
        return errors;
    }
}
