/*
 * Keeps, per device name, the current state, a revision number and a trace of recent callers, and
 * moves devices only along the edges set up in the constructor. The state map and the
 * pending-request queues are read and written only under one machine-wide ReadWriteGuard. The
 * waiters map has its own monitor because several readers can register at once. Direct transit
 * calls check the edge and the revision, then either fire the oldest queued future request or take
 * their own state. Each performed transit stores history, wakes waiters and hands the state's
 * callback to TaskExecutor.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.Lambdas;
import com.torlelin.utils.Lazy;
import com.torlelin.utils.MapWithCollection;
import com.torlelin.utils.CommonFuncs;
import com.torlelin.utils.ReadWriteGuard;
import com.torlelin.utils.concurrent.TaskExecutor;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

import static com.torlelin.device.android.minicap.DeviceState.*;
import static com.torlelin.device.android.minicap.MinicapRegistry.LOG;
import static com.torlelin.device.android.minicap.TransitResult.*;

/** Maintains states of minicap-devices, controls their transitions from one to another and schedules
 *  callbacks to be run after successful transitions. */
class DeviceStateMachine {
   /** Revision number indicating no request was initiated. */
   public final static int NO_REV_NUM = -2;
   private static final Lazy<DeviceStateMachine> instance = Lazy.of(DeviceStateMachine::new);
   /**
    * Reported for devices never seen: UNKNOWN_DEVICE at revision -1, so a first request with any
    * revision of 0 or more passes the staleness check.
    */
   private static final Triple<DeviceState, List<String>, Integer> NO_STATE = Triple.of(UNKNOWN_DEVICE, null, -1);
   /**
    * Separates the caller frames of successive transitions inside a stored trace.
    */
   private static final String HISTORY_MARKER = "       ^";
   /**
    * Number of frames callerHistory asks for; recordHistory uses one less as its starting depth.
    */
   private static final int HISTORY_WINDOW = 6;

   private final MapWithCollection<DeviceState, DeviceState> allowedTransits = MapWithCollection.createPlain(HashSet::new);
   /**
    * States from which a future request for a target is accepted; the target is queued when no
    * direct edge exists.
    */
   private final MapWithCollection<DeviceState, DeviceState> allowedFutureTransits = MapWithCollection.createPlain(HashSet::new);
   /**
    * Pairs rejected like any illegal transit but without a debug log, such as TO_STOP while
    * already TO_STOP, ALMOST_STOPPED, STOPPED or UNKNOWN_DEVICE.
    */
   private final MapWithCollection<DeviceState, DeviceState> immediateTransits = MapWithCollection.createPlain(() -> new HashSet<>());
   /**
    * Device name to (state, caller trace, revision).
    */
   private final Map<String, Triple<DeviceState, List<String>, Integer>> stateHistory = new HashMap<>();
   /**
    * FIFO of future requests per device; only the head is ever tried.
    */
   private final Map<String, Queue<PendingTransit>> pendingRequests = new HashMap<>();
   /**
    * Per (device, state) key, the queues of threads blocked in awaitStateFrom; a thread waiting
    * for several states has its one queue under each key.
    */
   private final MapWithCollection<Pair<String, DeviceState>, BlockingQueue<DeviceState>> waiters;
   /**
    * One guard for all devices, not one per device.
    */
   private final ReadWriteGuard lock;

