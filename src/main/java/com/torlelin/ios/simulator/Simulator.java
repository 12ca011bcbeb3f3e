/*
 * Describes one simulator, built from parsed listing data, and allocates its local bridge ports.
 * allocateInstrumentationPort reserves two consecutive free ports: an OLD_UI bridge on the first
 * and a UI bridge on the second. Both go into a static map keyed by serial number and bridge type,
 * shared by all Simulator instances. getBridge and later allocations look the map up, so a repeat
 * allocation for the same serial returns the stored port.
 */
package com.torlelin.ios.simulator;

import com.torlelin.device.Architecture;
import com.torlelin.device.DeviceBase;
import com.torlelin.device.ios.usbmux.BridgePort;
import com.torlelin.ios.simulator.json.ParsedSimInfo;
import com.torlelin.ios.simulator.json.ParsedSimRuntime;
import com.torlelin.logging.AbstractLambdaLogger;
import com.torlelin.utils.Lazy;
import com.torlelin.utils.PortFinder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public class Simulator extends DeviceBase {

    private static final Lazy<AbstractLambdaLogger> logger = Lazy.of(() -> AbstractLambdaLogger.getLogger(Simulator.class));
    /**
     * Shared by every instance and keyed by udid; this class adds entries but never removes them.
     * Each access locks the map.
     */
    private static final Map<Pair<String, BridgePort>, SimulatorBridge> bridges = new HashMap<>();

    public final String name;
    public final String version;
    public final String status;
    public String alias;
    public Set<Architecture> clients;
    public ParsedSimRuntime runtime;
    public WindowFrame windowFrame;

    public Simulator(ParsedSimInfo parsedSimInfo, ParsedSimRuntime runtime) {
        this.name = parsedSimInfo.name;
        this.version = parsedSimInfo.runtimeVersion;
        // serialNumber comes from DeviceBase and holds the udid; it is the key into bridges.
        this.serialNumber = parsedSimInfo.udid;
        this.status = parsedSimInfo.state;
        this.runtime = runtime;
    }

    @Override
    public String toString() {
        return name + ", iOS version: " + version + ", UDID: [" + serialNumber + "], status: " + status;
    }

    public int allocateInstrumentationPort() {
        // Looks up without logging, because having no bridge is normal before the first
        // allocation.
        BridgePort existingInstrumentationPort = findBridge(BridgePort.OLD_UI, false);
        if (existingInstrumentationPort != null) {
            return existingInstrumentationPort.getPort();
        }

        // With a result of [p, p+1], OLD_UI gets p, UI gets p+1, and p is returned. A null result
        // yields -1 and registers nothing.
        int[] sequentPorts = PortFinder.findVacantPorts(0, 2);
        if (sequentPorts == null) {
            logger.get().error("Could not find two sequent vacant local ports to communicate with instrumentation");
            return -1;
        }

        SimulatorBridge instrumentation = new SimulatorBridge(this, sequentPorts[0], BridgePort.OLD_UI);
        SimulatorBridge mirror = new SimulatorBridge(this, sequentPorts[1], BridgePort.UI);
        // Both registrations happen under one lock, so any reader holding the lock sees both
        // bridges or neither.
        synchronized (bridges) {
            instrumentation.register(bridges);
            mirror.register(bridges);
        }
        return sequentPorts[0];
    }

    public BridgePort getBridge(BridgePort bridgeType) {
        return findBridge(bridgeType, true);
    }

    /**
     * Returns null when no bridge is stored. The error is logged only when logIfMissing is set.
     */
    private BridgePort findBridge(BridgePort bridgeType, boolean logIfMissing) {
        SimulatorBridge instance;
        synchronized (bridges) {
            instance = bridges.get(Pair.of(serialNumber, bridgeType));
        }
        if (instance == null && logIfMissing) {
            logger.get().errorLazy(() -> "Could not find a BridgeType which corresponds to "
                    + bridgeType
                    + " for simulator udid=" + serialNumber);
        }
        return instance;
    }

}
