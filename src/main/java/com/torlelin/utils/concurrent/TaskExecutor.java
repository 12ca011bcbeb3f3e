/*
 * Runs named tasks on two shared pools, a five-thread scheduled pool for delayed and repeating
 * work and a cached pool for one-off submissions, and tracks external processes. Each registered
 * Process is keyed in the running map by a phantom reference. A reaper task, started on the first
 * registration, destroys a process once its Process object becomes unreachable. A shutdown hook
 * added by each constructed instance destroys whatever is still registered when the JVM exits.
 */
package com.torlelin.utils.concurrent;

import com.torlelin.utils.NamedThreadFactory;

import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class TaskExecutor {

    static Logger _log = Logger.getLogger(TaskExecutor.class);

    /**
     * Serves the delayed, fixed-delay and watchdog alarm tasks; the shutdown hook calls
     * shutdownNow on this pool.
     */
    ScheduledExecutorService executor = Executors
            .newScheduledThreadPool(5, new NamedThreadFactory(
                    "BackgroundSchedule-"));

    /**
     * Runs one-off submissions, including the reaper, which blocks on its queue until interrupted
     * and so keeps one thread busy.
     */
    private ExecutorService cachedExecutor = Executors
            .newCachedThreadPool(new NamedThreadFactory("BackgroundTask-"));

    /**
     * Created eagerly at class load, but the constructor is public, so other instances can exist,
     * each with its own pools and shutdown hook.
     */
    private static TaskExecutor instance = new TaskExecutor();

    public static TaskExecutor getInstance() {
        return instance;
    }

    private NamedRunnable processMonitor = null;
    ReferenceQueue<Process> deadProcessQueue = new ReferenceQueue<>();
    /**
     * The map keeps each phantom reference reachable; without it a reference could be collected
     * and never enqueued. Its value is the process's handle, which reaches the process where the
     * phantom reference's get always returns null.
     */
    Map<Reference<? extends Process>, ProcessHandle> runningProcesses = new ConcurrentHashMap<>();

    public TaskExecutor() {
        Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));
    }

    public ScheduledFuture<?> scheduleDelayed(NamedRunnable task, long delay, TimeUnit unit) {
        return executor.schedule(task, delay, unit);
    }

    /**
     * With a fixed delay, the wait is counted from the end of one run to the start of the next, so
     * a slow run pushes every later run back.
     */
    public ScheduledFuture<?> scheduleRepeating(NamedRunnable task, long initialDelay, long delay, TimeUnit unit) {
        return executor.scheduleWithFixedDelay(task, initialDelay, delay, unit);
    }

    public Future<?> submitTask(NamedRunnable task) {
        return cachedExecutor.submit(task);
    }

    public ScheduledFuture<?> schedule(String name, Runnable command, long delay,
                                       TimeUnit unit) {
        return executor.schedule(new NamedRunnableTask(name, command), delay, unit);
    }

    public ScheduledFuture<?> scheduleWithFixedDelay(String name, Runnable command,
                                                     long initialDelay, long delay, TimeUnit unit) {
        return executor.scheduleWithFixedDelay(new NamedRunnableTask(name,
                command), initialDelay, delay, unit);
    }

    public Future<?> submit(String name, Runnable task) {
        return cachedExecutor.submit(new NamedRunnableTask(name, task));
    }

    public <T> Future<T> submit(String name, Callable<T> task) {
        return cachedExecutor.submit(new NamedCallableTask<T>(task, name));
    }

    /**
     * The reaper is started even when wmic is null. The stored value is the handle, because the
     * reaper receives only the reference and must still reach the process to destroy it.
     */
    public void registerRunningProcess(Process wmic) {
        initProcessMonitor();
        if (wmic != null) {
            PhantomReference<Process> ref = new PhantomReference<Process>(wmic,
                    deadProcessQueue);
            runningProcesses.put(ref, wmic.toHandle());
        }
    }

    /**
     * The recheck under the class lock keeps two racing first registrations from each starting a
     * reaper on this instance.
     */
    private void initProcessMonitor() {
        if (processMonitor == null) {
            synchronized (TaskExecutor.class) {
                if (processMonitor == null) {
                    processMonitor = new ProcessReaper(this);
                    submitTask(processMonitor);
                }
            }
        }

    }

    /**
     * Arms a watchdog for the calling thread that runs after timeout milliseconds. Cancelling the
     * returned future before then disarms it.
     */
    public Future<?> setAlarm(long timeout) {
        final Thread t = Thread.currentThread();
        final Runnable watchdog = new WatchdogTask(this, t);
        String name = "Watchdog for " + t;
        return schedule(name, watchdog, timeout,
                TimeUnit.MILLISECONDS);
    }

}