   private DeviceStateMachine() {
      waiters = MapWithCollection.createPlain(HashSet::new);
      lock = new ReadWriteGuard();
      // Main path: UNKNOWN_DEVICE or STOPPED to START_CREATING, then SET_UP, RUNNING, TO_STOP or
      // TO_RESTART, ALMOST_STOPPED and STOPPED; a failed set-up goes through RETRY_TO_SET_UP to
      // FAILED_TO_CREATE and back to UNKNOWN_DEVICE.
      allowedTransits.add(UNKNOWN_DEVICE, START_CREATING);
      allowedTransits.add(STOPPED, START_CREATING);
      allowedTransits.add(ALMOST_STOPPED, RESTART_CREATING);
      allowedTransits.add(STOPPED, RESTART_CREATING);
      allowedTransits.add(START_CREATING, SET_UP);
      allowedTransits.add(RESTART_CREATING, SET_UP);
      allowedTransits.add(RETRY_TO_SET_UP, SET_UP);
      allowedTransits.add(RETRY_TO_SET_UP, FAILED_TO_CREATE);
      allowedTransits.add(FAILED_TO_CREATE, UNKNOWN_DEVICE);
      allowedTransits.add(SET_UP, RUNNING);
      allowedTransits.add(SET_UP, TO_STOP);
      allowedTransits.add(SET_UP, RETRY_TO_SET_UP);
      allowedTransits.add(RUNNING, TO_STOP);
      allowedTransits.add(RUNNING, TO_RESTART);
      allowedTransits.add(TO_RESTART, ALMOST_STOPPED);
      allowedTransits.add(TO_STOP, ALMOST_STOPPED);
      allowedTransits.add(ALMOST_STOPPED, STOPPED);
      allowedTransits.add(TO_STOP, RETRY_TO_SET_UP);
      allowedTransits.add(TO_STOP, TERMINATED);
      // Example: START_CREATING requested during TO_STOP is accepted and queued, since TO_STOP has
      // no direct edge to it, while TO_RESTART requested during RUNNING has one and runs at once.
      allowedFutureTransits.add(RUNNING, TO_RESTART);
      allowedFutureTransits.add(SET_UP, TO_RESTART);
      allowedFutureTransits.add(UNKNOWN_DEVICE, START_CREATING);
      allowedFutureTransits.add(RETRY_TO_SET_UP, START_CREATING);
      allowedFutureTransits.add(SET_UP, START_CREATING);
      allowedFutureTransits.add(TO_RESTART, START_CREATING);
      allowedFutureTransits.add(TO_STOP, START_CREATING);
      allowedFutureTransits.add(STOPPED, START_CREATING);
      allowedFutureTransits.add(RETRY_TO_SET_UP, RESTART_CREATING);
      allowedFutureTransits.add(SET_UP, RESTART_CREATING);
      allowedFutureTransits.add(TO_RESTART, RESTART_CREATING);
      allowedFutureTransits.add(TO_STOP, RESTART_CREATING);
      allowedFutureTransits.add(STOPPED, RESTART_CREATING);
      allowedFutureTransits.add(ALMOST_STOPPED, RESTART_CREATING);
      immediateTransits.add(TO_STOP, TO_STOP);
      immediateTransits.add(STOPPED, TO_STOP);
      immediateTransits.add(ALMOST_STOPPED, TO_STOP);
      immediateTransits.add(RETRY_TO_SET_UP, RETRY_TO_SET_UP);
      immediateTransits.add(UNKNOWN_DEVICE, TO_STOP);
      immediateTransits.add(UNKNOWN_DEVICE, RETRY_TO_SET_UP);
   }

   public static DeviceStateMachine getInstance() {
      return instance.get();
   }

   public DeviceState getState(MinicapClient client) {
      // Takes and releases the read lock around the lookup, unlike getStateOf.
      return lock.readFunction(this::stateOf, client.deviceId).getLeft();
   }

   /** Returns and locks the current state of the given device; the caller has to release the lock manually using
    *  {@link #releaseRead} which should be called in the {@code finally} clause. */
   public DeviceState getStateOf(String deviceName) {
      // The read lock is machine-wide, so holding it blocks transits of every device until
      // releaseRead.
      lock.readLock();
      return stateOf(deviceName).getLeft();
   }

   public void releaseRead(String deviceName) {
      // The device name is not used; the one shared read lock is released.
      lock.readUnlock();
   }

   /** Waits until one of the given states is reached by the named device. Upon reaching, the state is returned.
    *  Or, if the state is already there, it <em>is</em> returned, if present in the set. */
   public DeviceState awaitState(String name, DeviceState ... stateSet) {
      return awaitStateFrom(name, setFromArray(stateSet));
   }

   private DeviceState awaitStateFrom(String name, Iterable<DeviceState> stateSet) {
      DeviceState state = getStateOf(name);
      BlockingQueue<DeviceState> q;
      try {
         for (DeviceState s : stateSet)
            if (state == s)
               return s;
         q = new LinkedBlockingQueue<>();
         // Registration happens before the read lock is released, and a transit needs the write
         // lock, so no state change can fall between the check above and this registration
         // unnoticed.
         synchronized (waiters) {
            stateSet.forEach(s -> {
               Pair<String, DeviceState> key = Pair.of(name, s);
               waiters.add(key, q);
            });
         }
      } finally {
         releaseRead(name);
      }
      try {
         // Blocks outside the lock until recordHistory adds a reached state to this queue.
         return q.take();
      } catch (InterruptedException ignored) {
         // An interrupt yields the INTERRUPTED pseudo-state instead of an exception.
         return INTERRUPTED;
      } finally {
         // Removes the queue from the keys of the other awaited states, which recordHistory leaves
         // in place.
         unregisterWaiter(name, stateSet, q);
      }
   }

