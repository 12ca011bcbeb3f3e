package com.torlelin.image.deviceactions;

import com.torlelin.image.deviceactions.actions.AtomicAction;

import java.util.ArrayList;

/**
 * Thrown when a list of atomic actions can not be aggregated into one action.
 */
public class AggregationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AggregationException(String message, Throwable cause, ArrayList<AtomicAction> actions) {
		super(message, cause);
	}
}
