/*
 * Lazily creates and caches one WebKit inspector session for an iOS device that is held weakly.
 * getWebkitClient creates the session under the lock on first use and retries once after one
 * second. If both attempts fail, it throws NoWebInspectorDetected. close discards the session,
 * clears the Safari tab cache and resets enabled. reconnectWebkitClient is close followed by a
 * fresh creation.
 */
package com.torlelin.device;

import com.torlelin.device.ios.IosWebkitClient;
import com.torlelin.device.ios.LocalWebkitClient;
import com.torlelin.device.ios.SafariTabCache;
import com.torlelin.device.ios.ScreenSession;
import com.torlelin.utils.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class WebkitClientHolder {
	private static final Logger log = Logger.getLogger(WebkitClientHolder.class);
	private AtomicBoolean enabled = new AtomicBoolean(false);
	/**
	 * Held weakly, so createWebkitClient throws NullPointerException once the device has been
	 * collected.
	 */
	private final WeakReference<AbstractDevice> deviceRef; 
	private final SafariTabCache cache = new SafariTabCache();
	private volatile ScreenSession webkitClient = null; 
	
	WebkitClientHolder(AbstractIosDevice abstractIosDevice) {
		deviceRef = new WeakReference<AbstractDevice>(abstractIosDevice);
	}

	/**
	 * Synchronized on this, like creation in getWebkitClient, so a close cannot interleave with
	 * creating a session.
	 */
	public synchronized void close() {
		if (webkitClient != null) {
			webkitClient.close();
			webkitClient = null;
		}
		cache.clearCache();
		setEnabled(false);
	}
	
	/**
	 * Double-checked creation. webkitClient is volatile and read once into a local, so the check
	 * outside the lock sees a safely published reference.
	 */
	public ScreenSession getWebkitClient() {
		ScreenSession client = webkitClient;
		if (client == null) {
			synchronized(this) {
				if (webkitClient == null) {
					initWebkitClient();
				}
				client = webkitClient;
			}
		}
		
		return client;
	}
	
	public ScreenSession reconnectWebkitClient() {
		close();
		return getWebkitClient();
	}
	
	
	public boolean isEnabled() {
		return enabled.get();
	}

	public void setEnabled(boolean b) {
		enabled.set(b);
	}

	SafariTabCache getCache() {
		return cache;
	}

	private void initWebkitClient() {
		// From getWebkitClient, this runs only when no session exists, so it goes on to close,
		// which clears the tab cache before creation.
		if (webkitClient != null && webkitClient.isAlive() && isEnabled() ) { // Check if the cached client is alive.
			return;
		}
		close();
		// enabled becomes true before creation and stays true if both attempts fail.
		setEnabled(true);
		try {
			createWebkitClient();
		} catch (Exception e) {
			log.warn("Could not init WebKit client : " + e.getMessage());
			try {
				// A single retry after one second; its failure is wrapped in
				// NoWebInspectorDetected.
				ThreadUtils.sleep(1000);
				createWebkitClient();
			} catch (Exception e1) {
				log.error("Could not init WebKit client (2) ", e1);
				throw new NoWebInspectorDetected(e1);
			}
		}
	}

	private void createWebkitClient() {
		AbstractDevice device = deviceRef.get();
		if (device == null) {
			throw new NullPointerException("Device has already been GCd!");
		}
		// A remote device gets an IosWebkitClient, any other a LocalWebkitClient; both get the
		// device info.
		webkitClient = (device.deviceInfo.isRemote() ? new IosWebkitClient(device.deviceInfo)
				: new LocalWebkitClient(device.deviceInfo));
	}
}
