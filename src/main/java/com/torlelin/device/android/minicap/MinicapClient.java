/*
 * Keeps one device's screen-capture session alive and hands out its latest screenshot to blocking
 * callers and registered listeners. start opens a config connection on the primary channel, reads
 * the process id and a banner with the screen size, waits for a first frame, and then moves to
 * RUNNING, where a loop keeps requesting frames over the secondary-channel connection. Each frame
 * replaces latestDraw under frameLock and triggers a ScreenshotNotifier. All state changes go
 * through DeviceStateMachine keyed by basePort offsets. Stopping runs once, collects every step's
 * error, closes the socket asynchronously, and later kills the process and releases the channels.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.DeviceLogger;
import com.torlelin.device.Orientation;
import com.torlelin.device.android.DrawInstraction;
import com.torlelin.device.android.ScreenDraw;
import com.torlelin.logging.LambdaLogger;
import com.torlelin.logging.ThresholdLogger;
import com.torlelin.utils.CommonFuncs;
import com.torlelin.utils.Lambdas;
import com.torlelin.utils.LockedValue;
import com.torlelin.utils.StartController;
import com.torlelin.utils.ThreadUtils;
import com.torlelin.utils.concurrent.TaskExecutor;
import com.torlelin.utils.concurrent.Timeout;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

class MinicapClient implements MinicapService {
	static final LambdaLogger LOG = ThresholdLogger.getLogger(MinicapClient.class).getLogger("minicap");

	/**
	 * Byte offsets of the 4-byte width and height inside the banner, so a banner needs at least 10
	 * + 4 = 14 bytes.
	 */
	private static final int WIDTH_OFFSET = 6, HEIGHT_OFFSET = 10;
	private static final int INT_SIZE = 4;
	private static final Comparator<Long> LONG_COMPARATOR = (l2, l1) -> (int) (l2 - l1);
	private static final boolean ENABLED = false;
	static final Timeout DEFAULT_TIMEOUT = Timeout.of(10);
	private final String LOCAL_HOST = "localhost";

	final String deviceId;
	final DeviceSession session;
	final DeviceLogger reporter;
	final DeviceLifecycleConfig settings;
	final ReentrantReadWriteLock frameLock = new ReentrantReadWriteLock();
	final ScreenDraw defaultDraw = new ScreenDraw();
	final AtomicInteger quality;

	private final Orientation orientation;
	/**
	 * Lazily created connection on the secondary channel, shared by every sendWithRetry call and
	 * guarded by synchronizing on this reference.
	 */
	private final AtomicReference<ConfigServerConnection> connection = new AtomicReference<>(null);
	/**
	 * Threads currently blocked in awaitScreenshot; hasWaiters mirrors whether this set is
	 * non-empty and cuts frame-loop sleeps short.
	 */
	private final Set<Thread> threads = Collections.synchronizedSet(new HashSet<>());
	private final AtomicBoolean hasWaiters = new AtomicBoolean(false);
	private final Lock stopLock = new ReentrantLock();
	private final DelayedStopTimer idleTimer = new DelayedStopTimer();
	private final String createdAt;
	private final boolean keepAlive;
	final AtomicBoolean notifying = new AtomicBoolean(false);
	private final AtomicBoolean terminated = new AtomicBoolean(false);
	private final int basePort;
	private final ScreenConfigurable registry;
	final Set<RefreshListener> listeners;
	final LockedValue<Set<RefreshListener>> listenerGuard;
	private final AtomicReference<Process> process = new AtomicReference<>();
	private final StartController startController = new StartController(false);

	private ConfigServerConnection serverSocket;
	private ScreenDraw latestDraw = null;
	private int pid = -1;

	private MinicapConnection primaryChannel;
	private MinicapConnection secondaryChannel;
	MinicapConnection tertiaryChannel;
	/**
	 * Time of the last listener notification; readNextFrame compares against it to send an index-0
	 * notification when no image arrives.
	 */
	private long lastFrameTime = 0;

	MinicapClient(String deviceId, MinicapRegistry launcher, DeviceLogger reporter, int quality, ClientRegistryFactory registry,
			DeviceLifecycleConfig params, boolean keepAlive, DeviceSession previous, int basePort, String HOST) {
		this.deviceId = deviceId;
		this.reporter = reporter;
		this.quality = new AtomicInteger(quality);
		this.settings = params;
		this.registry = registry;
		// Takes the previous session's rotation unless there is none or it is AUTO_ROTATE, in
		// which case the registry's rotation is used.
		this.session = new DeviceSession(launcher, HOST, previous);
		Orientation rt = previous == null ? Orientation.AUTO_ROTATE : previous.getRotation();
		this.orientation = rt == Orientation.AUTO_ROTATE ? registry.getRotation() : rt;
		this.serverSocket = null;
		this.keepAlive = keepAlive;
		this.basePort = basePort;
		this.listeners = new CopyOnWriteArraySet<>();
		this.listenerGuard = new LockedValue<>(listeners);
		this.createdAt = TimeFormat.now();
		// Moves the idle timer's last-update mark forward by six DEFAULT_TIMEOUT periods in
		// nanoseconds, delaying when isIdle can first report true for a fresh client.
		this.session.launcher.liveClients.add(this);
		this.idleTimer.lastUpdate.addAndGet(DEFAULT_TIMEOUT.multipliedBy(6).toNanos());
	}

	void setChannels(MinicapConnection primaryChannel, MinicapConnection secondaryChannel, MinicapConnection tertiaryChannel) {
		this.primaryChannel = primaryChannel;
		this.secondaryChannel = secondaryChannel;
		this.tertiaryChannel = tertiaryChannel;
	}
	@Override
	public String toString() {return deviceId + '#' + basePort + "(pid=" + pid + "),Created@" + createdAt;}

	@Override
	public boolean isRunning() {return !terminated.get();}

	@Override
	public ScreenDraw createScreenDraw(int minIndex, Timeout timeout) {
		try {
			return awaitScreenshot(minIndex, timeout);
		} finally {
			threads.remove(Thread.currentThread());
			updateWaitingFlag();
		}
	}

	private void updateWaitingFlag() {
		hasWaiters.set(!threads.isEmpty());
	}

	/**
	 * Loops until a frame with index at least minIndex exists, or until the timeout has elapsed,
	 * in which case whatever latestDraw holds is returned, possibly null. Each pass registers a
	 * one-shot NewScreenWaiter under the read lock, so a frame swap cannot slip in between the
	 * check and the registration. It then requests a frame itself, blocks on the one-slot queue,
	 * and unregisters the waiter before checking again. Interruption returns null.
	 */
	private ScreenDraw awaitScreenshot(int minIndex, Timeout timeout) {
		Timeout start = Timeout.now();
		do {
			ArrayBlockingQueue<Object> queue;
			NewScreenWaiter state;
			ScreenDraw r;
			frameLock.readLock().lock();
			try {
				if (timeout != null && timeout.hasElapsedSince(start)) return latestDraw;
				if ((r = latestDraw) != null && minIndex <= r.getIndex()) return r;
				// Adds the thread and raises the flag only if it was down and the thread was newly
				// added.
				hasWaiters.compareAndSet(false, threads.add(Thread.currentThread()));
				queue = new ArrayBlockingQueue<>(1);
				state = new NewScreenWaiter(this, minIndex, queue);
				// Long.MIN_VALUE keeps this waiter out of session.lastRefresh and skips the
				// immediate delivery done for indexed listeners.
				waitForState(state, Long.MIN_VALUE);
			} finally {
				frameLock.readLock().unlock();
			}
			// Drives one frame request from the waiting thread rather than relying only on the
			// background loop's sleep interval.
			readNextFrame();
			try {
				if (timeout == null) {
					queue.take();
				} else {
					queue.poll(timeout.toMillis(), TimeUnit.MILLISECONDS);
				}
				hasState(state);
			} catch (InterruptedException e) {
				LOG.errorLazy(() -> "Interrupted while waiting for screenshot#" + minIndex + " from device " + deviceId);
				return null;
			}
		} while (true);
	}

	void inheritListeners(DeviceSession previous) {
		// Copies only when the previous session exists and has at least one refresher;
		// startController is released either way.
		if (!Lambdas.ofValue(previous).map(s -> s.refreshers).mapOrDefault(Collection::isEmpty, true).get()) {
			listenerGuard.writeWithArg(Collection::addAll, previous.refreshers);
			touch();
			LOG.debugLazy(() -> "The following listeners of device " + deviceId + " have been inherited:\n" + previous.refreshers);
		}
		startController.allowStart();
	}

	final void touch(){idleTimer.updateTime();}

	@Override
	public boolean waitForState(IMinicapClientListener listener, long minIndex) {
		unregisterListener(listener);
		RefreshListener r = new RefreshListener(this, listener, minIndex);
		boolean result;
		if (result = listenerGuard.writeWithArg(Collection::add, r)) {
			LOG.debugLazy(() -> "A new screen-listener " + r + " is added to minicap of #" + deviceId);
			touch();
			if (minIndex != Long.MIN_VALUE) {
				synchronized (session.lastRefresh) {
					session.sequence.accumulateAndGet(minIndex, Math::min);
					session.lastRefresh.put(listener, minIndex);
				}
				// Passes 0 as the minimum index with a zero timeout, so whatever frame is already
				// held is delivered without blocking.
				deliverFrame(r, 0, System.currentTimeMillis(), true);
				hasWaiters.set(true);
			}
		} else {
			logListenerChange("re-add", listener);
		}
		return result;
	}

	@Override
	public void setState(IMinicapClientListener listener, long minIndex) {
		hasState(listener);
		waitForState(listener, minIndex);
	}

	@Override
	public boolean hasState(IMinicapClientListener listener) {
		boolean result = unregisterListener(listener);
		if (!result) {logListenerChange("remove a non-existent", listener);}
		return result;
	}

	/**
	 * Removes the entry through Set.remove using a probe RefreshListener for the same listener. If
	 * the removed listener held the current session.sequence value, sequence is recomputed as the
	 * smallest remaining index, or settings.getTimestamp() when none remain; for example, with
	 * remaining indexes 5 and 9 it becomes 5.
	 */
	private boolean unregisterListener(IMinicapClientListener listener) {
		RefreshListener r = new RefreshListener(this, listener, 0);
		boolean result;
		listenerGuard.writeLock();
		try {
			if (result = listeners.remove(r)) {
				if (listeners.isEmpty()) LOG.debugLazy(() -> "remove the last minicap listener for device " + deviceId);
				else LOG.debugLazy(() -> "remove minicap listener " + listener
						+ ", still " + listeners.size() + " listeners for device " + deviceId + " :\n" + listeners);
				touch();
				synchronized (session.lastRefresh) {
					Long l;
					l = session.lastRefresh.get(listener);
					session.lastRefresh.remove(listener);
					if (l != null && l == session.sequence.get()) {
						Optional<Long> m = session.lastRefresh.values().stream().filter(d -> d != null).min(LONG_COMPARATOR);
						session.sequence.set(m.isPresent() ? m.get() : settings.getTimestamp());
					}
				}
			}
		} finally {
			listenerGuard.writeUnlock();
		}
		return result;
	}

	private boolean hasNoListeners() {return listeners.isEmpty();}

	private boolean isIdle() {return idleTimer.isElapsed(DEFAULT_TIMEOUT);}

	/**
	 * A client is disposable only when it has no listeners and nothing has touched it for
	 * DEFAULT_TIMEOUT.
	 */
	boolean canDispose() {
		return hasNoListeners() && isIdle();
	}

	/**
	 * True once the launcher maps this device id to a different client, meaning this one has been
	 * superseded.
	 */
	private boolean isOwnedByOther() {
		return session.launcher.getClient(deviceId) != this;
	}

	boolean isStale() {
		return isOwnedByOther() && isIdle();
	}

	boolean canBeReplaced() {
		return (hasNoListeners() || isOwnedByOther())
				&& isIdle();
	}

	private void logListenerChange(String str, IMinicapClientListener listener) {
		LOG.debugLazy(() -> "An attempt to " + str + " IMinicapClientListener " + listener + " for device " + deviceId);
	}

	@Override
	public void disconnect() {
		transitionState(DeviceStateMachine.getInstance().getState(this) == DeviceState.SET_UP
				? DeviceState.RETRY_TO_SET_UP : DeviceState.ALMOST_STOPPED);
	}

	/**
	 * Returns true only if the TO_STOP request is accepted as a transit and the StateProcessor
	 * sets the flag; on acceptance it blocks until the device reaches target.
	 */
	boolean transitionState(DeviceState target) {
		final AtomicBoolean r = new AtomicBoolean(false);
		DeviceStateMachine machine = DeviceStateMachine.getInstance();
		// The transition to TO_STOP uses basePort + 2 as its key; the StateProcessor callback fills
		// r, so the result is false unless that callback runs.
		if (machine.requestTransit(DeviceState.TO_STOP, this.basePort + 2, this, new StateProcessor(this, r, target, machine))
				.isKind(TransitResult.TRANSIT)) {
			machine.awaitState(this.deviceId, target);
		}
		return r.get();
	}

	/**
	 * The compareAndSet makes only the first caller run the shutdown; later calls return false at
	 * once. Each step sits in its own try so one failure does not skip the rest. Errors are logged
	 * with a running index, and true is returned whether or not any occurred. The socket-closing
	 * future is stored in f so finishStop can wait for it.
	 */
	boolean stopClient(Runnable extinctAction, MutableObject<Future<?>> f) {
		if (!terminated.compareAndSet(false, true)) return false;
		List<Throwable> errors = new LinkedList<>();
		// A client that is no longer the launcher's and is idle skips installing the STOPPED
		// default processor.
		try {if (!isStale()) {
			DeviceState.STOPPED.setDefaultProcessor(this.deviceId, ((name, index) -> DeviceStateMachine.getInstance().transitNext(this)));
		}
		} catch (Throwable e) {errors.add(e);}
		try {checkReady();}
		catch (Throwable e) {errors.add(e);}
		try {Future<?> future =
				TaskExecutor.getInstance().submit("closeServerSocket for#" + deviceId, this::closeServerSocket);
			if (f != null) {f.setValue(future);}}
		catch (Throwable e) {errors.add(e);}
		try {
			MinicapService removed = session.launcher.removeClient(deviceId, this, pid, keepAlive);
			if (removed != this && removed != null) {
				LOG.fatal("Removed a minicap client which is not myself!!!");
			}
		}
		catch (Throwable e) {errors.add(e);}
		try {
			unregisterFromRegistry();
		} catch (Throwable e) {errors.add(e);}
		try {extinctAction.run();} catch (Throwable e) {errors.add(e);}
		if (errors.isEmpty()) {
			LOG.debugLazy(() -> "Minicap client " + this.toString() + " has been successfully terminated");
			return true;
		}
		int index = 0;
		String message = " occurred while stopping minicap client " + this.toString();
		for (Throwable error : errors) {
			LOG.warn(error, "An error#", index, message);
			index++;
		}
		return true;
	}

	private void notifyStop(RefreshListener listener) {
		try {listener.getListener().onStop();} catch (Throwable t) {LOG.errorLazy(() -> "onStop(" + deviceId + ") has failed", t);}
	}

	private void releaseChannels() {
		if (primaryChannel != null) primaryChannel.release();
		if (secondaryChannel != null) secondaryChannel.release();
		if (tertiaryChannel != null) tertiaryChannel.release();
	}

	private void unregisterFromRegistry() {
		registry.removeListener(this);
	}

	private boolean checkReady() {
		return true;
	}

	/**
	 * stopLock serializes closing, so concurrent calls send at most one stop request per open
	 * socket, and serverSocket is replaced by the value closeQuietly returns.
	 */
	private void closeServerSocket() {
		MinicapRegistry.stage("closeServerSocket 1");
		stopLock.lock();
		try {
			if (serverSocket != null) {
				MinicapRegistry.stage("closeServerSocket 2");
				sendStopRequest();
				MinicapRegistry.stage("closeServerSocket 3");
				serverSocket = CommonFuncs.closeQuietly(serverSocket, LOG);
				MinicapRegistry.stage("closeServerSocket 4");
			}
		} finally {
			stopLock.unlock();
		}
	}

	private boolean sendStopRequest() {
		return sendWithRetry(new StopRequest(this), () -> "Send stop request", null);
	}

	void setProcess(Process process) {
		this.process.set(process);
	}

	@Override
	public boolean isOrientationSupported(int quality) {
		if (quality <= 0 || quality > 100) {
			LOG.errorLazy(() -> "Quality " + quality + " is illegal");
			return false;
		}
		LOG.debugLazy(() -> "The quality of device#" + deviceId + " will be changed to " + quality);
		return sendWithRetry(new SetQualityRequest(this, quality), () -> "Update quality to " + quality, null);
	}

	@Override
	public boolean setScale(double scale) {
		if (scale <= 0.001) {
			LOG.errorLazy(() -> "Scale " + scale + " is illegal");
			return false;
		}
		// The scale travels as its decimal text, e.g. 0.5 becomes the bytes of "0.5"; values at or
		// below 0.001 are rejected first.
		byte[] bytes = String.valueOf(scale).getBytes();
		LOG.debugLazy(() -> "The scale of device#" + deviceId + " will be changed to " + new String(bytes));
		return sendWithRetry(new SetScaleRequest(this, bytes, scale), () -> "Set scale to " + scale, null);
	}

	@Override
	public void onValueChanged(int newValue) {
		// A value of 0 means portrait and any other value landscape; a restart is requested only
		// while running and only when that differs from the fixed orientation.
		Orientation newOrientation = newValue == 0 ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
		if (newOrientation != getDevice() && isRunning()) {
			restartWithOrientation(newOrientation);
		} else {
			LOG.debugLazy(() -> "rotationReceived(" + newValue + ") is ignored for device#" + deviceId
					+ " because its orientation is already as desired");
		}
	}

	void restartWithOrientation(Orientation newOrientation) {
		DeviceStateMachine machine = DeviceStateMachine.getInstance();
		// Uses the same basePort + 2 key as the stop transition.
		machine.requestFutureTransit(DeviceState.TO_RESTART, basePort + 2, this, new RestartTask(this, newOrientation, machine));
	}

	final Collection<RefreshListener> listenersSnapshot() {return new ArrayList<>(listeners);}

	void finishStop(MutableObject<Future<?>> f) {
		awaitStopFuture(f);
		releaseChannels();
	}

	/**
	 * Listeners are told asynchronously so a slow onStop cannot delay waiting for the socket
	 * close, killing the process and releasing channels.
	 */
	void stop(MutableObject<Future<?>> f) {
		//notify listeners about the stop
		try {
			TaskExecutor.getInstance().submit("onStop(" + this + ')', () -> listenersSnapshot().forEach(this::notifyStop));
		} catch (Throwable error) {
			LOG.errorLazy(() -> "Failed to invoke onStop() on the minicap-listeners of device #" + deviceId, error);
		}
		finishStop(f);
		checkKillProcesses();
	}

	private void checkKillProcesses() {
		Timeout timeout = settings.getStopTimeout();
		Future<?> minicapIdsFuture = session.launcher.findMinicaps(session.deviceName, deviceId, timeout, session.config);
		TaskExecutor.getInstance()
				.submit("Check kill minicap processes on #" + deviceId, new KillTimeoutCheck(this, timeout, minicapIdsFuture));
	}

	/**
	 * Waits for the close future if one was stored; failures are only logged, so the process is
	 * still handed to ProcessKiller afterwards.
	 */
	private void awaitStopFuture(MutableObject<Future<?>> f) {
		try {
			if (f.getValue() != null) {
				f.getValue().get();
			}
		} catch (InterruptedException | ExecutionException error) {
			LOG.errorLazy(() -> "Something wrong happened to closing connection with a minicap client of device #" +
					deviceId, error);
		}
		process.getAndUpdate(new ProcessKiller(this));
	}

	@Override
	public Orientation getDevice() {
		LOG.trace("MinicapClient.getOrientation() called");
		return orientation;
	}

	/**
	 * Makes up to three attempts; each fetches or reuses the shared connection, and a null
	 * connection counts as a failed attempt. Between attempts the timeout, when given, is passed
	 * to ThreadUtils.sleep.
	 */
	private boolean sendWithRetry(ServerTask task, Supplier<String> debugMessage, Timeout timeout) {
		for (int i = 0; i < 3; i++) {
			ConfigServerConnection connection = getConnection();
			if (connection != null && connection.executeTask(task, debugMessage)) return true;
			Lambdas.ofValue(timeout).toRunnable(ThreadUtils::sleep).run();
		}
		return false;
	}

	/**
	 * The client is published to the launcher only after initialization succeeds; the RUNNING
	 * transition keyed by basePort + 1 then runs readScreenshotLoop.
	 */
	boolean start() {
		if (!initialize()) return false;
		session.launcher.putClient(deviceId, this);
		DeviceStateMachine.getInstance().requestTransit(DeviceState.RUNNING, basePort + 1, this, MinicapClient::readScreenshotLoop);
		return true;
	}

	private boolean initialize() {
		// fail stays true unless a first frame arrives, so a thrown error, a dead socket, a short
		// banner or a frame timeout all end in disconnect through the finally block.
		boolean fail = true;
		try {serverSocket = new ConfigServerConnection(this.primaryChannel, null);
			if (!serverSocket.isRunning()) {
				return false;
			}
			readPid();
			//Read banner, extract screen-size and prepare to receive images
			byte[] banner = readBanner();
			if (banner == null || banner.length < 14) {
				LOG.errorLazy(() -> "Could not read the banner for device " + deviceId);
			} else {
				parseBanner(banner);
				fail = !readFrames(true);
			}
		} catch (Throwable t) {
			LOG.errorLazy(() -> "An error occurred while reading minicap's first screenshot", t);
			throw t;
		} finally {
			if (fail) {
				this.disconnect();
			}
		}
		return !fail;
	}

	/**
	 * In setup mode, returns true as soon as a frame with a non-zero index is held, and false once
	 * the poll interval passes without one, checking every tenth of that interval (1000 ms gives
	 * 100 ms steps). In running mode, sleeps session.sequence.get() between requests and only
	 * returns false when the state changes, the client stops or a frame request fails. Sleeps end
	 * early when a caller waits or the client stops.
	 */
	private boolean readFrames(boolean returnOnFailure) {
		Supplier<Boolean> showStopper = () -> hasWaiters.get() || !isRunning();
		long iterationStartTime, waitFailTime = (iterationStartTime = System.currentTimeMillis());
		while (isInState(returnOnFailure) && readNextFrame()) {
			long sleepInterval;
			if (returnOnFailure) {
				if (getIndexLag(0) != 0) {
					return true;
				}
				long interval = settings.getPollInterval().toMillis();
				if (System.currentTimeMillis() >= waitFailTime + interval) {
					LOG.errorLazy(() -> "Minicap of " + deviceId + " has not supplied a first screenshot during " +
							settings.getPollInterval() + ". Aborting...");
					return false;
				}
				sleepInterval = interval / 10;
			} else {
				sleepInterval = session.sequence.get();
			}
			iterationStartTime = ThreadUtils.sleepUntilOrCondition(
					iterationStartTime, Timeout.ofMillis(sleepInterval), settings.getStartTimeout(),
					showStopper);
			updateWaitingFlag();
			checkReady();
		}
		return false;
	}

	/**
	 * transitNext is called on each check, and the loop continues only while the resulting state
	 * is SET_UP during startup or RUNNING afterwards.
	 */
	private boolean isInState(boolean returnOnFailure) {
		return isRunning()
				&& DeviceStateMachine.getInstance().transitNext(this).state
						== (returnOnFailure ? DeviceState.SET_UP : DeviceState.RUNNING);
	}

	private void readScreenshotLoop(int frameIndex) {
		try {
			readFrames(false);
		} catch (Throwable t) {
			LOG.errorLazy(() -> "An error occurred while reading minicap's screenshots", t);
			throw t;
		} finally {
			// Leaving the loop for any reason requests a disconnect, which becomes RETRY_TO_SET_UP
			// or ALMOST_STOPPED.
			this.disconnect();
		}
	}

	void setDeviceParams(String host, List<String> params) {
		session.deviceName = host;
		session.args = params;

	}

	/**
	 * Creates the shared connection on first use under the reference's monitor. If it is not
	 * running, the check is repeated up to three times before logging and returning null; the
	 * stored connection is not replaced here.
	 */
	private ConfigServerConnection getConnection() {
		int i = 0;
		while (i < 3) {
			synchronized (this.connection) {
				if (this.connection.get() == null) {
					this.connection.set(new ConfigServerConnection(this.secondaryChannel, this.connection));
				}
				if (!this.connection.get().isRunning()) {
					i++;
					continue;
				}
				return this.connection.get();
			}
		}

		LOG.error("Failed to connect to ", LOCAL_HOST, ":", secondaryChannel, " ",
				i, " times in row");

		return null;
	}

	private boolean parseBanner(byte[] bytes) {
		try {
			// Both dimensions use the platform's native byte order.
			int width = ByteBuffer.wrap(bytes, WIDTH_OFFSET, INT_SIZE).order(ByteOrder.nativeOrder()).getInt();
			int height = ByteBuffer.wrap(bytes, HEIGHT_OFFSET, INT_SIZE).order(ByteOrder.nativeOrder()).getInt();

			LOG.debugLazy(() -> "Dimensions of #" + deviceId + " = " + width + 'x' + height);
			DrawInstraction instraction = new DrawInstraction();
			instraction.setWidth(width);
			instraction.setHeight(height);
			// The default draw is rewritten under the write lock so copyLatestDraw never clones a
			// half-updated template.
			Lambdas.runLocked(frameLock.writeLock(), () -> {
				defaultDraw.setWidth(width);
				defaultDraw.setHeight(height);
				defaultDraw.setReset(true);
				defaultDraw.setQuality(quality.get());
				defaultDraw.setResetInstraction(instraction);
				applyOrientation(defaultDraw);
			});
			return true;
		} catch (Throwable error) {
			LOG.errorLazy(() -> "Could not scan the received banner for the screen parameters of device " + deviceId);
			return false;
		}
	}

	/**
	 * The new draw is built from a copy of the previous one and filled outside the lock; only the
	 * reference swap takes the write lock. The first accepted frame is detected by the previous
	 * value being null and reported once.
	 */
	private void handleFrame(MinicapFrame frame, int index) {
		ScreenDraw draw = copyLatestDraw();
		draw.setIndex(index);
		applyOrientation(draw);
		MutableObject<ScreenDraw> old = new MutableObject<>(null);
		frame.apply(draw);
		Lambdas.runLocked(frameLock.writeLock(), () -> {
			old.setValue(latestDraw);
			latestDraw = draw;
		});
		if (old.getValue() == null) {
			LOG.debugLazy(() -> "A first screenshot from this " + getClass().getSimpleName() + " of #" + deviceId + " has been accepted");
			if (reporter != null) {
				reporter.logDetails("Get Device Image", "Success");
			}
		}
		if (startController.tryStart()) {
		}
		notifyFrameAvailable(index);
	}

	private void notifyFrameAvailable(int index) {
		if (hasNoListeners() || !isRunning()) return;
		// Only a caller that flips notifying from false to true submits a ScreenshotNotifier, so
		// no new one is submitted while the flag is set.
		if (notifying.compareAndSet(false, true)) {
			lastFrameTime = System.currentTimeMillis();
			String desc = "Notifying about screenshot#" + index + " of " + deviceId;
			LOG.trace(desc);
			TaskExecutor.getInstance().submit(desc, new ScreenshotNotifier(this, index));
		}
	}

	final ScreenDraw copyLatestDraw() {
		ScreenDraw result;
		frameLock.readLock().lock();
		try {
			// Before any frame arrives, callers receive a copy of the banner-based default draw.
			if (latestDraw == null) return defaultDraw.shallowClone();
			synchronized (latestDraw) {result = latestDraw.shallowClone();}
		} finally {frameLock.readLock().unlock();}
		return result;
	}

	final void deliverFrame(RefreshListener r, int orphanWaitTime, long timestamp, boolean initial) {
		ScreenDraw screen = createScreenDraw(orphanWaitTime, Timeout.ZERO);
		if (screen != null) {
			IMinicapClientListener listener = r.getListener();
			synchronized (listener) {
				listener.onNewScreen(screen.getIndex(), screen);
				r.update(timestamp, initial);
			}
		}
	}

	private void applyOrientation(ScreenDraw screen) {
		screen.setOrientation(getDevice() == Orientation.LANDSCAPE ? 1 : 0);
	}

	/**
	 * Returns false only when the frame request fails after its retries. A response without an
	 * image triggers an index-0 notification once more than settings.getTimestamp() ms have passed
	 * since the last one. Images of zero length are dropped.
	 */
	private boolean readNextFrame() {
		Triple<Boolean, MinicapFrame, Long> triple = readFrameTriple();
		if (!triple.getLeft()) return false;
		MinicapFrame frame = triple.getMiddle();
		byte[] buffer = frame == null ? null : frame.getBuffer();

		long now = System.currentTimeMillis();
		if (buffer == null) {
			if (now - lastFrameTime > settings.getTimestamp()) {
				LOG.debugLazy(() -> "After " + (now - lastFrameTime) + "ms is going to inform listeners about to update");
				notifyFrameAvailable(0);
			}
		} else {
			LOG.trace("Received ", buffer.length, " bytes");
			if (buffer.length > 0) {
				handleFrame(frame, triple.getRight().intValue());
			}
		}
		return true;
	}

	private static int readIntNative(DataInputStream in) {
		try {
			byte[] buffer = new byte[INT_SIZE];
			in.readFully(buffer);

			return ByteBuffer.wrap(buffer).order(ByteOrder.nativeOrder()).getInt();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	static int readShortUnsigned(DataInputStream in) throws IOException {
		byte[] buffer = new byte[2];
		in.readFully(buffer);
		short result = ByteBuffer.wrap(buffer).order(ByteOrder.nativeOrder()).getShort();
		// Turns the signed short into 0 to 65535, e.g. -1 becomes 65535.
		return result >= 0 ? result : result + 65536;
	}

	/**
	 * Latest frame index minus the given offset, or 0 with no frame; for index 42 and offset 2 it
	 * yields 40.
	 */
	final int getIndexLag(int orphanWaitTime) {
		return Lambdas.getLocked(frameLock.readLock(),
				Lambdas.ofRef(latestDraw).mapOrDefault(s -> s.getIndex() - orphanWaitTime, 0));
	}

	private Triple<Boolean, MinicapFrame, Long> readFrameTriple() {
		MutableObject<MinicapFrame> target = new MutableObject<>();
		MutableLong timestamp = new MutableLong(-1);
		// The request carries that lag as decimal text.
		byte[] reqDraw = String.valueOf(getIndexLag(session.indexOffset)).getBytes();
		boolean success = sendWithRetry(new JpegRequest(this, reqDraw, target, timestamp), () -> "Get next frame from " + deviceId, null);
		return Triple.of(success, target.getValue(), timestamp.getValue());
	}
	/**
	 * The second byte is the total packet length including both header bytes. As a signed byte, a
	 * value of 128 or more reads as negative and, like 0, yields a frame with no buffer.
	 */
	static Pair<MinicapFrame, Long> readFrame(DataInputStream reader) {
		try {
			byte first = reader.readByte();
			byte length = reader.readByte();
			if (length > 0) {
				byte[] res = new byte[length];
				res[0] = first;
				res[1] = length;
				// the second byte holds the length of the whole packet
				reader.readFully(res, 2, length - 2);
				MinicapFrame minicapFrame = new MinicapFrame(res, 0);
				return Pair.of(minicapFrame, 0L);
			} else {
				return Pair.of(new MinicapFrame(null, 0), 0L);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private byte[] readBanner() {
		MutableObject<byte[]> banner = new MutableObject<>(null);
		return sendWithRetry(new BannerRequest(this, banner), () -> "Get banner from " + deviceId, Timeout.ofMillis(500)) ? banner.getValue() : null;
	}

	static Pair<MinicapFrame, Long> readFrameWithTimestamp(DataInputStream reader) {
		// Reads a 4-byte native-order integer as the timestamp; the frame itself carries no
		// buffer.
		long timestamp = readIntNative(reader);
		return Pair.of(new MinicapFrame(null, 0), timestamp);
	}

	private void readPid() {
		// Stays -1 when every attempt fails, which toString then shows.
		MutableInt pid = new MutableInt(-1);
		sendWithRetry(new PidRequest(this, pid), () -> "Get pid of minicap " + deviceId, Timeout.ofMillis(300));
		this.pid = pid.getValue();
	}

	private void monitorOrientation() {
		sendWithRetry(new OrientationMonitorRequest(this), () -> "Monitor orientation on " + deviceId, null);
	}

	/**
	 * Rethrows any Throwable, including checked IOException, without declaring it, by an unchecked
	 * generic cast; the declared return type lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
