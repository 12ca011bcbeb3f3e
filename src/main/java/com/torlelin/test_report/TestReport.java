/*
 * Builds an HTML report for one test run by collecting a tree of TestStep objects under a hidden
 * root step and rendering them through a Velocity template. The constructor prepares the output
 * folder and points the Velocity file loader at that same folder. startTest and endTest record
 * wall-clock times, and setSuccess holds one pass/fail flag for the whole run. generateReport
 * first copies the bundled stylesheets, scripts, fonts, images and the index.html.tpl template
 * from the classpath into the folder. It then renders index.html with this object exposed to the
 * template as "report", so the template reads the public getters here.
 */
package com.torlelin.test_report;

import com.torlelin.utils.DontObfuscate;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

@DontObfuscate
public class TestReport {

	private static final Logger log = Logger.getLogger(TestReport.class);

	/**
	 * Hidden root of the step tree; it has no parent and a null step number, so its children are
	 * numbered 1, 2, ... and it is left out of getSteps.
	 */
	private TestStep rootStep;
	private String resourcesPath;
	private VelocityEngine velocityEngine = null;
	private VelocityContext velocityContext;
	private Long testStartTime;
	private Long testEndTime;
	private String testName;
	private Map<String, String> testParameters;
	private boolean success;
	private String testReportTargetFolderPath;
	private long lastImageNumber = 0;
	
	public TestReport(String testName, Map<String, String>testParameters, String testReportTargetFolderPath, String resourcesPath) {
		this.resourcesPath = resourcesPath;
		this.testParameters = testParameters;
		try {
			velocityEngine = new VelocityEngine();
			// Templates are loaded from the report folder itself, which is why generateReport
			// copies index.html.tpl there before asking for it.
			velocityEngine.setProperty("file.resource.loader.path", testReportTargetFolderPath);
			velocityEngine.init();
		} catch (Exception e) {
			log.error("Could not init velocity engine",e);
		}

		this.testName = testName;
		// The run counts as passed until setSuccess(false) is called.
		this.success = true;
		this.rootStep = new TestStep(this);
        this.testReportTargetFolderPath = testReportTargetFolderPath;
        File testReportTargetFolderDirectory = new File(this.testReportTargetFolderPath);

        if (!testReportTargetFolderDirectory.exists()) {
            try {
            	testReportTargetFolderDirectory.mkdirs();
            } catch (Exception ex) {
                throw new RuntimeException("Can not set create test report base directory:" +
                        this.testReportTargetFolderPath + ". Exception: " + ex.getMessage());
            }
        }
	}
	
	public void startTest() {
		this.testStartTime = System.currentTimeMillis();
	}
	
	public void endTest () {
		this.testEndTime = System.currentTimeMillis();
	}
	
	public void setSuccess(boolean success) {
		this.success = success;
	}
	
	/**
	 * A null parent attaches the step directly under the hidden root.
	 */
	public void addStep(TestStep parentStep, TestStep newStep) {
		if (parentStep == null) {
			parentStep = rootStep;
		}
		parentStep.addChild(newStep);
	}
	
	public TestStep getRootStep() {
		return this.rootStep;
	}
	
	
	public String getTestReportTargetFolderPath() {
		return testReportTargetFolderPath;
	}
	
	/**
	 * Flattens the tree depth-first in pre-order, skipping the root: a root with children 1 (which
	 * has child 1.1) and 2 yields [1, 1.1, 2].
	 */
	public List<TestStep> getSteps() {
		List<TestStep> steps = new ArrayList<TestStep>();
		addStepsToList(steps, rootStep);
		return steps;
	}
	
	public int getNumberOfSteps() {
		return getSteps().size();
	}

	private static void addStepsToList(List<TestStep> steps, TestStep step) {
		if (!step.isRoot()) {
			steps.add(step);
		}
		for (TestStep childStep: step.getChildSteps()) {
			addStepsToList(steps, childStep);
		}
	}
	
	public String getTestName() {
		return testName;
	}

	public Map<String, String> getParameters() {
		return testParameters;
	}

	/**
	 * The badge, result and panel values below come from the report-wide success flag, not from
	 * the last step's own status.
	 */
	public String getLastStepBadge() {
		return success?"success":"failed";
	}

