/*
 * Singleton registered with AnalyzerCommand's listeners at construction, so every instance
 * created, including INSTANCE at class load, receives command events. Only executionEnded acts:
 * for a command run in the follower role with a device and a SUCCESS result, it sets that device's
 * sync state from the result. The other callbacks have empty bodies.
 */
package com.torlelin.image.sync;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.deviceactions.DeviceActionListener;
import com.torlelin.image.deviceactions.actions.DeviceAction;
import com.torlelin.image.deviceactions.analyzer.ActionParameter;
import com.torlelin.image.deviceactions.analyzer.ActionResultStatus;
import com.torlelin.image.deviceactions.analyzer.AnalyzerCommand;
import com.torlelin.image.deviceactions.analyzer.CommandListener;
import com.torlelin.image.deviceactions.analyzer.ExecutionMonitor;

import org.apache.log4j.Logger;

public class SyncAnalyzerListener implements ExecutionMonitor, CommandListener,DeviceActionListener{

	private static SyncAnalyzerListener INSTANCE = new SyncAnalyzerListener();
	volatile int syncCounter = 0;
	static final int MAX_SYNC_ATTEMPTS = 50;
	/**
	 * Public, so each extra instance also registers and would see every command.
	 */
	public SyncAnalyzerListener(){
		AnalyzerCommand.addListener(this);
	}
	public static SyncAnalyzerListener getInstance(){
		return INSTANCE;
	}
	
	

	private static Logger _log = Logger.getLogger(SyncAnalyzerListener.class);; 

	@Override
	public void doBeforeAction(DeviceAction action) {
	}

	@Override
	public synchronized void doAfterAction(DeviceAction action) {
	}

	private void clearState() {
	}

	@Override
	public void commandCreated(AnalyzerCommand command) {
	}

	@Override
	public void executionEnded(AnalyzerCommand command) {
		// A follower device's sync state follows the result of the command
		if (command.parameters.containsKey(ActionParameter.MULTIPLIER_ROLE) && 
				RollMode.FOLLOWER.equals(command.parameters.get(ActionParameter.MULTIPLIER_ROLE)) &&
				command.results.containsKey(ActionResultStatus.SUCCESS) && 
				command.parameters.containsKey(ActionParameter.DEVICE)){
			// Example: role FOLLOWER, SUCCESS true gives SYNCED; SUCCESS false gives OUT_OF_SYNC.
			// A null SUCCESS value throws NullPointerException on unboxing.
			AbstractDevice device = (AbstractDevice) command.parameters.get(ActionParameter.DEVICE);
			device.setSyncState((Boolean)command.results.get(ActionResultStatus.SUCCESS)?SyncState.SYNCED:SyncState.OUT_OF_SYNC);
		}		
	}

	@Override
	public void actionQueued(DeviceAction action) {
	}

	@Override
	public void executionStarted(AnalyzerCommand command) {
		
	}
}
