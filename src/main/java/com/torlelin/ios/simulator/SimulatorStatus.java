/*
 * Holds a simulator's lifecycle state, starting at SHUTDOWN, with a setter and a query for each
 * state. Every change goes through setState, which logs the old and new states at trace level. Any
 * transition is accepted, including one to the same state.
 */
package com.torlelin.ios.simulator;

import static com.torlelin.ios.simulator.SimulatorState.BOOTED;
import static com.torlelin.ios.simulator.SimulatorState.BOOTING;
import static com.torlelin.ios.simulator.SimulatorState.SHUTDOWN;
import static com.torlelin.ios.simulator.SimulatorState.SHUTTING_DOWN;

import org.apache.log4j.Logger;

/***
 *
 * Tracks the state of a simulator.
 *
 */
public class SimulatorStatus {
    private static final Logger _log = Logger.getLogger(SimulatorStatus.class);
    private final Simulator simulator;
    private SimulatorState state;

    public SimulatorStatus(Simulator simulator) {
        this.simulator = simulator;
        this.state = SHUTDOWN;
    }

    public void setBooting() {
        setState(BOOTING);
    }

    public boolean isBooting() {
        return BOOTING.equals(state);
    }

    public void setBooted() {
        setState(BOOTED);
    }

    public boolean isBooted() {
        return BOOTED.equals(state);
    }

    public void setShutdown() {
        setState(SHUTDOWN);
    }

    public boolean isShutdown() {
        return SHUTDOWN.equals(state);
    }

    public void setShuttingDown() {
        setState(SHUTTING_DOWN);
    }

    public boolean isShuttingDown() {
        return SHUTTING_DOWN.equals(state);
    }

    /**
     * While UNKOWN is set, every is-query returns false; only toString shows this state.
     */
    public void setUnknown() {
        setState(SimulatorState.UNKOWN);
    }

    private void setState(SimulatorState newState) {
        // Logging comes before the assignment, so the message holds both the previous and the new
        // state.
        logTransition(state, newState);
        state = newState;
    }

    private void logTransition(SimulatorState from, SimulatorState to) {
        _log.trace("Simulator "+ simulator.getSerialNumber() +" status changed from " + from + " to " + to);
    }

    @Override
    public String toString() {
        // Includes the serial number so log lines from several simulators can be told apart.
        return simulator.getSerialNumber() + " - status: " + state.toString();
    }
}
