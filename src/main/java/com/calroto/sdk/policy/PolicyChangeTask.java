package com.calroto.sdk.policy;

import com.calroto.model.RetryStrategy;
import com.calroto.model.SyncClient;
import com.calroto.model.SyncException;
import com.calroto.sdk.core.SdkException;
import com.calroto.sdk.json.SdkLog;
import com.calroto.sdk.internal.storage.PersistenceManager;
import com.calroto.tasks.operation.AsyncTask2;
import com.calroto.tasks.operation.TaskErrorEvent;

import org.json.JSONException;

/**
 * Sends one block or unblock to the server. The matching pending entry is marked complete in
 * storage only after the server call.
 */
public class PolicyChangeTask
  extends AsyncTask2
{
  private static final SdkLog.Logger LOG = SdkLog.getLogger(PolicyChangeTask.class);
  private final SyncClient response;
  private final PersistenceManager storage;

  public PolicyChangeTask(SyncClient paramSyncClient, PersistenceManager paramStorage, PolicyChange paramPolicyChange)
  {
    super(paramPolicyChange);
    this.response = paramSyncClient;
    this.storage = paramStorage;
  }

  /**
   * Returns the change on success. Returns null after reporting an error, and in that case the
   * pending entry is not completed.
   */
  private PolicyChange applyPolicyChange(PolicyChange paramPolicyChange)
    throws JSONException
  {
    // An incomplete change is rejected before the server is contacted. Other exceptions besides
    // SyncException propagate to the caller.
    if ((paramPolicyChange.policyId == null) || (paramPolicyChange.blocked == null))
    {
      StringBuilder localStringBuilder1 = new StringBuilder().append("Expected 2 arguments but got ");
      String str1 = localStringBuilder1.append(paramPolicyChange.toString()).toString();
      throw new IllegalArgumentException(str1);
    }
    String str2 = paramPolicyChange.policyId;
    Boolean localBoolean = paramPolicyChange.blocked;
    if ((str2 == null) || (localBoolean == null))
    {
      throw new IllegalArgumentException("Expected valid policy but got " + str2);
    }
    try
    {
      if (localBoolean.booleanValue())
      {
        SdkLog.Logger localLogger2 = LOG;
        StringBuilder localStringBuilder3 = new StringBuilder().append("Telling the server to block: ");
        String str6 = localStringBuilder3.append(str2).toString();
        SdkLog.debug(localLogger2, str6);
        SyncClient localSyncClient1 = this.response;
        localSyncClient1.block(str2);
      }
      else
      {
        SdkLog.Logger localLogger3 = LOG;
        StringBuilder localStringBuilder4 = new StringBuilder().append("Telling the server to unblock: ");
        String str9 = localStringBuilder4.append(str2).toString();
        SdkLog.debug(localLogger3, str9);
        SyncClient localSyncClient2 = this.response;
        localSyncClient2.unblock(str2);
      }
    }
    catch (SyncException localSyncException)
    {
      // Retryable and unrecoverable failures are handled the same way: the error is reported and
      // null is returned. The pending entry therefore stays in storage, and the next
      // PolicyTask.start will queue it again.
      RetryStrategy localSyncRetryStrategy1 = localSyncException.getRetryStrategy();
      switch (localSyncRetryStrategy1)
      {
      case RETRYABLE_RECERTIFIABLE:
      case RETRYABLE_CHALLENGE:
      case RETRYABLE_UNKNOWN:
        TaskErrorEvent localTaskErrorEvent2 = new TaskErrorEvent(this, str2, localSyncException.getMessage(), localSyncException);
        reportError(localTaskErrorEvent2);
        return null;
      case UNRECOVERABLE:
        TaskErrorEvent localTaskErrorEvent3 = new TaskErrorEvent(this, str2, localSyncException.getMessage(), localSyncException);
        reportError(localTaskErrorEvent3);
        return null;
      // Any other retry strategy falls through to completing the pending entry.
      default:
        break;
      }
    }

    // Reached only when the server call returned normally or fell through the default case.
    try
    {
      if (localBoolean.booleanValue())
      {
        PersistenceManager localStorage1 = this.storage;
        localStorage1.completeBlock(str2);
      }
      else
      {
        PersistenceManager localStorage2 = this.storage;
        localStorage2.completeUnblock(str2);
      }
    }
    catch (SdkException localSdkException)
    {
      TaskErrorEvent localTaskErrorEvent4 = new TaskErrorEvent(this, str2, localSdkException.getMessage(), localSdkException);
      reportError(localTaskErrorEvent4);
      return null;
    }
    return paramPolicyChange;
  }

  @Override
  protected final Object execute(Object paramObject)
    throws JSONException
  {
    return applyPolicyChange((PolicyChange) paramObject);
  }

  static final class PolicyChange
  {
    public Boolean blocked;
    public String policyId;
  }
}
