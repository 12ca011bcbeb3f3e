/*
 * Installs, launches, terminates, uninstalls and lists simulator apps by running xcrun simctl
 * through CommandRunner and reading each bundle's Info.plist. Every simctl call gets the
 * simulator's serial number and one single-quoted argument, and its output decides success. For
 * install, terminate and uninstall, empty output means success; for launch, the output must end
 * with a colon and a pid. Listing gathers user apps from the simulator's data directory. On
 * request it also adds system apps from the Xcode SDK, which are scanned once per manager and
 * cached.
 */
package com.torlelin.ios.simulator;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.torlelin.device.ios.AppInfo;
import com.torlelin.device.ios.AppInfoParser;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.CachedPattern;
import com.torlelin.utils.CommandRunner;
import com.torlelin.utils.ValueHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;

public class SimulatorApplicationManager implements AppManager {

    private static final Logger log = Logger.getLogger(SimulatorApplicationManager.class);
    /**
     * Only a value identical to Boolean.TRUE enables system apps; the string "true" does not.
     */
    public static final String LIST_SYSTEM_APPLICATIONS_KEY = "LIST_SYSTEM_APPLICATIONS";

    /**
     * Empty until the first system listing. After that it holds an unmodifiable list reused by
     * every later call on this manager and never rebuilt.
     */
    private ValueHolder<List<AppInfo>> applicationCache = new ValueHolder<>();

    @Override
    public AppInfo installApp(Simulator simulator, File applicationLocation, Map installOptions) {
        // Info.plist is read before installing, so a path that does not end in .app, or has no
        // plist, fails before simctl runs.
        AppInfo appInfo = readApplicationInfo(applicationLocation);
        String commandOutput = CommandRunner.runMacCommand(
                "xcrun simctl install " + simulator.getSerialNumber()
                        + " " + shellQuote(applicationLocation.getAbsolutePath()));

        // Any non-blank output counts as a failure, and the text goes into the exception.
        if (!commandOutput.trim().isEmpty()) {
            throw new InternalException(null,
                    "Something was wrong when installing application: \n" + commandOutput,
                    InternalException.OPERATION_FAILURE);
        }
        return appInfo;
    }

    @Override
    public int launchApp(Simulator simulator, String appBundleId, Map launchOptions) {

        String commandOutput = CommandRunner.runMacCommand(
                "xcrun simctl launch " + simulator.getSerialNumber() + " " + shellQuote(appBundleId));
        // The output must end in ": digits". For example, "com.example.app: 1234" yields 1234.
        Matcher pidMatcher = CachedPattern.of(".*: ([0-9]+)$").matcher(commandOutput);
        if (!pidMatcher.find()) {
            throw new InternalException(null,
                    "Something was wrong when launching application: \n" + commandOutput,
                    InternalException.OPERATION_FAILURE);
        }

        return Integer.parseInt(pidMatcher.group(1));
    }

    @Override
    public void killApp(Simulator simulator, String appBundleId, Map killOptions) {

        String commandOutput = CommandRunner.runMacCommand("xcrun simctl terminate " +
                simulator.getSerialNumber() + " " + shellQuote(appBundleId));
        // Unlike install and uninstall, the output is not trimmed here, so even whitespace-only
        // output raises.
        if (!commandOutput.isEmpty()) {
            throw new InternalException(null,
                    "Something was wrong when terminating application: \n" + commandOutput,
                    InternalException.OPERATION_FAILURE);
        }
    }

    @Override
    public void terminateApp(Simulator simulator, String appBundleId, Map terminationOptions) {

        // Despite the method name, this runs simctl uninstall and removes the app from the
        // simulator.
        String commandOutput = CommandRunner.runMacCommand(
                "xcrun simctl uninstall " + simulator.getSerialNumber() + " " + shellQuote(appBundleId));

        if (!commandOutput.trim().isEmpty()) {
            throw new InternalException(null,
                    "Something was wrong when uninstalling application: \n" + commandOutput,
                    InternalException.OPERATION_FAILURE);
        }
    }

