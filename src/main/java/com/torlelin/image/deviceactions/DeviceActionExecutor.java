/*
 * Runs device actions one at a time on a dedicated thread per device. The manager enqueues
 * actions, and run() takes them in arrival order. Each action goes through the manager's
 * before-listeners, a timestamped execution and the after-listeners. stop() ends the loop by
 * clearing the flag and interrupting the thread through the Future that setFuture must have
 * supplied beforehand.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceStatus;
import com.torlelin.image.deviceactions.actions.DeviceAction;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

class DeviceActionExecutor implements Runnable {

	private Device device;
	private DeviceAction currentAction;
	private BlockingQueue<DeviceAction> actionQueue;
	private Future<?> executorFuture;
	private volatile AtomicBoolean running;
	final DeviceActionManager manager;

	public DeviceActionExecutor(DeviceActionManager manager, Device device) {
		this.manager = manager;
		this.device = device;
		executorFuture = null;
		currentAction = null;
		running = new AtomicBoolean(false);
		actionQueue = new LinkedBlockingQueue<DeviceAction>();
	}

	@Override
	public void run() {
		running.set(true);
		Thread.currentThread().setName("Action executor - " + device.getDeviceInfo().getName());
		// take() blocks until an action arrives. An interrupt from stop() ends the thread, while
		// any other exception is logged and the loop moves on to the next action.
		while (running.get()) {
			try {
				currentAction = actionQueue.take();
				executeCurrentAction();
			} catch (InterruptedException e) {
				manager._log.debug("Terminate action executor thread - " + device.getDeviceInfo().getName());
				return;
			} catch (Exception e) {
				manager._log.error("Exception during process of an action on device " + device.getDeviceInfo().getName());
			}
		}
	}
	
	/**
	 * Only remote devices can be reported offline; local devices, and devices without info, always
	 * count as online.
	 */
	final boolean isDeviceOffline() {
		boolean rval = false;
		if ((device.getDeviceInfo() != null) && (device.getDeviceInfo().isRemote())) {
			rval = device.getState() == DeviceStatus.Offline;
 		}
		return rval;
 	}

	private void executeCurrentAction() {
		manager.doBeforeAction(currentAction);
		// Stamped after the before-listeners finish, so the time marks the start of execution
		// rather than the start of data collection.
		currentAction.setExecutionTime(System.currentTimeMillis());
		currentAction.execute();
		manager.doAfterAction(currentAction);
		// Cleared so getCurrentAction returns null between actions.
		currentAction = null;
	}
	
	final void addNewAction(DeviceAction action) {
		try {
			actionQueue.put(action);
		} catch (InterruptedException e) {
			manager._log.warn("Failed to add action - " + action.getClass().getSimpleName() + " to device " + device.getDeviceInfo().getName());
		}
	}

	final void stop() {
		running.set(false);
		executorFuture.cancel(true);
	}

	final void setFuture(Future<?> future) {
		this.executorFuture = future;
	}

	final DeviceAction getCurrentAction() {
		return currentAction;
	}
	
}
