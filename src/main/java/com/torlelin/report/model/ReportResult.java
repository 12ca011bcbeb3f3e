/*
 * Holds one step's result for report templates: its title and description, screenshot paths and
 * links, an attached file link, result data, debug properties, group start/stop flags, an optional
 * parameter list, and aggregate step statistics. The constructor creates an empty ResultData and
 * ResultDebugProperties, so these getters return non-null until a setter replaces them.
 * addStepStats adds to the totals, and getParamsMap turns the parameter list into a name-to-value
 * map.
 */
package com.torlelin.report.model;

import com.torlelin.imagestudio.commands.Parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ReportResult extends ReportBase {

	private String title;
	private String titleDesc;
	private String screenshotPath;
	private String secondScreenshotPath;

	private ResultData resultData;
	private String fileLinkPath;
	private String fileLinkTitle;
	private ResultDebugProperties resultDebugProperties;
	/**
	 * All three flags start as false until set.
	 */
	private boolean containVideo = false;
	private boolean isStartGroupStep = false;
	private boolean isStopGroupStep = false;
	private String stepIndex;
	/**
	 * The totals have no setters; only addStepStats changes them, and they only grow.
	 */
	private double totalTime;
	private int stepsCount;
	private int stepsPassedCount;

	/**
	 * Links stay null until set, separately from the screenshot paths.
	 */
	private String linkToScreenshot = null;
	private String linkToSecondScreenshot = null;

	private List<Parameter> params;


	public ReportResult() {
		this.totalTime = 0;
		this.stepsCount = 0;
		this.stepsPassedCount = 0;
		resultData = new ResultData();
		resultDebugProperties = new ResultDebugProperties();
		// A null list means no parameters were given; setParams with an empty list makes
		// isAvailableParams true.
		params = null;
	}

	/**
	 * Only the exact string "true" counts as passed, so "TRUE" or null does not. For example,
	 * (1.5, "true") followed by (2.0, "false") gives stepsCount 2, totalTime 3.5 and
	 * stepsPassedCount 1.
	 */
	public void addStepStats(double timeInSeconds,
			String result) {
		this.stepsCount++;
		this.totalTime += timeInSeconds;
		if ("true".equals(result)) {
			this.stepsPassedCount++;
		}

	}
	
	public Map<String, String> getParamsMap() {
		// Each call builds a new map, so edits to it do not reach params. Collectors.toMap throws
		// IllegalStateException when two parameters share a name, and NullPointerException when a
		// value is null.
		return params == null ? new HashMap<>() : params.stream()
				.collect(Collectors.toMap(p -> p.getName(), p -> p.getValue()));
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitleDesc() {
		return titleDesc;
	}

	public void setTitleDesc(String titleDesc) {
		this.titleDesc = titleDesc;
	}

	public String getScreenshotPath() {
		return screenshotPath;
	}

	public void setScreenshotPath(String screenshotPath) {
		this.screenshotPath = screenshotPath;
	}

	public String getLinkToScreenshot() {
		return linkToScreenshot;
	}

	public void setLinkToScreenshot(String linkToScreenshot) {
		this.linkToScreenshot = linkToScreenshot;
	}

	public ResultData getResultData() {
		return resultData;
	}

	public void setResultData(ResultData resultData) {
		this.resultData = resultData;
	}

	public ResultDebugProperties getResultDebugProperties() {
		return resultDebugProperties;
	}

	public void setResultDebugProperties(
			ResultDebugProperties resultDebugProperties) {
		this.resultDebugProperties = resultDebugProperties;
	}

	/**
	 * @return the fileLinkPath
	 */
	public String getFileLinkPath() {
		return fileLinkPath;
	}

	/**
	 * @param fileLinkPath
	 *            the fileLinkPath to set
	 */
	public void setFileLinkPath(String fileLinkPath) {
		this.fileLinkPath = fileLinkPath;
	}

	/**
	 * @return the fileLinkTitle
	 */
	public String getFileLinkTitle() {
		return fileLinkTitle;
	}

	/**
	 * @param fileLinkTitle
	 *            the fileLinkTitle to set
	 */
	public void setFileLinkTitle(String fileLinkTitle) {
		this.fileLinkTitle = fileLinkTitle;
	}

	public String getSecondScreenshotPath() {
		return secondScreenshotPath;
	}

	public void setSecondScreenshotPath(String secondScreenshotPath) {
		this.secondScreenshotPath = secondScreenshotPath;
	}

	public String getLinkToSecondScreenshot() {
		return linkToSecondScreenshot;
	}

	public void setLinkToSecondScreenshot(String linkToSecondScreenshot) {
		this.linkToSecondScreenshot = linkToSecondScreenshot;
	}

	public boolean isContainVideo() {
		return containVideo;
	}

	public void setContainVideo(boolean containVideo) {
		this.containVideo = containVideo;
	}

	public boolean isStartGroupStep() {
		return isStartGroupStep;
	}

	public void setStartGroupStep(boolean isStartGroupStep) {
		this.isStartGroupStep = isStartGroupStep;
	}

	public boolean isStopGroupStep() {
		return isStopGroupStep;
	}

	public void setStopGroupStep(boolean isStopGroupStep) {
		this.isStopGroupStep = isStopGroupStep;
	}

	public String getStepIndex() {
		return stepIndex;
	}

	public void setStepIndex(String stepIndex) {
		this.stepIndex = stepIndex;
	}
	public List<Parameter> getParams() {
		return params;
	}

	public void setParams(List<Parameter> params) {
		this.params = params;
	}

	public double getTotalTime() {
		return totalTime;
	}

	public int getStepsCount() {
		return stepsCount;
	}

	public int getStepsPassedCount() {
		return stepsPassedCount;
	}
	
	public void sort(){
		// Delegates to the debug properties, so this throws NullPointerException if
		// setResultDebugProperties was given null.
		resultDebugProperties.sort();
	}
	
	public boolean isAvailableParams(){
		return params != null;
	}

	@Override
	public String toString() {
		// Covers title, titleDesc, screenshotPath, resultData and resultDebugProperties plus
		// ReportBase's text; the other fields are left out.
		return "ReportResult [title=" + title + ", titleDesc=" + titleDesc
				+ ", screenshotPath=" + screenshotPath + ", resultData="
				+ resultData + ", resultDebugProperties="
				+ resultDebugProperties + ", toString()=" + super.toString()
				+ "]";
	}
	
}
