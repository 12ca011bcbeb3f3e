/*
 * Starts a minicap screen-capture session for one Android device over adb. start wraps setUp and,
 * in a finally block, disconnects any orientation poller and closes any port forwarder left in the
 * shared holders, and touches the client if one was created; setUp clears the poller and forwarder
 * holders only on success, so partial setups are released. setUp either prepares the device (reads
 * ABI, release and SDK, recreates the work directory, pushes scripts, binaries and minicap.so) or
 * reuses a prior DeviceSession's binary and arguments. It then finds free ports and launches an
 * orientation poller in parallel, fills in the command arguments, starts the process, waits for
 * the server-started output and opens three forwarded connections. Any failed step returns null.
 */
package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;
import com.torlelin.device.DeviceLogger;
import com.torlelin.device.Orientation;
import com.torlelin.device.android.AdbExecutor;
import com.torlelin.device.android.BasicAdbExecutor;
import com.torlelin.device.android.AdbPortForwarder;
import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.device.android.AndroidProp;
import com.torlelin.device.android.CommandRunner;
import com.torlelin.device.android.DeviceBase;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.logging.LambdaLogger;
import com.torlelin.logging.ThresholdLogger;
import com.torlelin.utils.CommonFuncs;
import com.torlelin.utils.Lambdas;
import com.torlelin.utils.MapWithCollection;
import com.torlelin.utils.ProcessResult;
import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.ProcessSession;
import com.torlelin.utils.ResultType;
import com.torlelin.utils.StreamType;
import com.torlelin.utils.concurrent.Disconnectable;
import com.torlelin.utils.concurrent.TaskExecutor;
import com.torlelin.utils.concurrent.Timeout;

import java.io.Closeable;
import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.tuple.Pair;

class DeviceIds {

    final String deviceId;

    final MinicapRegistry registry;
    final DeviceLifecycleConfig config;

    /**
     * ProcessRunner.defaultTimeout, used for the adb shell commands and as the limit of the start
     * wait.
     */
    final Timeout timeout;

    private final DeviceLogger logger;