	public String getLastStepResult() {
		return success?"Passed":"Failed";
	}
	
	public String getLastStepPanel() {
		return success?"success":"danger";
	}
	
	/**
	 * With no steps the list is empty and get(-1) throws IndexOutOfBoundsException; the same holds
	 * for getLastStepNumber.
	 */
	public String getLastStepImageFilename() {
		List<TestStep> steps = getSteps();
		TestStep step = steps.get(steps.size()-1); 
		return step.getImageFilename();
	}

	public String getLastStepNumber() {
		List<TestStep> steps = getSteps();
		TestStep step = steps.get(steps.size()-1); 
		return step.getStepNumber();
	}

	
	public String getTimeZone() {
		return Calendar.getInstance().getTimeZone().getDisplayName();
	}
	
	/**
	 * testStartTime is a Long, which SimpleDateFormat formats as epoch milliseconds; calling this
	 * before startTest passes null and fails.
	 */
	public String getStartTime() {
		return new SimpleDateFormat("dd-MM-yyyy hh:mm:ss").format(testStartTime);
	}
	
	public String getEndTime() {
		return new SimpleDateFormat("dd-MM-yyyy hh:mm:ss").format(testEndTime);
	}
	
	public String getStatusIcon() {
		return success?"glyphicon-ok":"glyphicon-remove";
	}
	
	/**
	 * Integer division drops the remainder, so 3999 ms gives "3 seconds"; both times must be set
	 * or unboxing throws NullPointerException.
	 */
	public String getTotalTimeInSeconds() {
		long duration = (testEndTime-testStartTime) / 1000;
		return duration + " seconds";
	}
	
	
	private long getLastImageNumber() {
		return lastImageNumber;
	}
	
	private void setLastImageNumber(long lastImageNumber) {
		this.lastImageNumber =  lastImageNumber;
	}
	
	/**
	 * Unlike getTotalTimeInSeconds, this returns null instead of failing when either time is
	 * missing.
	 */
	public Long getDuration() {
		if (this.testStartTime != null && this.testEndTime != null) {
			return this.testEndTime - this.testStartTime;
		}
		return null;
	}

	/**
	 * Returns the absolute path of the written index.html, or null if loading, writing or merging
	 * threw; the error is only logged.
	 */
	public String generateReport () {
		// Must run before getTemplate, since the template reaches the loader folder only through
		// this copy.
		copyResourceFiles();
		velocityContext = new VelocityContext();
		velocityContext.put("report", this);
		
		try {
			Template t = velocityEngine.getTemplate("index.html.tpl");
			File file = new File(testReportTargetFolderPath +File.separator +"index.html");
			// Any earlier index.html is removed so the new render replaces it.
			if (file.exists()) {
				file.delete();
			}
			FileWriter fileWriter = new FileWriter(file);

			t.merge(velocityContext, fileWriter);
			fileWriter.close();

			// The copied template is removed so only the rendered page and its assets stay in the
			// folder.
			new File(testReportTargetFolderPath +File.separator +"index.html.tpl").delete();
			
			return file.getAbsolutePath();
		} catch (Exception e) {
			log.error("Could not generate report", e);
			return null;
		}

	}
	
	/**
	 * Maps baseFolder "." to a classpath resource directly under test_report and any other value
	 * to a subfolder, e.g. ("css", "bootstrap.css") reads test_report/css/bootstrap.css and writes
	 * <target>/css/bootstrap.css.
	 */
	private void copyFileToReportTargetFolder (String baseFolder, String fileName) {

		String resourceName = ".".equals(baseFolder) ? "test_report" +"/" + fileName : "test_report" + "/" + baseFolder + "/" + fileName;
		InputStream is = getClass().getClassLoader().getResourceAsStream(resourceName);

		File destFolder = new File(testReportTargetFolderPath+File.separator+baseFolder);
		try {
			if (!destFolder.exists() || destFolder.isDirectory()) {
				destFolder.delete();
				destFolder.mkdirs();
			}
		} catch (Exception e) {
			log.error("Could not create dest folder for resource", e);
		}

		File destFile = new File(testReportTargetFolderPath+File.separator+baseFolder+File.separator+fileName);
		try {
			// Files.copy without options fails when the destination already exists, and a missing
			// resource leaves is null; either way the error is logged and the remaining files are
			// still copied.
			Files.copy(is, destFile.toPath());
		} catch (Exception e) {
			log.error("Could not copy resource to file", e);
		}

	}
	
