package com.torlelin.ios.simulator;

/**
 * Implementations start a runner process tied to one simulator and report where it listens;
 * callers should check canLaunch before calling launch.
 */
public interface AutomationLauncher {

    /***
     * Launches the automation runner process for the simulator.
     *
     * @param simulator Simulator to which the automation process should be associated.
     * @param timeoutMillis Timeout in milliseconds to block this call for.
     * @param instrumentationPort Port on which the runner should listen for commands.
     * @param mirrorPort The port on which the agent should communicate with the simulator.
     * @param sysPort Secondary port of the runner.
     * @return A {@code RunnerProcess} holding the launched process and the hostname and ports on which it
     * listens for incoming commands.
     */
    RunnerProcess launch(Simulator simulator, long timeoutMillis, int instrumentationPort,
                         int mirrorPort, int sysPort);

    /***
     * A convenience method for clients to verify whether the given simulator can be used with this launcher.
     *
     * @param simulator The simulator to check.
     * @return {@code true} if the given simulator can be launched using this launcher, {@code false} otherwise.
     */
    boolean canLaunch(Simulator simulator);
}
