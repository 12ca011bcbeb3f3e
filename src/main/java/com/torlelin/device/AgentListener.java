/*
 * Observer callbacks for agent and device events: AgentRegistry calls onAgentChanged after each
 * reconnect attempt, passing null as the client when that attempt failed, and calls
 * onDeviceChanged after releasing a device.
 */
package com.torlelin.device;

import com.torlelin.image.agent.cloudagent.CloudAgentClient;

public interface AgentListener {
	public void onAgentCreated(String agentName, CloudAgentClient agent);
	public void onAgentChanged(String agentName, CloudAgentClient agent);
	public void onAgentFailed(String agentName, CloudAgentClient agent);
	public void onAgentClosed(String agentName, CloudAgentClient agent);
	
	public void onDeviceAdded(DeviceInfo deviceInfo);
	public void onDeviceChanged(DeviceInfo deviceInfo);
}
