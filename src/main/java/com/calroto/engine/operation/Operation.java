/*
 * Runs work on an Engine. start submits the task to the engine's queue, and the work may clear the
 * success flag. isSuccess reports true only when the flag holds and getState returns 3.
 */
package com.calroto.engine.operation;

import com.calroto.engine.core.Engine;
import com.calroto.tasks.operation.AsyncTask;

/**
 * A task an engine runs for a caller who follows it through a callback. Success is true unless
 * the work says otherwise or fails.
 */
public abstract class Operation<A, R> extends AsyncTask<A, R> {
    private final Engine engine;
    /**
     * Volatile because the work may set it on an engine thread while callers read it elsewhere.
     */
    private volatile boolean success = true;

    public Operation(Engine engine, Callback callback, A args) {
        super(args);
        this.engine = engine;
    }

    public interface Callback {
    }

    /**
     * Queues the operation on its engine.
     */
    public final void start() {
        engine.submit(asResult());
    }

    protected final void setSuccess(boolean success) {
        this.success = success;
    }

    public final boolean isSuccess() {
        return success && getState() == 3;
    }
}
