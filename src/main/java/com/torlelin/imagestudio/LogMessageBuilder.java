/*
 * Collects one log line's fields through chained with* calls, and build turns them into a
 * LogMessage. build then clears the fields so the same builder can take the next line. Text
 * severities map to numbers through toSeverity, and the number of the last built line is kept for
 * getLastSeverity. Lines from the process named testmanagerd produce null instead of a message.
 */
package com.torlelin.imagestudio;

import com.torlelin.logging.AbstractLambdaLogger;

import java.util.Optional;

public class LogMessageBuilder {
	static final AbstractLambdaLogger log = AbstractLambdaLogger.getLogger(LogMessageBuilder.class);
	/**
	 * toSeverity("") falls through to the default, so this is 4, which getLastSeverity returns
	 * before any line is built.
	 */
	private final static int defaultSeverity =  toSeverity("");
	
	private LogMessageFields fields = new LogMessageFields();
	private int lastSeverity = defaultSeverity;
	
	private LogMessageBuilder() {
	}
	
	public LogMessageBuilder withTime(String time) {
		fields.time = Optional.ofNullable(time);
		return this;
	}
	
	public LogMessageBuilder withDeviceName(String deviceName) {
		fields.deviceName = Optional.ofNullable(deviceName);
		return this;
	}
	
	public LogMessageBuilder withProcessName(String processName) {
		// Exact, case-sensitive match; the name is then not stored, and build yields null.
		if("testmanagerd".equals(processName)) {
			fields.testManagerDaemon = true;
		} else {
			fields.processName = Optional.ofNullable(processName);
		}
		return this;
	}

	public LogMessageBuilder withProcessId(String processId) {
		fields.processId = Optional.ofNullable(processId);
		return this;
	}

	public LogMessageBuilder withSeverity(String severity) {
		fields.severity = Optional.ofNullable(severity);
		return this;
	}

	public LogMessageBuilder withMessage(String message) {
		fields.message = Optional.ofNullable(message);
		return this;
	}

	public int getLastSeverity() {
		return lastSeverity;
	}
	

	/**
	 * build returns null if the line comes from the test manager daemon
	 * @return LogMessage instance if line is relevant or null
	 */
	public LogMessage build() {
		LogMessage ret;
		if(fields.testManagerDaemon) {
			// filtering out lines from the test manager daemon process
			ret = null;
		} else {
			// formatting the collected fields into a single line
			fields.isComplete();
			// Every field except the device name is read with get, so each must have been set to a
			// non-null value. E.g. time 10:00:01, severity Error, process app, id 42 and message
			// boom give "10:00:01: E/app(42):boom" with severity 6.
			StringBuffer sb = new StringBuffer();
			sb.append(fields.time.get()).append(": ");
			sb.append(fields.severity.get().subSequence(0, 1));
			sb.append("/").append(fields.processName.get());
			sb.append("(").append(fields.processId.get()).append("):");
			sb.append(fields.message.get());
			
			ret = new LogMessage(sb.toString(), lastSeverity = toSeverity(fields.severity.get()));
		}

		fields = new LogMessageFields();

		return ret;
	}
	
	/**
	 * Case-insensitive: emergency, alert and critical give 7, error 6, warning 5, debug 3; notice,
	 * info, release and any unknown text give 4.
	 */
	private static int toSeverity(String sev) {
		if(sev.equalsIgnoreCase("emergency") || sev.equalsIgnoreCase("alert") || sev.equalsIgnoreCase("critical"))
			return 7;
		
		if(sev.equalsIgnoreCase("error"))
			return 6;

		if(sev.equalsIgnoreCase("worning") || sev.equalsIgnoreCase("warning"))
			return 5;

		if(sev.equalsIgnoreCase("notice") || sev.equalsIgnoreCase("info") || sev.equalsIgnoreCase("release"))
			return 4;

		if(sev.equalsIgnoreCase("debug"))
			return 3;
		
		return 4;
	}
	
	public static LogMessageBuilder create() {
		return new LogMessageBuilder();
	}


}
