/*
 * Sends one pending block or unblock to the server and then marks it done in local storage. The
 * input is a PolicyChange that PolicyTask builds from the stored pending lists. The result is that
 * same change on success and null when the server or storage step fails;
 * PolicyExecutor.applyPolicyChange tells listeners about the null case.
 */
package com.calroto.sdk.policy;

import com.calroto.model.SyncClient;
import com.calroto.model.SyncException;
import com.calroto.sdk.core.SdkException;
import com.calroto.sdk.json.SdkLog;
import com.calroto.sdk.internal.storage.PersistenceManager;
import com.calroto.tasks.operation.AsyncTask;
import com.calroto.tasks.operation.TaskErrorEvent;

import org.json.JSONException;

public class PolicyChangeTask
  extends AsyncTask
{
  private static final SdkLog.Logger LOG = SdkLog.getLogger(PolicyChangeTask.class);
  private final SyncClient client;
  private final PersistenceManager storage;

  public PolicyChangeTask(SyncClient client, PersistenceManager storage, PolicyChange change)
  {
    super(change);
    this.client = client;
    this.storage = storage;
  }

  /**
   * Both fields must be set, or an IllegalArgumentException is thrown before any server call.
   */
  private PolicyChange applyPolicyChange(PolicyChange change)
    throws JSONException
  {
    if ((change.policyId == null) || (change.blocked == null))
    {
      throw new IllegalArgumentException("Expected 2 arguments but got " + change.toString());
    }
    String policyId = change.policyId;
    Boolean blocked = change.blocked;
    if ((policyId == null) || (blocked == null))
    {
      throw new IllegalArgumentException("Expected valid policy but got " + policyId);
    }
    try
    {
      if (blocked)
      {
        SdkLog.debug(LOG, "Telling the server to block: " + policyId);
        this.client.block(policyId);
      }
      else
      {
        SdkLog.debug(LOG, "Telling the server to unblock: " + policyId);
        this.client.unblock(policyId);
      }
    }
    catch (SyncException e)
    {
      // For the four retry strategies listed, the error is reported and null is returned before
      // storage is touched, so completeBlock or completeUnblock is not called for this id. Any
      // other strategy falls through to the storage step, as if the server call had worked.
      switch (e.getRetryStrategy())
      {
      case RETRYABLE_RECERTIFIABLE:
      case RETRYABLE_CHALLENGE:
      case RETRYABLE_UNKNOWN:
        reportError(new TaskErrorEvent(this, policyId, e.getMessage(), e));
        return null;
      case UNRECOVERABLE:
        reportError(new TaskErrorEvent(this, policyId, e.getMessage(), e));
        return null;
      default:
        break;
      }
    }

    try
    {
      if (blocked)
      {
        // Storage is completed only after the server step; an SdkException here is reported and
        // also yields null.
        this.storage.completeBlock(policyId);
      }
      else
      {
        this.storage.completeUnblock(policyId);
      }
    }
    catch (SdkException e)
    {
      reportError(new TaskErrorEvent(this, policyId, e.getMessage(), e));
      return null;
    }
    return change;
  }

  @Override
  protected final Object execute(Object input)
    throws JSONException
  {
    return applyPolicyChange((PolicyChange) input);
  }

  /**
   * The fields are boxed, so an unset value is null, which applyPolicyChange rejects. blocked true
   * means block and false means unblock.
   */
  static final class PolicyChange
  {
    public Boolean blocked;
    public String policyId;
  }
}
