package com.torlelin.k.util;

import org.apache.commons.lang.time.StopWatch;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Stopwatch that only does real work when the given level would actually be logged. Otherwise
 * every call does nothing and getTime returns 0.
 */
public class LogStopWatch {

    private StopWatch stopWatch = null;
	private Logger log;
	private Level level;

	public LogStopWatch(Logger log, Level level) {
		Level effectiveLevel = log.getEffectiveLevel();
		// log4j levels compare by severity. For example, with an effective level of INFO, a WARN
		// watch is active and a DEBUG watch is not.
		if (null != effectiveLevel && level.isGreaterOrEqual(effectiveLevel)) {
			stopWatch = new StopWatch();
			this.log = log;
			this.level = level;
		}
	}

	public LogStopWatch start() {
		if (null != stopWatch) {
			stopWatch.start();
		}
		return this;
	}

	public LogStopWatch stop() {
		if (null != stopWatch) {
			stopWatch.stop();
		}
		return this;
	}

	public long getTime() {
		// An inactive watch reports 0 ms, so "%d" is replaced by 0.
		return stopWatch == null ? 0 : stopWatch.getTime();
	}


	/**
	 * Returns this fluent instance so that 'logElapsed' method can be called again.
	 * 
	 * If message parameter string includes "%d" format specifier, it is replaced by total milliseconds of elapsed time.
	 * 
	 * @param message
	 * @return this fluent instance for logElapsed to be called multiple times.
	 */
	public LogStopWatch logElapsed(String message) {
		if (null != stopWatch && null != message) {
			// Every "%d" is replaced literally by the elapsed milliseconds. This is plain text
			// substitution, not String.format, so other format specifiers stay as they are.
			message = message.replace("%d", Long.toString(getTime()));
			log.log(level, message);
		}
		return this;
	}
	/**
	 * Stops the watch and logs the message.
	 * Returns this fluent instance so that 'logElapsed' method can be called again.
	 * 
	 * If message parameter string includes "%d" format specifier, it is replaced by total milliseconds of elapsed time.
	 * 
	 * @param message
	 * @return this fluent instance for logElapsed to be called multiple times.
	 */
	public LogStopWatch stopAndLog(String message) {
		// StopWatch.stop throws if the watch is not running, so this method must follow start.
		stop();
		return logElapsed(message);
	}
}
