/*
 * Runs tasks on a four-thread pool and counts the ones not yet done, so flush can wait until that
 * count reaches zero. submit raises the count, and each wrapped task lowers it in finally; purge
 * removes queued tasks and lowers it by the number removed. All counter access goes through this
 * object's monitor.
 */
package com.calroto.tasks.queue;

import com.calroto.tasks.operation.TaskResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A queue of four named worker threads that end after keepAlive idle time.
 */
public class DefaultTaskQueue implements TaskQueue {
    private final ThreadPoolExecutor executor;
    /**
     * Guarded by this object's monitor; it counts tasks submitted but not yet run to the end or
     * purged.
     */
    private int pending;

    public DefaultTaskQueue(final String name, long keepAlive, TimeUnit unit) {
        // Core and maximum size are both 4, and the queue is unbounded, so a fifth task waits in
        // the queue and is never rejected for lack of room.
        executor = new ThreadPoolExecutor(4, 4, keepAlive, unit, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, name);
            }
        });
        // Lets even core threads end after keepAlive idle time.
        executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public synchronized void submit(final TaskResult task) {
        // Raised before execute, so a flush started right after submit cannot see zero before the
        // task has run.
        pending++;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    // In finally, so a task that throws still lowers the count and cannot leave
                    // flush waiting for ever.
                    done(1);
                }
            }
        });
    }

    private synchronized void done(int count) {
        pending -= count;
        // Wakes every thread waiting in flush so it checks the count again.
        notifyAll();
    }

    @Override
    public synchronized void flush() {
        while (pending > 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                // On interrupt, flush restores the flag and returns before the count reaches zero.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @Override
    public void shutdown() {
        executor.shutdown();
    }

    @Override
    public void purge() {
        // The drained wrappers never run, so their finally never calls done; the count is lowered
        // here instead. Example: 6 submitted, 4 running and 2 queued leave the count at 4 after
        // purge.
        List<Runnable> dropped = new ArrayList<>();
        executor.getQueue().drainTo(dropped);
        done(dropped.size());
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return executor.awaitTermination(timeout, unit);
    }
}
