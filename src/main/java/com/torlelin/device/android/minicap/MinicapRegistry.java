/*
 * Keeps one minicap client per device serial and drives its creation, restart and teardown through
 * the shared DeviceStateMachine. createClient waits out transitional states and asks the state
 * machine to run a SetUpTask, whose processors call setUpClient and tryCreateClient and move the
 * device between SET_UP, RETRY_TO_SET_UP and FAILED_TO_CREATE. Pids of minicap processes recorded
 * by removeClient stay in pairsByDevice until KillMinicapsTask kills them or a new client starts.
 * A WatchdogTask scheduled from the constructor retires idle clients, and shutdown clears the
 * active flag and terminates every registered client.
 */
package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;
import com.torlelin.device.DeviceLogger;
import com.torlelin.device.android.CommandRunner;
import com.torlelin.logging.LambdaLogger;
import com.torlelin.logging.ThresholdLogger;
import com.torlelin.k.util.Asserts;
import com.torlelin.utils.CommonFuncs;
import com.torlelin.utils.Lambdas;
import com.torlelin.utils.LockedValue;
import com.torlelin.utils.MapWithCollection;
import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.QuadFunction;
import com.torlelin.utils.SnapshotBuffer;
import com.torlelin.utils.StreamType;
import com.torlelin.utils.concurrent.TaskExecutor;
import com.torlelin.utils.concurrent.Timeout;

import java.lang.ref.Reference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import static com.torlelin.device.android.minicap.DeviceState.ALMOST_STOPPED;
import static com.torlelin.device.android.minicap.DeviceState.FAILED_TO_CREATE;
import static com.torlelin.device.android.minicap.DeviceState.RESTART_CREATING;
import static com.torlelin.device.android.minicap.DeviceState.RETRY_TO_SET_UP;
import static com.torlelin.device.android.minicap.DeviceState.RUNNING;
import static com.torlelin.device.android.minicap.DeviceState.SET_UP;
import static com.torlelin.device.android.minicap.DeviceState.START_CREATING;
import static com.torlelin.device.android.minicap.DeviceState.STOPPED;
import static com.torlelin.device.android.minicap.DeviceState.TERMINATED;
import static com.torlelin.device.android.minicap.DeviceState.TO_RESTART;
import static com.torlelin.device.android.minicap.DeviceState.TO_STOP;
import static com.torlelin.device.android.minicap.DeviceState.UNKNOWN_DEVICE;

class MinicapRegistry implements Runnable, AgentProvider {
	static final LambdaLogger LOG =
			ThresholdLogger.getLogger(MinicapRegistry.class).getLogger("minicap");
	/**
	 * WatchdogTask scans this set and removes the clients it stops or moves to ALMOST_STOPPED.
	 */
	@SuppressWarnings("PackageVisibleField")
	final Set<MinicapClient> liveClients =
			Collections.synchronizedSet(new HashSet<MinicapClient>());
	private final Map<String, MinicapClient> clients = new HashMap<>();
	/**
	 * Wraps the clients map; removeClient reads and changes clients directly while holding this
	 * wrapper's write lock.
	 */
	private final LockedValue<Map<String, MinicapClient>> lockedClients =
			new LockedValue<>(clients);
	/**
	 * Per serial, a soft reference to the cached shell runner, so the garbage collector may
	 * reclaim an unused runner and clientLoader rebuilds it on the next request.
	 */
	private final LockedValue<Map<String, Reference<FastAdbShellRunner>>> refClients =
			new LockedValue<>(new HashMap<String, Reference<FastAdbShellRunner>>());
	private final QuadFunction<Map<String, Reference<FastAdbShellRunner>>, String,
			CommandRunner, IDevice, FastAdbShellRunner> clientLoader =
			new SoftClientLoader(this);
	// Per device, the pids of minicap processes that still have to be killed;
	// a device may have several.
	@SuppressWarnings("PackageVisibleField")
	final MapWithCollection<String, Pair<Integer, Boolean>> pairsByDevice =
			MapWithCollection.createSynchronized(
					() -> new HashSet<Pair<Integer, Boolean>>()
			);
	/**
	 * Cleared by shutdown; setUpClient and RetrySetUpProcessor check it so no new client is set up
	 * once shutdown has started.
	 */
	final AtomicBoolean active = new AtomicBoolean(true);
	@SuppressWarnings("PackageVisibleField")
	final DeviceStateMachine stateMachine = DeviceStateMachine.getInstance();
	private static final String dir = "/data/local/tmp/minicap-devel";
	static final ProcessRunner processExecutor =
			ProcessRunner.getInstance();
	/**
	 * Copies the values into an array so callers can iterate over it after the read access ends.
	 */
	private static final Function<Map<String, MinicapClient>, Object[]> valuesToArray =
			map -> map.values().toArray();


