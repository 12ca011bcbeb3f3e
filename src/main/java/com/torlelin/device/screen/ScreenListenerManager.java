package com.torlelin.device.screen;

import com.torlelin.device.Device;
import com.torlelin.image.DeviceControl;
import com.torlelin.image.agent.InternalException;
import com.google.common.collect.MapMaker;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Process-wide registry of screen listeners, keyed per device; listeners registered with a null
 * device hear events from every device.
 */
public enum ScreenListenerManager {
	INSTANCE;
	private AtomicBoolean screenInit = new AtomicBoolean(false);
	static Logger log = Logger.getLogger(ScreenListenerManager.class);

	/**
	 * Weak keys let a device be collected while listeners are still registered; the inner map is
	 * keyed by the caller's id, so re-adding the same id replaces the earlier listener.
	 */
	private ConcurrentMap<DeviceControl, ConcurrentMap<Object, ScreenCaptureListener>> screenCaptureListeners = new MapMaker().weakKeys().makeMap();

	private ConcurrentMap<DeviceControl, ConcurrentMap<Object, ScreenConnectionListener>> screenConnectionListeners = new MapMaker().weakKeys().makeMap();
	private ConcurrentMap<Object, ScreenCaptureListener> allScreenCaptureListeners = new ConcurrentHashMap<Object, ScreenCaptureListener>();
	private ConcurrentMap<Object, ScreenConnectionListener> allScreenConnectionListeners = new ConcurrentHashMap<Object, ScreenConnectionListener>();
	private ScreenFrame lastScreenData;

	/**
	 * Add a listener to new screen events.
	 * 
	 * @param device
	 *            The device to register to.
	 * @param id
	 *            An id to associate with this listener. Must implement hashCode
	 *            and equals!
	 * @param listener
	 *            The listener to notify.
	 */
	public synchronized void addListener(DeviceControl device, Object id, ScreenListener listener) {
		// A listener may implement both sub interfaces and is then registered in both maps; valid
		// stays false only when it implements neither.
		boolean valid = false;
		try {
			if (listener instanceof ScreenCaptureListener) {
				valid = true;
				ConcurrentMap<Object, ScreenCaptureListener> listeners = device == null ? allScreenCaptureListeners : screenCaptureListeners.get(device);
				if (listeners == null) {
					listeners = new ConcurrentHashMap<Object, ScreenCaptureListener>();
				}

				// The replay runs before the listener is stored, so it gets the last frame once
				// even if a capture event fires right after registration.
				try {
					// Hand the last captured frame of this device to the new
					// listener.
					if (lastScreenData != null && device.equals(lastScreenData.getDevice())) {
						((ScreenCaptureListener) listener).handleNewScreenData(lastScreenData);
					}
				} catch (Exception e) {
					// Ignored: the listener is registered anyway.
				}
				listeners.put(id, (ScreenCaptureListener) listener);

				// Putting the map back is what stores a newly created inner map; an existing one
				// is simply put again.
				if (device != null) {
					screenCaptureListeners.put(device, listeners);
				}
				setScreenInit(true);
				// Every registration of a Device starts a new reader thread, so adding several
				// capture listeners to one device starts several threads.
				if (device instanceof Device) {
					new ScreenReaderThread(this, "GenericScreenListenerManager", device).start();
				}
			}
		} catch (Exception e) {
			log.error("Failed to register (as screen capture listener): " + id + " to device: " + device, e);
		}
		try {
			if (listener instanceof ScreenConnectionListener) {
				valid = true;
				ConcurrentMap<Object, ScreenConnectionListener> listeners = device == null ? allScreenConnectionListeners : screenConnectionListeners.get(device);
				if (listeners == null) {

					listeners = new ConcurrentHashMap<Object, ScreenConnectionListener>();
					screenConnectionListeners.put(device, listeners);
				}
				listeners.put(id, (ScreenConnectionListener) listener);
			}
		} catch (Exception e) {
			log.error("Failed to register (as screen connection listener): " + id + " to device: " + device, e);
		}
		if (!valid) {
			log.warn("The given ScreenListener does not implement any of it's sub interfaces and will not be notified.");
		}
	}

