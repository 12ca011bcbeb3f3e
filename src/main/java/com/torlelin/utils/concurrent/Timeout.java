/*
 * An immutable duration, kept as an amount in its own unit and converted to milliseconds or
 * nanoseconds on demand. The same type also holds a start mark, taken from now(), which
 * hasElapsedSince measures against.
 */
package com.torlelin.utils.concurrent;

import java.util.concurrent.TimeUnit;

public class Timeout {

    private final long duration;
    private final TimeUnit unit;

    /**
     * The result is the current epoch time in milliseconds, meant as a start mark rather than as a
     * duration.
     */
    public static Timeout now() {
        return Timeout.ofMillis(System.currentTimeMillis());
    }

    public static Timeout ofMillis(long milliSeconds) {
        return new Timeout(milliSeconds, TimeUnit.MILLISECONDS);
    }

    public static Timeout ofSeconds(int seconds) {
        return new Timeout(seconds, TimeUnit.SECONDS);
    }

    public static Timeout ofMinutes(int minutes) {
        return new Timeout(minutes, TimeUnit.MINUTES);
    }

    public static Timeout ofHours(int hours) {
        return new Timeout(hours, TimeUnit.HOURS);
    }

    public static Timeout ofDays(int days) {
        return new Timeout(days, TimeUnit.DAYS);
    }

    public static final Timeout ZERO = Timeout.ofMillis(0);

    /** The per-attempt wait of a process session and the screen loop's frame pause. */
    public static final Timeout DEFAULT = Timeout.ofMillis(100);

    public static Timeout of(long milliSeconds) {
        return ofMillis(milliSeconds);
    }

    /** This timeout, or the given milliseconds if this one is shorter. */
    public Timeout atLeast(long milliSeconds) {
        // For example, ofSeconds(1).atLeast(2000) returns a new 2000 ms timeout, while
        // atLeast(500) returns the same object.
        return toMillis() >= milliSeconds ? this : ofMillis(milliSeconds);
    }

    public long toMillis() {
        return unit.toMillis(duration);
    }

    public long toNanos() {
        return unit.toNanos(duration);
    }

    /**
     * With a 500 ms timeout and a start mark of 10000, this turns true once the clock reads 10500
     * or later.
     */
    public boolean hasElapsedSince(Timeout startedAt) {
        return System.currentTimeMillis() >= (startedAt.toMillis() + toMillis());
    }

    /**
     * The unit stays the same, so ofMinutes(2).multipliedBy(3) prints as "6minutes".
     */
    public Timeout multipliedBy(int i) {
        return new Timeout(duration * i, this.unit);
    }

    @Override
    public String toString() {
        return "" + duration + unit.toString().toLowerCase();
    }

    private Timeout(long duration, TimeUnit unit) {
        this.duration = duration;
        this.unit = unit;
    }


}
