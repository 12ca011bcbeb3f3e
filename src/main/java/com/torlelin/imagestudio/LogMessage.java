/*
 * Immutable log line: the formatted text plus a numeric severity, with toString giving just the
 * text, and one shared empty instance of severity 0.
 */
package com.torlelin.imagestudio;

public class LogMessage {
	private static final LogMessage EMPTY = new LogMessage("", 0); 
	private final int severity;
	private final String message;

	public LogMessage(String message, int severity) {
		this.message = message;
		this.severity = severity;
	}
	
	public String toString() {
		return message;
	}
	
	public String getMessage() {
		return message;
	}
	
	public int getSeverity() {
		return severity;
	}
	
	public static LogMessage empty() {
		return EMPTY;
	}
	
}