	/**
	 * The watchdog first runs after MinicapClient.DEFAULT_TIMEOUT and then again with that same
	 * delay between runs.
	 */
	MinicapRegistry() {
		WatchdogTask task = new WatchdogTask(this);
		TaskExecutor.getInstance().scheduleWithFixedDelay("MinicapClient watchdog", task,
				MinicapClient.DEFAULT_TIMEOUT.toMillis(), MinicapClient.DEFAULT_TIMEOUT.toMillis(),
				TimeUnit.MILLISECONDS);
	}

	/**
	 * Clears active before anything else, so set-up attempts that follow go to RETRY_TO_SET_UP and
	 * then give up, then runs run() on the task executor and waits at most 20 seconds;
	 * interruption, failure and timeout are only logged. It holds the same registry monitor that
	 * SetUpTask.run takes.
	 */
	@SuppressWarnings("SyntheticAccessorCall")
	@Override
	public synchronized void shutdown() {
		active.set(false);
		final String prefix = getClass().getSimpleName() + ".perish() ";
		LOG.debugLazy(() -> prefix + "has started");
		Future<?> future = TaskExecutor.getInstance().submit("Minicap perish", this);
		final long timeoutSec = 20;
		try {
			//noinspection MagicNumber
			future.get(timeoutSec, TimeUnit.SECONDS);
			LOG.debugLazy(() -> prefix + "has finished");
		} catch (InterruptedException e) {
			LOG.errorLazy(() -> prefix + " has been interrupeted", e);
		} catch (ExecutionException e) {
			LOG.errorLazy(() -> prefix + " has ended up with an error", e);
		} catch (TimeoutException e) {
			LOG.errorLazy(() -> prefix + " has not finished in " + timeoutSec +
					"sec", e);
		}
	}

	@Override
	public void run() {
		// transitionState is called on the snapshot, outside the read access; a failure on one
		// client is logged and the others are still moved to TERMINATED.
		Object[] clients = lockedClients.readWith(valuesToArray);
		if (clients != null && clients.length > 0) {
			for (Object client : clients) {
				try {
					((MinicapClient) client).transitionState(
							DeviceState.TERMINATED);
				} catch (Throwable e) {
					LOG.errorLazy(() -> "An error occurred while stopping client", e);
				}
			}
		}
	}

	/**
	 * Only caches a shell runner for the serial, with no IDevice, and returns whatever client is
	 * registered; it starts nothing, so the result is null when no client exists.
	 */
	@Override
	public MinicapService openAgent(String deviceSerial, @Nullable CommandRunner automatorInjector) {
		getShellRunner(deviceSerial, automatorInjector, null);
		return getClient(deviceSerial);
	}

