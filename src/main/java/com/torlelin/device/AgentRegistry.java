/*
 * Keeps one process-wide table of remote agent clients keyed by host:port name, plus a set of
 * listeners told of changes. refreshAgent connects only when a name is absent or holds the
 * DISCONNECTED marker. connectAgent then stores either a new client or, on any failure, the
 * marker. getAgent turns the marker into null, so lookups treat failed and unknown agents alike.
 * runNetworkChecks refreshes an agent and then runs three latency probes in parallel.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentManagementService;
import com.torlelin.cloudagent.api.GlobalTrustConf;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.image.agent.cloudagent.CloudDeviceEntry;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.utils.LongOperationDetector;
import com.torlelin.utils.NullProgressListener;
import com.torlelin.utils.ProgressListener;
import com.torlelin.utils.VersionUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class AgentRegistry {
	private static Logger log = Log4jConfig
			.getLogger(AgentRegistry.class);

	/**
	 * Errors from the refresh, a malformed name included, are only logged; the lookup then gives
	 * null and the fixed failure text comes back. Otherwise three probes numbered 0, 1 and 2 share
	 * one progress listener bounded 0 to 4. The answer joins their three results with newlines,
	 * unless the listener reports cancellation.
	 */
	public String runNetworkChecks(CloudDeviceEntry cde, ProgressListener progress){
 
		String agentName = cde.getAgentName();
		try {
			AgentRegistry.getInstance().refreshAgent(agentName,
					cde.getServerInfo().isSecured());
		} catch (Exception e) {
			log.error("Cannot add remote agent: " + agentName, e);
		}
		// A null listener is swapped for NullProgressListener's shared instance, so the probes and
		// the cancel check need no null test.
		if(progress == null) 
			progress = NullProgressListener.getInstance(); 
		progress.setMinMaxBounds(0, 4); 
		CloudAgentClient agent =	getAgent(agentName);
		String ret = "Could not check network properties.";
		if(agent != null){
			LatencyProbe latencyProbe1 = new LatencyProbe(agent,0,progress);
			LatencyProbe latencyProbe2 = new LatencyProbe(agent,1,progress);
			LatencyProbe latencyProbe3 = new LatencyProbe(agent,2,progress);
			latencyProbe1.start();
			latencyProbe2.start();
			latencyProbe3.start();
			
			try {
				latencyProbe1.join();
				latencyProbe2.join();
				latencyProbe3.join();
			} catch (InterruptedException e) {
			}
			
			if (progress.isCancled()){
				ret =  "Operation cancelled by user";
			}else{
				ret =  latencyProbe1.getResult() + "\n" + latencyProbe2.getResult()  + "\n" + latencyProbe3.getResult();
			}
		
		}
		return ret;
	}
	
	public boolean hasAgentVersion(String agentName,
			String minRequiredAgentVersion) {
		CloudAgentClient findAgentIgnoreCase = findAgentIgnoreCase(agentName);
		return findAgentIgnoreCase != null
				&& VersionUtils.isVersionAtLeast(
						findAgentIgnoreCase.getAgentVersion(),
						minRequiredAgentVersion);
	}

	
	private static Logger logger = Logger.getLogger(AgentRegistry.class);
	/**
	 * Maps each name to its client, or to the DISCONNECTED marker after a failed connect; being a
	 * concurrent map, getAgent also reads it without the lock.
	 */
	private Map<String,CloudAgentClient> agents;
	private Map<String,Long> failedConnectTimes;
	/**
	 * A copy-on-write set, so notifications walk a snapshot and a listener may add or remove
	 * listeners from inside a callback; add reports false for a duplicate.
	 */
	private Collection<AgentListener> listeners;
	private ReadWriteLock lock = new ReentrantReadWriteLock(false);
	
	private AgentRegistry() {
		agents = new ConcurrentSkipListMap<String, CloudAgentClient>();;
		failedConnectTimes = new HashMap<String, Long>();  
		listeners = new CopyOnWriteArraySet<AgentListener>();
	}
	
	private static AgentRegistry instance = new AgentRegistry();
	
	public static AgentRegistry getInstance(){return instance;}

	/**
	 * 	Refresh an agent entry with new connection attempt to agent.
	 * 
	 * agentName is in the format host:port
	 */
	public void refreshAgent(String agentName, boolean secured) { 
		lock.readLock().lock();
		try {
			CloudAgentClient agent = agents.get(agentName);
			// Only a live client ends the call early, and then no listener is told.
			if(agent != null && agent != CloudAgentClient.DISCONNECTED){ // already connected.
				return;
			}
		}finally{
			lock.readLock().unlock();
		}
		// Listeners hear of every attempt, getting null as the client when this one failed.
		connectAgent(agentName, secured);
		notifyAgentChanged(agentName, getAgent(agentName));
	}
	private CloudAgentClient getAgent(String agentName) {
		CloudAgentClient agent = agents.get(agentName);
		agent = agent == CloudAgentClient.DISCONNECTED ? null : agent;
		return agent;
	}
	private void notifyAgentChanged(String agentName, CloudAgentClient agent) {
		for (AgentListener listener : listeners){
			listener.onAgentChanged(agentName, agent);
		}
	}
	
	private void connectAgent(String agentName, 
			boolean secured) {
		// Exactly two tokens are required: 'lab1:8443' gives host 'lab1' and port 8443, while a
		// bare host or 'a:b:c' throws IllegalArgumentException before any connection.
		String[] tokens = agentName.split(":");
		if (tokens.length != 2) {
			throw new IllegalArgumentException("The device host machine must be specified in form of <hostname/ip>:<port>");
		}
		int port;
		try{
			port = Integer.parseInt(tokens[1]);
		}catch (NumberFormatException e) {
			throw new IllegalArgumentException("Could not parse port "  + tokens[1]);
		}
		CloudAgentClient agent = CloudAgentClient.DISCONNECTED ;
		try{
			
			// trust the agent host's certificate for secured connections
			if(secured) GlobalTrustConf.instance().addTrustedHost(tokens[0]);
			
			// The first client exists only to prove the agent answers getVersion, using the
			// explicit timeout argument, and is closed at once; the client kept is built without
			// that argument.
			AgentManagementService svc = LongOperationDetector.newInstance(
					AgentManagementClientFactory.create(tokens[0], port, 240000,secured));
			String version = svc.getVersion();
			logger.info("Added remote agent at " + agentName + " version: " + version);
			AgentManagementClientFactory.closeClient(svc);
			svc = LongOperationDetector.newInstance(AgentManagementClientFactory.create(tokens[0], port,secured));
			agent = new CloudAgentClient(svc, tokens[0], port,secured);
		}catch(Throwable e){
			// Any Throwable, errors included, is only logged, so agent stays the marker and is
			// stored below as a failure.
			logger.warn(e.getMessage(),e);
		}

		lock.writeLock().lock(); 
		try{
			if(agent == CloudAgentClient.DISCONNECTED){ 
				failedConnectTimes.put(agentName, System.currentTimeMillis());
			}
			// a failed connection is stored as DISCONNECTED
			CloudAgentClient oldAgent = agents.put(agentName, agent);  
			// The replaced live client is closed after the swap; the shared marker is never
			// closed.
			if(oldAgent != null){
				if(oldAgent != CloudAgentClient.DISCONNECTED){
					oldAgent.close();
				}
				 
			}
		}finally{
			lock.writeLock().unlock();
		}
	}
	
	public boolean removeListener(AgentListener listener) {
		
		return listeners.remove(listener);
	}

	public boolean addListener(AgentListener listener) {
		
		return listeners.add(listener);
	}

	private void notifyDeviceChanged(DeviceInfo deviceInfo){
		for (AgentListener listener : listeners){
			listener.onDeviceChanged(deviceInfo);
		}
	}

	public void updateDevice(CloudDeviceEntry cde) {
		CloudAgentClient agent = getAgent(cde.getAgentName());
		// Nothing happens for an unknown or disconnected agent; otherwise the device is released
		// from that client, marked unusable and announced through onDeviceChanged.
		if(agent != null){
			DeviceInfo deviceInfo = cde.getDevice();
			agent.removeDeviceOwnership(deviceInfo);
			deviceInfo.setUsable(false); 
			notifyDeviceChanged(deviceInfo);
		}
	}

	public CloudAgentClient findAgent(String agentName) {
		return getAgent(agentName);
	}
	
	public CloudAgentClient findAgentIgnoreCase(String agentName){
		lock.readLock().lock();
		try{
			// Keys are walked in sorted order, so with 'Lab:80' and 'lab:80' both present,
			// 'Lab:80' comes first and is returned; a matching marker entry yields null.
			for (String agentName2 : agents.keySet()){
				if (agentName2.equalsIgnoreCase(agentName)) {
					return getAgent(agentName2);
				}
			}
		}finally{
			lock.readLock().unlock();
		}
		return null;
	}
	
	
	
}