	/**
	 * A null device removes the id from every device's maps, not from the all-device listeners alone.
	 */
	public synchronized void removeListener(DeviceControl device, Object id) {
		try {
			if (device == null) {
				allScreenCaptureListeners.remove(id);
				allScreenConnectionListeners.remove(id);
				for (ConcurrentMap<Object, ScreenCaptureListener> map : screenCaptureListeners.values()) {
					map.remove(id);
				}
				for (ConcurrentMap<Object, ScreenConnectionListener> map : screenConnectionListeners.values()) {
					map.remove(id);
				}

			} else {

				if (screenCaptureListeners.containsKey(device)) {
					screenCaptureListeners.get(device).remove(id);
				}
				if (screenConnectionListeners.containsKey(device)) {
					screenConnectionListeners.get(device).remove(id);
				}
			}
		} catch (Exception e) {
			log.error("Failed to remove listener: " + id + " from device: " + device, e);
		}
	}

	public void setScreenInit(boolean screenListener) {
		this.screenInit.set(screenListener);
	}

	public boolean isScreenInit() {
		return screenInit.get();
	}

	public void fireNewConectionEvent(Device device, boolean connected) {
		if (device == null) {
			throw new InternalException(null, "Device cannot be null", InternalException.USER_INPUT_ERROR);
		}
		// Per-device listeners are notified before the ones that hear all devices.
		Map<Object, ScreenConnectionListener> deviceListeners = screenConnectionListeners.get(device);
		if (deviceListeners != null) {
			// Locking the inner map does not stop addListener, which locks the manager instead, so
			// iteration relies on the concurrent map's weakly consistent iterator.
			synchronized (deviceListeners) {
				fireAll(deviceListeners.values(), device, connected);
			}
		}
		// The all-device map is walked without a lock, unlike the per-device one.
		fireAll(allScreenConnectionListeners.values(), device, connected);
	}

	private void fireAll(Collection<ScreenConnectionListener> collection, Device device, boolean connected) {
		for (ScreenConnectionListener l : collection) {
			if (l != null)
			{
				fireSafely(l, device, connected);
			}
		}
	}

	private void fireSafely(ScreenConnectionListener l, Device device, boolean connected) {
		try {
			l.onConnectionChange(device, connected);
		} catch (Exception e) {
			log.error("Failed to fire screen connection event on: " + device + " : " + connected, e);
		}
	}

	public void fireNewCaptureEvent(ScreenFrame screenData) {
		// Listeners are notified on the calling thread.
		if (screenData == null) {
			throw new InternalException(null, "ScreenData cannot be null", InternalException.INTERNAL_ERROR);
		}
		DeviceControl device = screenData.getDevice();
		if (device == null) {
			throw new InternalException(null, "ScreenData originator cannot be null. Possibly the originator device has been GC'd", InternalException.INTERNAL_ERROR);
		}
		// Stored before dispatch so a listener registered meanwhile receives this frame through
		// the replay in addListener.
		lastScreenData = screenData;
		try {

			Map<Object, ScreenCaptureListener> deviceListeners = screenCaptureListeners.get(device);
			// An empty or absent per-device map skips the lock but still reaches the all-device
			// listeners, so those hear every frame either way.
			if (deviceListeners != null && deviceListeners.size() > 0) {
				synchronized (deviceListeners) {
					fireAll(deviceListeners.values(), screenData);
					fireAll(allScreenCaptureListeners.values(), screenData);
				}
			} else {
				fireAll(allScreenCaptureListeners.values(), screenData);
			}

		} catch (Exception e) {
			log.error("Failed to fire screen event from device: " + screenData.getDevice(), e);
		}
	}

	private void fireAll(Iterable<ScreenCaptureListener> collection, ScreenFrame screenData) {
		for (ScreenCaptureListener l : collection) {
			if (l != null)
			{
				fireSafely(l, screenData);
			}
		}
	}

	/**
	 * One failing listener is logged and does not stop the rest from being notified.
	 */
	private void fireSafely(ScreenCaptureListener l, ScreenFrame screenData) {
		try {
			l.handleNewScreenData(screenData);
		} catch (Exception e) {
			log.error("Failed to fire screen event from device: " + screenData.getDevice() + " on " + l, e);
		}
	}

}
