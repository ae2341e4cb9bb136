/*
 * Runs one policy pass as a group of subtasks on the given queue. start turns every stored pending
 * block and pending unblock into its own PolicyChangeTask. Only when neither list has entries does
 * it add a BlockListTask to fetch the server list. onTaskStateChanged submits subtasks that report
 * state 1 and forwards the results of those reporting state 3 to the PolicyExecutor.
 */
package com.calroto.sdk.policy;

import com.calroto.model.SyncClient;
import com.calroto.sdk.identity.Identity;
import com.calroto.sdk.internal.storage.PersistenceManager;
import com.calroto.tasks.Task;
import com.calroto.tasks.operation.TaskResult;
import com.calroto.tasks.queue.TaskQueue;

import java.util.List;

public class PolicyTask
        extends Task
{
  private final PolicyExecutor executor;
  private final SyncClient client;
  private final PersistenceManager storage;

  public PolicyTask(TaskQueue queue, SyncClient client, PersistenceManager storage, PolicyExecutor executor)
  {
    super(queue);
    this.client = client;
    this.storage = storage;
    this.executor = executor;
  }

  @Override
  protected final void onTaskStateChanged(TaskResult task, int state)
  {
    // A subtask in state 1 is submitted to the queue; start does the same, when it begins, for
    // subtasks already in state 1.
    if (state == 1)
    {
      submit(task);
    }
    else if ((task instanceof BlockListTask) && (state == 3))
    {
      // The result may be null after a failed fetch; applyPolicies returns early in that case.
      List<Identity> identities = (List<Identity>) ((BlockListTask) task).getResult();
      this.executor.applyPolicies(identities);
    }
    else if ((task instanceof PolicyChangeTask) && (state == 3))
    {
      // A null result here means the change failed, which applyPolicyChange turns into
      // onPolicyFailed calls.
      this.executor.applyPolicyChange((PolicyChangeTask.PolicyChange) ((PolicyChangeTask) task).getResult());
    }
  }

  @Override
  public final boolean start()
  {
    // Example: pending blocks [a, b] and no pending unblocks give two PolicyChangeTasks with
    // blocked true and no BlockListTask, so this pass does not fetch the server list.
    List<String> pendingBlocks = this.storage.getPendingBlocks();
    List<String> pendingUnblocks = this.storage.getPendingUnblocks();
    if (!pendingBlocks.isEmpty())
    {
      for (String id : pendingBlocks)
      {
        PolicyChangeTask.PolicyChange change = new PolicyChangeTask.PolicyChange();
        change.policyId = id;
        change.blocked = true;
        addTasks(new TaskResult[]{new PolicyChangeTask(this.client, this.storage, change).asResult()});
      }
    }
    if (!pendingUnblocks.isEmpty())
    {
      for (String id : pendingUnblocks)
      {
        PolicyChangeTask.PolicyChange change = new PolicyChangeTask.PolicyChange();
        change.policyId = id;
        change.blocked = false;
        addTasks(new TaskResult[]{new PolicyChangeTask(this.client, this.storage, change).asResult()});
      }
    }
    // Only fetch the server's block list when no local changes are pending
    if (pendingBlocks.isEmpty() && pendingUnblocks.isEmpty())
    {
      addTasks(new TaskResult[]{new BlockListTask(this.client, this.storage, null).asResult()});
    }
    boolean started;
    // With no subtasks, the task sets state 3 itself and returns false; otherwise it returns true
    // after submitting.
    if (getTasks().isEmpty())
    {
      setState(3);
      started = false;
    }
    else
    {
      for (TaskResult task : getTasks())
      {
        if (task.getState() == 1)
        {
          submit(task);
        }
      }
      started = true;
    }
    return started;
  }
}
