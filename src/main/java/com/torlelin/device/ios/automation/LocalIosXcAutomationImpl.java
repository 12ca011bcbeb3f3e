/*
 * Drives XCUITest automation on one iOS device by installing a runner app and starting a local
 * xcuitest_runner process against it over fixed-port usbmux bridges. restartSession kills the
 * device's test processes and makes sure the matching runner build is installed, resigning it with
 * a provisioning profile when needed. It then starts the runner and waits on a RunnerOutputReader
 * thread for a start marker, retrying on signing and internal failures. The stored ProcessBuilder
 * is shared with isReady, which reruns the same command with -p while a PidWaiterThread watches
 * for a pid line. close tears everything down under the state write lock, and ping sends HTTP
 * through a UsbmuxSocketFactory.
 */
package com.torlelin.device.ios.automation;

import com.torlelin.device.AbstractDeviceInfo;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.device.ios.AppInfo;
import com.torlelin.device.ios.AppLauncher;
import com.torlelin.device.ios.DeviceUtils;
import com.torlelin.device.ios.InstrumentsConnection;
import com.torlelin.device.ios.ProcessRegistry;
import com.torlelin.device.ios.screen.ScreenshotClient;
import com.torlelin.device.ios.profile.NoWildcardAndNonPrefixedProfileAvailable;
import com.torlelin.device.ios.profile.ProvisioningProfileManager;
import com.torlelin.device.ios.usbmux.AbstractDeviceBridge;
import com.torlelin.device.ios.usbmux.BridgePort;
import com.torlelin.device.ios.usbmux.FixedPortBridge;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.iphone.CodeSignatureException;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.ThreadUtils;
import com.torlelin.utils.concurrent.TaskExecutor;
import com.torlelin.utils.VersionUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * XCUITest automation driven through a locally launched xcuitest_runner process.
 */
public class LocalIosXcAutomationImpl extends XcAutomationDevice {
	
    /**
     * Read once at class load; when true, startRunnerProcess appends -d to the runner command.
     */
    private static final boolean traceEnabled = Boolean.parseBoolean(System.getProperty("trace.xcuitrunner", "false"));
    /**
     * Read once at class load; when true, startRunnerProcess appends -l to the runner command.
     */
    private static final boolean logEnabled = Boolean.parseBoolean(System.getProperty("log.xcuitrunner", "false"));
    /**
     * Returned by getMaxLaunchCount and defaults to 64; a non-numeric property value throws during
     * class initialisation.
     */
    private static final int maxLaunchCount = Integer.parseInt(System.getProperty("max.launch.count.palx", "64"));

    protected final static AtomicLong launchCounter = new AtomicLong(0);
    protected String version = null;

	/**
	 * Command of the last runner start: set by startRunnerProcess, cleared by init and close, and
	 * replayed by isReady, which returns false while it is null.
	 */
	private ProcessBuilder runnerProcessBuilder = null;
	/**
	 * Thread reading the current runner's output; startRunnerProcess polls its flags and close
	 * stops it.
	 */
	private RunnerOutputReader outputReader;
	/**
	 * Bridge connection port from the constructor, passed to every FixedPortBridge this class
	 * builds.
	 */
	final int connectionId;
	/**
	 * When non-null, replaces the bundled runner ipa and also skips the resigning step in
	 * installRunner.
	 */
	private final String ipaPath;

	/**
	 * Uses the bundled runner ipa chosen by iOS version.
	 */
	public LocalIosXcAutomationImpl(AbstractDeviceInfo device, int bridgeConnectionPort) {
		this(device, bridgeConnectionPort, null);
	}

	public LocalIosXcAutomationImpl(AbstractDeviceInfo device, int bridgeConnectionPort, String ipaPath) {
		super(device);
		this.connectionId = bridgeConnectionPort;
		this.ipaPath = ipaPath;
		// Runs after connectionId and ipaPath are assigned, so setup reached from here can use
		// them.
		init();
	}
	
