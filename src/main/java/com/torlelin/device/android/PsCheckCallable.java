/*
 * Probes a device and returns a pair: whether the check passed, and the SDK level. Below SDK 26 it
 * fails at once without running adb. Otherwise it runs 'adb -s <id> shell ps -e'. If that exits
 * with status 0, the command is run again without '-e', and the check passes only when the '-e'
 * output has more lines. An I/O error gives (false, 0).
 */
package com.torlelin.device.android;

import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.SnapshotBuffer;
import com.torlelin.utils.StreamType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;

import org.apache.commons.lang3.tuple.Pair;

class PsCheckCallable implements Callable {

	private final String deviceId;
	private final int sdkLevel;

	PsCheckCallable(String deviceId, int sdkLevel) {
		this.deviceId = deviceId;
		this.sdkLevel = sdkLevel;
	}

	@SneakyThrows
	public Pair<Boolean, Integer> probe() {
		if (this.sdkLevel < 26) {
			return Pair.of(false, this.sdkLevel);
		}

		String adbExecutablePath = DeviceBase.settings.getAdbPath();
		ProcessBuilder psCommand = new ProcessBuilder(adbExecutablePath, "-s", this.deviceId, "shell", "ps", "-e");

		try {
			Process psProcess = psCommand.start();
			SnapshotBuffer psSnapshot = ProcessRunner.getInstance().collectOutput(psProcess, StreamType.STDOUT, psCommand);
			boolean running = psProcess.waitFor() == 0;

			if (!running) {
				return Pair.of(false, this.sdkLevel);
			} else {
				int linesWithV = countLines(psSnapshot.getInputStream());

				List<String> filteredCommand = psCommand.command();
				// Dropping the last element removes '-e'; command() returns the builder's own
				// list, and command(list) sets it again.
				filteredCommand.remove(filteredCommand.size() - 1);
				psCommand.command(filteredCommand);

				Process psFilteredProcess = psCommand.start();
				psSnapshot = ProcessRunner.getInstance().collectOutput(psFilteredProcess, StreamType.STDOUT, psCommand);

				int linesWithDigit = countLines(psSnapshot.getInputStream());

				// Example: 250 lines from 'ps -e' against 12 from 'ps' gives true; equal counts
				// give false.
				running = linesWithV > linesWithDigit;
				return Pair.of(running, this.sdkLevel);
			}
		} catch (IOException exception) {
			ProcessBuilder finalPsCommand = psCommand;
			DeviceBase.log.debugLazy(() -> "An I/O exception has occurred while executing: " + ProcessRunner.commandLine(finalPsCommand));
		}

		return failedResult();
	}

	/**
	 * Counts '\n' bytes, so a final line without a newline is not counted.
	 */
	private static int countLines(ByteArrayInputStream lines) {
		int c;
		int count = 0;

		// count number of lines from output, when EOF reached return the total (count)
		while ((c = lines.read()) != -1) {
			if (c == '\n') {
				count++;
			}
		}

		return count;
	}

	@Override
	public Object call() {
		return probe();
	}

	private static Pair<Boolean, Integer> failedResult() {
		return Pair.of(false, 0);
	}
}
