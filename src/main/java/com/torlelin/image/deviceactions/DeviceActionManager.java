/*
 * Routes device actions to one executor per device, keyed by serial number, and fans out listener
 * callbacks around each action. The single enum instance registers itself with the device manager
 * when created. From then on, added devices start an executor and removed devices stop theirs, and
 * the first action for an unknown device also starts one lazily. Listeners are installed in the
 * constructor according to manual and grid mode, and they run in insertion order, so the data
 * collector runs before the others.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.image.agent.appiphone.IphoneTouchActionListener;
import com.torlelin.image.deviceactions.actions.AtomicAction;
import com.torlelin.image.deviceactions.actions.DeviceAction;
import com.torlelin.image.sync.SyncAnalyzerListener;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public enum DeviceActionManager implements DeviceListener {
	INSTANCE;
	
	Logger _log = Logger.getLogger(DeviceActionManager.class);
	private DeviceActionAggregator aggregator = new DeviceActionAggregator();
	private ExecutorService deviceActionExecutorService;
	
	/**
	 * A copy-on-write set lets listeners be added or removed while an executor thread iterates; it
	 * ignores duplicates and iterates in insertion order.
	 */
	private Set<DeviceActionListener> deviceActionListeners = new CopyOnWriteArraySet<DeviceActionListener>();
	private Map<String, DeviceActionExecutor> deviceActionExecutorManager = new ConcurrentHashMap<String, DeviceActionExecutor>();

	private DeviceActionManager(){
		deviceActionExecutorService = Executors.newCachedThreadPool();
		DeviceManager.getInstance().addDeviceListener(this);
		addDeviceActionListener(new ActionDataCollector());
		if (!ProductConfig.manualMode){
			addDeviceActionListener(new IphoneTouchActionListener());
		}
		if (ProductConfig.gridMode){
			addDeviceActionListener(SyncAnalyzerListener.getInstance());
		}
	}

	/**
	 * Null actions are ignored, and actions for an offline remote device are dropped silently.
	 * Otherwise atomic actions go to the aggregator first, then listeners hear the action is
	 * queued, and only then is it enqueued. That order lets listeners see each action before the
	 * executor thread can run it.
	 */
	public void addNewAction(DeviceAction action) {
		if (action == null) {
			return;
		}
		DeviceActionExecutor deviceActionExecutor = getDeviceActionExecutor(action.getDevice());
		if (!deviceActionExecutor.isDeviceOffline()) {
			if (AtomicAction.class.isInstance(action)) {
				aggregator.addAction((AtomicAction)action);
			}
			for (DeviceActionListener deviceActionListener : deviceActionListeners) {
				try {
					deviceActionListener.actionQueued(action);
				} catch (Exception e) {
					_log.error("Error in listener's actionQueued.");
				}
			}
			deviceActionExecutor.addNewAction(action);
		}
	}

	/**
	 * The lookup runs without a lock first; only a miss enters the synchronized start, which
	 * checks the map again so that two threads racing on a new device still create just one
	 * executor.
	 */
	private DeviceActionExecutor getDeviceActionExecutor(Device device) {
		DeviceActionExecutor deviceActionExecutor = deviceActionExecutorManager.get(device.getDeviceInfo().getSerialNumber());
		if (deviceActionExecutor == null){
			deviceActionExecutor = startDeviceActionExecutor(device);
		}
		return deviceActionExecutor;
	}

	private synchronized DeviceActionExecutor startDeviceActionExecutor(Device device) {
		DeviceActionExecutor deviceActionExecutor = deviceActionExecutorManager.get(device.getDeviceInfo().getSerialNumber());
		if (deviceActionExecutor == null){
			deviceActionExecutor = new DeviceActionExecutor(DeviceActionManager.this,
					device);
			deviceActionExecutorManager.put(device.getDeviceInfo().getSerialNumber(),
					deviceActionExecutor);
			Future<?> future = deviceActionExecutorService
					.submit(deviceActionExecutor);
			deviceActionExecutor.setFuture(future);
		}
		return deviceActionExecutor;
	}

	/**
	 * Each listener's exception is logged and swallowed, so one failing listener neither skips the
	 * rest nor aborts the action.
	 */
	final void doBeforeAction(DeviceAction action) {
		for (DeviceActionListener deviceActionListener : deviceActionListeners) {
			try {
				deviceActionListener.doBeforeAction(action);
			} catch (Exception e) {
				_log.error("Error in listener's doBeforeAction.", e);
			}
		}
	}

	final void doAfterAction(DeviceAction action) {
		for (DeviceActionListener deviceActionListener : deviceActionListeners) {
			try {
				deviceActionListener.doAfterAction(action);
			} catch (Exception e) {
				_log.error("Error in listener's doAfterAction.");
			}
		}
	}

	public void addDeviceActionListener(
			DeviceActionListener deviceActionExecutorListener) {
		deviceActionListeners.add(deviceActionExecutorListener);
	}

	public void removeDeviceActionListener(
			DeviceActionListener deviceActionExecutorListener) {
		deviceActionListeners.remove(deviceActionExecutorListener);
	}

	public DeviceAction getCurrentExecutingAction(Device device) {
		DeviceActionExecutor actionExecuter = deviceActionExecutorManager.get(device.getDeviceInfo().getSerialNumber());
		if (actionExecuter != null){
			return actionExecuter.getCurrentAction();
		}
		return null;
	}
	
	@Override
	public void deviceAdded(Device device) {
		startDeviceActionExecutor(device);
	}

	@Override
	public void deviceRemoved(Device device) {
		// The executor leaves the map before it is stopped, so a later action for the same serial
		// number starts a fresh executor.
		String serialNumber = device.getDeviceInfo().getSerialNumber();
		DeviceActionExecutor executor = deviceActionExecutorManager.remove(serialNumber);
		if (executor != null){
			executor.stop();
		}
	}

	@Override
	public void stopRecording(Device device) {
	}

	@Override
	public void deviceStatusChange(Device device, DeviceStatus status) {
	}

	@Override
	public void deviceEdited(Device device) {
	}
}
