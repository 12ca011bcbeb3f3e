package com.torlelin.report.model;

/**
 * The description of one report step.
 */
public class ResultData {
	private String description;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return "ResultData [description=" + description + "]";
	}
}
