/*
 * Singleton that stores block rules per device and enforces them when an app comes to the
 * foreground. Its static initializer registers INSTANCE with AppDetector, and each foreground
 * event is looked up by device id and bundle id. A matching rule with the kill action submits a
 * KillAppCallable to the TaskExecutor, starts a KillTimeoutThread that waits up to 10 seconds on
 * it, and then notifies registered DeviceEventListeners with the bundle id and action. Background
 * events are ignored.
 */
package com.torlelin.device.block;

import com.torlelin.device.events.AppDetector;
import com.torlelin.device.events.AppEvent;
import com.torlelin.device.events.AppStateListener;
import com.torlelin.device.events.DeviceEventListener;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.concurrent.TaskExecutor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public enum AppBlockManager  implements  AppStateListener  {
	
	INSTANCE;
	
	/**
	 * Log output goes under the BlockInstractions logger name, and KillTimeoutThread writes its
	 * failures through this same logger.
	 */
	static Logger _log = Logger.getLogger(BlockInstractions.class);
	
	// register for application foreground/background events
	static {
		// Runs when the enum class initializes, after INSTANCE exists, so foreground events start
		// arriving once the manager is first touched.
		AppDetector.INSTANCE.addListener(INSTANCE);
	}
	
	/**
	 * Copy-on-write lets notifyListeners iterate while other threads add or remove listeners,
	 * without a ConcurrentModificationException.
	 */
	private List<DeviceEventListener> deviceAppBlockEventListeners = new CopyOnWriteArrayList<DeviceEventListener>();
	
	/**
	 * One instruction set per device id; a later put for the same id replaces the earlier one.
	 */
	private Map<String, BlockInstractions> map = new HashMap<String, BlockInstractions>();
		
	/**
	 * Null or blank device ids and null instructions are rejected with InternalException before
	 * anything is stored.
	 */
	public   synchronized  void  setBlockblockInstructions(String deviceId, BlockInstractions blockInstructions) {
		
		if(deviceId == null)
			throw new InternalException(null, "deviceId is null",InternalException.INTERNAL_ERROR);
		if(deviceId.trim().isEmpty())
			throw new InternalException(null, "deviceId is empty",InternalException.INTERNAL_ERROR);
		
		if(blockInstructions == null)
			throw new InternalException(null, "blockInstructions is null",InternalException.INTERNAL_ERROR);
		
		map.put(deviceId, blockInstructions);
	}
	
	public BlockInstractions getBlockInstructions(String deviceId ) {
		return map.get(deviceId);		
	}

	/**
	 * Returns null when the device has no instructions; otherwise it returns the first rule that
	 * matches the event's bundle id.
	 */
	public ActivityBlock findActivityBlock(AppEvent event) {
		BlockInstractions bi = map.get(event.deviceId);
		if(bi != null)
			return bi.findActivityBlock(event.bundleId);
		else
			return null;
	}
	
	
	@Override
	public void applicationDidBecomeForeground(AppEvent event) {
		ActivityBlock ab = INSTANCE.findActivityBlock(event);
		performBlockAction(event, ab );
	}
	
	private void performBlockAction(AppEvent event, ActivityBlock ab) {
		if(ab == null)
			return;
		
		String action = ab.getAction();
		if(action == null)
			return;
		
		if(action.equalsIgnoreCase(ActivityBlock.KILL_ACTION)) {
			_log.debug("The app: " + event.bundleId + " found on the cloud blocks apps list, will kil the app.");
			// Listeners are notified as soon as the kill is scheduled, without waiting for it to
			// finish or time out.
			killApplicationWithTimeOutInSec(event, 10L);
			notifyListeners(event, ActivityBlock.KILL_ACTION);
		}else {
			_log.error( "Action: " + action + " is not supported on iOS");
		}
	}
	
	
	/**
	 * The kill runs on the executor while a separate thread waits on its Future, so the caller is
	 * not blocked; the timeout only decides when a failure is logged.
	 */
	private void  killApplicationWithTimeOutInSec(AppEvent app, long timeout) {
		KillAppCallable killerCallable = new KillAppCallable(this, app);
		Future killerFuture = TaskExecutor.getInstance().submit("killerAppCallable", killerCallable);
		KillTimeoutThread timeoutThread = new KillTimeoutThread(this, killerFuture, timeout, app);
		timeoutThread.start();
	}
	
	

	@Override	
	public void applicationDidBecomeBackground(AppEvent event) {}
	
	
	public void addListener(DeviceEventListener deviceEventListener) {
		deviceAppBlockEventListeners.add(deviceEventListener);
	}

	public void removeListener(DeviceEventListener deviceEventListener) {
		deviceAppBlockEventListeners.remove(deviceEventListener);
	}
	
	
	/**
	 * Listeners run in turn, and an exception from one is logged so the rest still run.
	 */
	public void notifyListeners(AppEvent  event, String action){
		for (DeviceEventListener deviceEventListener : deviceAppBlockEventListeners) {
			try {
				deviceEventListener.onEvent(event.bundleId, action);
			} catch (Exception e) {
				_log.warn("onAppBlockEvent listener has failed" , e);
			}			
		} 
	}

}
