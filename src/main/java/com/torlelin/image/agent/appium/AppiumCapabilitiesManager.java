package com.torlelin.image.agent.appium;

import com.torlelin.device.Device;
import com.torlelin.device.SelectionProvider;
import com.torlelin.imagestudio.app.AppItem;
import com.torlelin.imagestudio.app.ApplicationSelectionListener;
import com.torlelin.imagestudio.app.CapabilityListener;
import com.torlelin.imagestudio.commands.ScriptCommandFactory;
import com.torlelin.imagestudio.commands.ScriptCommand;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Manages the Appium capabilities of the application(s).
 *
 * Keeps the capabilities of each selected application, shows them through the injected
 * {@link CapabilitiesInteractor} and builds the commands derived from them.
 */
public enum AppiumCapabilitiesManager implements ApplicationSelectionListener {
    //Singleton
    MANAGER;

    //region Fields
    private final Logger log = Logger.getLogger(AppiumCapabilitiesManager.class);
    
    /**
     * The selected application; null means no application is selected, and it may be set while
     * commands are being built.
     */
    private AtomicReference<AppItem> selectedApplication;
	private CapabilitiesInteractor capabilitiesInteractor;
	private SelectionProvider deviceSelection;
	
	/**
	 * Capabilities cached per application, created on first selection while a device is selected,
	 * so later edits survive reselecting the app.
	 */
	private Map<AppItem, AppCapabilities> applicationCapabilities;
	
	/**
	 * Copy-on-write, so listeners can register while a notification is iterating over them.
	 */
	private Set<CapabilityListener> capabilityListenersObservers;
	//endregion

	// ------------------//
	// ---Constructor---//
	// ------------------//
    /**
     * Default ctor - Used for Singleton implementation. This is not called directly as it is called automatically by referencing
     * the AppiumCapabilitiesManager.MANAGER
     */
    AppiumCapabilitiesManager(){
	    this.selectedApplication = new AtomicReference<>();
	    this.capabilitiesInteractor = null;
        this.deviceSelection = null;
        this.capabilityListenersObservers = new CopyOnWriteArraySet<>();
	    this.applicationCapabilities = new HashMap<>();
    }
	
	// -------------------------//
	// ---Public Interaction---//
	// -------------------------//
    /**
     * Before using the singleton, you must inject the {@link CapabilitiesInteractor} that interacts with the UI.
     *
     * @param capabilitiesInteractor An interface that provides methods for displaying information on the UI.
     */
    public void injectAppiumCapabilitiesInteractor(CapabilitiesInteractor capabilitiesInteractor) {
        this.capabilitiesInteractor = capabilitiesInteractor;
    }

    /**
     * Before using the singleton, you must inject a way to retrieve the currently selected device.
     *
     * @param deviceSelection An interface to retrieve the selected device to be able to control the correct one at a
     *                        given point in time.
     */
    public void injectDeviceSelection(SelectionProvider deviceSelection) {
        this.deviceSelection = deviceSelection;
    }

    /**
     * @return The device selection provider implementation that was previously injected.
     */
    public SelectionProvider getDeviceSelectionProvider() {
        return deviceSelection;
    }

    /**
     * A capability listener.
     *
     * @param listener the observer to be registered.
     */
    public void registerCapabilityListener(CapabilityListener listener) {
        capabilityListenersObservers.add(listener);
    }

    /**
     * Notifies the registered observers with the selected application and its capabilities.
     */
    public void notifyCapabilitiesModified() {
        // Both values may be null; listeners receive them as they are, including when the selected
        // app has no cached capabilities.
        AppItem selectedApp = selectedApplication.get();
        AppCapabilities selectedAppCapability = applicationCapabilities.get(selectedApp);
        capabilityListenersObservers.forEach(observer -> {
            observer.capabilitiesModified(selectedApp, selectedAppCapability);
        });
    }

    /**
     * Returns the Boolean representation of the capability value that the given application may have.
     *
     * @param app The application whose capability value will be retrieved.
     * @param capability The capability to be retrieved.
     *
     * @return The Boolean representation of the capability value that the given application may have.
     * In case there is no capability value, false will be returned.
     */
    public boolean getAppCapabilityBoolean(AppItem app, AppiumCapability capability){
        if (app == null || capability == null){
            return false;
        }
        // A stored value becomes true only if its text equals "true" ignoring case; any other
        // value, including a missing one, gives false.
        Object obj = getAppCapabilityValue(app, capability);
        return obj == null ? false : Boolean.parseBoolean(obj.toString());
    }

    public Object getAppCapabilityValue(AppItem app, AppiumCapability capability){
        if (app == null || capability == null){
            return null;
        }
        
        // Null when the app was never selected with a device, so no capabilities were cached for
        // it.
        if(applicationCapabilities.get(app) != null)
        	return applicationCapabilities.get(app).getCapability(capability);
        else
        	return null;
    }
    
