/*
 * A named thread that, when started, delivers one command's executionStarted callback to one
 * listener.
 */
package com.torlelin.image.deviceactions.analyzer;

class ListenerThread extends Thread {

	final CommandListener listener;
	final AnalyzerCommand command;
	final ActionAnalyzer owner;

	ListenerThread(ActionAnalyzer owner, String name, CommandListener listener, AnalyzerCommand command) {
		super(name);
		this.owner = owner;
		this.listener = listener;
		this.command = command;
	}

	@Override
	public void run() {
		this.listener.executionStarted(command);
	}

}
