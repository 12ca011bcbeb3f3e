/*
 * Declares operations that load a given SIM onto a device or unload it by device id, and that list
 * an agent's SIM cards and terminals by agent name.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.cloudserver.api.CloudServerMssbTerminal;
import com.torlelin.cloudserver.api.CloudServerSim;

import java.util.List;

public interface SimCardProvider {

    boolean unloadSimFromDevice( String deviceId );

    boolean loadSimToDevice( String deviceId, CloudServerSim simToLoad );

    List<CloudServerSim> getAllSimCardForAgent( String agentName );

    List<CloudServerMssbTerminal> getCloudServerMssbTerminal( String agentName );
}
