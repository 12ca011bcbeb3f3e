package com.torlelin.licenseutil;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import com.google.gson.Gson;

/**
 * Client side of the community licence server. No licence server is part of this build: every
 * request is answered with a refusal (action 3, exit) in the server's reply format, so no licence
 * is ever granted through it.
 */
public class LicenseApi {

	private static final int ACTION_EXIT = 3;

	private static ScheduledExecutorService executor;

	public static synchronized ScheduledExecutorService getExecutor() {
		if (executor == null || executor.isShutdown()) {
			executor = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "LicenseApi");
				t.setDaemon(true);
				return t;
			});
		}
		return executor;
	}

	public static synchronized void shutdownExecutor() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	/**
	 * Always refuses: there is no licence server to ask.
	 */
	public static String sendRequest(String method, String path, String json) {
		HashMap<String, Object> map = new HashMap<>();
		map.put("action", ACTION_EXIT);
		map.put("content", "No license server is available: the license is refused.");
		return new Gson().toJson(map);
	}

	/**
	 * A stable id of this machine and user, derived from the host and user names.
	 */
	public static String getMachineId() {
		String host;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			host = "localhost";
		}
		String seed = host + "/" + System.getProperty("user.name");
		return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
	}

	/**
	 * Licences through the cloud are not used by this client.
	 */
	public static boolean isUseCloud() {
		return false;
	}
}
