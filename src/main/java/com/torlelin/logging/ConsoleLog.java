/*
 * Writes each log call as a line of the form "[name] time : message". Trace, debug and info go to
 * System.out; warn, error and fatal go to System.err. Every level reports enabled, and the
 * throwable variants print the stack trace to System.err after the message.
 */
package com.torlelin.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

class ConsoleLog extends AbstractLambdaLogger {
	/**
	 * In this pattern MM is the month, not minutes. SimpleDateFormat is not thread safe, so every
	 * use of it goes through the synchronized date() method.
	 */
	private static final SimpleDateFormat dateFormat
		= new SimpleDateFormat("HH-MM-ss:SSS");

	private final String name;
	
	ConsoleLog(final String name) {
		this.name
			= name;
	}
	
	@Override
	public boolean isTraceEnabled() {
		return true;
	}
	
	@Override
	public synchronized void trace(Object string) {
		System.out.println("[" + name + "] " + date() + " : " + String.valueOf(string));
	}

	@Override
	public synchronized void trace(Object string, Throwable thrwbl) {
		this.trace(string);
		thrwbl.printStackTrace(System.err);
	}
	
	@Override
	public boolean isDebugEnabled() {
		return true;
	}

	@Override
	public void debug(Object string) {
		this.trace(String.valueOf(string));
	}

	@Override
	public void debug(Object string, Throwable thrwbl) {
		this.trace(String.valueOf(string), thrwbl);
	}

	@Override
	public boolean isInfoEnabled() {
		return true;
	}
	
	@Override
	public void info(Object string) {
		this.trace(String.valueOf(string));
	}

	@Override
	public void info(Object string, Throwable thrwbl) {
		this.trace(String.valueOf(string), thrwbl);
	}
	
	@Override
	public void warn(Object string) {
		// Warnings share error's stream and format, and nothing in the line marks them as
		// warnings.
		this.error(String.valueOf(string));
	}

	@Override
	public void warn(Object string, Throwable thrwbl) {
		this.error(String.valueOf(string), thrwbl);
	}
	
	@Override
	public void error(Object string) {
		System.err.println("[" + name + "] " + date() + " : " + String.valueOf(string));
	}

	@Override
	public void error(Object string, Throwable thrwbl) {
		this.error(string);
		thrwbl.printStackTrace(System.err);
	}
		
	@Override
	public void fatal(Object string) {
		this.error(string);
	}

	@Override
	public void fatal(Object string, Throwable thrwbl) {
		this.error(string, thrwbl);
	}
	
	private static synchronized String date() {
		return dateFormat.format(new Date());
	}
}
