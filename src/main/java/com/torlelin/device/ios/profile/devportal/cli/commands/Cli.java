/*
 * Entry point of the command-line tool: it initializes configuration and logging, builds the
 * command named by the first argument, runs it, and turns the outcome into a process exit code.
 * Each exception type maps to its own Status code and printout, and the success code is used only
 * when the command returns normally.
 */
package com.torlelin.device.ios.profile.devportal.cli.commands;

import com.beust.jcommander.ParameterException;
import com.torlelin.device.ios.profile.devportal.cli.config.Configuration;

import java.security.InvalidParameterException;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public final class Cli {

	private static Logger _log = Logger.getLogger(Cli.class);

	public static final String VERSION = initVersion();

	public static final String PRODUCT_NAME = "xdef";
	
	public static void main(String[] args) {

		Configuration.getInstance().initialize(PRODUCT_NAME);

		Command command = null;
		try {

			// the timeout is rethrown undeclared by the command; this lets its catch below compile
			if (false) {
				throw (TimeoutException) null;
			}

			// A missing first argument, or a name that COMMANDS does not recognize, is reported as
			// an invalid command and followed by the help text.
			if (emptyParamas(args)) {
				throw new UnSupportedCommandException();
			}

			command = Command.create(args[0]);
			command.performCommand(args);

		} catch (UnSupportedCommandException e) {
			handleInvalidCommand();
			System.exit(Status.ERR_INVALID_COMMAND.getCode());

		} catch (ParameterException | InvalidParameterException e) {
			PrintOuts.printParameterException(command, e);
			System.exit(Status.ERR_INVALID_PARAMETER.getCode());

		} catch (TimeoutException e) {
			PrintOuts.printTimeOutException(command, e);
			System.exit(Status.ERR_TIMEOUT.getCode());

		} catch (Exception e) {
			PrintOuts.printException(command, e);
			System.exit(Status.ERR_OPERATION_FAILED.getCode());
		}

		System.exit(Status.SUCCESS.getCode());
	}

	private static boolean emptyParamas(String[] args) {
		return (args == null || args.length == 0 || COMMANDS.find(args[0]) == COMMANDS.NOT_SUPPORTED);
	}

	private static void handleInvalidCommand() {
		_log.error(Status.ERR_INVALID_COMMAND.getDescription());
		PrintOuts.printHelp();
	}

	/**
	 * The version comes from the jar manifest's Implementation-Version, so running from unpacked
	 * classes yields the fallback text.
	 */
	private static String initVersion() {
		String version = Cli.class.getPackage().getImplementationVersion();
		return version == null ? "unknown version" : version;
	}

}
