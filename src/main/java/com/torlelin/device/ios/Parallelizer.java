/*
 * Runs callables on a fixed thread pool shared per namespace and lets the caller block until every
 * task submitted through one instance has finished. Pools are created once per namespace, sized to
 * the processor count with a minimum of one, and kept in a static map; each instance keeps its own
 * pending counter. Callers submit tasks and then call awaitCompletion once, and later submissions
 * are dropped with a warning.
 */
package com.torlelin.device.ios;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.tuple.Pair;

import com.torlelin.logging.STLogger;
import com.torlelin.utils.NamedThreadFactory;
import com.torlelin.utils.WaitHandle;

class Parallelizer {
    private static STLogger LOG = STLogger.forClass((Class<?>) Parallelizer.class).scoped("valeria");
    private static Map<String, Pair<ExecutorService, Integer>> POOLS = new HashMap();
    private final ExecutorService executor;
    private final WaitHandle waiter = new WaitHandle();
    /**
     * Starts at 1 as a guard held by the caller, so the count cannot reach zero before
     * awaitCompletion runs. Example: three submits raise it to 4, awaitCompletion lowers it to 3,
     * and the third finished task brings it to 0 and resumes the waiter.
     */
    private AtomicInteger pending = new AtomicInteger(1);
    private boolean locked = false;

    public static Parallelizer getInstance(String namespace) {
        Pair<ExecutorService, Integer> p;
        synchronized (POOLS) {
            if (POOLS.containsKey(namespace)) {
                p = POOLS.get(namespace);
            } else {
                int threadCount = Math.max(Runtime.getRuntime().availableProcessors(), 1);
                p = Pair.of(Executors.newFixedThreadPool(threadCount, new NamedThreadFactory(namespace)), Integer.valueOf(threadCount));
                POOLS.put(namespace, p);
            }
        }
        return new Parallelizer(p);
    }

    private Parallelizer(Pair<ExecutorService, Integer> pool) {
        this.executor = pool.getLeft();
    }

    public void submit(Callable<Void> task) {
        Callable<Void> actual = new ParallelTask(this, task);
        synchronized (this) {
            if (this.locked) {
                LOG.warn("The parallelizer is already locked");
                return;
            }
        }
        this.pending.incrementAndGet();
        this.executor.submit(actual);
    }

    public void awaitCompletion(long timeout) {
        synchronized (this) {
            this.locked = true;
        }
        // Releases the initial guard; if every task has already finished, this reaches zero and
        // resumes the waiter at once.
        decrement();
        try {
            this.waiter.await(timeout);
        } catch (InterruptedException ex) {
            LOG.debug("The parallelizer was interrupted when it was waiting for " + timeout + "ms", ex);
        }
    }

    final void decrement() {
        if (this.pending.decrementAndGet() == 0) {
            this.waiter.resume();
        }
    }
}
