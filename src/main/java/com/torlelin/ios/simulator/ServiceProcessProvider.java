package com.torlelin.ios.simulator;

import java.util.List;
import java.util.Map;

/**
 * Lists service processes on a simulator and reads the attributes of a single service.
 */
public interface ServiceProcessProvider {

    /**
     *
     * Lists service processes defined by the provided options.
     *
     * @param simulator            The simulator for which the services should be listed.
     * @param listingOptionsMap A map of options to be used to define the set of services to be listed.
     * @return A list of {@code ServiceProcess} which are defined by the provide options.
     */
    List<ServiceProcess> listServices(Simulator simulator, Map listingOptionsMap);

    Map<String, String> getServiceAttributes(ServiceProcess serviceProcess);
}
