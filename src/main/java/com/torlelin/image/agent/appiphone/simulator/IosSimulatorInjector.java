/*
 * Connects an iOS simulator to the injector framework so that its screen is streamed and
 * automated. init boots or configures the simulator through the shared simulator control and
 * creates an XC automation for the device. It also creates a screenshot client that reads images
 * over a local socket. Each image is routed through onImageUpdate, processCapture and
 * updateScreenSize, which publish connection and capture events and keep the screen size and
 * orientation current. init does its work once per instance, and closing the app or reading app
 * info throws UnsupportedOperationException.
 */
package com.torlelin.image.agent.appiphone.simulator;

import com.torlelin.device.AppInfoKey;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.DeviceInfoCache;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.ios.AbstractIosUiAutomation;
import com.torlelin.device.ios.DeviceImageRate;
import com.torlelin.device.ios.automation.XcAutomationDevice;
import com.torlelin.device.ios.screen.ScreenshotClient;
import com.torlelin.device.ios.usbmux.BridgePort;
import com.torlelin.device.screen.ScreenFrame;
import com.torlelin.device.screen.ScreenListenerManager;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.AppiphoneDevice;
import com.torlelin.image.agent.appiphone.IosInjector;
import com.torlelin.ios.simulator.IosSimulatorControl;
import com.torlelin.ios.simulator.Simulator;
import com.torlelin.utils.ValueHolder;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.Socket;
import java.util.Collections;

import org.apache.log4j.Logger;

public class IosSimulatorInjector extends IosInjector {

	protected static Logger _log  = Logger.getLogger(IosSimulatorInjector.class);
	
	/**
	 * Simulator on which we should inject against
	 */
	private Simulator simulator;
	//set once the injector has been initialized
	private final ValueHolder<Boolean> initialized;
	/**
	 * Passed to applySettings during init, together with an empty settings map.
	 */
	private boolean bootOnInit;

	/**
	 * Initialize current class with simulator device
	 * @param device
	 * 			the device to inject against
	 * @param simulator
	 * 			the simulator to use
	 * @param bootOnInit
	 * 			passed to the simulator control when booting the simulator
	 */
	public IosSimulatorInjector(AppiphoneDevice device, Simulator simulator, boolean bootOnInit) {
		super(device.getDeviceInfo(), device, true, false, false);
		this.simulator = simulator;
		this.initialized = new ValueHolder<Boolean>();
		this.bootOnInit = bootOnInit;
	}

	@Override
	public void closeCurrentApp() {
		throw new UnsupportedOperationException("closeApplication is not implemented for com.torlelin.image.agent.appiphone.simulator.IosSimulatorInjector");		
	}
	
	@Override
	public String getAppInfo(AppInfoKey appInfoKey){
		throw new UnsupportedOperationException("getAppInfo is not implemented for com.torlelin.image.agent.appiphone.simulator.IosSimulatorInjector");
	}


	@Override
	public void init(long maxWaitForAppToLoad){
		// initialized is set only at the end of init, so a call that failed part way runs the
		// whole sequence again.
		if (initialized.isPresent()) {
			_log.debug("Simulator injector is already initialized");
			return;
		}
		
		_log.debug("Init injector for iOS simulator");
		
		IosSimulatorControl simCtrl = DeviceManager.getInstance().getSimulatorControl();
		_log.debug("iOS Simulator - boot simulator if it's not booted yet - " + this.simulator.name + " " + this.simulator.getSerialNumber());
		// Only the log message depends on the result; init continues either way.
		if (simCtrl.applySettings(this.simulator, Collections.EMPTY_MAP, this.bootOnInit)) {
			_log.debug("iOS Simulator - simulator booted");
		} else {
			_log.debug("iOS Simulator - was already booted");
		}

		_log.debug("iOS Simulator - create XC Automation");
		try {
			this.uiAutomation = AbstractIosUiAutomation.forDevice(this.appiphoneDevice.getDeviceInfo(), null, true);
		} catch (Exception exc) {
			_log.error("Failed to create UI Automation for simulator " + this.simulator.name + ". The simulator will be shutdown because it's not ready for automation.");
			try {
				simCtrl.isSupported(this.simulator);
			} catch (Exception e) {
				_log.warn("Error while trying to shudown simulator after failed UI automation creation.", e);
			}
			// The automation failure is rethrown unchanged after the follow-up simulator call,
			// whose own errors are only logged.
			throw exc;
		}
		
		// Any other automation type fails here with ClassCastException.
		XcAutomationDevice xcad = (XcAutomationDevice)this.uiAutomation;
		_log.debug("iOS Simulator - create screenshot client");
		this.screenshotClient = ScreenshotClient.acquire(
			()->{
				try {
					// Each connection the supplier makes goes to localhost on the XCTest images
					// bridge port, and an IOException becomes an InternalException.
					return new Socket("localhost", BridgePort.XCTEST_IMAGES.getPort());
				} catch (IOException e) {
					throw new InternalException(e, "Failed to create connection with Screenshot supplier", InternalException.DEVICE_INTERACTION);
				}
			}, 
			this.appiphoneDevice.getDeviceInfo(), 
			xcad,
			new DeviceImageRate(50L, this.appiphoneDevice.getDeviceInfo()).get()
		);
		_log.debug("iOS Simulator - set listener for screenshots");
		this.screenshotClient.setListener(this::onImageUpdate);
		this.initialized.set(true);
		_log.debug("iOS simulator - done init injector");
	}

	private void onImageUpdate(BufferedImage image) {
		// Connection events fire only on transitions, judged against the image stored before this
		// one. The first image after none reports connected, and a null after an image reports
		// disconnected. A null image is not stored, so the previous capture stays in place.
		if (null == getCaptureImage() && null != image) {
			ScreenListenerManager.INSTANCE.fireNewConectionEvent(appiphoneDevice, true);
		}
		if (null != getCaptureImage() && null == image) {
			ScreenListenerManager.INSTANCE.fireNewConectionEvent(appiphoneDevice, false);
		}
		if (null != image) {
			processCapture(image);
		}
	}

	private void processCapture(BufferedImage image) {
		// Frames are numbered by the shared imageIndex, which rises by one for each non-null
		// image.
		imageIndex++;
		ScreenListenerManager.INSTANCE.fireNewCaptureEvent(new ScreenFrame(image, imageIndex, appiphoneDevice));
		setCaptureImage(image);
		updateScreenSize(image);
	}

	private void updateScreenSize(BufferedImage image) {
		if (null == image) {
			return;
		}
		screenWidth = image.getWidth();
		screenHight = image.getHeight();
		// Example: a 1334 by 750 image sets landscape and stores the size text 1334x750, while a
		// square image leaves landscape false.
		landscape = screenWidth > screenHight;
		DeviceGenericInfo deviceInfo = DeviceInfoCache.getInstance().getOrCreateDeviceInfo(appiphoneDevice);
		if (deviceInfo != null) {
			deviceInfo.setScreenSize(screenWidth + "x" + screenHight);
		}
	}

	@Override
	public BridgePort transform(BridgePort port) {
		//the simulator, when present, supplies the bridge for the port
		return (this.simulator == null ? port : this.simulator.getBridge(port));
	}
}
