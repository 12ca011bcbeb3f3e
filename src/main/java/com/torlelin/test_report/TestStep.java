/*
 * Represents one executed command as a node in a report's step tree, holding its timing,
 * arguments, result map, pass/fail flag, optional screenshot file and stack trace. The full
 * constructor attaches the new step to its parent, or to the report's root when none is given, and
 * derives a dotted number from the parent's number and its position. The getters turn this data
 * into strings and pairs for the report template.
 */
package com.torlelin.test_report;

import com.torlelin.utils.DontObfuscate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

@DontObfuscate
public class TestStep {

	private TestReport testReport;


	private Long startTime;
	private Long endTime;
	private String commandName;
	private Map<String,String> arguments;
	private Map<String, Object> result;
	private Boolean success;
	private String imageFilename;
	private List<TestStep> childSteps;
	private String stepNumber;
	private TestStep parentStep;
	private String trace;
	
	
	/**
	 * Creates the root form: no parent and a null step number, so isRoot is true and its children
	 * get plain numbers.
	 */
	public TestStep(TestReport testReport) {
		this.testReport = testReport;
		this.childSteps = new ArrayList<TestStep>();
		this.stepNumber = null;
	}
		
	public TestStep (TestReport testReport, TestStep parentStep, Long startTime, Long endTime, String commandName, Map<String, String> arguments, Map<String, Object> result, Boolean success, Exception e, byte[] imageData) {
		this.testReport = testReport;
		this.startTime = startTime;
		this.endTime = endTime;
		this.commandName = commandName;
		this.arguments = arguments;
		this.result = result;
		this.success = success;
		// The screenshot is written into the report folder before the step joins the tree;
		// imageFilename stays null when no data is given or the write fails.
		this.imageFilename = storeScreenshotAsFile(imageData, testReport.getTestReportTargetFolderPath());
		this.childSteps = new ArrayList<TestStep>();
		if (parentStep == null) {
			parentStep = testReport.getRootStep(); 
		}
		this.parentStep = parentStep;
		
		int stepNum = parentStep.addChild(this);
		// addChild returns the new child count, so numbering starts at 1: the second child of step
		// "1" becomes "1.2", while children of the root get "1", "2".
		this.stepNumber = parentStep.stepNumber == null ? stepNum+"" : parentStep.stepNumber + "."+stepNum;
		// The stack trace is kept as text so getArgumentList can show it later.
		if (e != null) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			this.trace = sw.toString(); 
		}

	}
	
	public int addChild(TestStep step) {
		this.childSteps.add(step);
		return this.childSteps.size();
	}
	
	public List<TestStep> getChildSteps() {
		return this.childSteps;
	}

	public String getStepNumber() {
		return stepNumber;
	}
	
	public Long getDuration() {
		if (this.startTime != null && this.endTime != null) {
			return this.endTime - this.startTime;
		}
		return null;
	}
	
	private String storeScreenshotAsFile(byte[] imageData, String testReportTargetFolderPath) {
		if (imageData == null) {
			return null;
		}
		// store image to file

		long imageNumber = System.currentTimeMillis();
		// The name comes from the current time in milliseconds, giving a file such as
		// image<millis>.jpg in the report folder.
		String imageFilename = "image" + imageNumber + ".jpg";
		
		try {
	        FileOutputStream fos = new FileOutputStream(testReportTargetFolderPath+File.separator+imageFilename);
	        fos.write(imageData);
	        fos.close();
		} catch (IOException e) {
			return null;
		}

		return imageFilename;
	}
	
	public boolean isRoot() {
		return this.parentStep == null;
	}
	
	
	public Long getStartTime() {
		return startTime;
	}

	public Long getEndTime() {
		return endTime;
	}

	public String getCommandName() {
		return commandName;
	}

	public Map<String, String> getArguments() {
		return arguments;
	}

	public Boolean getSuccess() {
		return success;
	}

	public String getImageFilename() {
		return imageFilename;
	}

	/**
	 * success is unboxed here and in the next three getters, so a step with null success, such as
	 * the root, throws NullPointerException.
	 */
	public String getBadge() {
		return success?"success":"failed";
	}
	
	public String getStatusIcon() {
		return success?"glyphicon-ok":"glyphicon-remove";
	}

	public String getResult() {
		return success?"Passed":"Failed";
	}

	public String getPanelType() {
		return success?"success":"danger";
	}

	/**
	 * Argument pairs come in the map's iteration order, followed by one "trace" pair when an
	 * exception was recorded.
	 */
	public List<Pair<String, String>> getArgumentList() {
		List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
		if (arguments != null) {
			for (String key : arguments.keySet()) {
				result.add(new Pair<String, String>(key, arguments.get(key)));
			}
		}
		if (trace != null) {
			result.add(new Pair<String, String>("trace", trace));
		}
		return result;
	}

	public List<Pair<String, String>> getResultAsList() {
		List<Pair<String, String>> mylist = new ArrayList<Pair<String, String>>();
		if (result != null) {
			for (String key : result.keySet()) {
				// String.valueOf turns a null value into the text "null".
				mylist.add(new Pair<String, String>(key, String.valueOf(result.get(key))));
			}
		}
		
		return mylist;
	}
	
	
}
