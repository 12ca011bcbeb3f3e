/*
 * Creates and removes adb port forwards on one Android device and records each one under a name in
 * the map kept by AbstractPortForwarder. forward() first drops any earlier forward with the same
 * name, then picks a free local port when none is given, asks the device to create the forward,
 * stores a PortForward and returns a loopback address for it. openSocket connects a plain socket
 * to such an address. The device can be replaced with setDevice, and removeForward does nothing
 * while it is null.
 */
package com.torlelin.device.android;

import com.android.ddmlib.IDevice;
import com.torlelin.image.agent.InternalException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

public class AdbPortForwarder extends AbstractPortForwarder {
	private static Logger _log = Logger.getLogger(AdbPortForwarder.class);	
	private AndroidDevice device;

	public AdbPortForwarder(AndroidDevice device) {
		this.device = device;
	}

	/**
	 * Wraps the raw ddmlib device so that every call below goes through the AndroidDevice
	 * interface.
	 */
	public AdbPortForwarder(IDevice device) {
		this.device = new DdmAndroidDevice(device);
	}

	public void setDevice(IDevice device){
		this.device = new DdmAndroidDevice(device);
	}

	@Override
	public void setDevice(AndroidDevice device) {
		this.device = device;
	}

	@Override
	public synchronized InetSocketAddress forward(int local, int remote, String name) {
		_log.info("create forward " + name);
		// Reusing a name replaces the old forward: a failure while removing it is only logged, and
		// the name is forgotten either way so the new record can be stored.
		final boolean hadForward = hasForward(name);
		if (hadForward) {
			try {
				_log.info("Remove forward for " + name);
				removeForward(getForward(name));
			} catch (Exception e) {
				_log.error("Exception caught" , e);
			}
			forgetForward(name);
		}

		final int localPort;
		// Any value of zero or below means a port is chosen here; for example forward(0, 8080,
		// "x") takes its local port from AndroidDeviceUtils.findFreePort.
		if ( local > 0) {
			localPort = local;
		} else {
			try {
				localPort = AndroidDeviceUtils.findFreePort();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		try {
			// Device failures are wrapped as DEVICE_INTERACTION, and the record is stored only
			// after this call succeeds.
			device.createForward(localPort, remote);
		} catch (Exception e) {
			throw new InternalException(e , e.getMessage(), InternalException.DEVICE_INTERACTION);
		}

		final PortForward portForward = new PortForward();
		portForward.local = localPort;
		portForward.remotePort = remote;
		portForward.name = name;
		putForward(name, portForward);

		_log.debug("Create port forward: " + name + ", local: " + localPort + ", remote: " + remote);

		return new InetSocketAddress("127.0.0.1", portForward.local);
	}

	@Override
	public Socket openSocket(InetSocketAddress address, int timeout) {
		Socket transferSocket = null;
		try {
			transferSocket = new Socket();
			// connect has no connect timeout; the timeout argument only limits each later read,
			// through setSoTimeout.
			transferSocket.connect(address);
			transferSocket.setSoTimeout(timeout);
			return transferSocket;
		} catch (Throwable t) {
			// Checked exceptions such as IOException leave this method unchanged even though they
			// are not declared.
			throw sneakyThrow(t);
		}
	}

	@Override
	public void removeForward(PortForward forward) {
		// With no device the call only logs nothing and returns, and
		// AbstractPortForwarder.removeForward(String) still forgets the name.
		if (device != null) {
			_log.info("Remove forward "+ forward.name +
					" tcp:" + forward.local + " tcp:" + forward.remotePort);
			device.removeForward(forward.local, forward.remotePort);
		}
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to the erased type T is unchecked, so the original throwable is thrown as it
		// is.
		throw (T) thrown;
	}
}