   private void unregisterWaiter(String name, Iterable<DeviceState> stateSet, BlockingQueue<DeviceState> q) {
      synchronized (waiters) {
         for (DeviceState s : stateSet) {
            waiters.remove(Pair.of(name, s), q);
         }
      }
   }

   /** Waits for the named device to reach any device state, except the given set. Returns the state reached. */
   public DeviceState awaitStateExcept(String name, DeviceState ... excludeSet) {
      // Example: excluding RUNNING and STOPPED leaves the other 11 of the 13 states, and a device
      // already in one of them returns at once.
      Set<DeviceState> q = setFromArray(values());
      q.removeAll(setFromArray(excludeSet));
      return awaitStateFrom(name, q);
   }

   public TransitResult requestTransit(DeviceState next, int futureRevNum, MinicapClient client, DeviceProcessor callback) {
      // Request variants use one revision both as the staleness bound and as the recorded
      // revision.
      return transitInternal(next, futureRevNum, futureRevNum, client.deviceId, name -> callback.process(client, name));
   }

   public TransitResult requestTransitRun(DeviceState next, int futureRevNum, MinicapClient client, StateRunnable runnable) {
      return transitInternal(next, futureRevNum, futureRevNum, client.deviceId, runnable);
   }

   public TransitResult requestTransitNamed(DeviceState next, int futureRevNum, String name, NamedProcessor callback) {
      return transitInternal(next, futureRevNum, futureRevNum, name, rev -> callback.process(name, rev));
   }

   public TransitResult requestTransitNamedRun(DeviceState next, int futureRevNum, String name, StateRunnable runnable) {
      return transitInternal(next, futureRevNum, futureRevNum, name, runnable);
   }

   /** Attempts to transit the device to the given state. Returns the current (after the attempt) state of the device.
    *  The new state is in effect only if the attempt succeeds. */
   public TransitResult transitTo(DeviceState state, int actualRev, int futureRev, String device) {
      // With no runnable, transitNext falls back to the default processor the target state holds
      // for this device name.
      return transitInternal(state, futureRev, actualRev, device, null);
   }

   /** Same as {@link #transitTo(DeviceState, int, int, String)} but uses callback registered within the enum-value. */
   public TransitResult transitToNamed(DeviceState state, int revNum, String device) {
      return transitInternal(state, revNum, revNum, device, null);
   }

   public TransitResult transitToState(DeviceState state, int revNum, MinicapClient client) {
      return transitInternal(state, revNum, revNum, client.deviceId, null);
   }

   public TransitResult transitToStateRev(DeviceState state, int actualRevNum, int futureRevNum, MinicapClient client) {
      return transitInternal(state, futureRevNum, actualRevNum, client.deviceId, null);
   }

   public TransitResult transitNext(MinicapClient client) {
      // The write lock is needed because a pending request may be performed.
      lock.writeLock();
      try {
         DeviceState state;
         String deviceName;
         Triple<DeviceState, List<String>, Integer> trio = stateOf(client.deviceId);
         state = trio.getLeft();
         deviceName = client.deviceId;
         // Tries only the queue head, at the next revision: TO_RESTART queued during SET_UP, with
         // the device now RUNNING at rev 4, moves it to TO_RESTART at rev 5.
         TransitResult ret = transitNext(deviceName, state, trio.getRight() + 1);
         // NO_REQUEST and ILLEGAL both become STAYED with the current state.
         return ret.isKind(TRANSIT) ? ret : STAYED.toResult(state);
      } finally {
         lock.writeUnlock();
      }
   }

   public TransitResult requestFutureTransit(DeviceState next, int futureRevNum, MinicapClient client, StateRunnable runnable) {
      return queueFutureTransit(next, futureRevNum, client.deviceId, runnable);
   }

   public TransitResult requestFutureTransitNamed(DeviceState next, int futureRevNum, String name, StateRunnable runnable) {
      return queueFutureTransit(next, futureRevNum, name, runnable);
   }

