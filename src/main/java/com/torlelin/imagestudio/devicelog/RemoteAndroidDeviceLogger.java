/*
 * Reads logcat for a remote Android device from a cloud agent and feeds it into the LogBuffer
 * ring. The constructor takes host and port from the agent address, builds a management service
 * client, then connects. Connecting asks the agent for a logging port, opens a socket there, reads
 * a four-byte key and registers that key for the device serial. It then starts a
 * RemoteLogReaderThread on the socket. The key identifies this logger in later stop calls, and the
 * closing flag tells the reader thread to exit.
 */
package com.torlelin.imagestudio.devicelog;

import com.android.ddmlib.logcat.LogCatMessage;
import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.device.AbstractAndroidDevice;
import com.torlelin.image.agent.InternalException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class RemoteAndroidDeviceLogger extends LogBuffer {

	Logger _log = Logger.getLogger(RemoteAndroidDeviceLogger.class);
	private final AndroidDevicesService devicesService;
	private final String serialNumber;
	private final String host;
	private final int port;
	private final boolean secured;
	private int loggingPort;
	private LogcatFilter filter = null;
	/**
	 * Set by close; read by the key-reading loop in connect and by the reader thread.
	 */
	AtomicBoolean closing = new AtomicBoolean(false);
	private AgentTargetedSocketFactory socketFactory;
	private byte[] loggerKey = new byte[4];

	public RemoteAndroidDeviceLogger(AbstractAndroidDevice device, int capacity, String tag) {
		super(device, capacity);
		this.serialNumber = device.getDeviceInfo().getSerialNumber();
		if (tag != null) {
			filter = new LogcatFilter(tag, device);
		}
		// agent address in the form host:port
		String uri = device.getDeviceInfo().getAgentAddress();
		// The address is split on ':', so "host:5000" gives host "host" and port 5000. An address
		// without a port part throws here, before any connection.
		host = uri.split(":")[0];
		port = Integer.parseInt(uri.split(":")[1]);
		secured = device.getDeviceInfo().isAgentSecured();
		devicesService = AgentManagementClientFactory.createAndroidService(host, port, 60000, secured);
		try {
			connect();
		} catch (IOException e) {
			// Connection failures come out as InternalException, so the constructor either returns
			// a connected logger or throws.
			throw new InternalException(null, "Failed to start remote Android logger",
					InternalException.OPERATION_FAILURE);
		}
	}

	private void connect() throws IOException {
		loggingPort = devicesService.getDeviceLoggingServicePort();
		socketFactory = new AgentTargetedSocketFactory(host, port, secured);
		Socket readerSocket;
		try {
			readerSocket = socketFactory.createSocket(host, loggingPort);

			BufferedInputStream reader = new BufferedInputStream(readerSocket.getInputStream());
			// A single read may return fewer than four bytes, so the loop keeps filling the rest
			// of the key until it is full or close has been requested.
			int read = reader.read(loggerKey, 0, loggerKey.length);
			while (read < loggerKey.length && !closing.get())
				read = read + reader.read(loggerKey, read, loggerKey.length - read);

		} catch (IOException e) {
			String errorMsg = "Failed to create remote agent logger connection";
			_log.error(errorMsg, e);
			throw new InternalException(null, errorMsg, InternalException.UNKNOWN);
		}

		// Registration happens only after the whole key is read, and the reader thread starts only
		// after registration.
		devicesService.registerAndroidLogger(serialNumber, loggerKey);
		new RemoteLogReaderThread(this, readerSocket).start();
	}

	void handleMessage(LogCatMessage message) {
		if (filter != null) {
			filter.add(message);
		} else {
			append(LogcatHelper.formatMessage(message));
		}
	}

	@Override
	public void close() {
		closing.set(true);
		// Stops this logger on the agent with the key read in connect. The flag is set first, so a
		// later socket error ends the reader thread quietly.
		devicesService.stopAndroidLogger(serialNumber, loggerKey);
	}

	@Override
	public boolean isRunning() {
		// Asks the agent on every call; no local running flag is kept.
		return devicesService.isAndroidLoggerRunning(serialNumber);
	}

	@Override
	public LogcatFilter getFilter() {
		return filter;
	}

}
