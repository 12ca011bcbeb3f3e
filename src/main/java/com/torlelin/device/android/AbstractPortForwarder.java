package com.torlelin.device.android;

import com.torlelin.logging.AbstractLambdaLogger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implements vast common functionality of PortForwarder. Modifies member instance field to keep track over open forwards and provides
 * functions to browse the list. Implementations just need to recycle single forwards, and setting their remote device.
 */
public abstract class AbstractPortForwarder implements PortForwarder {
    // _fields:
    private static AbstractLambdaLogger log = AbstractLambdaLogger.getLogger(AbstractPortForwarder.class);
    private Map<String, PortForward> forwards = new LinkedHashMap<>();

    @Override
    public final void close() {
        // The values are copied first because removeForward might change the map during iteration.
        PortForward[] all = forwards.values().toArray(new PortForward[0]);
        for (PortForward forward : all) {
            try {
                removeForward(forward);
            } catch (Exception e) {
                // Failures are only logged so the remaining forwards still get removed; the log
                // text prints the array reference, not the ports.
                log.warnLazy(() -> "cannot close port:" + all);
            }
        }
        // Cleared even when some removals failed.
        forwards.clear();
    }

    /**
     * An unknown name does nothing.
     */
    @Override
    public final void removeForward(String name) {
        PortForward forward = getForward(name);
        if (forward != null) {
            removeForward(forward);
            forgetForward(name);
        }
    }

    @Override
    public final void putForward(String key, PortForward forward) {
        forwards.put(key, forward);
    }

    @Override
    public final PortForward getForward(String key) {
        return forwards.get(key);
    }

    protected boolean hasForward(String key) {
        return forwards.containsKey(key);
    }

    protected void forgetForward(String key) {
        forwards.remove(key);
    }

    /**
     * Releases the device-side forward only; the map entry is managed by the callers.
     */
    protected abstract void removeForward(PortForward forward);
}