	@Override
	protected String getClassName() {
		return "LocalIosXcAutomationImpl";
	}
	
	@Override
	protected void init() {
		runnerProcessBuilder = null;
		super.init();
	}
	
	@Override
	protected void closeForcibly() {
		close();
	}
	
	@Override
	protected void startAutomation() {
		usbmuxConnection = new FixedPortBridge(device.getSerialNumber(), BridgePort.XCTEST, BridgePort.XCTEST.getPort(), connectionId);
	}

	@Override
	public void reset() {
		final InstrumentsConnection iConn = InstrumentsConnection.getConnection(deviceId);
		iConn.verifyResourceUsageFresh();
		if (isAlive()) {
			try {
				commandLock.lock();
	        	sendCommand(1000, "{\"command\":\"launch_counter\"}", commandIndex.incrementAndGet());
			} catch (final DeviceNeedsRecoveryException e) {
				throw e;
			} catch (final Throwable t) {
				_log.warn("Could not verify launch_counter due to exception", t);
			} finally {
				commandLock.unlock();
			}
		}
	}
	
	@Override
	protected void setUpConnection() {
		lastFrontMostAppId = InstrumentsConnection.getConnection(deviceId).getCurrentBundleId();
	}

	@Override
	protected boolean launchAppFallback(String appName) {
		return AppLauncher.getInstance(device.getSerialNumber()).launchApp(appName);
	}

	@Override
	public boolean isReady() {
		if (!isAlive()) {
			return false;
		}

		Process waitedProcess = null;
		try {
			if (runnerProcessBuilder != null) {
				// A copy of the stored command gets the -p, so the stored builder stays as the
				// session started it.
				List<String> command = new ArrayList<>(runnerProcessBuilder.command());
				command.add("-p");
				waitedProcess = new ProcessBuilder(command).directory(runnerProcessBuilder.directory()).redirectErrorStream(true).start();
			}
		} catch (IOException e) {
			_log.error("Failed to start Xcrunner on device " + deviceId, e);
			return false;
		}

		// Checked right after start, so a process that exits immediately counts as a failed start
		// rather than being waited on.
		if (waitedProcess == null || !waitedProcess.isAlive()) {
			_log.error("Xcrunner probably started on device " + deviceId + ", but instantly terminated");
			return false;
		}

		AtomicReference<LaunchState> state = new AtomicReference<>(LaunchState.WAITING_FOR_RESULT);
		try {
			PidWaiterThread pidWaiter = new PidWaiterThread(this, "Wait for xcuitest_runner to obtain pid", waitedProcess, state);
			pidWaiter.start();

			// The loop also ends early when the reader sets STOP_SCANNING after an I/O error.
			for (int i = 0; i < 60 && state.get() != LaunchState.STOP_SCANNING; i++) {
				if (state.get() == LaunchState.LAUNCHED_SUCCESSFULLY) {
					state.set(LaunchState.STOP_SCANNING);
					return true;
				}
				ThreadUtils.sleep(500);
			}
		} catch (Throwable t) {
			_log.error("An exception occurred while launching xcuitest_runner again", t);
		}

		return false;		
    }
	
	@Override
	public String restartSession() {
		prepareDevice();
		int idx = 0;
		// Installs or reuses the runner once up front; the resulting bundle id and path feed every
		// attempt until a forced reinstall replaces them.
		Pair<String, String> bundleIdAndInstalledPath = prepareRunner(false);
		try {
			while (idx++ < 5) {
				try {
					_log.debug("Trying to launch XCTRunner process (AKA PaltielX) for the " + idx + " time.");
					return startRunnerProcess(bundleIdAndInstalledPath);
				} catch (CodeSignatureException e) {
					if (idx > 1) {
						throw e;
					}
					_log.warn("XCTRunner process (AKA PaltielX) has failed to launch due to code signature issues. Resigning now.", e);
					bundleIdAndInstalledPath = prepareRunner(true);
				} catch (InternalException e) {
					if (idx >= 5) {
						throw e;
					}
					_log.warn("XCTRunner process (AKA PaltielX) has failed to launch. " +
							"Will let 5 sec for the dust to settle before proceeding.", e);
					ThreadUtils.sleep(10000);
					if (idx == 3) {
						bundleIdAndInstalledPath = prepareRunner(true);
					}
				}
			}
		} catch (IOException e) {
			// The IOException from starting the process is rethrown unchecked.
			throw new RuntimeException(e);
		}

		throw new InternalException(null, "Could not restart PaltielX after " +
				idx + " times.", InternalException.INTERNAL_ERROR);
	}
	
