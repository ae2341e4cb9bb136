/*
 * Keeps the set of identities currently treated as blocked and reconciles it with the server.
 * runPolicies starts a PolicyTask on this class's own queue. That task calls back into
 * applyPolicies with a fetched block list, and into applyPolicyChange with each pending change
 * result. applyPolicies works out which ids were added or dropped, records them in storage as
 * pending blocks or unblocks, replaces the blocked set and tells listeners. The fair lock guards
 * blockedSet in the constructor and in applyPolicies.
 */
package com.calroto.sdk.policy;

import com.calroto.sdk.identity.Identity;
import com.calroto.sdk.internal.SdkContext;
import com.calroto.sdk.json.SdkLog;
import com.calroto.tasks.queue.DefaultTaskQueue;
import com.calroto.tasks.queue.TaskQueue;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class PolicyExecutor
{
  private static final SdkLog.Logger LOG = SdkLog.getLogger(PolicyExecutor.class);
  private final SdkContext context;
  /**
   * A single queue shared by every PolicyTask this executor starts; flush and shutdownExecutor act
   * on it.
   */
  private final TaskQueue executor = new DefaultTaskQueue("PolicyExecutor", 5L, TimeUnit.SECONDS);

  private final LinkedHashSet<Identity> blockedSet;
  private final ReentrantLock lock = new ReentrantLock(true);
  private final List<PolicyExecutor.Listener> listeners = new LinkedList<>();

  /**
   * blockedSet and context must be assigned before runPolicies, which reads context to build its
   * task. All of this happens while the lock is held.
   */
  public PolicyExecutor(SdkContext context)
  {
    try
    {
      SdkLog.enter(LOG);
      this.lock.lock();
      this.blockedSet = new LinkedHashSet<>();
      this.context = context;
      runPolicies();
    }
    finally
    {
      this.lock.unlock();
      SdkLog.exit(LOG);
    }
  }

  /**
   * Returns the ids in iteration order, skipping null identities and null ids; duplicate ids
   * collapse into one.
   */
  public static Set<String> toIdentifiers(LinkedHashSet<Identity> identities)
  {
    LinkedHashSet<String> ids = new LinkedHashSet<>();
    Iterator<Identity> iterator = identities.iterator();
    while (iterator.hasNext())
    {
      Identity identity = iterator.next();
      if ((identity != null) && (identity.getId() != null))
      {
        ids.add(identity.getId());
      }
    }
    return ids;
  }

  /**
   * Wraps each stored pending id in a BlockPolicy so it can be removed from Identity sets; that
   * removal relies on Identity's equals and hashCode.
   */
  private static LinkedHashSet<Identity> toPolicySet(List<String> ids)
  {
    LinkedHashSet<Identity> policies = new LinkedHashSet<>();
    Iterator<String> iterator = ids.iterator();
    while (iterator.hasNext())
    {
      String id = iterator.next();
      policies.add(new BlockPolicy(Identity.IdentityType.BLOCK, id));
    }
    return policies;
  }

  /**
   * Returns a copy, so callers cannot change the executor's set through it.
   */
  public final LinkedHashSet<Identity> getBlockedSet()
  {
    return new LinkedHashSet<>(this.blockedSet);
  }

  public final void addListener(PolicyExecutor.Listener listener)
  {
    this.listeners.add(listener);
  }

  final void applyPolicyChange(PolicyChangeTask.PolicyChange change)
  {
    Iterator<PolicyExecutor.Listener> iterator = this.listeners.iterator();
    while (iterator.hasNext())
    {
      PolicyExecutor.Listener listener = iterator.next();
      // A failed change comes back as null; only then are listeners told.
      if (change == null)
      {
        listener.onPolicyFailed();
      }
    }
  }

  /**
   * Null means the fetch failed and leaves the state unchanged; an empty list is a real server
   * answer.
   */
  final void applyPolicies(List<Identity> identities)
  {
    if (identities == null)
    {
      return;
    }
    LinkedHashSet<Identity> serverSet = new LinkedHashSet<>(identities);
    try
    {
      this.lock.lock();
      if ((identities.isEmpty() && this.blockedSet.isEmpty()) || serverSet.equals(this.blockedSet))
      {
        return;
      }
      // Example: blockedSet {A, B} and server {B, C} give toBlockSet {C} and toUnblockSet {A}. If
      // C is already a pending unblock, C is dropped from toBlockSet, and only A is persisted, as
      // a pending unblock.
      LinkedHashSet<Identity> toBlockSet = new LinkedHashSet<>(serverSet);
      LinkedHashSet<Identity> toUnblockSet = new LinkedHashSet<>(this.blockedSet);
      toBlockSet.removeAll(this.blockedSet);
      toUnblockSet.removeAll(serverSet);
      // Skip identities that still have a pending change of the opposite kind
      LinkedHashSet<Identity> pendingBlockSet = toPolicySet(this.context.getStorage().getPendingBlocks());
      toBlockSet.removeAll(toPolicySet(this.context.getStorage().getPendingUnblocks()));
      toUnblockSet.removeAll(pendingBlockSet);
      // When pending changes cancel out every difference, blockedSet is left as it was and
      // listeners are not called.
      if (toBlockSet.isEmpty() && toUnblockSet.isEmpty())
      {
        SdkLog.debug(LOG, "Nothing new in toBlockSet and toUnblockSet, bailing");
        return;
      }
      for (Identity identity : toBlockSet)
      {
        if ((identity != null) && (identity.getId() != null))
        {
          SdkLog.debug(LOG, "Persisting block for: " + identity.getId());
          this.context.getStorage().addPendingBlock(identity.getId(), true);
        }
      }
      for (Identity identity : toUnblockSet)
      {
        if ((identity != null) && (identity.getId() != null))
        {
          SdkLog.debug(LOG, "Persisting unblock for: " + identity.getId());
          this.context.getStorage().addPendingUnblock(identity.getId(), true);
        }
      }
      // blockedSet becomes the full server set even when some differences were skipped above.
      // Listeners receive copies of the old and new contents and run while the lock is still held.
      LinkedList<Identity> oldList = new LinkedList<>(this.blockedSet);
      LinkedList<Identity> newList = new LinkedList<>(serverSet);
      this.blockedSet.clear();
      this.blockedSet.addAll(serverSet);
      for (PolicyExecutor.Listener listener : this.listeners)
      {
        listener.onPolicyChanged(oldList, newList);
      }
    }
    finally
    {
      this.lock.unlock();
    }
  }

  public final void flush()
  {
    this.executor.flush();
  }

  /**
   * Flushes and shuts down the queue and waits up to 3 seconds. An interruption is logged instead
   * of rethrown. All listeners are then dropped, so no later callbacks reach them.
   */
  public final void shutdownExecutor()
  {
    this.executor.flush();
    this.executor.shutdown();
    this.executor.purge();
    try
    {
      this.executor.awaitTermination(3L, TimeUnit.SECONDS);
    }
    catch (InterruptedException e)
    {
      SdkLog.warn(LOG, e.getMessage());
    }
    this.listeners.clear();
  }

  /**
   * Each call starts a new PolicyTask with the current client and storage from the context.
   */
  public final void runPolicies()
  {
    new PolicyTask(this.executor, this.context.getSyncClient(), this.context.getStorage(), this).start();
  }

  public interface Listener
  {
    void onPolicyChanged(List<Identity> oldList, List<Identity> newList);

    void onPolicyFailed();
  }
}
