/*
 * Prepares iOS simulator builds given as ".app" directories. loadAppProperties first checks the
 * executable's architectures with the macOS "file" command, which fails off macOS and for builds
 * without an Intel simulator slice. It then copies the bundle into the apps directory under a name
 * derived from the bundle id, and returns the properties that ProvisioningProfileManager writes
 * for it. deleteSimulatorApp finds that copy again through the same simulatorBundleName, so the
 * two depend on that naming. hasSimulatorArchs only checks an app's declared architectures against
 * the simulator set.
 */
package com.torlelin.device.instrumentation.ios;

import com.torlelin.device.AppPaths;
import com.torlelin.device.Architecture;
import com.torlelin.device.ios.AppInfo;
import com.torlelin.device.ios.profile.ProvisioningProfileManager;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.CommandRunner;
import com.torlelin.utils.OperatingSystemUtil;

import java.io.File;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * iOS simulator app utility methods.
 */
public class SimulatorAppUtils
{

    public static final String APP_EXTENSION = ".app";

    private static Logger _log = Logger.getLogger(SimulatorAppUtils.class);

    /**
     * Builds the simulator bundle name for the given bundle identifier.
     *
     * @param bundleId app bundle identifier
     * @return bundle name for use in iOS
     */
    public static String simulatorBundleName(String bundleId)
    {
        // For example, bundle id "com.example.app" gives "com.example.app.simulator.1.app".
        return new StringBuilder()
                .append(bundleId)
                .append(".simulator.")
                .append("1")
                .append(APP_EXTENSION)
                .toString();

    }

    /**
     * Load application properties for app deserialization without signing,
     * using application bundle as is.
     *
     * @param appInfo application info
     * @return application properties for deserialization
     */
    @SneakyThrows
    public static Properties loadAppProperties(AppInfo appInfo)
    {
        String path = appInfo.getPath();
        if (appInfo.getPath().endsWith(APP_EXTENSION))
        {
            // Architectures are read before anything is copied, so an unsupported platform or a
            // non-simulator build throws without leaving a copy behind.
            String archs = readArchitectures(appInfo);

            String applicationLocation = Paths.get(appInfo.getPath()).getFileName().toString();
            // The copy goes under the simulator bundle name, replacing only files with the same
            // names. deleteSimulatorApp removes this directory later.
            FileUtils.copyDirectory(new File(path), new File(AppPaths.getAppsDirectory(), simulatorBundleName(appInfo.getBundleId())));

            // The location passed is just the last path segment of the original bundle, not the
            // copied path.
            return ProvisioningProfileManager.writeIpaProperties(appInfo.getBundleName()
                    , appInfo.getBundleId(),
                    appInfo.getCodeSignature(),
                    "1",
                    applicationLocation,
                    archs, true);
        }
        else
        {
            _log.error("load iOS app was called with a non-app file.");
            // Only paths ending in ".app" are accepted. Any other package format fails here.
            throw new InternalException(null,
                    "Error - trying to load application properties from non-app file.",
                    InternalException.INTERNAL_ERROR);
        }
    }

    /**
     * Runs "file" on the bundle executable and maps its per-slice output to a comma-separated
     * architecture string. A match is found only when a line ends with "executable i386" or
     * "executable x86_64".
     */
    private static String readArchitectures(AppInfo appInfo)
    {
        if (OperatingSystemUtil.isNotOsx())
        {
            String message = "Checking application architectures isn't supported on non OSX platforms";
            _log.error(message);
            throw new InternalException(null, message, InternalException.INTERNAL_ERROR);

        }
        String exePath = Paths.get(appInfo.getPath(), appInfo.getBundleExecutable())
                .toAbsolutePath()
                .toString();
        // The path is shell-quoted because CommandRunner is handed a single command string.
        final String command = "file " + shellQuote(exePath);

        String output = CommandRunner.runMacCommand(command);
        _log.trace("get supported architectures - Command: " + command + " Output: " + output);
        boolean contains386 = false;
        boolean containsx8664 = false;
        // "file" prints one line per architecture slice of a universal binary, so each line is
        // checked on its own. A match on any line sets the flag for good.
        for (final String s : output.split(System.lineSeparator()))
        {
            contains386 = contains386 || s.endsWith("executable i386");
            containsx8664 = containsx8664 || contains386 || s.endsWith("executable x86_64");
        }
        final String archs;
        // An i386 slice yields both Intel simulator values. An x86_64-only binary yields just one.
        // A device-only binary matches neither and ends in the exception below.
        if (contains386)
        {
            archs = Architecture.I386.getValue()
                    + ","
                    + Architecture.X86_64.getValue();

        }
        else if (containsx8664)
        {
            archs = Architecture.X86_64.getValue();
        }
        else
        {
            _log.error("Failed to find app architecutres for simulators. Output for archs was: " + output);
            throw new InternalException(null, "Reading architectures from '.app' files isn't supported for non-simulator applications", InternalException.INTERNAL_ERROR);
        }
        return archs;
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen). For example, /tmp/it's becomes '/tmp/it'\''s'.
     */
    private static String shellQuote(String value)
    {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Delete simulator variant of application
     *
     * @param application application to delete
     */
    public static void deleteSimulatorApp(com.torlelin.device.AppInfo application)
    {
        // A null application or bundle id does nothing. Only an existing directory whose name ends
        // in ".app" is deleted, and it is deleted quietly without reporting failures.
        Optional.ofNullable(application)
                .map(com.torlelin.device.AppInfo::getBundleIdentifier)
                .map(SimulatorAppUtils::simulatorBundleName)
                .map(bundleName -> new File(AppPaths.getAppsDirectory(), bundleName))
                .filter(File::isDirectory)
                .filter(file -> file.getName().endsWith(APP_EXTENSION))
                .ifPresent(
                        file -> {
                            _log.debug("Simulator application location for delete: " + file.getAbsolutePath());
                            FileUtils.deleteQuietly(file);
                        }
                );
    }

    /**
     * Answer if application supports a simulator architecture or not
     *
     * @param application application
     * @return true if any of the application's architectures is a simulator
     * architecture, false otherwise.
     */
    public static boolean hasSimulatorArchs(com.torlelin.device.AppInfo application)
    {
        // A null architecture collection counts as empty, so the answer is false rather than an
        // exception.
        return Optional.ofNullable(application.getArchitectures())
                .map(Collection::stream)
                .orElse(Stream.empty())
                .anyMatch(Architecture.SIMULATOR_ARCHS::contains);
    }
}
