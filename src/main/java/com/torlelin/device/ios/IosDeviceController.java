/*
 * Controls one iOS device through a remote agent by way of two clients built from the device's
 * unique id. The devices service reports and closes the XC connection and checks stability, and
 * the automation service carries input, dumps, screenshots and app control. The constructor
 * creates both clients and then calls restartSession, which asks the active cloud server to
 * initialize the device when no connection is reported. After that, each method forwards to one
 * client with the serial captured at construction. Dump requests are first rewritten from custom
 * parameters, settings defaults and an application property.
 */
package com.torlelin.device.ios;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosAutomationService;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.DumpOptionsBuilder;
import com.torlelin.device.ios.automation.DumpParameters;
import com.torlelin.device.ios.automation.IosDevice;
import com.torlelin.image.agent.cloudserver.CloudServerManager;
import com.torlelin.image.agent.commands.CommandParams;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Map;

import org.apache.log4j.Logger;

public class IosDeviceController implements IosDevice {

	private static final Logger log = Logger.getLogger(IosDeviceController.class);

	/**
	 * Null until the constructor creates them, and shared by every method below; if setup fails
	 * after creation, these still reference the clients that were passed to closeClient.
	 */
	private IosDevicesService devicesService = null;
	private IosAutomationService automationService = null;

	protected DeviceInfo deviceInfo;
	private final String serialNumber;
	/**
	 * Fixed once from the device model at construction and returned as is by getScaleFactor.
	 */
	private final double modelScale;

	/**
	 * Reloaded from settings at the start of every dump call, so settings changes take effect
	 * without recreating the controller.
	 */
	private DumpParameters defaultDumpSettings = new DumpParameters();
	/**
	 * Filled only through setDumpParameters, and preferred over the defaults whenever it reports
	 * itself complete.
	 */
	private DumpParameters customDumpSettings = new DumpParameters();

	IosDeviceController(DeviceInfo info) {
		this.deviceInfo = info;
		this.serialNumber = info.getSerialNumber();
		modelScale = getScaleFactorForModel(info.getModel());
		try {
			log.info("Starting PaltielX process...");
			// The text before the first colon is used as the host and the text after it is parsed
			// as the port; a missing colon or a non-numeric port throws here and lands in the
			// generic catch below.
			String[] split = info.getUniqueId().split(":");
			int port = Integer.parseInt(split[1]);
			devicesService = AgentManagementClientFactory.createIosService(split[0], port, 60000, info.isAgentSecured());
			automationService = AgentManagementClientFactory.createIosAutomationService(split[0], port, 60000, info.isAgentSecured());
			// Runs only after both clients exist, because it queries devicesService and the caller
			// needs a live connection before automation calls.
			restartSession();
		} catch (DeviceNeedsRecoveryException worryaboutthislater) {
			throw worryaboutthislater;
		} catch (Exception e) {
			log.warn("could not create remote XC connection to device: " + info.getSerialNumber(), e);
			if (devicesService != null) {
				AgentManagementClientFactory.closeClient(devicesService);
			}
			if (automationService != null) {
				AgentManagementClientFactory.closeClient(automationService);
			}
		}
	}

	@Override
	public void reset() {		
		devicesService.verifyDeviceStable(serialNumber);
	}
    
   @Override
   public String restartSession() {
      log.info("Starting restart PaltielX process...");
      boolean connectionAlive = devicesService.isXCConnectionAvailable(this.deviceInfo.getSerialNumber());
      log.info("Is remote XC Connection alive: " + connectionAlive);
      if (!connectionAlive) {
         String activeServerKey = CloudServerManager.getInstance().getActiveServerKey();
         CloudServerManager.getInstance().getCloudServer(activeServerKey).makeSureIosDeviceInitialized(this.deviceInfo.getSerialNumber());
         log.info("Created remote XC connection to device: " + this.deviceInfo.getSerialNumber());
      }
      return null;
   }

   @Override
   public double getScaleFactor() {
      return this.modelScale;
   }

   @Override
   public String getDeviceSerialNumber() {
      return this.serialNumber;
   }

   @Override
   public boolean isAlive() {
      try {
         return this.devicesService.isXCConnectionAvailable(this.serialNumber);
      } catch (Exception e) {
         log.warn("Could not close remote XC connection to device: " + this.deviceInfo.getSerialNumber(), e);
         if (this.devicesService != null) {
            AgentManagementClientFactory.closeClient(this.devicesService);
         }
         if (this.automationService != null) {
            AgentManagementClientFactory.closeClient(this.automationService);
         }
         return false;
      }
   }

