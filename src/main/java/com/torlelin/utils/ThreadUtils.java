package com.torlelin.utils;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.concurrent.Timeout;

import java.util.function.Supplier;

public class ThreadUtils {

    public static void sleep(long sleepMS) {
        // An already-set interrupt aborts before sleeping, even for zero millis.
        if (Thread.currentThread().isInterrupted()) {
            throw new InternalException(new InterruptedException(), "Thread was was interrupted",
                    InternalException.STOP_BY_USER);
        }

        try {
            Thread.sleep(sleepMS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers up the stack can see it.
            Thread.currentThread().interrupt();
            throw new InternalException(e, "Sleep was interrupted", InternalException.STOP_BY_USER);
        }
    }

    public static void sleep(Timeout timeout) {
        sleep(timeout.toMillis());
    }

    /**
     * Sleep until startMillis+totalTimeoutMillis has passed.
     * If no more than minTimeoutMillis remain until then, return at once without sleeping.
     *
     * @param startMillis
     * @param totalTimeoutMillis
     * @param minTimeoutMillis   the remaining time in millis below which we do not sleep at all
     * @return The millis reached when method returned
     */
    public static long sleepUntil(long startMillis, long totalTimeoutMillis, long minTimeoutMillis) {
        final long currentMillis = System.currentTimeMillis();
        final long minReachedMillis = currentMillis + Math.max(minTimeoutMillis, 0);
        // Example: start 1000, total 5000, now 5500, min 0; 5500 >= 6000 is false, so it sleeps
        // 500.
        if (minReachedMillis >= startMillis + totalTimeoutMillis) {
            return currentMillis;
        } else {
            sleep(Math.max(startMillis + totalTimeoutMillis - currentMillis, 0));
            return System.currentTimeMillis();
        }
    }


    /**
     * Sleep until startMillis+totalTimeout has passed.
     * If no more than minTimeout remains until then, return at once without sleeping.
     *
     * @param startMillis
     * @param totalTimeout
     * @param minTimeout   the remaining time below which we do not sleep at all, null means 0
     * @return The millis reached when method returned
     */
    public static long sleepUntilWithTimeout(long startMillis, Timeout totalTimeout, Timeout minTimeout) {
        return sleepUntil(startMillis, totalTimeout.toMillis(), minTimeout == null ? 0 : minTimeout.toMillis());
    }

    /**
     * Sleep until one of the following has been satisfied:
     * 1) startMillis+totalTimeout has passed
     * 2) conditionSupplier returns true
     * <p>
     * If no more than minTimeout remains until startMillis+totalTimeout, return at once.
     * Otherwise the condition is polled every minTimeout.
     *
     * @param startMillis
     * @param totalTimeout      total time to wait
     * @param minTimeout        remaining time below which we do not wait, and the polling interval
     * @param conditionSupplier supplier to check stop condition
     * @return The millis reached when method returned
     */
    public static long sleepUntilOrCondition(long startMillis, Timeout totalTimeout, Timeout minTimeout,
                                             Supplier<Boolean> conditionSupplier) {
        final long currentMillis = System.currentTimeMillis();
        final long minReachedMillis = currentMillis + Math.max(minTimeout.toMillis(), 0);
        if (minReachedMillis >= startMillis + totalTimeout.toMillis()) {
            return currentMillis;
        } else {
            // Passes the remaining time; minTimeout becomes the polling step, so it must not be
            // null here, unlike sleepUntilWithTimeout.
            return sleepWhile(Timeout.of(startMillis + totalTimeout.toMillis() - currentMillis), minTimeout, conditionSupplier);
        }
    }

    /**
     * Sleep in steps of sleepTimeout until totalTimeout has passed or conditionSupplier returns true.
     *
     * @return The millis reached when method returned
     */
    public static long sleepWhile(Timeout totalTimeout, Timeout sleepTimeout, Supplier<Boolean> conditionSupplier) {
        final long sleepMs = sleepTimeout.toMillis();
        final long endMs = System.currentTimeMillis() + totalTimeout.toMillis();

        // The condition is checked before the first sleep, so an already true condition returns at
        // once.
        while (System.currentTimeMillis() < endMs && !conditionSupplier.get()) {
            // Each step is capped by the time left; example: 120 ms left with a 50 ms step sleeps
            // 50, 50, then 20.
            sleep(Math.max(Math.min(endMs - System.currentTimeMillis(), sleepMs), 0));
        }

        return System.currentTimeMillis();
    }

}
