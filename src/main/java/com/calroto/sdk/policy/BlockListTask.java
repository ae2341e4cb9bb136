package com.calroto.sdk.policy;

import com.calroto.model.SyncClient;
import com.calroto.sdk.identity.Identity;
import com.calroto.sdk.json.SdkLog;
import com.calroto.sdk.internal.storage.PersistenceManager;
import com.calroto.tasks.operation.AsyncTask2;
import com.calroto.tasks.operation.TaskErrorEvent;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Fetches the server's block list and turns each key into a BlockPolicy. The dates stored as map
 * values are not used.
 */
public class BlockListTask
  extends AsyncTask2
{
  private static final SdkLog.Logger LOG = SdkLog.getLogger(BlockListTask.class);
  private final SyncClient response;
  private final PersistenceManager storage;

  public BlockListTask(SyncClient paramResponse, PersistenceManager paramStorage, Void paramInitialization)
  {
    super(null);
    this.response = paramResponse;
    this.storage = paramStorage;
  }

  /**
   * Returns null when there is no sync client or the fetch fails. Returns an empty list when the
   * server gives back a null map.
   */
  private List<Identity> buildBlockPolicies(Void paramInitialization)
  {
    LinkedList<Identity> localLinkedList;
    if (this.response == null)
    {
      localLinkedList = null;
    }
    else
    {
      localLinkedList = new LinkedList<>();
      try
      {
        Map<String, Date> localMap = this.response.fetchBlockList();
        if (localMap != null)
        {
          for (String str : localMap.keySet())
          {
            SdkLog.debug(LOG, "Server says to block: " + str);
            localLinkedList.add(new BlockPolicy(Identity.IdentityType.BLOCK, str));
          }
        }
      }
      catch (Exception localException)
      {
        TaskErrorEvent localTaskErrorEvent = new TaskErrorEvent(this, paramInitialization, localException.getMessage(), localException);
        reportError(localTaskErrorEvent);
        // Null rather than an empty list, because applyPolicies ignores null. An empty list would
        // instead unblock every currently blocked identity.
        localLinkedList = null;
      }
    }
    return localLinkedList;
  }

  @Override
  protected final Object execute(Object paramObject)
  {
    return buildBlockPolicies((Void) paramObject);
  }
}
