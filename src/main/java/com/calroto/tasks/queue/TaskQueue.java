/*
 * Contract of a background task runner that can be waited on, emptied of waiting tasks and shut
 * down.
 */
package com.calroto.tasks.queue;

import com.calroto.tasks.operation.TaskResult;

import java.util.concurrent.TimeUnit;

/**
 * Runs submitted tasks on background threads.
 */
public interface TaskQueue {
    void submit(TaskResult task);

    /**
     * Blocks until every submitted task, including those submitted meanwhile, has run.
     */
    void flush();

    /**
     * Queued tasks still run after shutdown; awaitTermination waits for them to end.
     */
    void shutdown();

    /**
     * Drops the tasks that have not started yet.
     */
    void purge();

    boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException;
}