	@Override
	public void applicationSelected(AppItem selectedApp) {
        // Stored before the device check, so the selection is kept even when "No App" capabilities
        // are shown.
        selectedApplication.set(selectedApp);

        //If a device isn't selected or the selected app item is null,
        //show the "No App" capabilities.

        AppCapabilities appCapabilities;
        // Requires injectDeviceSelection to have run first, otherwise this throws a
        // NullPointerException.
        if(selectedApp == null || deviceSelection.getSelectedDevice() == null) {
            // The "No App" capabilities are not cached, so updateCapability finds nothing for this
            // app until it is selected with a device.
            appCapabilities = AppCapabilitiesFactory.createNoAppCapabilities();
        }
        else {
        	if(applicationCapabilities.containsKey(selectedApp))
        		appCapabilities = applicationCapabilities.get(selectedApp);
        	else {
                appCapabilities = AppCapabilitiesFactory.createForApp(selectedApp);
                //Keep track of the capabilities created for each app
                applicationCapabilities.put(selectedApp, appCapabilities); 
        	}
        	
        }

        // Requires injectAppiumCapabilitiesInteractor to have run first.
        capabilitiesInteractor.setCapabilities(appCapabilities);
        notifyCapabilitiesModified();
	}

	public void updateCapability(AppiumCapability capability, Object value){
        // Only the selected app's cached capabilities are changed; with none cached, the update is
        // dropped and only a warning is logged.
        AppCapabilities caps = applicationCapabilities.get(selectedApplication.get());
        if(caps != null){
            caps.setCapability(capability, value);
            notifyCapabilitiesModified();
        } else{
            log.warn("Update capabilities failed, no capabilities found.");
        }
    }

	public void addAppiumCapabilitiesCommandsToScenario() {
		AppItem selectedApp = selectedApplication.get();
		// Passes null capabilities when the selected app has none cached, which still yields the
		// device command.
		List<ScriptCommand> commands = buildCommandsFromCapabilities(deviceSelection.getSelectedDevice(), selectedApp, applicationCapabilities.get(selectedApp));
		capabilitiesInteractor.addCommands(commands);
	}
	
	/**
	 * Builds the commands in the order launch, install, device, leaving out any that do not apply;
	 * with no device the result is empty.
	 */
	private List<ScriptCommand> buildCommandsFromCapabilities(Device selectedDevice, AppItem selectedApp, AppCapabilities selectedCapabilities) {
        // Quit early if there is no device.
        if (selectedDevice == null) {
            return Collections.emptyList();
        }

        ScriptCommand launchApp = null;
        ScriptCommand installApp = null;

        // Create the command for setting the device name.
        ScriptCommand launchdevice = ScriptCommandFactory.getInstance().setDeviceByName(selectedDevice.getDeviceInfo().toString());

        //If the selected app is null, we can't launch or install it.
        if (selectedApp != null && selectedCapabilities != null) {
            // Create the launch command unless the platform is "No App".
            if (selectedCapabilities.getPlatform() != AppPlatform.NO_APP) {
                // The app is launched with the final argument true; this is skipped for the "No
                // App" platform.
                launchApp = ScriptCommandFactory.getInstance().launchWithStop(
                        AppCapabilitiesReader.resolveApp(selectedApp, selectedCapabilities), AppCapabilitiesReader.appOption(selectedCapabilities), true
                );
            }
            // Create the install command only when the capabilities ask for it.
            if (AppCapabilitiesReader.shouldInstall(selectedCapabilities)) {
                installApp = ScriptCommandFactory.getInstance().unsupportedCommand(selectedApp.toString(), AppCapabilitiesReader.appOption(selectedCapabilities), AppCapabilitiesReader.installOption(selectedCapabilities));
            }
        }
        // Filter the list of commands so only non-null commands exist.
        return Arrays.asList(launchApp, installApp, launchdevice).stream().filter(Objects::nonNull).collect(Collectors.toList());
    }
	
	public AppItem getSelectedApp() {
		return 	selectedApplication.get();
	}
	
	/**
	 * A null caps falls back to the selected app's cached capabilities. The list is reversed, so
	 * the order becomes device, install, launch.
	 */
	public List<ScriptCommand> getAppiumCapabilitiesCommands(AppCapabilities caps) {
		Device selectedDevice = deviceSelection.getSelectedDevice();
		AppItem selectedApp = selectedApplication.get();
		
		if(caps == null) caps = applicationCapabilities.get(selectedApp);
		//Send in reverse order
		return Lists.reverse(buildCommandsFromCapabilities(selectedDevice, selectedApp, caps));
	}
	
	public boolean isBrowserSelected() {
		AppItem selectedApp = selectedApplication.get();
		AppCapabilities caps = applicationCapabilities.get(selectedApp);
		// False when nothing is cached for the selected app.
		return (caps != null) && (caps.getPlatform() == AppPlatform.BROWSER);
	}
}
