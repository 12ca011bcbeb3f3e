/*
 * Starts the instrumentation server on the device through adb and connects to it through a
 * forwarded port. Construction does the launch: it picks an unused device port, runs am instrument
 * with port, timeout, language, security flag and optional version, and polls netstat for the
 * port. It then asks the forwarder for the local address. init later opens the socket to that
 * address and the streams inherited from the parent class.
 */
package com.torlelin.device.android.instrumentation;

import com.torlelin.device.android.AdbExecutor;
import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ThreadUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

import lombok.Lombok;

public class SocketInstrumentationConnection extends AndroidInstrumentationInjector {

	private final InetSocketAddress address;
	private final SocketFactory socketFactory;

	@Deprecated
	public SocketInstrumentationConnection(AdbExecutor adb, PortForwarder fw, String packageName, String locale, int timeout, SocketFactory socketFactory, String version, boolean disableSecurityMode) {
		// Assigned before resolveAddress, which passes the forwarder to getForwardedAddress.
		this.forwarder = fw;
		this.address = resolveAddress(adb, packageName, locale, timeout, version, disableSecurityMode);
		this.socketFactory = socketFactory;
		this.timeout = timeout;
	}

	public SocketInstrumentationConnection(AdbExecutor adb, PortForwarder fw, String packageName, String locale, int timeout, String version, boolean disableSecurityMode) {
		this.forwarder = fw;
		this.address = resolveAddress(adb, packageName, locale, timeout, version, disableSecurityMode);
		this.socketFactory = SocketFactory.getDefault();
		this.timeout = timeout;
	}

	private InetSocketAddress resolveAddress(AdbExecutor adb, String packageName, String locale, int timeout, String version, boolean disableSecurityMode) {
		int portOnDevice = AndroidDeviceUtils.findUnusedPortOnDevice(adb, false);
		String lang = null;
		if (locale != null && locale.contains(";lang=")) {
			// For example, "en_US;lang=fr" yields "fr". Without the marker no lang extra is sent.
			lang = locale.split(";lang=")[1];
		}
		launchInstrumentation(packageName, lang, portOnDevice, timeout, adb, version, disableSecurityMode);
		waitForPort(adb, portOnDevice);

		return AndroidDeviceUtils.getForwardedAddress(forwarder, portOnDevice, NATIVE_TARGET);
	}

	/**
	 * Runs netstat up to eight times with no pause and stops once the output contains the port
	 * number as text. It gives up silently and only logs the elapsed time.
	 */
	private static void waitForPort(AdbExecutor adbExecutor, int portOnDevice) {
		long start = System.currentTimeMillis();
		final int TIMES_TO_TRY = 8;
		String retVal = null;
		for (int i = 0; i < TIMES_TO_TRY; i++) {
			try {
				retVal = adbExecutor.execute("shell", "netstat", "-an");
			} catch (Exception e) {
				_log.error("Failed to run netstat", e);
			}
			if (retVal != null && retVal.contains(String.valueOf(portOnDevice))) {
				break;
			}
		}
		_log.info("LAUNCH: " + "Waiting for the instrumented application to launch. " + (System.currentTimeMillis() - start));
	}

	private static void launchInstrumentation(String androidPackage, String lang, int port, int timeout, AdbExecutor adbExecutor, String version, boolean disableSecurityMode) {
		// The timeout is also passed to the server. The version extra is added only when it is
		// non-null.
		String cmd = "am instrument -e port " + port + " -e timeout " + timeout +(lang != null ? (" -e lang " + lang) : "") + "  -e disableSecurityMode " + disableSecurityMode + " " + (version != null ? (" -e seeTestVersion " + version) : "") + " "
				+ InstrumentationUtils.getTestPackageName(androidPackage) + "/com.torlelin.android.ServerInstrumentation";
		final int waitForLaunchTimeout = 30000;
		String result = adbExecutor.executeWithTimeout(waitForLaunchTimeout, "shell", cmd);
		// INSTRUMENTATION_FAILED aborts at once. Any other "FAILED" output gets one retry after 5
		// seconds, and a null result passes.
		if (result != null && result.contains("INSTRUMENTATION_FAILED:")) {
			_log.error("Run fail: " + result);
			throw new InternalException(null, "Launch Instrumentation failed. Please verify that the instrumented application is installed on the device", InternalException.OPERATION_FAILURE);
		}
		_log.info("LAUNCH: " + result);
		if(result != null && result.contains("FAILED")){
			ThreadUtils.sleep(5000);
			// The retry passes cmd with the same "shell" argument used in the first attempt.
			String retryResult = adbExecutor.executeWithTimeout(waitForLaunchTimeout, "shell", cmd);
			_log.info("LAUNCH: " + retryResult);
			if(retryResult != null && retryResult.contains("FAILED")){
				throw new RuntimeException("Instrumentation has failed.");
			}
		}
	}

	@Override
	public synchronized void init() {
		try {
			// Already connected means nothing to do. The method is synchronized with close so the
			// two cannot interleave.
			if (connected) {
				return;
			}

			InetAddress address = this.address.getAddress();
			_log.info("init socket to the address " + address);
			// A null factory, possible through the deprecated constructor, falls back to a plain
			// Socket.
			if (socketFactory != null) {
				socket = socketFactory.createSocket(address, this.address.getPort());
			} else {
				socket = new Socket(address, this.address.getPort());
			}

			openStreams();
			connected = true;
		} catch (Throwable t) {
			// Rethrows checked I/O errors undeclared, which reconnectIfNeeded catches as
			// IOException.
			throw Lombok.sneakyThrow(t);
		}
	}
}
