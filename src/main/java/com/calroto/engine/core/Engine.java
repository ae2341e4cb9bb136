/*
 * A task queue named "Engine", given five seconds as its time setting. Operation.start submits to
 * it.
 */
package com.calroto.engine.core;

import com.calroto.tasks.queue.DefaultTaskQueue;

import java.util.concurrent.TimeUnit;

/**
 * Runs operations, such as content transfers, on its own threads.
 */
public class Engine extends DefaultTaskQueue {
    public Engine() {
        super("Engine", 5L, TimeUnit.SECONDS);
    }
}