	/**
	 * Returns the registered client or null and checks it against the device state: no client
	 * while RUNNING, or a client in any of the listed non-running states, is reported through
	 * Asserts. releaseRead in finally pairs with getStateOf even when a check throws.
	 */
	public MinicapService getClient(final String serial) {
		final DeviceState state = stateMachine.getStateOf(serial);
		try {
			MinicapService client = lockedClients.readWithArg(Map::get, serial);
			if (client == null) {
				Asserts.checkTrueLazy(state != RUNNING,
						() -> "Registry contains no minicap client for device #" + serial +
								", while it is in state RUNNING",
						LOG);
			} else {
				Asserts.checkTrueLazy(
						!CommonFuncs.containsSame(state, STOPPED,
								SET_UP,
								RETRY_TO_SET_UP, START_CREATING, UNKNOWN_DEVICE,
								DeviceState.RESTART_CREATING, ALMOST_STOPPED,
								FAILED_TO_CREATE, TERMINATED),
						() -> "Registry contains a minicap client for device #" +
								serial +
								", while it is in state " +
								state,
						LOG
				);
			}
			return client;
		} finally {
			stateMachine.releaseRead(serial);
		}
	}

	/**
	 * Caches a shell runner that keeps the IDevice for direct ddmlib use, then creates the client
	 * or returns the existing one.
	 */
	@Override
	public MinicapService openAgent(
			final String deviceSerial,
			final DeviceLogger deviceLogger,
			final DeviceLifecycleConfig deviceConfig,
			final IDevice iDevice,
			@Nullable final CommandRunner automatorInjector) {
		FastAdbShellRunner shellRunner = getShellRunner(deviceSerial, automatorInjector, iDevice);
		return createClient(deviceSerial, deviceLogger, deviceConfig, iDevice, shellRunner,
				null);
	}

	MinicapService createClient(
			final String deviceSerial,
			DeviceLogger deviceLogger, DeviceLifecycleConfig deviceConfig,
			final IDevice iDevice,
			final CommandRunner automatorInjector, final DeviceSession restartedDevice) {
		// A fresh start also waits out ALMOST_STOPPED, while a restart may proceed from it.
		if (restartedDevice == null) {
			stateMachine.awaitStateExcept(deviceSerial, TO_STOP, TO_RESTART,
					RESTART_CREATING, ALMOST_STOPPED);
		} else {
			stateMachine.awaitStateExcept(deviceSerial, TO_STOP, TO_RESTART,
					RESTART_CREATING);
		}
		MinicapService client = getClient(deviceSerial);
		if (client != null) {
			return client;
		}
		// The deadline for all retries of this set-up; with a 30 s retry interval, any retry whose
		// wait would end more than 30 s from now gives up instead (see RetrySetUpProcessor).
		long endTime = System.currentTimeMillis() + (
				deviceConfig.getRetryInterval()).toMillis();
		DeviceState currentState = (restartedDevice == null)
				? START_CREATING : DeviceState.RESTART_CREATING;
		// NO_REV_NUM is passed as the revision number into the state machine. If the transition is not taken
		// immediately, the method blocks until creation ends in RUNNING or FAILED_TO_CREATE.
		if (stateMachine.requestFutureTransitNamed(
				currentState, DeviceStateMachine.NO_REV_NUM, deviceSerial,
				new SetUpTask(this, deviceSerial, deviceLogger, deviceConfig, iDevice,
						restartedDevice,
						automatorInjector, endTime)).kind == TransitResult.TRANSIT) {
			return getClient(deviceSerial);
		}
		// Null is returned when the device ended in FAILED_TO_CREATE.
		DeviceState end = stateMachine.awaitState(deviceSerial, FAILED_TO_CREATE, RUNNING);
		return end == RUNNING ? getClient(deviceSerial) : null;
	}

