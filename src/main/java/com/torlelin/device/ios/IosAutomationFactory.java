/*
 * Keeps one factory per id in a static map, with both static methods synchronized on the class.
 * getOrCreate builds a SimulatorLogStream or a SyslogReader on the first request, calls init on it
 * and stores it. release removes an entry only when its close returns true.
 */
package com.torlelin.device.ios;

import java.util.HashMap;
import java.util.Map;

public abstract class IosAutomationFactory {
    private static final Map<String, IosAutomationFactory> INSTANCES = new HashMap<>();

    public static synchronized IosAutomationFactory getOrCreate(String id, boolean simulator) {
        if (! INSTANCES.containsKey(id)) {
            IosAutomationFactory factory = simulator ? new SimulatorLogStream(id) : new SyslogReader(id);
            factory.init();
            INSTANCES.put(id, factory);
        }
        return INSTANCES.get(id);
    }

    public static synchronized void release(String id) {
        // If close returns false the entry stays, so a later getOrCreate hands back the same
        // instance.
        if (INSTANCES.containsKey(id) && INSTANCES.get(id).close()) {
            INSTANCES.remove(id);
        }
    }

    protected abstract void init();

    protected abstract boolean close();

    public abstract Object getValue();
}
