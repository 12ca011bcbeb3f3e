/*
 * Holds the raw fields of one log line for LogMessageBuilder; null marks a field never set, and an
 * empty Optional marks one set to null.
 */
package com.torlelin.imagestudio;

import java.util.Optional;

class LogMessageFields {

	Optional<String> time = null;
	Optional<String> deviceName = null;
	Optional<String> processName = null;
	Optional<String> processId = null;
	Optional<String> message = null;
	Optional<String> severity = null;
	boolean testManagerDaemon = false;

	boolean isComplete() {
		if(testManagerDaemon) {
			return false;
		}
		// The non-short-circuit & runs every check, so each missing field is logged, not only the
		// first.
		return 
				checkField(this.time, "mTime") &
				checkField(this.deviceName, "mDeviceName") &
				checkField(this.processName, "mProcessName") &
				checkField(this.processId, "mProcessId") &
				checkField(this.severity, "mSeverity") &
				checkField(this.message, "mMessage")
				;
	}
	
	private static boolean checkField(Optional<String> strOpt, String name) {
		if(strOpt != null) {
			return true;
		} else {
			LogMessageBuilder.log.errorLazy(() -> 
				"There is an uninitialized field " + name +
				" to create an instance of LogMessage");
			return false;
		}
	}

}