	/**
	 * Makes sure the runner is installed on the device.
	 * @param reinstall whether to install the runner even if the installed version matches
	 * @return the runner bundle id and its installed path
	 */
	private Pair<String, String> prepareRunner(boolean reinstall) {
		File ipaFile = getRunnerIpaFile();		
		// Yields the ipa's bundle id and version; the version is later compared with the code
		// signature reported for the installed app.
		String[] bundleIdAndVersion = IosInstrumentation.readBundleIdAndVersion(ipaFile);
		String bundleId = bundleIdAndVersion[0];
		String bundleVersion = bundleIdAndVersion[1];
		
		final String oldPaltielName = "PaltielX";
		final String newPaltielName = "PaltielY";
		final String cyderName = "Cyder";
		AppInfo paltielX = null;
		AppInfo newPaltiel = null;
		List<AppInfo> apps = DeviceUtils.getInstalledApplications(deviceId, false);
		// Scans installed apps by bundle executable. XCTRunner marks the older runner, while
		// PaltielY and Cyder both fill the newPaltiel slot, so if both are installed the later one
		// in the list wins.
		for (AppInfo app : apps) {
			if (app.getBundleExecutable().equals("XCTRunner")) {
				paltielX = app;
			}
			// check if the bundle executable is PaltielY
			if (app.getBundleExecutable().equals(newPaltielName)) {
				newPaltiel = app;
			}
			if (app.getBundleExecutable().equals(cyderName)) {
				newPaltiel = app;
			}
		}

		String installedVersion = null;
		String installedPath = null;
		String paltielName = oldPaltielName;
		String paltielBundleId = null;
		// The ipa's bundle id suffix decides which installed app counts. For example, an id ending
		// in Cyder uses newPaltiel, and an id ending in neither new name falls back to the
		// XCTRunner app.
		if (bundleId.endsWith(newPaltielName)) {
			if (newPaltiel != null) {
				installedVersion = newPaltiel.getCodeSignature();
				installedPath = newPaltiel.getPath();
				paltielBundleId = newPaltiel.getBundleId();
				paltielName = newPaltielName;
			}
		}else if (bundleId.endsWith(cyderName)) {
			if (newPaltiel != null) {
				installedVersion = newPaltiel.getCodeSignature();
				installedPath = newPaltiel.getPath();
				paltielBundleId = newPaltiel.getBundleId();
				paltielName = cyderName;
			}
		} else if (paltielX != null) {
			installedVersion = paltielX.getCodeSignature();
			installedPath = paltielX.getPath();
			paltielBundleId = paltielX.getBundleId();
			paltielName = oldPaltielName;
		} 
		_log.info(oldPaltielName + " version in installation folder is: " + bundleVersion 
				+ ", from path " + ipaFile.getAbsolutePath());
		
		_log.info(oldPaltielName  + " version on device " + deviceId + " is: " 
				+ (installedVersion != null ? installedVersion :  " Not found" ));
		
		// Installs when either version is unknown or the two differ. For example, installed 1.2
		// against ipa 1.3 installs, while equal strings reuse the app unless reinstall is set.
		boolean shouldInstallPaltiel = (installedVersion == null || 
				bundleVersion == null || !installedVersion.equals(bundleVersion));

		// install Paltiel if the version is not compatible
		if (shouldInstallPaltiel || reinstall) {
			// A newer-style runner, when found, is the app removed before installing, in
			// preference to the XCTRunner app.
			if (newPaltiel != null) {
				paltielX = newPaltiel;
			}
			installedPath = installRunner(ipaFile, bundleId, bundleVersion, paltielX, paltielName);
		} else {
			// When reusing, the bundle id reported by the device replaces the one read from the
			// ipa; installedPath is already set because a matching installed version was found.
			if (paltielBundleId != null) {
				bundleId = paltielBundleId;
			}
		}
		
		_log.info("The version of PaltielX to run on device " + deviceId + " is " + bundleVersion);
		return Pair.of(bundleId, installedPath);
	}