    @Override
    public List<AppInfo> listApps(Simulator simulator, Map listingOptionsMap) {
        // User-installed bundles for this udid sit in this folder, one subfolder per app.
        File inspectedApplications = new File(IosSimulatorControl.simulatorDevicesPath,
                simulator.getSerialNumber() + "/data/Containers/Bundle/Application/");

        List<AppInfo> applications = new LinkedList<>();
        if (inspectedApplications.isDirectory()) {
            applications.addAll(listApplicationsIn(inspectedApplications));
        }

        // With null options, only user apps are returned.
        if (listingOptionsMap != null && Boolean.TRUE == listingOptionsMap.get(LIST_SYSTEM_APPLICATIONS_KEY)) {
            if (this.applicationCache.get() == null) {
                synchronized (this) {
                    if (this.applicationCache.get() == null) {
                        String xcodePath = IosSimulatorControl.getXcodePath();
                        File hardcodedApplications = new File(xcodePath
                                + "/Platforms/iPhoneSimulator.platform/Developer/SDKs/iPhoneSimulator.sdk/Applications");
                        File coreServices = new File(xcodePath
                                + "/Platforms/iPhoneSimulator.platform/Developer" +
                                "/SDKs/iPhoneSimulator.sdk/System/Library/CoreServices");
                        // The list is filled first and only then stored in the cache, so a reader
                        // that skips the lock never sees a partly filled list.
                        List<AppInfo> systemApplications = new LinkedList<>();
                        if (hardcodedApplications.isDirectory()) {
                            systemApplications.addAll(listApplicationsIn(hardcodedApplications));
                        }

                        if (coreServices.isDirectory()) {
                            systemApplications.addAll(listApplicationsIn(coreServices));
                        }
                        this.applicationCache.set(Collections.unmodifiableList(systemApplications));
                    }
                }
            }

            // System apps come after user apps. The caller receives a new LinkedList, so changing
            // it does not touch the cache.
            applications.addAll(this.applicationCache.get());
        }

        return applications;
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), giving one shell word. For example, it's becomes 'it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * An entry whose name has the form 8-4-4-4-12 uppercase hex is treated as a container, and the
     * first .app inside it is used. Any other entry is kept only if it is a .app directory. Each
     * failure is logged and skipped, so one bad bundle does not end the listing.
     */
    private List<AppInfo> listApplicationsIn(File applicationDirectory) {
        if (applicationDirectory == null) {
            return Collections.emptyList();
        } else {
            // Callers pass only paths that passed isDirectory, so list() returns an array here.
            List<AppInfo> applications = new ArrayList(applicationDirectory.list().length);
            String[] entries = applicationDirectory.list();
            int entryCount = entries.length;

            for (int index = 0; index < entryCount; ++index) {
                String application = entries[index];

                try {
                    File adaptedApplication;
                    File appFile = new File(applicationDirectory, application);
                    if (CachedPattern.of("^[A-F0-9]{8}-[A-F0-9]{4}-[A-F0-9]{4}-[A-F0-9]{4}-[A-F0-9]{12}$")
                            .matcher(application).find()) {
                        // A container with no .app child makes index 0 throw. The catch below logs
                        // that entry and skips it.
                        adaptedApplication = appFile.listFiles((object) -> object.getName().endsWith(".app"))[0];
                    } else {
                        if (!appFile.isDirectory() || !appFile.getName().endsWith(".app")) {
                            continue;
                        }

                        adaptedApplication = appFile;
                    }

                    applications.add(readApplicationInfo(adaptedApplication));
                } catch (Exception ex) {
                    log.error("Could not create application info for: " + applicationDirectory.getAbsolutePath() + "/" + application, ex);
                }
            }

            return applications;
        }
    }

    @SneakyThrows
    public static AppInfo readApplicationInfo(File application) {
        String applicationPath = application.getAbsolutePath();
        if (!applicationPath.endsWith(".app")) {
            throw new InternalException(null,
                    "Application folder must be prefixed with .app",
                    InternalException.USER_INPUT_ERROR);
        }

        NSDictionary allInfo = (NSDictionary) PropertyListParser.parse(new File(application, "Info.plist"));
        allInfo.put("Path", new NSString(applicationPath));
        NSDictionary entitlements = new NSDictionary();
        entitlements.put("get-task-allow", new NSNumber(1));
        allInfo.put("Entitlements", entitlements);
        List listToContainParsedAppInfo = new ArrayList(1);
        // parseAppInfo fills the given list, and the first element is returned; get(0) throws if
        // nothing was added.
        AppInfoParser.parseAppInfo(listToContainParsedAppInfo, allInfo);
        return (AppInfo) listToContainParsedAppInfo.get(0);
    }
}
