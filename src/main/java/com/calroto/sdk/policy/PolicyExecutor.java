package com.calroto.sdk.policy;

import com.calroto.model.SyncClient;
import com.calroto.sdk.identity.Identity;
import com.calroto.sdk.internal.SdkContext;
import com.calroto.sdk.json.SdkLog;
import com.calroto.sdk.internal.storage.PersistenceManager;
import com.calroto.tasks.queue.DefaultTaskQueue;
import com.calroto.tasks.queue.TaskQueue;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps the current blocked set and reconciles it with the server's list. Each resulting change is
 * recorded as a pending block or unblock in storage, and listeners are told. The lock is fair, so
 * waiting threads acquire it in arrival order.
 */
public class PolicyExecutor
{
  private static final SdkLog.Logger LOG = SdkLog.getLogger(PolicyExecutor.class);
  private final SdkContext client;
  private final TaskQueue executor = new DefaultTaskQueue("PolicyExecutor", 5L, TimeUnit.SECONDS);

  private final LinkedHashSet<Identity> blockedSet;
  private final ReentrantLock lock = new ReentrantLock(true);
  private final List<PolicyExecutor.Listener> listeners = new LinkedList();

  /**
   * blockedSet and client must be assigned before runPolicies, which reads client to build its
   * task. All of this happens while the lock is held.
   */
  public PolicyExecutor(SdkContext paramContext)
  {
    try
    {
      SdkLog.enter(LOG);
      ReentrantLock localReentrantLock1 = this.lock;
      localReentrantLock1.lock();
      LinkedHashSet localLinkedHashSet = new LinkedHashSet();
      this.blockedSet = localLinkedHashSet;
      this.client = paramContext;
      runPolicies();
      return;
    }
    finally
    {
      ReentrantLock localReentrantLock2 = this.lock;
      localReentrantLock2.unlock();
      SdkLog.exit(LOG);
    }
  }

  /**
   * Keeps iteration order and skips null identities and identities with null ids. Equal ids
   * collapse into one entry.
   */
  public static Set<String> toIdentifiers(LinkedHashSet<Identity> paramLinkedHashSet)
  {
    LinkedHashSet localLinkedHashSet = new LinkedHashSet();
    Iterator localIterator = paramLinkedHashSet.iterator();
    while (localIterator.hasNext())
    {
      Identity localIdentity1 = (Identity) localIterator.next();
      Identity localIdentity2 = localIdentity1;
      if ((localIdentity2 != null) && (localIdentity2.getId() != null))
      {
        String str = localIdentity2.getId();
        localLinkedHashSet.add(str);
      }
    }
    return localLinkedHashSet;
  }

  private static LinkedHashSet<Identity> toPolicySet(List<String> paramList)
  {
    LinkedHashSet localLinkedHashSet = new LinkedHashSet();
    Iterator localIterator = paramList.iterator();
    while (localIterator.hasNext())
    {
      String str = (String) localIterator.next();
      BlockPolicy localBlockPolicy = new BlockPolicy(Identity.IdentityType.BLOCK, str);
      localLinkedHashSet.add(localBlockPolicy);
    }
    return localLinkedHashSet;
  }

  /**
   * Returns a copy, so callers cannot change the executor's own set through it.
   */
  public final LinkedHashSet<Identity> getBlockedSet()
  {
    return new LinkedHashSet(this.blockedSet);
  }

  public final void addListener(PolicyExecutor.Listener paramListener)
  {
    this.listeners.add(paramListener);
  }

  final void applyPolicyChange(PolicyChangeTask.PolicyChange paramPolicyChange)
  {
    Iterator localIterator = this.listeners.iterator();
    while (localIterator.hasNext())
    {
      PolicyExecutor.Listener localListener = (PolicyExecutor.Listener) localIterator.next();
      // A failed change comes back as null; only then are listeners told.
      if (paramPolicyChange == null)
      {
        localListener.onPolicyFailed();
      }
    }
  }