	/**
	 * get the Runner IPA file
	 * @return the  IPA file
	 */
	private File getRunnerIpaFile()
	{
		// iOS below 11.0 gets PaltielX.ipa and later versions get Cyder.ipa, both relative to the
		// working directory; a non-null ipaPath overrides either.
		boolean isPreIos11 = !VersionUtils.isVersionAtLeast(iosVersion, "11.0");
		
		File ipaFile;
		if (isPreIos11) {
			ipaFile = new File("./bin/native/PaltielX.ipa");
		} else {
			ipaFile = new File("./bin/native/Cyder.ipa");
		}
		if (ipaPath != null) {
			ipaFile = new File(ipaPath);
		}
		return ipaFile;
	}
	
	/**
	 * Install the Runner on the device
	 * @param ipaFile The runner IPA file
	 * @param bundleId the runner bundle ID
	 * @param bundleVersion the runner bundle version
	 * @param runner the runner AppInfo 
	 * @param paltielName The app runner name
	 * @return the installed application path
	 */
	private String installRunner(File ipaFile, String bundleId, String bundleVersion,
			AppInfo runner, String paltielName)
	{
		// Fails with INTERNAL_ERROR before touching the device when the ipa is absent.
		if (ipaFile == null || !ipaFile.exists()) {
			throw new InternalException(null, "paltielX ipa is missing", InternalException.INTERNAL_ERROR);
		}
		
		// Removes the previous runner first; uninstall failures are only traced, so installation
		// still proceeds.
		if (runner != null) {
			try {
				DeviceUtils.uninstallApplication(runner.getBundleId(), deviceId);
			} catch (Exception e) {
				_log.trace("Failed to uninstall paltielX", e);
			}
		}

		File resignedIpaFile = ipaFile;
		// A custom ipaPath is installed as given; the bundled ipa is repackaged with a profile
		// selected for this device and bundle id.
		if (ipaPath == null) {
			try {
				resignedIpaFile = ProvisioningProfileManager.getInstance().selectProfile(deviceId, true, bundleId, true).getBundledApp(ipaFile, paltielName, true);
			} catch (NoWildcardAndNonPrefixedProfileAvailable e) {
				if (!ProvisioningProfileManager.getInstance().getDevPortal().isWildcardAllowed()) {
					throw e;
				}
				resignedIpaFile = ProvisioningProfileManager.getInstance().selectProfile(deviceId, true, bundleId).getBundledApp(ipaFile, paltielName, true);
			} catch (Exception e) {
				// Any other failure while building the signed ipa becomes INTERNAL_ERROR, which
				// restartSession treats as retryable.
				throw new InternalException(e, "Unable to create PaltielX", InternalException.INTERNAL_ERROR);
			}
		}
		
		// Assigns the ipa's profile to the device, then waits 1 s before installing.
		ProvisioningProfileManager.assignProfileToDevice(resignedIpaFile.getPath(), device);
		ThreadUtils.sleep(1000);
		_log.info("Installing PaltielX version " + bundleVersion + " on device " + deviceId + ", from path " + resignedIpaFile.getAbsolutePath());
		DeviceUtils.installApplication(resignedIpaFile.getAbsolutePath(), deviceId);
		// The installed path is looked up on the device afterwards, using the ipa's bundle id.
		return DeviceUtils.getApplicationPath(deviceId, bundleId);
	}
	
