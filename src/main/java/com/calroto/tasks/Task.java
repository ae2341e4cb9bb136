/*
 * Runs a group of subtasks as one task. start, called from run, registers subtasks through
 * addTasks and hands each to the queue through submit. Every subtask's state change reaches the
 * shared listener, which first passes it to onTaskStateChanged and then, on a final state, gathers
 * that subtask's errors and finishes the parent once none is still below state 3.
 */
package com.calroto.tasks;

import com.calroto.tasks.operation.TaskResult;
import com.calroto.tasks.queue.TaskQueue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A parent task: start adds subtasks and submits them to the queue; each subtask's state changes
 * come back through onTaskStateChanged. The parent finishes (state 3) when every subtask has, and
 * collects their errors.
 */
public abstract class Task extends TaskResult {
    private final TaskQueue queue;
    private final List<TaskResult> tasks = new CopyOnWriteArrayList<>();
    /**
     * synchronized, so callbacks from subtasks finishing on different queue threads run one at a
     * time and the finish check cannot race.
     */
    private final TaskResult.Listener subtaskListener = new TaskResult.Listener() {
        @Override
        public synchronized void onStateChanged(TaskResult task, int state) {
            onTaskStateChanged(task, state);
            // Only final states (3 finished or 4 failed) count, and nothing is done once the
            // parent has finished; a failed subtask therefore counts as done too.
            if (state < 3 || getState() >= 3) return;
            getErrors().addAll(task.getErrors());
            // Example: with subtasks in states 3, 4 and 2 the loop returns at the third, and the
            // parent stays open until that one ends.
            for (TaskResult each : tasks) {
                if (each.getState() < 3) return;
            }
            setState(3);
        }
    };

    protected Task(TaskQueue queue) {
        this.queue = queue;
    }

    /**
     * Returns false when there was nothing to do, in which case the task has finished already.
     */
    public abstract boolean start();

    protected abstract void onTaskStateChanged(TaskResult task, int state);

    @Override
    public final void run() {
        // start's return value is dropped here.
        start();
    }

    public final void addTasks(TaskResult[] added) {
        for (TaskResult task : added) {
            task.setListener(subtaskListener);
            tasks.add(task);
        }
    }

    public final List<TaskResult> getTasks() {
        return tasks;
    }

    public final void submit(TaskResult task) {
        queue.submit(task);
    }
}
