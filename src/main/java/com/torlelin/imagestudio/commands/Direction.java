/*
 * Names five directions and looks them up from text, either as an Optional that matches only
 * lowercase input, or case-insensitively, throwing IllegalArgumentException when none fits.
 */
package com.torlelin.imagestudio.commands;

import java.util.Arrays;
import java.util.Optional;

public enum Direction {
	Up, Down, Left, Right, Inside;

	public static Optional<Direction> valueOfIgnoringCase(String direction) {
		return Arrays.asList(values()).stream().filter(e -> e.toString().toLowerCase().equals(direction)).findFirst();
	}

	public static Direction valueOfIgnoringCaseOrThrow(String direction) {
		return Arrays.asList(Direction.values()).stream()
				.filter(e -> e.toString().equalsIgnoreCase(direction))
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException(direction + " is not a valid direction"));
	}
}