	/**
	 * This method starts a new PaltielX process.
	 * @param bundleIdsAndPathToInstall - a pair comprising bundle identifier and path of paltiel process to start.
	 * @return bundle id of paltiel
	 */
	private String startRunnerProcess(Pair<String, String> bundleIdsAndPathToInstall) throws IOException {
		// Runs the platform runner binary from its native directory with the device id (-U),
		// bundle id (-b), installed path (-r) and a fixed -s value. Stderr is merged into stdout
		// so the reader sees both.
		File nativeDir = getNativeDir();
		File executableBinaryFile = getRunnerExecutable(nativeDir);

		String paltielBundleId = bundleIdsAndPathToInstall.getLeft();
		String paltielPath = bundleIdsAndPathToInstall.getRight();

		ProcessBuilder pb = new ProcessBuilder(executableBinaryFile.getAbsolutePath(), "-U", deviceId, "-b", paltielBundleId, "-r", paltielPath, "-s", "CB21BCC2-1922-4918-B888-533BFAD81417")
				.directory(nativeDir.getAbsoluteFile())
				.redirectErrorStream(true);
		// Flags go into the builder's own command list, so the stored runnerProcessBuilder carries
		// them when isReady replays it.
		if (traceEnabled) {
			pb.command().add("-d");
		}
		if (logEnabled) {
			pb.command().add("-l");
		}

		// Stored before start so isReady can replay the exact command.
		runnerProcessBuilder = pb;
		// Registered runners are killed before this one starts, and the new process is registered
		// under the device id so close can unregister it.
		ProcessRegistry.getInstance().killRunners();
		Process runnerProcess = pb.start();
		ProcessRegistry.getInstance().register(deviceId, runnerProcess);
		// Marked alive before the start marker appears; if the runner prints its exit marker, the
		// reader's call to close clears this again.
		setAlive(true);

		outputReader = new RunnerOutputReader(this, runnerProcess.getInputStream());
		outputReader.start();

		// Waits up to 120 polls of 500 ms (about 60 s) for the start marker. If the reader reports
		// an exit first, a signature error becomes CodeSignatureException, a locked device becomes
		// a DEVICE_INTERACTION error, and anything else asks for a reboot. A timeout with neither
		// marker still returns the bundle id.
		for (int i = 0; i < 60 * 2 && !outputReader.testStarted; i++) {
			if (outputReader.hasExited()) {
				if (outputReader.signatureError) {
					throw new CodeSignatureException(paltielBundleId);
				}
				if (outputReader.deviceLocked) {
					throw new InternalException(null, "Cannot start device control since the device is locked. Please unlock the device and try again.", InternalException.DEVICE_INTERACTION);
				}
				throw new DeviceNeedsRecoveryException(DeviceNeedsRecoveryException.DeviceRecoveryMethod.Reboot, "xcuitest_runner failed to start", bundleIdsAndPathToInstall.getLeft());
			}
			ThreadUtils.sleep(500);
		}
		return bundleIdsAndPathToInstall.getLeft();
	}
	
	/**
	 * Returns the file pointing to the local Runner executable
	 * @param nativeDir The directory path where the local Runner executable 
	 * @return The Runner executable file
	 */
	private File getRunnerExecutable(final File nativeDir)
	{
		File executableBinaryFile;
		// Picks xcuitest_runner for iOS below 11.0 and xcuitest_runner2 otherwise; any host that
		// is not macOS gets the .exe names.
		boolean isPreIos11 = !VersionUtils.isVersionAtLeast(iosVersion, "11.0");
		if (OperatingSystemUtil.isOsx()) {
			if (isPreIos11) {
				executableBinaryFile = new File(nativeDir, "xcuitest_runner");
			} else {
				executableBinaryFile = new File(nativeDir, "xcuitest_runner2");
			}
		} else {
			// Windows
			if (isPreIos11) {
				executableBinaryFile = new File(nativeDir, "xcuitest_runner.exe");
			} else {
				executableBinaryFile = new File(nativeDir, "xcuitest_runner2.exe");
			}
		}
		return executableBinaryFile;
	}
	
