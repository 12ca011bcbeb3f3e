/*
 * Sets or clears a simulated GPS location for an iOS device. Local devices go through DeviceUtils
 * with the serial number. Remote devices go through an IosDevicesService client built for the
 * agent at the device's "host:port" unique id; each call opens its own client and closes it when
 * done. Every failure is rethrown as an InternalException of type DEVICE_INTERACTION.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.GeoLocation;

class IosLocationService implements LocationController {
	/**
	 * Only the device's deviceInfo is read: its remote flag, serial number, unique id and agent
	 * secured flag.
	 */
	final AbstractIosDevice device;

	IosLocationService(AbstractIosDevice abstractIosDevice) {
		this.device = abstractIosDevice;
	}
	
	@Override
	public void setLocationListener(GeoLocation rs) {
		// Latitude and longitude are passed as the String.valueOf text of each value.
		if (!device.deviceInfo.isRemote()) {
			try {
				com.torlelin.device.ios.DeviceUtils
						.setLocation(device.deviceInfo.getSerialNumber(),
								String.valueOf(rs.getLatitude()),
								String.valueOf(rs.getLongitude()));
			} catch (Exception e) {
				throw new InternalException(e, e.getMessage(),
						InternalException.DEVICE_INTERACTION);
			}
		} else {
			IosDevicesService client = null;
			try {
				// The unique id must be "host:port"; a missing or non-numeric port fails here and
				// is wrapped like any other error.
				String[] address = device.deviceInfo.getUniqueId().split(":");
				client = AgentManagementClientFactory.createIosService(
						address[0], Integer.parseInt(address[1]), 30000,
						device.deviceInfo.isAgentSecured());
				client.setLocation(device.deviceInfo.getSerialNumber(),
						String.valueOf(rs.getLatitude()),
						String.valueOf(rs.getLongitude()));
			} catch (Exception e) {
				throw new InternalException(e, e.getMessage(),
						InternalException.DEVICE_INTERACTION);
			} finally {
				// The client is closed only if it was created, whether or not the call failed.
				if (client != null) AgentManagementClientFactory.closeClient(client);
			}
		}
	}

	@Override
	public void clearLocation() {
		// Same local and remote split as setLocationListener, but only the serial number is sent.
		if (!device.deviceInfo.isRemote()) {
			try {
				com.torlelin.device.ios.DeviceUtils.clearLocation(device.deviceInfo.getSerialNumber());
			} catch (Exception e) {
				throw new InternalException(e, e.getMessage(), InternalException.DEVICE_INTERACTION);
			}
		} else {
			IosDevicesService client = null;
			try {
				String[] address = device.deviceInfo.getUniqueId().split(":");
				client = AgentManagementClientFactory.createIosService(
						address[0], Integer.parseInt(address[1]), 30000,
						device.deviceInfo.isAgentSecured());
				client.clearLocation(device.deviceInfo.getSerialNumber());
			} catch (Exception e) {
				throw new InternalException(e, e.getMessage(), InternalException.DEVICE_INTERACTION);
			} finally {
				if (client != null)
					AgentManagementClientFactory.closeClient(client);
			}
		}
	}
}
