package com.torlelin.image.agent.qtpaddin.web;

/**
 * The web automation library was called without a JavaScript context.
 */
public class MAutoLibContextException extends MAutoLibException {
	private static final long serialVersionUID = 1L;

	public MAutoLibContextException(String message) {
		super(message);
	}
}