	/**
	 * Runs as the SET_UP processor; after shutdown has cleared active it skips creation and goes
	 * to RETRY_TO_SET_UP, where RetrySetUpProcessor finds active false and moves on to
	 * FAILED_TO_CREATE.
	 */
	void setUpClient(final String serial, final DeviceLogger deviceLogger,
							 final DeviceLifecycleConfig deviceConfig, final IDevice iDevice,
							 final DeviceSession restartedDevice, final int retries,
							 final CommandRunner automatorInjector) {
		if (active.get()) {
			tryCreateClient(serial, deviceLogger, deviceConfig, iDevice,
					restartedDevice, retries, automatorInjector);
			return;
		}
		stateMachine.transitToNamed(DeviceState.RETRY_TO_SET_UP, retries + 1,
				serial);
	}

	void putClient(final String serial, final MinicapClient client) {
		lockedClients.writeWithArgs(Map::put, serial, client);
	}

	/**
	 * Records the minicap pid for a later KillMinicapsTask and removes the entry only when it is
	 * the very instance passed as client; otherwise the entry stays and the current client is
	 * returned.
	 */
	MinicapService removeClient(final String deviceSerial,
			@Nullable final MinicapService client, final Integer minicapPid,
			final boolean isReplayClient) {
		try {
			lockedClients.writeLock();
			// Only positive pids are kept; a pid of 0 records nothing.
			if (minicapPid > 0) {
				pairsByDevice.add(deviceSerial, Pair.of(minicapPid, isReplayClient));
			}
			MinicapService currentClient = clients.get(deviceSerial);
			return (currentClient == client)
					? clients.remove(deviceSerial) : currentClient;
		} finally {
			lockedClients.writeUnlock();
		}
	}

	/**
	 * Runs KillMinicapsTask on the shared task executor; the reference in the future holds grep
	 * output, ResultType.TIMEOUT or an exception.
	 */
	Future<AtomicReference<Object>> findMinicaps(final String processName,
								 final String deviceSerial,
								 final Timeout executionTimeout,
								 final CommandRunner automatorInjector) {
		return TaskExecutor.getInstance().submit("ps | grep minicap of #" +
						deviceSerial,
				new KillMinicapsTask(this, deviceSerial, automatorInjector,
						processName, executionTimeout));
	}

	/**
	 * Tries kill-9.sh through the shell runner first; only when that yields null does it run kill
	 * -9 through adb, and the returned exception comes from that run. A null return counts as a
	 * successful kill; pidFilename only appears in log text.
	 */
	Exception killProcess(String pid, String deviceSerial,
							 Timeout processExecutionTimeout, String pidFilename,
							 CommandRunner automatorInjector) {
		Exception ex = null;
		final String kill9 = dir + "/kill-9.sh";
		String killOutput = runShell(automatorInjector, "sh", "-f", kill9, pid);
		if (killOutput == null) {
			ProcessBuilder killBuilder =
					new ProcessBuilder(processExecutor.getAdbPath(),
							"-s", deviceSerial, "shell",
							"kill", "-9", pid);
			ex = processExecutor.runWithTimeout(killBuilder, processExecutionTimeout);
		}
		Exception error = ex;
		if (ex == null) {
			LOG.info(() -> "Previously running " + pidFilename + " process#" + pid +
					" has been killed on on device " + deviceSerial);
		} else {
			LOG.errorLazy(() -> "Failed to kill process#" + pid +
					" on device " + deviceSerial, error);
		}
		return ex;
	}

	/**
	 * Trims the runner's output; StringUtils.trim keeps null as null, and a null result tells
	 * callers to fall back to adb.
	 */
	static String runShell(final CommandRunner shellExecutor,
								   final String... script) {
		return StringUtils.trim(Lambdas.ofValue(shellExecutor).
				tryMap((m) -> m.execute(script)).
				get());
	}