   /** Queues a piece of code for future execution when the device completes its pending transition.
    *  The current state of the device must allow this kind of future transition.
    *  If the transition is allowed right now then it is performed immediately. */
   private TransitResult queueFutureTransit(DeviceState state, int futureRevNum, String name, StateRunnable runnable) {
      lock.writeLock();
      try {
         Triple<DeviceState, List<String>, Integer> trio = stateOf(name);
         DeviceState current = trio.getLeft();
         // NO_REV_NUM skips this check; otherwise an unknown device at revision -1 would reject
         // it, since -1 >= -2.
         if (futureRevNum != NO_REV_NUM && trio.getRight() >= futureRevNum) {
            LOG.debugLazy(() -> "Ignore belated future state-change request " + current +
                  " -> " + state + " for #" + name + " (current revNum=" + trio.getRight() +
                  " >= " + futureRevNum + ')' + historyFor(7, name));
            return ILLEGAL.toResult(current);
         }
         if (!allowedFutureTransits.containsValue(current, state)) {
            LOG.debugLazy(() -> "Illegal future transit attempt for #" + name +
                  " : " + current + " -> " + state + historyFor(7, name));
            return ILLEGAL.toResult(current);
         }

         // With a direct edge the request runs now at the next revision and is never queued.
         if (allowedTransits.containsValue(current, state)) {
            return transitNext(name, state, trio.getRight() + 1, runnable, current, null);
         }
         Queue<PendingTransit> q = pendingRequests.get(name);
         // A queued request also reports TRANSIT, carrying the requested state rather than the
         // current one.
         TransitResult ret = TRANSIT.toResult(state);
         if (q == null) {
            pendingRequests.put(name, q = new LinkedList<>());
         } else if (!q.isEmpty() && state == q.element().state) {
            return ret; // an attempt to add a duplicated request
         }

         // Caller frames are captured now so the later transition log shows who queued the
         // request.
         List<String> history = callerHistory(4);
         q.add(new PendingTransit(state, runnable, history));
         return ret;
      } finally {
         lock.writeUnlock();
      }
   }

   /**
    * Note the parameter order: futureRevNum, the one checked for staleness, comes before
    * actualRevNum, the one recorded.
    */
   private TransitResult transitInternal(DeviceState nextState, int futureRevNum, int actualRevNum, String name, StateRunnable runnable) {
      lock.writeLock();
      try {
         Triple<DeviceState, List<String>, Integer> trio = stateOf(name);
         DeviceState pendingState, current = trio.getLeft();
         if (!allowedTransits.containsValue(current, nextState)) {
            // Pairs listed in immediateTransits are rejected without a log line.
            if (!immediateTransits.containsValue(current, nextState))
               LOG.debugLazy(() -> "Illegal transit attempt for #" + name +
                  " : " + current + " -> " + nextState + historyFor(7, name));
            return ILLEGAL.toResult(current);
         }
         int revNum = trio.getRight();
         // Example: at revision 5, a request with futureRevNum 5 is ignored and one with 6
         // proceeds.
         if (revNum >= futureRevNum) {
            LOG.debugLazy(() -> "Ignore belated state change " + current + " -> " + nextState +
                  " for #" + name + " (current revNum=" + revNum + " >= " + futureRevNum + ')' +
                  historyFor(7, name));
            return ILLEGAL.toResult(current);
         }

         // A queued request takes precedence: STOPPED at rev 9 with START_CREATING queued turns a
         // RESTART_CREATING request into START_CREATING at rev 10, dropping the requested state.
         // Queued requests fire only on such a later call or transitNext(client), never merely by
         // reaching a state.
         TransitResult r = transitNext(name, current, revNum + 1);
         if (r.isKind(TRANSIT))
            return r; // a pending request was performed instead of the given transition
         pendingState = nextState;
         // The stored revision is actualRevNum, not revNum + 1.
         r = transitNext(name, pendingState, actualRevNum, runnable, current, null);
         return r;
      } finally {
         lock.writeUnlock();
      }
   }

   private TransitResult transitNext(String device, DeviceState nextState, int rev, StateRunnable runnable,
                                    DeviceState currentState, List<String> history)
   {
      // State and revision are stored and waiters notified before any callback is submitted.
      List<String> actualHistory = recordHistory(device, nextState, rev, history);
      Runnable takerToExec = null;
      if (runnable == null) {
         // Without an explicit runnable, the default processor registered on the state under this
         // device name is used; with none, no callback runs.
         NamedProcessor processor = nextState.getDefaultProcessor(device);
         if (processor != null)
            takerToExec = () -> processor.process(device, rev);
      } else {
         takerToExec = () -> runnable.run(rev);
      }
      if (takerToExec != null)
         TaskExecutor.getInstance().submit(device + '[' + nextState + "]#" + rev, takerToExec);
      LOG.debugLazy(() -> "Minicap-state change of #" + device + " : " + currentState + " -> "
            + nextState + " //rev#" + rev);
      LOG.debugLazy(() -> joinHistory(actualHistory));
      return TRANSIT.toResult(nextState);
   }

