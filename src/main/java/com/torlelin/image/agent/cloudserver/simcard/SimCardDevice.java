/*
 * Holds, for one device id, the agent it belongs to, the SIM card list given at construction, and
 * a current SIM that is set separately and starts as null.
 */
package com.torlelin.image.agent.cloudserver.simcard;

import com.torlelin.cloudserver.api.CloudServerSim;

import java.util.List;

class SimCardDevice {

    private String deviceId;
    private String agentName;
    /**
     * Null until setSim is called; it is not checked against simCards.
     */
    private CloudServerSim sim = null;
    private List<CloudServerSim> simCards;

    public SimCardDevice( String deviceId, String agentName, List<CloudServerSim> simCards ) {
        this.deviceId = deviceId;
        this.agentName = agentName;
        // Stores the caller's list reference, so later changes to that list show through
        // getSimCards.
        this.simCards = simCards;
    }

    public String getDeviceID() {
        return deviceId;
    }

    public void setDeviceID( String deviceID ) {
        this.deviceId = deviceID;
    }

    public CloudServerSim getSim() {
        return sim;
    }

    public void setSim( CloudServerSim sim ) {
        this.sim = sim;
    }

    public List<CloudServerSim> getSimCards() {
        return simCards;
    }

    public void setSimCards( List<CloudServerSim> simCards ) {
        this.simCards = simCards;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName( String agentName ) {
        this.agentName = agentName;
    }
}