  /**
   * Example: blocked {a, b} and server {b, c} give toBlockSet {c} and toUnblockSet {a}. If c
   * already has a pending unblock, c is dropped from toBlockSet. A null list leaves everything
   * untouched.
   */
  final void applyPolicies(List<Identity> paramList)
  {
    if (paramList == null)
    {
      return;
    }
    LinkedHashSet<Identity> localLinkedHashSet = new LinkedHashSet<>(paramList);
    try
    {
      this.lock.lock();
      // Nothing to do when both sides are empty or the server list equals the current set.
      if ((paramList.isEmpty() && this.blockedSet.isEmpty()) || localLinkedHashSet.equals(this.blockedSet))
      {
        return;
      }
      LinkedHashSet<Identity> toBlockSet = new LinkedHashSet<>(localLinkedHashSet);
      LinkedHashSet<Identity> toUnblockSet = new LinkedHashSet<>(this.blockedSet);
      toBlockSet.removeAll(this.blockedSet);
      toUnblockSet.removeAll(localLinkedHashSet);
      // Skip identities that still have a pending change of the opposite kind
      LinkedHashSet<Identity> pendingBlockSet = toPolicySet(this.client.getStorage().getPendingBlocks());
      toBlockSet.removeAll(toPolicySet(this.client.getStorage().getPendingUnblocks()));
      toUnblockSet.removeAll(pendingBlockSet);
      // Bails out before writing to storage or notifying listeners.
      if (toBlockSet.isEmpty() && toUnblockSet.isEmpty())
      {
        SdkLog.debug(LOG, "Nothing new in toBlockSet and toUnblockSet, bailing");
        return;
      }
      for (Identity localIdentity : toBlockSet)
      {
        if ((localIdentity != null) && (localIdentity.getId() != null))
        {
          SdkLog.debug(LOG, "Persisting block for: " + localIdentity.getId());
          this.client.getStorage().addPendingBlock(localIdentity.getId(), Boolean.valueOf(true));
        }
      }
      for (Identity localIdentity : toUnblockSet)
      {
        if ((localIdentity != null) && (localIdentity.getId() != null))
        {
          SdkLog.debug(LOG, "Persisting unblock for: " + localIdentity.getId());
          this.client.getStorage().addPendingUnblock(localIdentity.getId(), Boolean.valueOf(true));
        }
      }
      // Snapshots are taken before blockedSet is replaced, so listeners receive the old contents.
      LinkedList<Identity> localOldList = new LinkedList<>(this.blockedSet);
      LinkedList<Identity> localNewList = new LinkedList<>(localLinkedHashSet);
      // blockedSet becomes the full server list, including identities whose change was skipped
      // because an opposite change is still pending.
      this.blockedSet.clear();
      this.blockedSet.addAll(localLinkedHashSet);
      // Listeners are called while the lock is still held.
      for (PolicyExecutor.Listener localListener : this.listeners)
      {
        localListener.onPolicyChanged(localOldList, localNewList);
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
   * Order: flush queued work, stop accepting new work, purge, then wait up to 3 seconds. An
   * interruption is only logged, and listeners are cleared in either case.
   */
  public final void shutdownExecutor()
  {
    this.executor.flush();
    this.executor.shutdown();
    this.executor.purge();
    TimeUnit localTimeUnit = TimeUnit.SECONDS;
    try
    {
      this.executor.awaitTermination(3L, localTimeUnit);
    }
    catch (InterruptedException localInterruptedException)
    {
      String str = localInterruptedException.getMessage();
      SdkLog.warn(LOG, str);
    }
    this.listeners.clear();
  }

  public final void runPolicies()
  {
    TaskQueue localTaskQueue = this.executor;
    SyncClient localSyncClient = this.client.getSyncClient();
    PersistenceManager localStorage = this.client.getStorage();
    PolicyTask localPolicyTask = new PolicyTask(localTaskQueue, localSyncClient, localStorage, this);
    localPolicyTask.start();
  }

  public static abstract interface Listener
  {
    public abstract void onPolicyChanged(List<Identity> paramList1, List<Identity> paramList2);

    public abstract void onPolicyFailed();
  }
}