   private static String joinHistory(List<String> history) {
      return "; Call history:\n" + (Joiner.on(System.getProperty("line.separator"))).join(history);
   }

   private String historyFor(int idx, String deviceName) {
      // Builds a trace for a log message only; nothing is stored.
      return joinHistory(buildHistory(deviceName, (List<String>)null, idx));
   }

   private TransitResult transitNext(String deviceName, DeviceState currentState, int rev) {
      // A missing or empty queue gives NO_REQUEST; a head that cannot follow the current state
      // gives ILLEGAL and stays queued.
      Queue<PendingTransit> data = pendingRequests.get(deviceName);
      if (CollectionUtils.isEmpty(data))
         return NO_REQUEST.toResult(currentState);
      PendingTransit pd = data.element();
      if (allowedTransits.containsValue(currentState, pd.state)) {
         data.remove();
         // Reuses the history saved when the request was queued, so the log names the requester.
         return transitNext(deviceName, pd.state, rev, pd.callback, currentState, pd.history);
      }
      return ILLEGAL.toResult(currentState);
   }

   private List<String> recordHistory(String deviceName, DeviceState newState, int rev, List<String> history) {
      List<String> trace = buildHistory(deviceName, history, HISTORY_WINDOW - 1);
      stateHistory.put(deviceName, Triple.of(newState, trace, rev));
      // Notify the waiters
      Pair<String, DeviceState> key = Pair.of(deviceName, newState);
      synchronized (waiters) {
         // Each queue registered for exactly this state receives it, then the key is dropped, so a
         // waiter is woken once per registration.
         waiters.forEachValue(key, q -> q.add(newState));
         waiters.removeAll(key);
      }
      return trace;
   }

   private List<String> buildHistory(String deviceName, List<String> history, int callerDepth) {
      final int maxLen = 20;
      List<String> ret = new ArrayList<>(32);
      List<String> prevHistory = Lambdas.ofValue(stateHistory.get(deviceName)).mapOrDefault(Triple::getMiddle, ret).get();
      // Over 20 entries, the scan goes back from index 20 to the last marker at or before it and
      // keeps only what follows; with no marker the index ends at -1 and the whole trace is kept.
      if (prevHistory.size() > maxLen) {
         // keep the entries after the last marker within the first maxLen entries
         int i;
         // Compares by reference, which matches because only the HISTORY_MARKER constant itself is
         // inserted.
         for (i = maxLen; i >= 0 && HISTORY_MARKER != prevHistory.get(i); --i) {
         }
         for (++i; i < prevHistory.size(); ++i)
            ret.add(prevHistory.get(i));
      } else {
         ret.addAll(prevHistory);
      }
      history = CommonFuncs.coalesceLazy(history, () -> callerHistory(callerDepth));
      // Newest caller frames come first, then a marker and the older trace; a device's first trace
      // has no marker.
      if (!ret.isEmpty())
         ret.add(0, HISTORY_MARKER);
      ret.addAll(0, history);
      return ret;
   }

   private static List<String> callerHistory(int deltaFrames) {
      // Prefix that identifies frames inside DeviceStateMachine.
      String len = DeviceStateMachine.class.getName() + '.';
      List<String> raw = CommonFuncs.getCallerLocations(deltaFrames, deltaFrames + HISTORY_WINDOW);
      List<String> intermediate = new LinkedList<>();
      boolean notStarted = true;
      // Frames inside this class before the first outside frame are skipped, collection stops at
      // the next frame back inside it, and adding at index 0 reverses the collected order.
      for (String line : raw)
         if (!line.contains(len)) {
            notStarted = false;
            intermediate.add(0, line);
         } else if (!notStarted) {
            break;
         }
      return intermediate;
   }

   private Triple<DeviceState, List<String>, Integer> stateOf(String deviceName) {
      // Unknown names report NO_STATE without being stored.
      return stateHistory.getOrDefault(deviceName, NO_STATE);
   }
}