   @Override
   public String getDeviceUdid() {
      return this.devicesService.getCurrentFrontMostApp(this.serialNumber);
   }

   @Override
   public void close() {
      try {
         this.devicesService.closeXCConnection(this.serialNumber);
      } catch (Exception e) {
         log.warn("Could not close remote XC connection to device: " + this.deviceInfo.getSerialNumber(), e);
         if (this.devicesService != null) {
            AgentManagementClientFactory.closeClient(this.devicesService);
         }
         if (this.automationService != null) {
            AgentManagementClientFactory.closeClient(this.automationService);
         }
      }

   }

   @Override
   public boolean isReady() {
      return this.automationService.launchPaltielAgain(this.serialNumber);
   }

   @Override
   public String getVersion() {
      return this.automationService.getVersion(this.serialNumber);
   }

   @Override
   public void tap(int x, int y, boolean left) {
      this.automationService.click(this.serialNumber, x, y, left);
   }

   @Override
   public void tap(int x, int y, boolean left, int count, int interval, int tapDownDelay) {
      this.automationService.repeatedClick(this.serialNumber, x, y, left, count, interval, tapDownDelay);
   }

   @Override
   public void type(String text) {
      this.automationService.type(this.serialNumber, text);
   }

   @Override
   public void clearText(Point elementCoordinates) {
      this.automationService.clearText(this.serialNumber, elementCoordinates);
   }

   @Override
   public void closeKeyboard() {
      this.automationService.closeKeyboard(this.serialNumber);
   }

   @Override
   public void toggleKeyboardConnection() {
      this.automationService.toggleKeyboardConnection(this.serialNumber);
   }

   @Override
   public void clearSafariCache() {
      this.automationService.clearSafariCache(this.serialNumber);
   }

	@Override
	public String dump(DumpOptions o) {

        defaultDumpSettings.loadParametersFromSettings();
        DumpOptionsBuilder builder = null;
        // Custom settings are checked first, so they win over settings-file defaults; an
        // incomplete custom set falls back to the defaults.
        if(customDumpSettings.isComplete()) {
			builder = o.builderFromDumpOptions();
            applyDumpSettings(customDumpSettings,builder);
        } else if(defaultDumpSettings.isComplete()) {
        	builder = o.builderFromDumpOptions();
            applyDumpSettings(defaultDumpSettings,builder);
		}
		// Only the exact text "false" disables the element type; a missing property or any other
		// value leaves the options as chosen above.
		String xcElementTypeIncluded = AppConfiguration.getInstance().getProperty("xcelement.type.include");
		if("false".equals(xcElementTypeIncluded)) {
			// The builder may still be null here when neither parameter set was complete, so it is
			// created on demand.
			if(builder == null)	{
				builder = o.builderFromDumpOptions();
			}
			builder.setIncludeXCElementType(false);
		}
		if(builder != null) {
			o=builder.build();
		}
		DumpOptions.fromJson(o.getAsJson());

		// The options, rebuilt or original, are sent to the agent as JSON and the agent's reply is
		// returned unchanged.
		return this.automationService.dump(this.serialNumber, o.getAsJson());
	}

    /**
     * Each value is added as its string form, so a max depth of 30 becomes the extra option
     * "maxDepth" with value "30".
     */
    private void applyDumpSettings(DumpParameters d,DumpOptionsBuilder builder) {
        builder.addExtraDumpOption("maxDepth",""+d.getMaxDepth());
        builder.addExtraDumpOption("maxArrayCount",""+d.getMaxArrayCount());
        builder.addExtraDumpOption("maxChildren",""+d.getMaxChildren());
		builder.addExtraDumpOption("traverseFromParentsToChildren", "" + d.getTraverseFromParentsToChildren());    }

	@Override
	public void swipe(int x, int y, int endX, int endY, long speed, boolean fullSwipe, int delta) {
		this.automationService.sendSwipe(this.serialNumber, x, y, endX, endY, speed, fullSwipe, delta);
	}

	@Override
	public void longPress(int tap_x, int tap_y, long millis) {
		this.automationService.longClick(this.serialNumber, tap_x, tap_y, millis);
	}

	@Override
	public void setAccessibilityEnabled(boolean enable) {
		this.automationService.changeOrientation(this.serialNumber, enable);
	}