	/**
	 * On success the device's pending pids are dropped from pairsByDevice; a null client or a
	 * NullPointerException during set-up counts as a failed attempt and moves the device to
	 * RETRY_TO_SET_UP with one more retry.
	 */
	private MinicapClient tryCreateClient(
			final String deviceSerial,
			final DeviceLogger deviceLogger,
			final DeviceLifecycleConfig deviceConfig,
			final IDevice iDevice,
			final DeviceSession restartedDevice,
			final int originalRetries,
			@Nullable final CommandRunner automatorInjector) {
		int retries = originalRetries;
		try {
			DeviceIds ids = new DeviceIds(deviceSerial, this, deviceLogger, deviceConfig);
			MinicapClient client =
					ids.start(restartedDevice, pairsByDevice, iDevice, retries, automatorInjector);
			// Otherwise fall through and schedule a retry
			if (client != null) {
				pairsByDevice.removeAll(deviceSerial);
				return client;
			}
		} catch (NullPointerException e) {
			LOG.errorLazy(() -> "Null pointer exception while setting up a minicap client " +
					"for device#" + deviceSerial, e);
		}
		retries++;
		stateMachine.transitToNamed(DeviceState.RETRY_TO_SET_UP, retries, deviceSerial);
		return null;
	}

	/**
	 * clientLoader runs through refClients.writeWithFunction, so lookup and replacement for a
	 * serial happen in one call.
	 */
	private FastAdbShellRunner getShellRunner(final String deviceSerial,
											  @Nullable final CommandRunner automatorInjector,
											  @Nullable final IDevice iDevice) {
		return refClients.writeWithFunction(clientLoader, deviceSerial, automatorInjector, iDevice);
	}

	/**
	 * Prefers the cached runner for the serial while its soft reference still holds it, and
	 * otherwise falls back to automatorInjector.
	 */
	@Nullable
	final CommandRunner resolveDevice(final String serial,
										 @Nullable final CommandRunner automatorInjector) {
		FastAdbShellRunner client = Lambdas.ofValue(refClients.readWithArg(Map::get, serial)).
				map(Reference::get).get();
		return CommonFuncs.coalesce(client, automatorInjector);
	}

	/**
	 * Multiplies and rounds half up: "1080" with 0.5 gives "540", "1081" with 0.5 gives "541" from
	 * 540.5; a non-numeric string throws NumberFormatException.
	 */
	static String scaleSize(final String rotatedWidthStr, final double scale) {
		int rotatedWidth = Integer.valueOf(rotatedWidthStr);
		return String.valueOf(Math.round(rotatedWidth * scale));
	}

	/**
	 * Tries the shell runner with the command minus its adb prefix, and only on a null result runs
	 * the full process, returning its captured stream or null.
	 */
	@Nullable
	private static String runCommand(final CommandRunner shellExecutor,
									 final ProcessBuilder pb,
									 final StreamType streamType,
									 final Timeout timeout) {
		String output = commandOutput(shellExecutor, pb);
		if (output != null) {
			return output;
		}
		SnapshotBuffer buffer = processExecutor.runCapturingOutput(pb, streamType, timeout);
		return (buffer == null) ? null : buffer.toString();
	}

	/**
	 * Same fallback, but returns only the process's exception; success through the shell runner
	 * gives null.
	 */
	@Nullable
	private static Exception executeCommand(final CommandRunner shellExecutor,
											final ProcessBuilder pb,
											final Timeout timeout) {
		String output = commandOutput(shellExecutor, pb);
		if (output != null) {
			return null;
		}
		return processExecutor.runWithTimeout(pb, timeout);
	}

	@Nullable
	private static String commandOutput(final CommandRunner shellExecutor,
												  final ProcessBuilder pb) {
		List<String> command = pb.command();
		int count = command.size();
		// Drops the first three elements of the command: for [adb, -s, SERIAL, shell, ls] the
		// runner receives [shell, ls].
		List<String> shellCommand = command.subList(3, count);
		return runShell(shellExecutor, shellCommand.toArray(new String[0]));
	}

	/**
	 * Debug progress markers, built lazily so they cost nothing when debug logging is off.
	 */
	static void stage(final String name) {
		LOG.debugLazy(() -> "Stage: " + name);
	}

}
