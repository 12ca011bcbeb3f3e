package com.torlelin.image.agent.qtpaddin.web;

/**
 * The page gave no answer, an answer that could not be read, or the script's own error message.
 */
public class MAutoLibResponseException extends MAutoLibException {
	private static final long serialVersionUID = 1L;

	public MAutoLibResponseException(String message) {
		super(message);
	}
}
