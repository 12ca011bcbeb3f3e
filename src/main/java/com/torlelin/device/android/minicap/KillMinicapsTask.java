/*
 * Finds and kills leftover minicap processes on one device and reports the outcome in an
 * AtomicReference. When the registry has no recorded pids for the device, it runs psgrep.sh on the
 * device, first through the shell runner and then through an adb process, and kills each pid
 * parsed from the output. Otherwise it kills the recorded pids and forgets those killed without
 * error. The reference ends up holding the grep output, ResultType.TIMEOUT or an exception.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.android.CommandRunner;
import com.torlelin.utils.ProcessResult;
import com.torlelin.utils.ProcessSession;
import com.torlelin.utils.ResultType;
import com.torlelin.utils.StreamType;
import com.torlelin.utils.concurrent.Timeout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;

class KillMinicapsTask implements Callable {
	final MinicapRegistry registry;
	final String serial;
	final CommandRunner shellExecutor;
	final String processName;
	final Timeout timeout;

	KillMinicapsTask(final MinicapRegistry registry,
					 final String deviceSerial,
					 final CommandRunner automatorInjector,
					 final String processName, final Timeout timeout) {
		this.registry = registry;
		this.serial = deviceSerial;
		this.shellExecutor = automatorInjector;
		this.processName = processName;
		this.timeout = timeout;
	}

	public AtomicReference<Object> runKillMinicaps() {
		AtomicReference<Object> atomic = new AtomicReference<>();
		MinicapRegistry.stage("killMinicaps#1");
		// An empty set means removeClient recorded nothing for this device, so the processes have
		// to be searched for by name.
		if (registry.pairsByDevice.isEmpty(serial)) {
			String output =
					MinicapRegistry.runShell(shellExecutor,
							"sh", "-f", "/data/local/tmp/minicap-devel/psgrep.sh",
							"/data/local/tmp/minicap-devel/" + processName);
			// A null output means the shell runner was absent or failed, so the same script is run
			// through adb instead.
			if (output != null) {
				parseGrepOutput(atomic, output);
			} else { // Fall back to running psgrep.sh through adb
				List<String> arguments = new ArrayList<>(7);
				arguments.add(registry.processExecutor.getAdbPath());
				arguments.add("-s");
				arguments.add(serial);
				arguments.add("shell");
				arguments.add("source");
				arguments.add("/data/local/tmp/minicap-devel/psgrep.sh");
				arguments.add("/data/local/tmp/minicap-devel/" + processName);
				ProcessBuilder psBuilder = new ProcessBuilder(arguments);
				try {
					ProcessSession session = new ProcessSession();
					registry.processExecutor.startProcess(
							psBuilder, StreamType.STDOUT, session);
					ProcessResult result =
							session.waitForResult(Timeout.ofMillis(100), timeout);
					MinicapRegistry.stage("killMinicaps#2");
					// Any other result type carries an exception in result.result; it is rethrown
					// so the generic catch below logs it and stores it in the reference.
					if (result.getType() == ResultType.END_OF_OUTPUT) {
						//noinspection ConstantConditions
						parseGrepOutput(atomic, result.result.toString());
					} else if (result.getType() == ResultType.TIMEOUT) {
						MinicapRegistry.LOG.info(() -> "ps on device " + serial +
								" has not finished within " + timeout);
						atomic.set(ResultType.TIMEOUT);
					} else {
						//noinspection ConstantConditions,ProhibitedExceptionThrown
						throw (Exception) result.result;
					}
				} catch (IOException ex) {
					MinicapRegistry.LOG.errorLazy(() -> "Failed to execute ps on device " +
							serial, ex);
					atomic.set(ex);
				} catch (Exception e) {
					MinicapRegistry.LOG.errorLazy(() -> "Unknown exception while executing ps " +
							"on device " + serial, e);
					atomic.set(e);
				}
			}
		} else { // Kill the known pids and forget those that were killed
			// A null return from killPid means the kill succeeded, so that pair is removed and not
			// tried again on the next run.
			for (final Pair<Integer, Boolean> pair : registry.pairsByDevice.getValues(serial)) {
				final Object killed = killPid(pair.getKey(), atomic);
				if (killed == null) {
					registry.pairsByDevice.remove(serial, pair);
				}
			}
		}
		MinicapRegistry.stage("killMinicaps#end");
		return atomic;
	}

	/**
	 * Stores the raw output first; only if it mentions the process name does it kill every pid
	 * captured as group 1 of GREP_MINICAP, and the loop also stops at a match whose group 1 is
	 * null.
	 */
	private void parseGrepOutput(final AtomicReference<Object> atomic,
								 final String output) {
		atomic.set(output);
		if (output.contains(processName)) {
			Matcher matcher = MinicapPattern.GREP_MINICAP.getPattern().matcher(output);
			String pid;
			while (matcher.find() && ((pid = matcher.group(1)) != null)) {
				MinicapRegistry.stage("killMinicaps#3");
				killProcess(pid, atomic);
			}
		}
	}

	private Object killPid(final int pid, final AtomicReference<Object> atomic) {
		return killProcess(Integer.toString(pid), atomic);
	}

	/**
	 * compareAndSet(null, ex) keeps only the first value: once parseGrepOutput has stored the
	 * output, kill errors are logged but not stored, while in the known-pids branch the first
	 * failure is recorded.
	 */
	private Object killProcess(final String pid, @Nullable final AtomicReference<Object> atomic) {
		Exception ex = registry.killProcess(pid, serial, timeout, "minicap",
				shellExecutor);
		if (atomic != null && ex != null) {
			atomic.compareAndSet(null, ex);
		}
		MinicapRegistry.stage("killMinicaps#4");
		return ex;
	}

	@Override
	public Object call() {
		return runKillMinicaps();
	}
}
