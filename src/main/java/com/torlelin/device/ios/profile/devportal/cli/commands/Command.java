/*
 * Base class of the CLI commands. performCommand fixes the order of every run: store the args, let
 * the subclass parse them into its fields, switch to verbose logging on -v, validate, then run act
 * directly or on a worker thread bounded by -timeout, and finally log completion and call onFinish
 * even on failure. The static helpers turn bad input into InvalidParameterException, which Cli
 * reports as an invalid parameter.
 */
package com.torlelin.device.ios.profile.devportal.cli.commands;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.torlelin.device.ios.profile.devportal.cli.config.CliUtils;
import com.torlelin.device.ios.profile.devportal.cli.config.Configuration;

import java.security.InvalidParameterException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class Command {

	private static Logger _log = Logger.getLogger(Command.class);

	/**
	 * Subclasses register themselves on this parser, so the -v and -timeout fields declared here
	 * are filled together with the subclass's own parameters.
	 */
	JCommander commander = new JCommander();

	@Parameter(names = "-v", description = "Verbose")
	boolean verbose = false;

	@Parameter(names = "-timeout", description = "timeoutInSec")
	long timeout = 0;
	
	private String[] args = null;
	
	public abstract void act();
	
	public abstract String getOperationString();
	
	public abstract String getFailureString();

	public abstract void parseParamas();

	public abstract void validateParamas();

	public void setArgs(String[] args) {
		this.args = args;
	}
	
	public String[] getArgs() {
		return args;
	}
	
	public void performCommand(String[] args) {
		
		setArgs(args);

		parseParamas();

		// -v is known only after parsing, so verbose logging is switched on here, reusing the log
		// path Configuration set at startup.
		if (verbose) {
			CliUtils.configureLogging(Configuration.getInstance().getLogPath(), true);
		}

		validateParamas();

		_log.info("Started " + getOperationString());

		try {

			if (timeout > 0) {
				actWithTimeout();
			} else {
				// Only zero or negative values reach this branch; zero means no limit, while a
				// negative value is rejected before act runs.
				validateTimeout(timeout);
				act();
			}

		} finally {
			_log.info("Finished " + getOperationString());
			onFinish();
		}
	}

	@SneakyThrows
	private void actWithTimeout() {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<?> future = executor.submit(new ActTask(this));
		try {

			// A timed-out run is cancelled with interruption and the TimeoutException is rethrown
			// unchecked so Cli can map it to its timeout status; a failure inside act surfaces
			// from get as an ExecutionException.
			future.get(timeout, TimeUnit.SECONDS);

		} catch (TimeoutException ex) {
			future.cancel(true);
			throw ex;
		}
		executor.shutdownNow();
	}

	public void onFinish() {
		// default
	}

	public static void validateTimeout(long timeout) {
		if (timeout < 0) {
			throw new InvalidParameterException("Timeout is not a valid number: " + timeout);
		}
	}

	public static void validateUdid(String udid) {

		if (udid == null || udid.isEmpty()) {
			throw new InvalidParameterException("Device UDID (serial number) is empty");
		}

		// Example: 00008030ABC passes, while a UDID containing a hyphen or a space fails here.
		if (!StringUtils.isAlphanumeric(udid)) {
			throw new InvalidParameterException("Device UDID has non alphanumeric characters");
		}

	}
	
	public static void validateNullOrEmpty(String str, String errorMessage) {
		if (str == null || str.isEmpty()) {
			throw new InvalidParameterException(errorMessage);
		}
	}

	public static Command create(String command) {

		Command commandParser = null;

		// Unrecognized names fall through to UnSupportedCommand instead of returning null.
		switch (COMMANDS.find(command)) {

		case VERSION:
			commandParser = new VersionCommand();
			break;

		case HELP:
			commandParser = new HelpCommand();
			break;

		case LOG_PATH:
			commandParser = new LogsPathCommand();
			break;
			
		case LIST_Teams:
			commandParser = new ListTeamsCommand();
			break;

		case CREATE_P12:
			commandParser = new P12Command();
			break;
			
		case PROFILE:
			commandParser = new ProfileCommand();
			break;
			
		case DEF:
			commandParser = new DefCommand();
			break;
			
		default:
			commandParser = new UnSupportedCommand();
			break;
		}

		return commandParser;
	}

}