    /**
     * Passed as the "-Q" argument and to MinicapClient.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final int quality = 100;

    static final LambdaLogger LOG = ThresholdLogger.getLogger(DeviceIds.class).getLogger("minicap");

    DeviceIds(final String deviceId, MinicapRegistry r, DeviceLogger l, DeviceLifecycleConfig c) {
        this.deviceId = deviceId;
        registry = r;
        logger = l;
        config = c;

        timeout = ProcessRunner.defaultTimeout;
    }

    MinicapClient start(
            DeviceSession p,
            final MapWithCollection<String, Pair<Integer, Boolean>> deviceControllers,
            IDevice device,
            int offset,
            CommandRunner runner
    ) {
        // Mutable holders let setUp publish resources as it creates them so that start's finally
        // block can release whatever a failed setup left behind.
        final MutableObject<Disconnectable> poller = new MutableObject<>();
        final AtomicReference<PortForwarder> forwarder = new AtomicReference<>(null);
        final MutableObject<MinicapClient> client = new MutableObject<>();

        try {
            return setUp(forwarder, poller, client, p, deviceControllers, device, offset, runner);
        } finally {
            if (poller.getValue() != null) {
                try {
                    poller.getValue().disconnect();
                } catch (Throwable ex) {
                    LOG.warnLazy(() -> "There was an error while stopping a minicap-orientation-poller of #" + deviceId);
                }
            }
            CommonFuncs.closeQuietly((Closeable) forwarder.get(), LOG);

            Lambdas.ofValue(client.getValue()).consume(MinicapClient::touch);
        }
    }

    private MinicapClient setUp(
            final AtomicReference<PortForwarder> forwarder,
            final MutableObject<Disconnectable> poller,
            final MutableObject<MinicapClient> client,
            DeviceSession p,
            final MapWithCollection<String, Pair<Integer, Boolean>> deviceControllers,
            IDevice device,
            int offset,
            CommandRunner r
    ) {
        // abi, rel and sdk are only read when p is null; with a prior DeviceSession the binary, args
        // and executor come from p instead.
        String abi = null, rel = null;
        // -1 means unknown; only the fresh-device branch reads a real value.
        int sdk = -1;
        final String bin;
        final AdbExecutor adbExecutor;
        Future<?> previous_instance_kill = null;
        Future<ClientRegistryFactory> poller_new = null;
        final DeviceBase d = DeviceBase.get(deviceId, DeviceBase.getSdkLevel(device));
        MinicapRegistry.stage("SetUp 1");
        if (p == null) {
            abi = device.getProperty(AndroidProp.CPU_ABI.get());
            rel = device.getProperty(AndroidProp.VERSION_RELEASE.get());
            if (StringUtils.isEmpty(abi) || StringUtils.isEmpty(rel)) {
                return null;
            }
            int reportedSdk = d.getSdk();
            if (reportedSdk > 0) {
                sdk = clampSdk(reportedSdk);
            } else {
                LOG.warnLazy(() -> "Could not retrieve integer property ro.build.version.sdk from " + deviceId);
                return null;
            }
            // SDK 16 and above uses "minicap", lower levels use "minicap-nopie".
            bin = sdk >= 16 ? "minicap" : "minicap-nopie";
            adbExecutor = new BasicAdbExecutor(deviceId, MinicapRegistry.processExecutor.getAdbPath());
        } else {
            bin = p.deviceName;
            MinicapRegistry.stage("SetUp 2");
            // The returned future is awaited just before the new process starts, and its failure
            // only logs a warning.
            previous_instance_kill = registry.findMinicaps(bin, deviceId, timeout, r);
            adbExecutor = p.deviceInfo;
        }

        TaskExecutor executor = TaskExecutor.getInstance();
        // The result is the first of three ports used for the minicap, config and orientation
        // connections at firstPort, firstPort+1 and firstPort+2.
        Future<Integer> ports_task = executor.submit(("Find three free consequent ports on " + deviceId),
                () -> device == null ? -1
                        : AndroidDeviceUtils.findUnusedPortOnDevice(adbExecutor, true)
        );

        MinicapRegistry.stage("SetUp 3");

        String size = null;
        final boolean scaled = config.isScaled();
        final List<String> args;
        if (p == null) {
            // True when no controller is recorded for this device yet.
            boolean new_directory = deviceControllers.isEmpty(deviceId);
            // recreate the directory when it is new or when a controller runs in the other debug mode
            boolean rm_rf_minicap = new_directory ||
                    deviceControllers.streamValues(deviceId)
                            .anyMatch(device_port__debug_mode -> device_port__debug_mode.getValue() ^ scaled);

            ProcessBuilder run_rm_rf = new ProcessBuilder(MinicapRegistry.processExecutor.getAdbPath(),
                    "-s", deviceId, "shell", "rm", "-rf", "/data/local/tmp/minicap-devel");

            // A non-null result from runWithTimeout counts as failure and aborts the setup.
            if ((rm_rf_minicap &&
                    MinicapRegistry.processExecutor.runWithTimeout(run_rm_rf, timeout) != null)) {
                return null;
            }

            // ProcessBuilder.command() returns the builder's own list, so edits to args change
            // run_rm_rf too; it starts as [adb, -s, id, shell, rm, -rf,
            // /data/local/tmp/minicap-devel].
            args = run_rm_rf.command();
            if (rm_rf_minicap) {
                // Replacing indexes 4 and 5 turns the same list into "adb -s id shell mkdir -p
                // /data/local/tmp/minicap-devel".
                args.set(4, "mkdir");
                args.set(5, "-p");
                run_rm_rf.command(args);

                if (MinicapRegistry.processExecutor.runWithTimeout(run_rm_rf, timeout) != null) {
                    return null;
                }
            }

            final File local_minicap_bins = new File(MinicapRegistry.processExecutor.getAdbFile(), "minicap_bins");
            File dumpsys_window_dir = null;
            File psgrepDir = null;
            // Scripts are pushed only for a device with no recorded controllers; the dumpsys
            // variant is chosen by SDK below 20 and the ps variant by d.isAvailable().
            if (new_directory) {
                File scriptsDir = new File(local_minicap_bins, "scripts");
                dumpsys_window_dir = new File(scriptsDir, (sdk < 20 ? "b4_kitkat" : "kitkat+"));
                FilePusher filePusher = new FilePusher(this, r);
                if (!filePusher.addFiles(
                        "/data/local/tmp/minicap-devel",
                        true,
                        scriptsDir,
                        "displaysize.sh",
                        "monitor_orientation.sh",
                        "curdisp.sh",
                        "kill-9.sh"
                ) || !filePusher.addFiles(
                        "/data/local/tmp/minicap-devel",
                        true,
                        dumpsys_window_dir,
                        "dumpsys_window.sh"
                )) {
                    return null;
                }
                psgrepDir = new File(scriptsDir, (d.isAvailable() ? "ps-e" : "ps"));
                if (!filePusher.addFiles(
                        "/data/local/tmp/minicap-devel",
                        true,
                        psgrepDir,
                        "psgrep.sh"
                )) {
                    return null;
                }

                if (!filePusher.pushAll()) {
                    return null;
                }
            }

            // Issued only after the scripts have been pushed, and awaited before the new process
            // starts.
            previous_instance_kill = registry.findMinicaps(bin, deviceId, timeout, r);

            if (rm_rf_minicap) {
                // Scaled mode takes binaries from the "debug" subdirectory, and an SDK below 23
                // uses "libsOld"; for SDK 22 the path is minicap_bins/libsOld/<abi>.
                final File binariesDir = scaled ? new File(local_minicap_bins, "debug") : local_minicap_bins;
                final File libs = new File(new File(binariesDir, "libs" + (sdk < 23 ? "Old" : "")), abi);
                FilePusher filePusher = new FilePusher(this, r);
                if (!filePusher.addFiles(
                        "/data/local/tmp/minicap-devel", true, libs, bin, "unspace", "replace")) {
                    return null;
                }
                File aosp_libs = new File(new File(new File(new File(
                        local_minicap_bins, "jni"), "minicap-shared"), "aosp"), "libs");
                // The release-named directory is tried first, such as android-7.1.1/<abi>, then
                // the clamped SDK number, such as android-25/<abi>; setup aborts if neither holds
                // a file.
                File minicap_so = new File(new File(new File(aosp_libs,
                        "android-" + rel), abi), "minicap.so");
                if (!minicap_so.isFile()) {
                    File first_variant = minicap_so;
                    minicap_so = new File(new File(new File(aosp_libs,
                            "android-" + sdk), abi), "minicap.so");
                    if (!minicap_so.isFile()) {
                        LOG.error("Neither ", first_variant.getAbsolutePath(),
                                " nor ", minicap_so.getAbsolutePath(), " are files");
                        return null;
                    }
                }
                LOG.debug("exeDir=", libs.getAbsolutePath(),
                        " bin=", bin,
                        " minicap_so=", minicap_so.getAbsolutePath(),
                        " dumpsys_window_dir=", (dumpsys_window_dir == null ? null : dumpsys_window_dir.getAbsolutePath()),
                        " psgrepDir=", (psgrepDir == null ? null : psgrepDir.getAbsolutePath()),
                        " sdk=", sdk, " abi=", abi, " rel=", rel
                );
                if (!filePusher.addFiles(
                        "/data/local/tmp/minicap-devel", true, minicap_so)) {
                    return null;
                }
                if (!filePusher.pushAll()) {
                    return null;
                }
            }

            // make sure minicap can find the pushed minicap.so
            args.set(4, "LD_LIBRARY_PATH=/data/local/tmp/minicap-devel");
            // args now reads [adb, -s, id, shell, LD_LIBRARY_PATH=..., <dir>/bin, <dir>]; the
            // poller launcher copies only indexes 0 to 4, which the later edits leave unchanged.
            args.set(5, "/data/local/tmp/minicap-devel/" + bin);

            poller_new = launchPoller(args, "/data/local/tmp/minicap-devel", null, null, offset, r);

            // placeholders at 7 (screen geometry) and 11 (port) are filled in below
            args.set(6, "-P");
            args.add(size);
            args.add("-Q");
            args.add(Integer.toString(quality));
            args.add("-b");
            args.add(null);

            if (config.isEnabled()) {
                args.add("-w");
            }
            run_rm_rf.command(args);
        } else {
            args = p.args;
            // In the reuse path the size and initial orientation come from the prior session, so
            // the poller does not have to measure the screen.
            size = p.getDeviceId();
            poller_new = launchPoller(args, "/data/local/tmp/minicap-devel", size, p.getRotation(), offset, r);
        }
        // Without a known size the poller has to finish early to report it; the later awaitPoller
        // call on the same finished future returns the same poller.
        if (size == null) {
            final ClientRegistryFactory poller_maybe = awaitPoller(poller_new);
            if (poller_maybe == null) {
                return null;
            }

            MinicapRegistry.stage("SetUp 4");

            size = poller_maybe.getScreenSize();
            if (size == null) {
                LOG.warnLazy(() -> "Getting the display size of #" + deviceId + " has cause an error");
                return null;
            }
        }
        MinicapRegistry.stage("SetUp 5");

        final String scaledsize = scaleSize(size, config.getImageScale());
        // Index 7 takes the form "<size>@<scaled size>/0", for example "1080x1920@<scaled>/0".
        args.set(7, size + '@' + scaledsize + "/0");

        final int firstPort;
        try {
            Integer v = ports_task.get();
            // A null port becomes -32768 rather than throwing when unboxed.
            firstPort = (v == null ? -32768 : v);
            args.set(11, Integer.toString(firstPort));
        } catch (ExecutionException | InterruptedException ex) {
            LOG.warnLazy(() -> "Failed to find three consequent ports on the device");
            return null;
        }
        final ProcessBuilder builder = new ProcessBuilder(args);

        MinicapRegistry.stage("SetUp 6");

        AdbPortForwarder forwarder_maybe;
        forwarder_maybe = device == null ? null : new AdbPortForwarder(device);
        forwarder.set(forwarder_maybe);
        MinicapRegistry.stage("SetUp 7");

        final ClientRegistryFactory poller_maybe = awaitPoller(poller_new);
        if (poller_maybe == null) {
            return null;
        }
        // Held so that start's finally disconnects this poller if any later step fails.
        poller.setValue(poller_maybe);

        MinicapRegistry.stage("SetUp 8");

        final MinicapClient minicapClient = new MinicapClient(deviceId, registry, logger, quality,
                poller_maybe, config, scaled, p, offset, size);
        // Stored so that start's finally touches the client whether or not setup succeeds.
        client.setValue(minicapClient);


        minicapClient.session.frameSource = forwarder_maybe;
        minicapClient.session.deviceInfo = adbExecutor;
        minicapClient.session.iDevice = device;
        minicapClient.session.config = r;
        minicapClient.setDeviceParams(bin, args);

        MinicapRegistry.stage("SetUp 9");
        ProcessSession session = new ProcessSession();
        // The start wait is accepted once the output matches SERVER_STARTED.
        session.setResultPredicate(new ServerStartedPredicate(this));

        MinicapRegistry.stage("SetUp 10");

        try {
            // Both branches assign this future before this point; a failure to kill earlier
            // instances only logs a warning and does not stop the start.
            previous_instance_kill.get();
        } catch (InterruptedException | ExecutionException ex) {
            LOG.warnLazy(() -> "Killing previous processes of minicap for device#" + deviceId + " seems to have failed", ex);
        }

        MinicapRegistry.stage("SetUp 11");

        minicapClient.setProcess(MinicapRegistry.processExecutor.startProcess(builder, StreamType.BOTH, session));

        // Any result other than ACCEPTED makes setup log the command line and return null.
        ProcessResult result = session.waitForResult(Timeout.of(20), timeout);

        MinicapRegistry.stage("SetUp 12");

        if (result.getType() != ResultType.ACCEPTED) {
            LOG.warnLazy(() -> "Running " +
                    ProcessRunner.commandLine(builder) + " resulted in " + result);
            return null;
        } else {
            // Kick MinicapClient to life and forget about
            TaskExecutor.getInstance().submit(("minicap continuer for device " + deviceId),
                    new DeviceConfig(this, session, minicapClient, builder));
        }
        MinicapRegistry.stage("SetUp 13");
        // Three consecutive ports, so a firstPort of 1313 gives 1313, 1314 and 1315; only the
        // minicap and config connections are checked for initialization.
        MinicapConnection minicap = new MinicapConnection(
                this, forwarder_maybe, "minicap", firstPort);
        MinicapConnection config = new MinicapConnection(
                this, forwarder_maybe, "minicap_config", firstPort + 1);
        MinicapConnection minicap_orientation = new MinicapConnection(
                this, forwarder_maybe, "minicap_orientation", firstPort + 2);

        if (minicap.isInitialized() && config.isInitialized()) {
            minicapClient.setChannels(minicap, config, minicap_orientation);
        } else {
            LOG.warnLazy(() -> "Failed to set adb-forwarder for one of minicap's services on device#" + deviceId);
            return null;
        }

        MinicapRegistry.stage("SetUp 14");
        // The write lock is held across start and inheritListeners and released in the finally
        // block even when start fails.
        minicapClient.listenerGuard.writeLock();
        try {
            if (!minicapClient.start()) {
                return null;
            }
            MinicapRegistry.stage("SetUp 15");
            minicapClient.inheritListeners(p);
        } finally {
            minicapClient.listenerGuard.writeUnlock();
        }
        // Registers the client for orientation changes only after it has started and inherited
        // listeners.
        poller_maybe.addListener(minicapClient);
        // Clearing the holders hands ownership to the client, so start's finally neither
        // disconnects the poller nor closes the forwarder.
        forwarder.set(null);
        poller.setValue(null);
        return minicapClient;
    }

    /**
     * Input that does not split into exactly two parts on "x" is logged and returned unscaled.
     */
    private String scaleSize(String size, double scale) {
        final String[] dims = size.split("x");
        if (dims == null || dims.length != 2) {
            LOG.warn("unknown screen size format " + size);
            return size;
        }
        return MinicapRegistry.scaleSize(dims[0], scale) + "x" + MinicapRegistry.scaleSize(dims[1], scale);
    }

