/*
 * Holds an agent's name and its SIM cards indexed by id, built from a list, with lookup by id or
 * by name.
 */
package com.torlelin.image.agent.cloudserver.simcard;

import com.torlelin.cloudserver.api.CloudServerSim;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class AgentInfo {

    private String agentName;
    private Map<Long, CloudServerSim> sims;

    public AgentInfo( String agentName, List<CloudServerSim> sims ) {
        this.agentName = agentName;
        // Collectors.toMap throws IllegalStateException if two SIMs share an id.
        this.sims = toSimMap( sims );
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName( String agentName ) {
        this.agentName = agentName;
    }

    public Map<Long, CloudServerSim> getSims() {
        return sims;
    }

    public void setSims( Map<Long, CloudServerSim> sims ) {
        this.sims = sims;
    }

    /**
     * Linear scan over the map values that returns the first SIM whose name matches, or null if
     * none does. A SIM with a null name throws NullPointerException.
     */
    public CloudServerSim findSimByName( String simName ) {
        return this.sims.values().stream()
                .filter( sim -> sim.getName().equals( simName ) )
                .findFirst()
                .orElse( null );
    }

    public CloudServerSim findSimById( long simId ){
        return this.sims.get( simId );
    }

    private Map<Long, CloudServerSim> toSimMap( List<CloudServerSim> sims ) {
        return sims.stream().collect( Collectors.toMap( CloudServerSim::getId, sim -> sim ) );
    }

    /**
     * A new list on each call, in the map's iteration order, which is not fixed.
     */
    public List<CloudServerSim> getSimList() {
        return this.sims.values().stream().collect( Collectors.toList() );
    }
}
