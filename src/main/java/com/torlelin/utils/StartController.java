/*
 * Tracks one start through an atomic state: allowStart moves DONT_START_YET to MAY_START, tryStart
 * moves MAY_START to RUNNING and succeeds for only one caller, and stop sets STOPPED from any
 * state, after which neither move succeeds.
 */
package com.torlelin.utils;

import java.util.concurrent.atomic.AtomicReference;

public class StartController {
    private final AtomicReference<StartState> state;

    public StartController(boolean allowed) {
        this.state = new AtomicReference<>(allowed ? StartState.MAY_START : StartState.DONT_START_YET);
    }

    public boolean tryStart() {
        return state.compareAndSet(StartState.MAY_START, StartState.RUNNING);
    }

    public void stop() {
        state.set(StartState.STOPPED);
    }

    public boolean isRunning() {
        return state.get() == StartState.RUNNING;
    }

    public boolean isStopped() {
        return state.get() == StartState.STOPPED;
    }

    public boolean allowStart() {
        return state.compareAndSet(StartState.DONT_START_YET, StartState.MAY_START);
    }
}
