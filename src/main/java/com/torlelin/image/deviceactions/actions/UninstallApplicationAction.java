/*
 * Executing this action sends a launch command for its application on the execution device,
 * choosing the activity string and the instrumented and relaunch flags by device type. For devices
 * that are neither iOS nor WP8, which are cast to AbstractAndroidDevice, a missing non-browser
 * package is installed first through InstallApplicationAction. Any exception, including the one
 * raised when isPackageValid returns true, is shown through ReporterFacade under the launch error
 * dialog title, and internalExecute reports false on every path.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.image.agent.InternalException;
import com.torlelin.device.AbstractAndroidDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceCategory;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUtils;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.imagestudio.app.AppItem;
import com.torlelin.imagestudio.app.AppUtils;
import com.torlelin.utils.MessageBundle;
import com.torlelin.utils.ReporterFacade;

public class UninstallApplicationAction extends ApplicationAction {

	private static final long serialVersionUID = 4456136903753219802L;

	public UninstallApplicationAction(Device device, String application) {
		super(device, application);
		type = ActionType.UninstallApplication;
	}

	public UninstallApplicationAction(Device device, AppItem app) {
		super(device, app);
		type = ActionType.UninstallApplication;
	}

	@Override
	public boolean internalExecute() {
		Device device = getDeviceForExecution();
		try {
			if ((application != null) && (device != null)) {
				if(application.isPackageValid()){
					throw new InternalException(null, MessageBundle.getString("application.blacklist.message"), InternalException.OPERATION_FAILURE);
				}
				if(DeviceUtils.isIosType(device.getDeviceType())) {
					// iOS launches are always instrumented and never relaunch; WP8 uses
					// application.toString() and sets both flags.
					launchApp(getActivity(device), true, false);
				} else if(device.getDeviceType().equals(DeviceType.WP8)) {
					launchApp(application.toString(), true, true);
				} else {
					// The launch is instrumented only in instrumented mode and not on a watch;
					// keepApp also needs instrumentation enabled for the app, and it is passed to
					// the installed-package check.
					boolean instrumentedLaunch = isInstrumentedMode() && !device.getDeviceCategory().equals(DeviceCategory.WATCH);
					boolean keepApp = instrumentedLaunch && !application.isInstrumentationDisabled();
					if (!AppUtils.isBrowser(application) && !(((AbstractAndroidDevice)device).isPackageInstalled(application.getBasePackageName(), keepApp))) {
						InstallApplicationAction installApp = new InstallApplicationAction(device, application);
						// Called directly, so it bypasses DeviceAction.execute and its
						// shouldExecute gate. An exception from the install stops the launch and
						// lands in the catch below.
						installApp.internalExecute();
					}
					launchApp(getActivity(device), instrumentedLaunch, false);
				}
			}
		} catch (Exception exp) {
			ReporterFacade.getInstance().reportError(exp.getMessage(),
					MessageBundle.getString("application.Launch.ErrorDialog.title"));
		}
		return false;
	}

	private String getActivity(Device device){
		// Browsers use their app key, and real iOS devices use their bundle identifier with a
		// "task:" prefix, for example "task:com.sample.app". Everything else uses
		// application.toString().
		if(AppUtils.isBrowser(application)){
			return AppUtils.getAppKey(application);
		}
		if(DeviceUtils.isIosType(device.getDeviceType()) && !device.isEmulator()){
			return "task:"+application.getBaseBundleIdentifier();
		}
		return application.toString();
	}
	
	/**
	 * Resolves the device again on each call; instrumented and create become the "instrumented"
	 * and "relaunch" command parameters.
	 */
	private void launchApp(String activity, boolean instrumented, boolean create) {
		getDeviceForExecution().executeCommand(activity, 
				CommandParams.empty()
					.put("instrumented", instrumented)
					.put("relaunch", create));
	}

	@Override
	public String getActionDescription() {
		return toString();
	}
}
