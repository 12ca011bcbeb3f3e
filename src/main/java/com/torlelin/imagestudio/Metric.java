package com.torlelin.imagestudio;

/**
 * One measured value.
 */
public class Metric {
	private final double value;

	public Metric(double value) {
		this.value = value;
	}

	public double getValue() {
		return value;
	}
}