	@Override
	public String getScreenshotImage(boolean fullResolution) {
		return this.automationService.getOrientation(this.serialNumber, fullResolution);
	}

	@Override
	public void pinch(Point p1, Point p2, Point p3, Point p4, long timeMillis) {
		this.automationService.pinch(this.serialNumber, p1, p3, p2, p4, timeMillis);
	}

	@Override
	public void startInstrumentation(String uiElement, int index, int offsetX, int offsetY, int maxDepth, String property, String functionName, boolean once, boolean useRegex) {
		this.automationService.select(this.serialNumber, uiElement, index, offsetX, offsetY, maxDepth, property, functionName, once, useRegex);
	}

	@Override
	public void moveWheel(String currentPropertyValue, int index, int offsetX, int offsetY, int maxDepth, String typeDispSwipeWheels, int delta, String typeWheel) {
		this.automationService.movePickerWheelBy(this.serialNumber, currentPropertyValue, index, offsetX, offsetY, maxDepth, typeDispSwipeWheels, delta, typeWheel);
	}

	@Override
	public String[] runCommand(String property, int index, int offsetX, int offsetY, int maxDepth, int i) {
		return this.automationService.getPickerValues(this.serialNumber, property, index, offsetX, offsetY, maxDepth, i);
	}

	@Override
	public void setQuality(int quality) {
		this.automationService.setImageQuality(this.serialNumber, quality);
	}

	@Override
	public String getDeviceTime() {
		return this.automationService.getDeviceTime(this.serialNumber);
	}

	@Override
	public void handleAllAlerts(Map<String, Object> config) {
		this.automationService.handleAllAlerts(this.serialNumber, config);
	}

	@Override
	public boolean didHandleAllAlerts(Map<String, Object> config) {
		return this.automationService.didHandleAllAlerts(this.serialNumber, config);
	}

	@Override
	public void setAlertsHandlingRules(Map<String, Object> config) {
		this.automationService.setAlertsHandlingRules(this.serialNumber, config);
	}

	@Override
	public void activateVoiceAssistance(String text) {
		this.automationService.activateVoiceAssistance(this.serialNumber, text);
	}

	@Override
	public void setImageRate(long time) {
		// The long is narrowed to int, so values beyond the int range keep only their low 32 bits.
		this.automationService.setImageRate(this.serialNumber, (int) time);
	}

	@Override
	public void clickVolume(boolean up) {
		this.automationService.clickVolume(this.serialNumber, up);
	}

	@Override
	public void clickVolumeUp() {
		this.automationService.clickPower(this.serialNumber);
	}

	@Override
	public Dimension getScreenSize() {
		return this.automationService.getScreenSize(this.serialNumber);
	}

	/**
	 * Returns true after every call, so failures reach the caller only as exceptions thrown by the
	 * automation service.
	 */
	private boolean launchApp(String bundleId, long timeout, Map<String, Object> extraInfo, boolean fail, boolean relaunch) {
		this.automationService.launch(this.serialNumber, bundleId, timeout, extraInfo, fail, relaunch);
		return true;
	}

	@Override
	public void launch(String bundleId, long timeout, CommandParams extraInfo) {
		boolean relaunch = extraInfo.getBoolean("relaunch");
		for (int tries = 1; tries >= 0 && !launchApp(bundleId, timeout, extraInfo.toMap(), relaunch, (tries > 0)); --tries);

	}

	@Override
	public String getFrontMostAppDisplayName() {
		return this.automationService.getFrontMostAppDisplayName(this.serialNumber);
	}

	@Override
	public void setImageScaleFactor(int quality) {
		this.automationService.setImageScaleFactor(this.serialNumber, quality);
	}

	@Override
	public void performGesture(String gestureType, int gestureId) {
		this.automationService.performGesture(this.serialNumber, gestureType, gestureId);
	}

	@Override
	public void pressHomeButton() {
		this.automationService.home(this.serialNumber);
	}

	@Override
	public void pressLockButton() {
		this.automationService.doubleHome(this.serialNumber);
	}

	@Override
	public String getDeviceModel() {
		return this.automationService.getLocalWiFiAddress(this.serialNumber);
	}

	@Override
	public String getDeviceLanguage() {
		return this.automationService.getDeviceLockStatus(this.serialNumber);
	}

	@Override
	public boolean ping() {
		return this.devicesService.isXCConnectionAvailable(this.serialNumber);
	}

	@Override
	public void setDumpParameters(String json) {
		customDumpSettings.setParameters(json);
	}
}