	/**
	 * Returns the directory containing the local Runner executable file
	 * @return The runner executable directory
	 */
	private File getNativeDir()
	{
		// Relative to the working directory: bin/native/darwin on macOS and bin/native/win32-x86
		// elsewhere.
		File nativeDir = new File("bin/native");
		if (OperatingSystemUtil.isOsx()) {
			nativeDir = new File(nativeDir, "darwin");
		} else {
			nativeDir = new File(nativeDir, "win32-x86");
		}
		return nativeDir;
	}
	
	
	/**
	 * Kills the device's test processes through its instruments connection before a session
	 * restart.
	 */
	private void prepareDevice() 
	{
		final InstrumentsConnection iConnection = InstrumentsConnection.getConnection(deviceId);
		iConnection.killTestProcesses();
	}

	@Override
	public int getMaxLaunchCount() {
		return maxLaunchCount;
	}
	
	@Override
	public String getDeviceUdid() {
		String p = InstrumentsConnection.getConnection(deviceId).getCurrentBundleId();
		super.setCurrentApp(p);
		return p;
	}
	
	@Override
    public void close()
    {        
    	stateLock.writeLock().lock();
    	try {
    		ScreenshotClient.closeForDevice(device);
    		_log.info("XCAutomation " + this + " " + deviceId + " is closing.");
    		runnerProcessBuilder = null;
    		setAlive(false);
    		closed = true;
    		ProcessRegistry.getInstance().unregister(deviceId);
    		if (outputReader != null) {
    			outputReader.stopReading();
    			outputReader.interrupt();
    		}
    		if (paltielSocket != null) {
    			IOUtils.closeQuietly(paltielSocket);
    		}

    		if (monitorThread != null && monitorThread.get() != null) {
    			monitorThread.get().interrupt();
    		}
    	} finally {
    		stateLock.writeLock().unlock();
    	}
    }
	
	/**
	 * ping paltiel
	 */
	@Override
	public boolean ping() {
		try {
			Pair<HttpResponse, String> response = httpGet(3000, deviceId, "/ping");
			if (response.getKey().getStatusLine().getStatusCode() < 200 ||
					response.getKey().getStatusLine().getStatusCode() > 299) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	@SneakyThrows
	private Pair<HttpResponse, String> httpGet(final int timeout, final String did, final String path) {
		final AbstractDeviceBridge bridge = new FixedPortBridge(device.getSerialNumber(), BridgePort.INSTRUMENTATION, 
				BridgePort.INSTRUMENTATION.getPort(), connectionId);
		Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", new UsbmuxSocketFactory(this, bridge, timeout))
				.build();
		final HttpClient client = HttpClientBuilder.create()
				.disableAutomaticRetries()
				.disableCookieManagement()
				.setConnectionManager(new BasicHttpClientConnectionManager(socketFactoryRegistry))
				.build();
		
		final URI targetUrl = new URI("http://127.0.0.1:" + BridgePort.INSTRUMENTATION.getPort() + path);
		final HttpGet request = new HttpGet(targetUrl);
		HttpResponse response;
		// On macOS an alarm task is scheduled for the timeout and cancelled once execute returns;
		// other hosts rely on the socket read timeout alone.
		if (OperatingSystemUtil.isOsx()) {
			final Future<?> f = TaskExecutor.getInstance().setAlarm(timeout);
			response = client.execute(request);
			f.cancel(true);
		} else {
			response = client.execute(request);
		}

		String body;
		try (BufferedReader bodyReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()))){
			// Only the first body line is kept; an empty body leaves it null, and closing the
			// reader also closes the entity stream.
			body = bodyReader.readLine();
		}
		return new ImmutablePair<>(response, body);
	}
}
