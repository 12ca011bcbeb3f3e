/*
 * Runs one command's prepare/execute attempts on its own thread, then records SUCCESS and notifies
 * the command's monitors.
 */
package com.torlelin.image.deviceactions.analyzer;

class CommandThread extends Thread {
	final AnalyzerCommand command;

	CommandThread(AnalyzerCommand command) {
		this.command = command;
		// Starting from the constructor lets AnalyzerCommand.execute join the thread right after
		// creating it.
		this.start();
	}

	@Override
	public void run() {
		// A new attempt runs only while success is false; an ignored failure is still retried.
		for (int numOfAttempt = 0; numOfAttempt < AnalyzerCommand.MAX_ATTEMPTS && !command.success; numOfAttempt++) {
			// Prepare
			command.prepared = false;
			try {
				command.prepare(null);
				command.prepared = true;
			} catch (CommandIgnoredException e) {
				command.results.put(ActionResultStatus.PREPARE_EXCEPTION, e);
				command.ignored = true;
			} catch (Exception e) {
				command.results.put(ActionResultStatus.PREPARE_EXCEPTION, e);
			}

			// Execute
			if (command.prepared) {
				try {
					command.success = command.internalExecute();
				} catch (CommandIgnoredException e) {
					command.results.put(ActionResultStatus.EXECUTION_EXCEPTION, e);
					command.success = false;
					command.ignored = true;
				} catch (Exception e) {
					command.results.put(ActionResultStatus.EXECUTION_EXCEPTION, e);
					command.success = false;
				}
			}
		}

		command.results.put(ActionResultStatus.SUCCESS, command.success);
		command.notifyMonitors();	
	}
}
