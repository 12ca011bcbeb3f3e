/*
 * Streams a simulator's system log as JSON and turns it into log messages. init starts the
 * external log command and a reader thread, which appends each received chunk to a lock-guarded
 * pending buffer. getValue drains that buffer, joins it with any object left unfinished last time,
 * splits the text into JSON objects at their brace lines, and converts each object into a
 * LogMessage.
 */
package com.torlelin.device.ios;

import com.torlelin.imagestudio.LogMessage;
import com.torlelin.imagestudio.LogMessageBuilder;
import com.torlelin.logging.AbstractLambdaLogger;
import com.torlelin.utils.Lambdas;
import com.torlelin.utils.ProcessResult;
import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.ProcessSession;
import com.torlelin.utils.ResultType;
import com.torlelin.utils.StreamType;
import com.torlelin.utils.concurrent.Timeout;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

final class SimulatorLogStream extends IosAutomationFactory implements Runnable {
	private static final AbstractLambdaLogger log = AbstractLambdaLogger.getLogger(SimulatorLogStream.class);
	private final String deviceId;
	/**
	 * Guards only pendingOutput, which the reader thread and getValue share; partialLine is
	 * touched only under getValue's monitor.
	 */
	private final Lock lock = new ReentrantLock();
	private ProcessSession stream = null;
	private StringBuilder pendingOutput = new StringBuilder();
	/**
	 * Holds the trimmed, concatenated text of a JSON object still open when the previous parse
	 * ended; null until the first non-empty parse.
	 */
	private StringBuilder partialLine = null;

	protected SimulatorLogStream(String deviceId) {
		this.deviceId = deviceId;
	}
	@Override
	protected void init() {
		final ProcessRunner procRun = ProcessRunner.getInstance();
		final ProcessBuilder builder = new ProcessBuilder("xcrun", "simctl", "spawn", deviceId, "log", "stream",
				"--style", "json");
		stream = new ProcessSession();
		stream.setResultPredicate(new LogEntryHandler(this));
		procRun.startProcess(builder, StreamType.BOTH, stream);
		// The thread must start after stream is assigned, because run calls stream.waitForResult
		// straight away.
		new Thread(this, "Simulator log-stream reader of " + deviceId).start();
	}
	@Override
	public void run() {
		ProcessResult receivedResult;
		do {
			receivedResult = stream.waitForResult(
					Timeout.ofMillis(200L),
					Timeout.ofMinutes(90));
			// Every result is appended, accepted or not; appendOutput drops null or empty text,
			// and any type other than ACCEPTED ends the loop.
			appendOutput(receivedResult.result.toString());
		} while (receivedResult.getType() == ResultType.ACCEPTED);
		log.debug("Thread ", Thread.currentThread().getName(), " is over because ", receivedResult.getType());
	}

