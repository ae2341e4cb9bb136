/*
 * Runs execute on the input when a queue calls run, storing the value and moving through states 2,
 * then 3 on success or 4 after a thrown exception.
 */
package com.calroto.tasks.operation;

/**
 * A task that turns one input into one result when a queue runs it. A thrown exception is
 * reported and ends the task in state 4.
 */
public abstract class AsyncTask<A, R> extends TaskResult {
    private final A input;
    /**
     * volatile, so a thread that sees state 3 from another thread also reads the stored result.
     */
    private volatile R result;

    protected AsyncTask(A input) {
        this.input = input;
    }

    protected abstract R execute(A input) throws Exception;

    /**
     * Marks the task ready to run and hands it on as a result its parent can watch.
     */
    public final TaskResult asResult() {
        setState(1);
        return this;
    }

    public final R getResult() {
        return result;
    }

    @Override
    public void run() {
        setState(2);
        try {
            // The result is stored before setState(3), so a listener told of state 3 can already
            // read getResult.
            result = execute(input);
        } catch (Exception e) {
            // The exception's message and the exception itself are kept in the error list before
            // the state turns to 4.
            reportError(new TaskErrorEvent<A>(this, input, e.getMessage(), e));
            setState(4);
            return;
        }
        setState(3);
    }
}