	/**
	 * Each group is copied into its own subfolder; the base files, which include the template, go
	 * straight into the target folder.
	 */
	private void copyResourceFiles () {
			
		String[] cssfiles = {"bootstrap-theme.css","bootstrap-theme.css.map","bootstrap-theme.min.css","bootstrap.css","bootstrap.css.map","bootstrap.min.css"};
		String[] jsfiles = {"bootstrap.js","bootstrap.min.js","chart.min.js","npm.js"};
		String[] basefiles = {"jquery-1.11.1.min.js","jquery-2.1.0.min.js","manual-reports.js","manualStyle.css","report-ie-support.css","reports.js","style.css","style_pdf.css","summary.js","index.html.tpl"};
		String[] fontfiles = {"glyphicons-halflings-regular.eot","glyphicons-halflings-regular.svg","glyphicons-halflings-regular.ttf","glyphicons-halflings-regular.woff","glyphicons-halflings-regular.woff2"};
		String[] imagesfiles = {"failed-icon.gif","failed-icon.png","favicon_auto.ico","favicon_manual.ico","favicon_silk.ico","follower-icon.png","leader-icon.png","logo.gif","logo.png","mf_logo.jpg","ok-icon.gif","ok-icon.png","right-arrow-h-c.png","right-arrow-h.png","right-arrow-n.png","sample1.png","sample2.png","summary-icon-m.gif","summary-icon-m.png","summary-icon-s.gif","summary-icon-s.png"};
		
		for (int i=0;i<cssfiles.length;i++) {
			copyFileToReportTargetFolder("css" , cssfiles[i]);
		}
		
		for (int i=0;i<jsfiles.length;i++) {
			copyFileToReportTargetFolder("js" , jsfiles[i]);
		}
		for (int i=0;i<fontfiles.length;i++) {
			copyFileToReportTargetFolder("fonts" , fontfiles[i]);
		}
		
		for (int i=0;i<imagesfiles.length;i++) {
			copyFileToReportTargetFolder("images" , imagesfiles[i]);
		}
		
		for (int i=0;i<basefiles.length;i++) {
			copyFileToReportTargetFolder("." , basefiles[i]);
		}
	}
	
	
	
	/**
	 * Builds a sample report with two top-level steps, the first holding a nested step numbered
	 * 1.1, sleeping between steps so the times differ, then renders it into a fixed folder.
	 */
	public static void main(String s[]) {
		String p = TestReport.class.getClassLoader().getResource("test_report").getPath();
		String targetFolder = "c:\\Temp\\report\\";
		
		Map<String, String> testParameters = new HashMap<String, String>();
		testParameters.put("sessionId", "mySessionId");
		testParameters.put("testParam2", "testParamValue2");
		
		TestReport testReport = new TestReport("testName123", testParameters , targetFolder,p);
		testReport.startTest();
		
		Map<String, Object> res = new HashMap<String, Object>();
		res.put("booleanObject", false);
		res.put("intObject", 2);
		res.put("stringObject", "string value");
		
		TestStep step1 = new TestStep(testReport, null, System.currentTimeMillis(), System.currentTimeMillis()+1000, "commandName1", null, res, true, null, null);
		try {Thread.sleep(1000);} catch (Exception ex){}
		new TestStep(testReport, step1, System.currentTimeMillis(), System.currentTimeMillis()+555, "command1.1", null, null, false, null, null);
		try {Thread.sleep(1000);} catch (Exception ex){}
		Map<String, String> args2 = new HashMap<String, String>();
		args2.put("param1", "value1");
		new TestStep(testReport, null,System.currentTimeMillis(), System.currentTimeMillis()+2345, "commandName2", args2, null, false, new RuntimeException("sample exception"), null);
		
		
		try {Thread.sleep(2500);} catch (Exception ex){}
		testReport.endTest();
		testReport.generateReport();

	}

	


}
