package com.calroto.sdk.sync.task;

import android.os.Process;

import com.calroto.tasks.Task;
import com.calroto.tasks.queue.TaskQueue;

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
    public final boolean start() {
        // The current thread keeps this priority after start returns; it is not restored.
        Process.setThreadPriority(priority);
        return execute(priority);
    }

    /**
     * Does the sync work on a thread already set to the given priority.
     */
    protected abstract boolean execute(int priority);
}
