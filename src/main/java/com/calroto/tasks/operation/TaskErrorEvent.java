/*
 * Records an error met on one input: the object that hit it, the input, a message and the
 * exception.
 */
package com.calroto.tasks.operation;

/**
 * An error a task met while working on one input.
 */
public class TaskErrorEvent<T> {
    private final Object source;
    private final T input;
    private final String message;
    private final Throwable error;

    public TaskErrorEvent(Object source, T input, String message, Throwable error) {
        this.source = source;
        this.input = input;
        this.message = message;
        this.error = error;
    }

    public final Throwable getError() {
        return error;
    }

    @Override
    public String toString() {
        // Example: a source of class FetchTask, input 42 and message "timeout" give
        // "FetchTask(42): timeout".
        return source.getClass().getSimpleName() + "(" + input + "): " + message;
    }
}
