package com.torlelin.image.agent.iphone;

import ch.ethz.ssh2.InteractiveCallback;

/**
 * Answers the server's keyboard-interactive prompts with the terminal's password.
 */
public class SshInteractiveCallback implements InteractiveCallback {
	private final SshTerminal terminal;

	public SshInteractiveCallback(SshTerminal terminal) {
		this.terminal = terminal;
	}

	@Override
	public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt,
			boolean[] echo) {
		String[] replies = new String[numPrompts];
		for (int i = 0; i < numPrompts; i++)
			replies[i] = terminal.password;
		return replies;
	}
}
