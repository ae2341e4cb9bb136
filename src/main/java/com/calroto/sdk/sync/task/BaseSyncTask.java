package com.calroto.sdk.sync.task;

import android.os.Process;

import com.calroto.task.Task;
import com.calroto.task.queue.TaskQueue;

/**
 * Runs each sync task's work on a thread set to the task's priority.
 */
public abstract class BaseSyncTask extends Task {
    private final int priority;

    protected BaseSyncTask(TaskQueue taskQueueManager, int priority) {
        super(taskQueueManager);
        this.priority = priority;
    }

    @Override
    public final boolean perform() {
        // The current thread keeps this priority after perform returns; it is not restored.
        Process.setThreadPriority(priority);
        return execute(priority);
    }

    /**
     * Does the sync work on a thread already set to the given priority.
     */
    protected abstract boolean execute(int priority);
}
