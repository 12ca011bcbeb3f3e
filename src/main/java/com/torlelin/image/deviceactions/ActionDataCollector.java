/*
 * Gathers screenshots, native element locators and web element data around each device action,
 * acting as a listener the action manager calls before and after execution. Both callbacks store
 * the action in a shared field and then run the collectors in order: screenshot, native, web. That
 * order matters because the web step reads the native search element the native step has just
 * filled. What gets fetched depends on manual mode, on whether the executing device's screen
 * listener is in action mode, and on whether a manual report or the device multiplier is active.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.device.RecorderWindow;
import com.torlelin.image.deviceactions.actions.AggregatedAction;
import com.torlelin.image.deviceactions.actions.AtomicAction;
import com.torlelin.image.deviceactions.actions.DeviceAction;
import com.torlelin.image.deviceactions.actions.InputAction;
import com.torlelin.image.deviceactions.actions.SendTextAction;
import com.torlelin.image.deviceactions.analyzer.ActionAnalyzer;
import com.torlelin.image.report.ManualReportManager;
import com.torlelin.image.sync.DeviceMultiplierManager;
import com.torlelin.recorder.MouseRecorder;

import org.apache.log4j.Logger;

public class ActionDataCollector implements DeviceActionListener {

	private DeviceAction currentAction = null;
	
	private Logger _log = Logger.getLogger(ActionDataCollector.class);
	
	
	/**
	 * Synchronized because every device's executor thread shares this collector and its single
	 * action field; without the lock one device could swap the action mid-collection. Aggregated
	 * actions other than text input get no pre-action data, and neither do gesture steps after the
	 * first, so a gesture is captured once, at its start.
	 */
	@Override
	public synchronized void doBeforeAction(DeviceAction action) {
		currentAction = action;
		if(currentAction instanceof AggregatedAction && (!(currentAction instanceof SendTextAction))){
			return;
		}
		if((currentAction instanceof AtomicAction) && (!((AtomicAction)currentAction).isFirstInGesture())){
			return;
		}
		collectScreenShotIfNeeded(true);
		collectNativeIfNeeded(true);
		collectWebIfNeeded(true);
	}
	
	/**
	 * Post-action pass collects only native and web data; no screenshot is taken here.
	 */
	@Override
	public synchronized void doAfterAction(DeviceAction action) {
		currentAction = action;
		collectNativeIfNeeded(false);
		collectWebIfNeeded(false);
	}
	
	@Override
	public void actionQueued(DeviceAction action) {
	}

	private void collectNativeIfNeeded(boolean preAction) {

		if (ProductConfig.isManualMode()) {
			return;
		}

		// tapRecording means a manual report is running or the multiplier drives an
		// AbstractDevice; actionMode comes from the executing device's screen listener. The two
		// are computed independently, so both branches below can run for one action.
		boolean tapRecording = false;
		boolean actionMode = false;
		
		tapRecording = ((ProductConfig.manualMode && ManualReportManager
				.getInstance() != null && ManualReportManager
				.getInstance().isReporting()) || DeviceMultiplierManager
				.getInstance() != null
				&& DeviceMultiplierManager.getInstance().getDevice() instanceof AbstractDevice);
		
		MouseRecorder recorder = null;
		// Any missing link is logged and leaves the recorder null, which turns action mode off
		// instead of throwing.
		if (currentAction != null) {
			Device deviceForExecution = currentAction.getDeviceForExecution();
			if (deviceForExecution != null) {
				RecorderWindow proxySettings = deviceForExecution.getProxySettings();
				if (proxySettings != null) {
					recorder = (MouseRecorder) proxySettings.getScreenListener();
				} else {
					_log.error("currentAction.getDeviceForExecution().getUiFrame() = null in collectNativeIfNeeded()");
				}
			} else {
				_log.error("currentAction.getDeviceForExecution() = null in collectNativeIfNeeded()");
			}
		} else {
			_log.error("currentAction = null in collectNativeIfNeeded()");
		}
		actionMode = recorder != null && recorder.isActionMode();
		
		if (actionMode) {
			if (currentAction instanceof InputAction) {
				InputAction inputAction = (InputAction)currentAction;
				if (preAction) {
					inputAction.collectPreNativeData();
					inputAction.collectPreNativeSearchElement();
				}
			}
		}
		// Text input reads its native element only after the action, and never on WP8 devices.
		if (tapRecording) {
			if (currentAction instanceof AtomicAction) {
				AtomicAction inputAction = (AtomicAction)currentAction;
				if (preAction) {
					inputAction.collectPreNativeSearchElement();
				}
			}else if (currentAction instanceof SendTextAction) {
				SendTextAction textAction = (SendTextAction)currentAction;
				if (!preAction) {
					if (!(currentAction.getDeviceForExecution().getDeviceType() == DeviceType.WP8)) {
						textAction.collectPostNativeSearchElement();
					}
				}
			}
		}
	}

	/**
	 * Collects web element data. Like the native path, a missing action, device or proxy
	 * settings counts as no screen listener.
	 */
	private void collectWebIfNeeded(boolean preAction) {
		if (ProductConfig.isManualMode()) {
			return;
		}
		
		boolean tapRecording = false;
		boolean actionMode = false;
		boolean skipAnalysis = false;
		
		// In manual mode a present screen listener alone is enough to enable web collection;
		// outside manual mode only action mode enables it.
		if (ProductConfig.manualMode){
			tapRecording = (ManualReportManager
					.getInstance().isReporting() || DeviceMultiplierManager
					.getInstance().getDevice() instanceof AbstractDevice);
			skipAnalysis = (getScreenListener() != null);
		}
		else{
			MouseRecorder recorder = (MouseRecorder)getScreenListener();
			actionMode = recorder != null && recorder.isActionMode();
		}
		
		if (actionMode || tapRecording || skipAnalysis) {
			if (currentAction instanceof InputAction){
				InputAction inputAction = (InputAction)currentAction;
				if (preAction){
					// Analysis hinges on the native search element gathered just before, so
					// running the web step before the native one in doBeforeAction would change
					// this result. Tap recording takes a full web dump, which also resolves the
					// element; other modes resolve only the element.
					boolean needsAnalysis = ActionAnalyzer.needsAnalysis(currentAction.getPreNativeSearchElement(), currentAction.getDeviceForExecution());
					if (needsAnalysis){
						try{
							if (tapRecording){
								inputAction.collectPreWebDump();
							} else {
								inputAction.collectPreWebElement();
							}
						} catch (Exception e) {
							Logger.getLogger(DeviceActionManager.class.getName()).error(e.getMessage());
						}
					}
				}
			} else if (!preAction) {
				if (tapRecording) {
					if (currentAction instanceof SendTextAction) {
						SendTextAction textAction = (SendTextAction)currentAction;
						if (!(currentAction.getDeviceForExecution().getDeviceType() == DeviceType.WP8)){
							boolean needsAnalysis = ActionAnalyzer.needsAnalysis(textAction.getPostNativeSearchElement(), currentAction.getDeviceForExecution());
							if (needsAnalysis){
								textAction.collectPostWebSearchElement();
							}
						}
					}
				}
			}
		}
	}

	private Object getScreenListener() {
		if (currentAction == null || currentAction.getDeviceForExecution() == null) {
			return null;
		}
		RecorderWindow proxySettings = currentAction.getDeviceForExecution().getProxySettings();
		return proxySettings != null ? proxySettings.getScreenListener() : null;
	}

	/**
	 * Only atomic actions carry screenshots; this class calls it only with true.
	 */
	private void collectScreenShotIfNeeded(boolean preAction) {
		if (currentAction instanceof AtomicAction) {
			if (preAction){
				((AtomicAction)currentAction).collectPreScreenShot();
			} else {
				((AtomicAction)currentAction).collectPostScreenShot();
			}
		}
	}
}