	@Override
	protected synchronized boolean close() {
		stream.terminate();
		return true;
	}
	@Override
	public synchronized Object getValue() {
		return parseEntries();
	}
	/**
	 * The lock is held only while the pending buffer is swapped out, so the reader thread can keep
	 * appending while parsing runs.
	 */
	private Iterable<LogMessage> parseEntries() {
		final List<LogMessage> messages = new LinkedList<>();
		try {
			lock.lock();
			if (pendingOutput.length() <= 0)
				return messages;
			// On the first parse the pending builder itself becomes the carry-over; it is replaced
			// just below, so the reader never writes into it again.
			if (partialLine == null)
				partialLine = pendingOutput;
			else
				partialLine.append(pendingOutput);
			pendingOutput = new StringBuilder();
		} finally {
			lock.unlock();
		}
		// Carried text is stored without newlines, so a line that was cut across two chunks is
		// rejoined into one line here.
		BufferedReader read = new BufferedReader(new StringReader(partialLine.toString()));
		StringBuilder builder = new StringBuilder();
		try {
			for (String readLine = read.readLine(); readLine != null; readLine = read.readLine()) {
				String trimmed = readLine.trim();
				// A separator line closes the current object and opens the next one. For example,
				// builder {"a":1 followed by the line },{ parses {"a":1} and leaves the builder
				// holding {.
				if ("},{".equals(trimmed) || ",{".equals(trimmed) || "}{".equals(trimmed)) {
					builder = flushJsonObject(builder, messages);
					builder.append('{');
				} else if ("},".equals(trimmed) || "}".equals(trimmed)) {
					builder = flushJsonObject(builder, messages);
				} else {
					// A leading comma on the first text of an object is dropped so the JSON stays
					// valid.
					if ((builder.length() == 0) && (trimmed.startsWith(",")))
						trimmed = trimmed.substring(1);
					builder.append(trimmed);
				}
			}
		} catch (IOException ioe) {
			final String pLine = partialLine.toString();
			log.errorLazy(() -> "Failed to read a line from " + pLine);
		}
		// Keep the unfinished object for the next call
		partialLine = builder;
		return messages;
	}
	/**
	 * Closes the text with the brace that the delimiter line consumed, parses it, then clears the
	 * builder in place; empty text is returned untouched, and failures are logged and the object
	 * skipped.
	 */
	private StringBuilder flushJsonObject(StringBuilder builder, List<LogMessage> messages) {
		if (builder.length() == 0)
			return builder;
		builder.append('}');
		try {
			final Map<String, Object> parse = (Map<String, Object>) new Gson().fromJson(builder.toString(), Map.class);
			parseJsonEntry(parse, messages, builder.toString());
		} catch (Throwable e) {
			log.errorLazy(() -> "Could not convert json: " + builder + " into a map");
		}
		builder.delete(0, builder.length());
		return builder;
	}
	/**
	 * All four keys must be present; they are checked in order, and checking stops at the first
	 * missing one. A key mapped to null still counts as present.
	 */
	private void parseJsonEntry(Map<String, Object> parse, List<LogMessage> messages, final String json) {
		final LogMessageBuilder builder = LogMessageBuilder.create();
		if (extractField(parse, json, "timestamp", builder::withTime)
				&& extractField(parse, json, "processImagePath", builder::withProcessName)
				&& extractField(parse, json, "processUniqueID", builder::withProcessId)
				&& extractField(parse, json, "eventMessage", builder::withMessage)) {
			final Object processImagePath = parse.get("processImagePath");
			if (processImagePath == null) {
				log.errorLazy(() -> "There is no entry 'processImagePath' in json: " + json);
				return;
			}
			// Example: /usr/libexec/foo splits to "", usr, libexec, foo, which gives foo; a
			// trailing slash adds no element because split drops trailing empty strings.
			final String[] split = processImagePath.toString().split("/");
			String procName = null;
			// Last non-empty path element
			for (int i = split.length - 1; i >= 0 && (procName = split[i]).isEmpty(); i--) {
			}
			// procName stays null only when the split yields no elements, as it does for "/".
			if (procName == null) {
				log.errorLazy(() -> "Could not get the process name from: " + processImagePath);
			} else {
				builder.withSeverity(parse.getOrDefault("messageType", "Info").toString());
				final LogMessage message = builder.withProcessName(procName).withDeviceName("?????").build();
				if (message != null) {
					messages.add(message);
				}
			}
		}
	}
	private boolean extractField(final Map<String, Object> parse, final String json, final String fieldName,
			final ValueSetter func) {
		if (parse.containsKey(fieldName)) {
			final Object object = parse.get(fieldName);
			func.set(object == null ? null : object.toString());
			return true;
		} else {
			log.errorLazy(() -> "There is no entry '" + fieldName + "' in json: " + json);
			return false;
		}
	}
	/**
	 * Appending under the shared lock means parseEntries never swaps the buffer in the middle of
	 * an append.
	 */
	private void appendOutput(final String newMsgs) {
		if (newMsgs == null || newMsgs.isEmpty())
			return;
		Lambdas.runLocked(lock, () -> pendingOutput.append(newMsgs));
	}
}
