/*
 * Singleton that tracks iOS devices seen through usbmux listeners and reports connects and
 * disconnects to DeviceManager and its bridge listeners. There is one local listener, created only
 * when enabled, and one remote listener per agent. UsbMuxListener drives onDeviceConnected and
 * onDeviceDisconnected as devices attach and detach, and it removes entries from the devices list
 * directly. Cloud server reservations come in through CloudServerListener to markRemoteOpen and
 * markRemoteOffline, which change the state of DeviceManager's devices rather than this class's
 * list.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.config.ProductConfig;
import com.torlelin.device.DeviceConnectionListener;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.ios.usbmux.AbstractDeviceBridge;
import com.torlelin.device.ios.usbmux.MuxDeviceListener;
import com.torlelin.device.ios.usbmux.MuxProtocolException;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.image.agent.cloudserver.CloudServerManager;
import com.torlelin.licenseutil.FeatureLicenseManager;
import com.torlelin.licenseutil.LicenseFeature;
import com.torlelin.utils.Lazy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;

public class IosDeviceDiscovery {

	private static final Logger _log = Logger.getLogger(IosDeviceDiscovery.class);
	/**
	 * Built on the first getInstance call; building it runs the private constructor, which starts
	 * the local listener and hooks into the cloud server manager.
	 */
	private static final Lazy<IosDeviceDiscovery> instance = Lazy.of(IosDeviceDiscovery::new);
	private MuxDeviceListener usbMuxServer;
	/**
	 * Copy-on-write so that stopMuxDiscovery can remove entries while it iterates over the list.
	 */
	private final List<MuxDeviceListener> remoteMuxes = new CopyOnWriteArrayList<>();

	/**
	 * Package-private so that UsbMuxListener can remove detached devices directly.
	 */
	final ArrayList<IosUsbmuxDevice> devices = new ArrayList<>();
	private final ArrayList<AbstractDeviceBridge> bridges = new ArrayList<>();

	public static IosDeviceDiscovery getInstance() {
		return instance.get();
	}

	/**
	 * Merges a newly attached device into an existing entry with the same serial (ignoring case),
	 * so a device that reappears keeps the same object: the stored entry takes the new host, port,
	 * SSL flag and device id, and that entry is the one marked connected and announced. A device
	 * with a serial not seen before is added as it is. Bridge listeners are notified before
	 * DeviceManager.
	 */
	void onDeviceConnected(IosUsbmuxDevice device) {
		Boolean deviceAdded = false;
		for (IosUsbmuxDevice deviceInstance : devices) {
			// Searching by serial number
			String serial = deviceInstance.getSerialNumber();
			if (!serial.equalsIgnoreCase(device.getSerialNumber())) {
				continue;
			}
			deviceAdded = true;
			String hostAndPort = device.getHostAndPort();
			// An empty host-and-port clears the host (null, port 0, no SSL); otherwise it is split
			// on ':', so "agenthost:27015" gives host agenthost and port 27015.
			if (hostAndPort.isEmpty()) {
				deviceInstance.setHost(null, 0, false);
			} else {
				String[] pair = hostAndPort.split(":");
				deviceInstance.setHost(pair[0], Integer.parseInt(pair[1]), device.isSsl());
			}
			deviceInstance.setDeviceID(device.getDeviceID());
			device = deviceInstance;
			break;
		}
		device.setConnected(true);
		if (!deviceAdded) {
			getInstance().getDevices().add(device);
		}

		_log.debug("Notification device connect: " + device.getSerialNumber());
		for (DeviceConnectionListener ref : DeviceManager.getInstance().getBridgeDevices()) {
			_log.debug("Notify on iOS device connect");
			ref.deviceConnected(device);
		}
		DeviceManager.getInstance().deviceConnected(device);
	}

	/**
	 * A null device means findDevice found no match for the detach; it is logged and skipped. The
	 * device stays in devices, and the callers remove it.
	 */
	void onDeviceDisconnected(IosUsbmuxDevice device) {
		if (device == null) {
			_log.warn("Could not process \"DISCONNECTED\" message - device not found.");
			return;
		}
		device.setConnected(false);

		for (DeviceConnectionListener ref : DeviceManager.getInstance().getBridgeDevices()) {
			ref.deviceDisconnected(device);
		}
		DeviceManager.getInstance().deviceDisconnected(device);
	}

	/**
	 * An entry must match both the exact host:port text, built as host + ":" + port, and the
	 * device id; returns null if none matches.
	 */
	final IosUsbmuxDevice findDevice(int deviceId, String host, int port) {
		String hostAndPort = host + ":" + port;

		IosUsbmuxDevice device = null;
		for (IosUsbmuxDevice deviceInstance : devices) {
			if (hostAndPort.equals(deviceInstance.getHostAndPort()) &&
				deviceInstance.getDeviceID() == deviceId) {
				device = deviceInstance;
				break;
			}
		}
		return device;
	}

	private IosDeviceDiscovery() {


		try {
			// A failure here is only logged and leaves usbMuxServer null, which close checks for.
			if(ProductConfig.defaultEnabled) {
				usbMuxServer =
					new MuxDeviceListener(new UsbMuxListener(this, false));
			}
		} catch (Exception e) {
			_log.error("could not create local IOS connections handler", e);
		}

		// Registers for future server events first, then replays the existing servers on a
		// separate thread.
		CloudServerListener sl = new CloudServerListener(this);
		CloudServerManager.getInstance().addCloudServerListener(sl);

		Runnable task = new DiscoveryStarter(this, sl);
		new Thread(task).start();

	}

	/**
	 * Searches DeviceManager's devices, not this class's list, for a remote IOS or IOS_APP device
	 * with the same serial; the first match is closed and then set Offline, and no match does
	 * nothing.
	 */
	void markRemoteOffline(DeviceInfo deviceInfo) {
		List<Device> devices = DeviceManager.getInstance().getDevices();
		Device device = null;
		for (Device deviceInstance : devices) {
			DeviceType dt = deviceInstance.getDeviceInfo().getDeviceType();
			if (dt.equals(DeviceType.IOS) || dt.equals(DeviceType.IOS_APP)) {
				String serial = deviceInstance.getDeviceInfo().getSerialNumber();
				if (deviceInstance.getDeviceInfo().isRemote() &&
					deviceInfo.getSerialNumber().equals(serial)) {
					device = deviceInstance;
					break;
				}
			}
		}
		if (device != null) {
			device.close();
			device.setDeviceState(DeviceStatus.Offline);
		}
	}

	/** Called when a remote iOS device is reserved. */
	void markRemoteOpen(DeviceInfo deviceInfo) {
		// Unlike markRemoteOffline, an IOS_APP device matches whether or not it is remote, while
		// an IOS device must be remote.
		List<Device> list = DeviceManager.getInstance().getDevices();
		Device device = null;
		for (Device deviceInstance : list) {
			boolean isIphoneBridge = (deviceInstance.getDeviceInfo().isRemote() &&
				deviceInstance.getDeviceInfo().getDeviceType().equals(DeviceType.IOS)) ||
				deviceInstance.getDeviceInfo().getDeviceType().equals(DeviceType.IOS_APP);
			if (!isIphoneBridge) {
				continue;
			}
			String serial = deviceInstance.getDeviceInfo().getSerialNumber();
			if (deviceInfo.getSerialNumber().equals(serial)) {
				device = deviceInstance;
				break;
			}
		}

		// The info is marked usable before device.isUsable() is checked, which picks Open when it
		// returns true and Ready otherwise.
		if (device != null) {
			device.getDeviceInfo().setUsable(true);
			if (device.isUsable()) {
				device.setDeviceState(DeviceStatus.Open);
			} else {
				device.setDeviceState(DeviceStatus.Ready);
			}
		}
	}

	/**
	 * Runs only with an agent client and the IPHONE license feature active; a client for which
	 * isVersionBefore8_0 is false makes the code throw, and the surrounding catch only logs it.
	 * The socket factory targets the agent's address, port and secured flag.
	 */
	private void startRemoteDiscovery(String addr, CloudAgentClient agentClient) {
		if (null != agentClient && FeatureLicenseManager.getInstance().getActiveFeatureIds().contains(LicenseFeature.IPHONE)) {
			_log.info("starting ios devices discover of remote agent at " + addr);
			try {
				if (!agentClient.isVersionBefore8_0()) {
					throw new IllegalStateException("Can not support ios devices on cloud provided cloud agent ["
					+ agentClient.getRemoteAddress() + "]");
				}
				startMuxDiscovery(agentClient.getRemoteAddress(),
						agentClient.getRemotePort(), agentClient.isSecured(),
						new AgentTargetedSocketFactory(agentClient.getRemoteAddress(),
								agentClient.getRemotePort(), agentClient.isSecured()));
			} catch (Exception e) {
				_log.error("Could not start ios devices discovery.");
			}
		}
	}

	/**
	 * Stops the listener that matches addr and the agent's remote port; any error is logged with
	 * that host and port.
	 */
	private void stopRemoteDiscovery(String addr, CloudAgentClient agentClient) {
		if (null != agentClient) {
			try {
				this.stopMuxDiscovery(addr, agentClient.getRemotePort());
			} catch (Exception e) {
				_log.error("Error during closing connections to remote agent " + addr + ":" + agentClient.getRemotePort(), e);
			}
		}
	}

	/**
	 * Returns the live list, not a copy; UsbMuxListener changes it through this method.
	 */
	public List<IosUsbmuxDevice> getDevices() {
		return devices;
	}

	public ArrayList<AbstractDeviceBridge> getBridges() {
		return bridges;
	}

	private void startMuxDiscovery(String host, int port, boolean secured,
								   SocketFactory socketFactory) throws MuxProtocolException {
		// Nothing else is called on the listener after construction; it is kept in remoteMuxes so
		// that stopMuxDiscovery can find and close it.
		MuxDeviceListener muxServer = new MuxDeviceListener(host, port, socketFactory, new UsbMuxListener(this, secured));
		remoteMuxes.add(muxServer);
	}

	/**
	 * For each listener matching the host (ignoring case) and port, it removes and closes the
	 * listener, then closes and removes every bridge on the same host and port. The bridges are
	 * walked over a copy because the live list changes inside the loop.
	 */
	private void stopMuxDiscovery(String host, int port) {
		for (MuxDeviceListener muxDeviceListener : remoteMuxes) {
			if (muxDeviceListener.getHost().equalsIgnoreCase(host) &&
				muxDeviceListener.getPort() == port) {
				_log.info("stopping ios devices discover of remote agent at " + host + ":" + port);
				remoteMuxes.remove(muxDeviceListener);
				muxDeviceListener.close();
				ArrayList<AbstractDeviceBridge> bridgesCopy = new ArrayList<>(getBridges());
				for (AbstractDeviceBridge bridge : bridgesCopy) {
					if (bridge.getHost().equalsIgnoreCase(host) &&
						bridge.getPort() == port) {
						bridge.close();
						getBridges().remove(bridge);
					}
				}
			}
		}
	}

	/**
	 * Returns the device id of the first entry whose serial matches exactly (case counts), or -1
	 * if none does; DeviceIdBridge passes this on as its resolved port.
	 */
	int findDeviceId(String serial) {
		for (IosUsbmuxDevice device : devices) {
			if (device.getSerialNumber().equals(serial)) {
				return device.getDeviceID();
			}
		}
		return -1;
	}

	/**
	 * Matches the serial with case counting, unlike onDeviceConnected; returns null when none
	 * matches.
	 */
	public IosUsbmuxDevice getDeviceBySerial(String serial) {
		for (IosUsbmuxDevice device : devices) {
			if (device.getSerialNumber().equals(serial)) {
				return device;
			}
		}
		return null;
	}

	/**
	 * Closes every tracked device and the local usbmux listener; it does not close the remote
	 * listeners in remoteMuxes or the bridges.
	 */
	public void close() {
		for (IosUsbmuxDevice device : devices) {
			device.close();
		}
		if (usbMuxServer != null) {
			usbMuxServer.close();
		}
	}
}
