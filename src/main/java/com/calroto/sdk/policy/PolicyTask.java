package com.calroto.sdk.policy;

import com.calroto.model.SyncClient;
import com.calroto.sdk.identity.Identity;
import com.calroto.sdk.internal.storage.PersistenceManager;
import com.calroto.tasks.Task;
import com.calroto.tasks.operation.TaskResult;
import com.calroto.tasks.queue.TaskQueue;

import java.util.List;

/**
 * Parent task for one policy run. It queues one PolicyChangeTask for each pending block or
 * unblock, or a single BlockListTask when nothing is pending. It then routes each child's result
 * to the PolicyExecutor.
 */
public class PolicyTask
        extends Task
{
  private final PolicyExecutor executor;
  private final SyncClient response;
  private final PersistenceManager storage;

  public PolicyTask(TaskQueue paramQueue, SyncClient paramSyncClient, PersistenceManager paramStorage, PolicyExecutor paramPolicyExecutor)
  {
    super(paramQueue);
    this.response = paramSyncClient;
    this.storage = paramStorage;
    this.executor = paramPolicyExecutor;
  }

  @Override
  protected final void onTaskStateChanged(TaskResult paramTaskResult, int paramInt)
  {
    // A child reporting state 1 is submitted. Results are applied only from a BlockListTask or
    // PolicyChangeTask in state 3.
    if (paramInt == 1)
    {
      submit(paramTaskResult);
    }
    else if ((paramTaskResult instanceof BlockListTask) && (paramInt == 3))
    {
      // A null result is passed through as is; applyPolicies treats null as no change.
      List<Identity> localList = (List) ((BlockListTask) paramTaskResult).getResult();
      this.executor.applyPolicies(localList);
    }
    else if ((paramTaskResult instanceof PolicyChangeTask) && (paramInt == 3))
    {
      this.executor.applyPolicyChange((PolicyChangeTask.PolicyChange) ((PolicyChangeTask) paramTaskResult).getResult());
    }
  }

  @Override
  public final boolean start()
  {
    // Both lists are used without a null check. Empty lists mean nothing is pending.
    List<String> localList1 = this.storage.getPendingBlocks();
    List<String> localList2 = this.storage.getPendingUnblocks();
    if (!localList1.isEmpty())
    {
      for (String str : localList1)
      {
        PolicyChangeTask.PolicyChange localPolicyChange = new PolicyChangeTask.PolicyChange();
        localPolicyChange.policyId = str;
        localPolicyChange.blocked = true;
        addTasks(new TaskResult[]{new PolicyChangeTask(this.response, this.storage, localPolicyChange).asResult()});
      }
    }
    if (!localList2.isEmpty())
    {
      for (String str : localList2)
      {
        PolicyChangeTask.PolicyChange localPolicyChange = new PolicyChangeTask.PolicyChange();
        localPolicyChange.policyId = str;
        localPolicyChange.blocked = false;
        addTasks(new TaskResult[]{new PolicyChangeTask(this.response, this.storage, localPolicyChange).asResult()});
      }
    }
    // Only fetch the server's block list when no local changes are pending
    if (localList1.isEmpty() && localList2.isEmpty())
    {
      addTasks(new TaskResult[]{new BlockListTask(this.response, this.storage, null).asResult()});
    }
    boolean bool;
    // With no children the task sets state 3 itself and returns false. Otherwise it submits every
    // child in state 1 and returns true.
    if (getTasks().isEmpty())
    {
      setState(3);
      bool = false;
    }
    else
    {
      for (TaskResult localTaskResult : getTasks())
      {
        if (localTaskResult.getState() == 1)
        {
          submit(localTaskResult);
        }
      }
      bool = true;
    }
    return bool;
  }
}
