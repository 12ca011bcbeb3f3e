/*
 * Creates TCP port forwards to a device that is reached through a cloud agent. forward() first
 * replaces any forward with the same name. It then reserves a free agent port and forwards it to
 * the device port. For agents of version 8.0 or later it also opens a tunnel, whose port becomes
 * the local port; older agents use the reserved port directly. The stored PortForward keeps both
 * ports, so removeForward can drop the device forward by its reserved port and close the tunnel by
 * its local port.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.device.android.AbstractPortForwarder;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.PortForward;

import java.net.InetSocketAddress;
import java.net.Socket;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * Forward TCP ports of a device through a cloud agent.
 */
public class DeviceTunnelForwarder extends AbstractPortForwarder {

	private static Logger _log = Logger.getLogger(DeviceTunnelForwarder.class);

	private final String serial;

	private final String agentEndpoint;

	private final boolean secured;

	private AndroidDevice device;

	public DeviceTunnelForwarder(AndroidDevice device, String serialNumber, String agentEndpoint, boolean secured) {
		this.device = device;
		this.serial = serialNumber;
		this.agentEndpoint = agentEndpoint;
		this.secured = secured;
	}

	@Override
	public InetSocketAddress forward(int localPort, int remotePort, String name) {
		_log.info("create forward " + name);
		// Removal errors are only logged, and the name is forgotten in every case, so the new
		// forward can always be stored under it.
		if (hasForward(name)) {
			try {
				_log.info("Remove forward for " + name);
				removeForward(getForward(name));
			} catch (Exception e) {
				_log.error("Exception caught", e);
			}
			forgetForward(name);
		}
		// An unknown agent is refreshed once with the secured flag and then looked up again;
		// refresh failures are only logged.
		CloudAgentClient agent = AgentRegistry.getInstance().findAgent(agentEndpoint);
		if (agent == null) {
			try {
				AgentRegistry.getInstance().refreshAgent(agentEndpoint, secured);
				agent = AgentRegistry.getInstance().findAgent(agentEndpoint);
			} catch (Exception e) {
				_log.error(e.getMessage(), e);
			}
		}

		//double jump
		int reserved = agent.getAgentManagementService().getFreePort();
		try {
			device.createForward(reserved, remotePort);
		} catch (Exception e) {
			_log.warn("Could not create port forward ", e);
			// If the device forward fails, the error is wrapped as a device-interaction
			// InternalException and nothing is recorded.
			throw new InternalException(e, e.getMessage(), InternalException.DEVICE_INTERACTION);
		}

		int localTunnelingPort;
		if (agent.isVersionBefore8_0()) {
			localTunnelingPort = reserved;
		} else {
			localTunnelingPort = agent.openTunnel(name, serial, reserved);
		}

		PortForward forward = new PortForward();
		forward.local = localTunnelingPort;
		forward.remotePort = remotePort;
		forward.name = name;
		forward.reserved = reserved;
		putForward(name, forward);
		_log.info("Create port forward: " + name + ", local: " + localTunnelingPort + ", via: " + reserved + ", remote: " + remotePort);
		// The host is the part of the endpoint before the first colon, so "host:8080" gives
		// "host". The returned port is the tunnel or reserved port, not the endpoint port.
		return new InetSocketAddress(agentEndpoint.split(":")[0], localTunnelingPort);
	}

	@SneakyThrows
	@Override
	public Socket openSocket(InetSocketAddress address, int timeout) {
		Socket s = null;
		CloudAgentClient agent = AgentRegistry.getInstance().findAgent(agentEndpoint);
		// Pre-8.0 agents connect through a forwarder socket built from the agent's remote port and
		// the address port. If that yields null, or the agent is newer, a plain socket connects
		// straight to the address.
		if (agent.isVersionBefore8_0()) {
			s = AgentManagementClientFactory.createForwarderSocket(address.getHostString(), agent.getRemotePort(),
					address.getPort(), agent.isSecured());
		}
		if (s == null) {
			s = new Socket();
			s.connect(address);
		}
		// Both connection paths get the same read timeout in milliseconds.
		s.setSoTimeout(timeout);
		return s;
	}

	@Override
	public void removeForward(PortForward forward) {
		// When no device is set, neither the device forward nor the tunnel is removed.
		if (device != null) {
			_log.info("Remove forward " + forward.name + " tcp:" + forward.local + " tcp:" + forward.remotePort);
			try {
				// Errors while removing the device forward are swallowed, so the tunnel close
				// below still runs.
				device.removeForward(forward.reserved, forward.remotePort);
			} catch (Exception e) {
			}

			CloudAgentClient agent = AgentRegistry.getInstance().findAgent(agentEndpoint);
			// Only 8.0+ agents opened a tunnel, and its port was stored in forward.local.
			if (agent != null && !agent.isVersionBefore8_0()) {
				agent.getAgentManagementService().closeTunnel(forward.local);
			}
		}
	}

	@Override
    public void setDevice(AndroidDevice device) {
    	this.device = device;
    }
    
}
