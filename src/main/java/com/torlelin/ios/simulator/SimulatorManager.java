package com.torlelin.ios.simulator;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Gives the list of known simulators, applies settings to them and checks the host environment,
 * with a lookup by serial built on top.
 */
public interface SimulatorManager {
    /**
     * @return the list of simulators currently known to the system.
     */
    List<Simulator> getSimulators();

    /***
     * Applies a set of settings to the given simulator.
     *
     * @param simulator The simulator to which to apply the settings.
     * @param settings  The settings to apply, for example: {@code {"settingName" : settingValue }}.
     * @param restartIfNeeded Whether to restart the simulator if the simulator could not apply the settings
     *                        while running.
     * @return {@code true} if the settings were applied successfully, {@code false} otherwise.
     */
    boolean applySettings(Simulator simulator, Map<String, String> settings, boolean restartIfNeeded);

    String getSdkPath();
    String getDeveloperPath();

    /***
     * Shuts the given simulator down.
     *
     * @param simulator The simulator to shut down.
     * @return True when a running simulator was shut down.
     */
    boolean isSupported(Simulator simulator);

    /**
     * Reports whether the developer tools this manager depends on are present on the host.
     */
    boolean isXcodeInstalled();

    /***
     * Checks whether the environment that this SimulatorControl expects to run on is valid.
     *
     * @return A pair {@code Pair<Boolean, String>}, representing whether the environment is valid ({@code true}),
     * or not ({@code false}). The right value of the pair is a string, specifying the way the environment is not
     * valid.
     */
    Pair<Boolean, String> checkEnvironment();

    /**
     * The serial is upper-cased before comparing, so stored serial numbers must already be upper
     * case to match. Returns null when nothing matches, and throws if name is null.
     */
    default Simulator getSimulatorBySerial(String name) {
        return getSimulators().stream()
                .filter(s -> s.getSerialNumber().equals(name.toUpperCase()))
                .findFirst()
                .orElse(null);
    }
}
