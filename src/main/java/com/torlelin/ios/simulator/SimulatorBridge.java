/*
 * A BridgePort tied to one simulator and one service port type. It registers itself in a map under
 * the simulator's serial number and that type, and it accepts only that service port.
 */
package com.torlelin.ios.simulator;

import com.torlelin.device.ios.usbmux.BridgePort;
import com.torlelin.device.ios.usbmux.ServicePort;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

final class SimulatorBridge extends BridgePort {
    private final ServicePort bridgeType;
    final Simulator simulator;

    SimulatorBridge(Simulator simulator, int port, ServicePort bridgeType) {
        super(port);
        this.simulator = simulator;
        this.bridgeType = bridgeType;
    }

    @Override
    public String name() {
        return bridgeType.name() + "'s substitution in simulator udid=" + simulator.getSerialNumber();
    }

    @Override
    public boolean accepts(ServicePort servicePort) {
        // Compared by reference, so only the same object passed at construction matches.
        return bridgeType == servicePort;
    }

    public void register(Map<Pair<String, BridgePort>, SimulatorBridge> bridges) {
        // Replaces any bridge already stored for this serial and type.
        bridges.put(Pair.of(simulator.getSerialNumber(), bridgeType), this);
    }
}
