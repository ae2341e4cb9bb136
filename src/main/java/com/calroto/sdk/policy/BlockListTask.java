/*
 * Fetches the server's block list through the SyncClient and turns each returned id into a
 * BlockPolicy. The result is a list when the fetch works. It is null when there is no client, or
 * when the fetch throws, in which case the error is also reported. PolicyTask passes this result
 * to PolicyExecutor.applyPolicies, which ignores null.
 */
package com.calroto.sdk.policy;

import com.calroto.model.SyncClient;
import com.calroto.sdk.identity.Identity;
import com.calroto.sdk.json.SdkLog;
import com.calroto.sdk.internal.storage.PersistenceManager;
import com.calroto.tasks.operation.AsyncTask;
import com.calroto.tasks.operation.TaskErrorEvent;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BlockListTask
  extends AsyncTask
{
  private static final SdkLog.Logger LOG = SdkLog.getLogger(BlockListTask.class);
  private final SyncClient client;
  private final PersistenceManager storage;

  /**
   * The input is not kept; super receives null, and execute later casts whatever input the task
   * framework passes to Void.
   */
  public BlockListTask(SyncClient client, PersistenceManager storage, Void input)
  {
    super(null);
    this.client = client;
    this.storage = storage;
  }

  private List<Identity> buildBlockPolicies(Void input)
  {
    LinkedList<Identity> policies;
    if (this.client == null)
    {
      policies = null;
    }
    else
    {
      policies = new LinkedList<>();
      try
      {
        // Only the map's keys are used, and the dates are ignored. A null map yields an empty
        // list, which tells applyPolicies that the server blocks nothing, unlike null.
        Map<String, Date> blockList = this.client.fetchBlockList();
        if (blockList != null)
        {
          for (String id : blockList.keySet())
          {
            SdkLog.debug(LOG, "Server says to block: " + id);
            policies.add(new BlockPolicy(Identity.IdentityType.BLOCK, id));
          }
        }
      }
      catch (Exception e)
      {
        // Any exception, including unchecked ones from the client, is reported with the input and
        // replaces the result with null rather than a partial list.
        reportError(new TaskErrorEvent(this, input, e.getMessage(), e));
        policies = null;
      }
    }
    return policies;
  }

  @Override
  protected final Object execute(Object input)
  {
    return buildBlockPolicies((Void) input);
  }
}
