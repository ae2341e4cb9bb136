/*
 * Immutable holder for a task timeout in milliseconds, created only through Builder.
 */
package com.calroto.tasks.config;

/**
 * Settings of a cancellable task: its timeout in milliseconds.
 */
public final class TaskOptions {
    private final int timeout;

    private TaskOptions(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }

    public static final class Builder {
        /**
         * Default of 60000 ms, that is 60 seconds, when setTimeout is never called.
         */
        private int timeout = 60000;

        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public TaskOptions build() {
            return new TaskOptions(timeout);
        }
    }
}
