package com.torlelin.ios.simulator;

/**
 * Lifecycle states tracked by SimulatorStatus. UNKOWN is the spelling callers must use.
 */
public enum SimulatorState {
    /***
     * The simulator is shut down.
     */
    SHUTDOWN,
    /***
     * The simulator is currently booting.
     */
    BOOTING,
    /***
     * The simulator is booted.
     */
    BOOTED,
    /***
     * The simulator is shutting down.
     */
    SHUTTING_DOWN,
    /***
     * Unknown state.
     */
    UNKOWN
}