    /**
     * Returns null for a null future, a null poller, an interrupted wait or a launcher exception,
     * and logs each case.
     */
    private ClientRegistryFactory awaitPoller(Future<ClientRegistryFactory> poller_new) {
        try {
            final ClientRegistryFactory poller_maybe = poller_new == null ? null : poller_new.get();
            if (poller_maybe == null) {
                LOG.warnLazy(() -> "Failed to launch an orientation poller for #" + deviceId);
                return null;
            }
            return poller_maybe;
        } catch (InterruptedException ex) {
            LOG.errorLazy(() -> "Launching an orientation poller for #" + deviceId + " has been interrupted", ex);
        } catch (ExecutionException ex) {
            LOG.errorLazy(() -> "Launching an orientation poller for #" + deviceId + " has caused an exception", ex);
        }
        return null;
    }

    private Future<ClientRegistryFactory> launchPoller(
            List<String> args,
            final String exeDir,
            final String size,
            final Orientation initialOrientation,
            int offset,
            CommandRunner runner
    ) {
        return TaskExecutor.getInstance().submit(
                "LaunchOrientationPoller for " + deviceId + '#' + offset,
                new OrientationPollerLauncher(this, args, exeDir, size, initialOrientation, offset, runner));
    }

    /**
     * Swaps the two dimensions, so "1080x1920" becomes "1920x1080"; a value like "1080" logs a
     * warning and returns null.
     */
    static String rotateScreenSize(String s) {
        if (s == null) {
            return null;
        }
        final String[] tokens = s.split("x");
        if (tokens.length == 2) {
            return tokens[1] + 'x' + tokens[0];
        }
        LOG.warnLazy(() -> "Screen dimension=" + s + " is not of format: WWWxHHH");
        return null;
    }

    /**
     * Levels above 26 are treated as 26, so 29 becomes 26 with a warning; the clamped value
     * selects the libsOld directory and the minicap.so fallback.
     */
    private int clampSdk(final int inSdk) {
        final int outSdk = inSdk > 26 ? 26 : inSdk;

        if (outSdk != inSdk) {
            LOG.warnLazy(() ->
                    "We will be assuming that SDK of device#" + deviceId + " is " + outSdk +
                            " despite that in real it is " + inSdk + ", but these SDKs are compliant"
            );
        }

        return outSdk;
    }

}
